package com.torravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.excel.UploadRules;
import com.torravio.processor.CommandRunner;
import com.torravio.rules.helper.RuleHelper;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;

/**
 * A clean in-memory database for each test, workbooks built with POI, and commands run through the
 * start as the platform runs them.
 */
public abstract class ReglasTestBase {

    protected static final String FHASTA = "TIMESTAMP '2999-12-31 00:00:00'";

    @Before
    public void cleanDatabase() {
        Helper.beginTransaction();
        sql("DROP ALL OBJECTS", "RUNSCRIPT FROM 'classpath:schema.sql'");
        Helper.commitTransaction();
        RuleHelper.getInstance().clean(null);
    }

    @After
    public void closeSession() {
        if (Helper.getSession() != null) {
            Helper.rollbackTransaction();
        }
    }

    /** Runs statements in the open transaction, or in one of their own. */
    protected static void sql(String... statements) {
        boolean own = Helper.getSession() == null;
        if (own) {
            Helper.beginTransaction();
        }
        for (String statement : statements) {
            Helper.createSQLQuery(statement).executeUpdate();
        }
        if (own) {
            Helper.commitTransaction();
        }
    }

    /** The single value of a select, as text. */
    protected static String query(String select) {
        boolean own = Helper.getSession() == null;
        if (own) {
            Helper.beginTransaction();
        }
        try {
            Object value = Helper.createSQLQuery(select).uniqueResult();
            return value == null ? null : value.toString();
        } finally {
            if (own) {
                Helper.rollbackTransaction();
            }
        }
    }

    /** Pairs of name and value: "--name" goes to the header, "T.rN.F" and "T.C" to tables. */
    protected static Detail detail(Object... pairs) {
        Detail detail = new Detail();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            if (name.startsWith("--")) {
                detail.setHeader(name.substring(2), pairs[i + 1]);
            } else if (name.indexOf('.') > 0) {
                RuleHelper.getInstance().setTableValue(detail, name, pairs[i + 1], true);
            } else {
                detail.findFieldByNameCreate(name).setValue(pairs[i + 1]);
            }
        }
        return detail;
    }

    protected static Detail run(Class<?> command, Object parameter, Detail detail) throws Exception {
        return CommandRunner.run(command.getName(), parameter == null ? null : parameter.toString(), detail);
    }

    protected static Detail upload(Object rule, String mode, Object workbook) throws Exception {
        return run(UploadRules.class, null, detail("--user", "ADMIN", "EXCELL.r0.ARCHIVO", workbook, "__CHOJACALCULO",
                "REGLAS", "_NUMEROREGLA", rule, "_DESCRIPCIONREGLA", "Regla de prueba", "MODOLECTURA", mode));
    }

    /**
     * Sheet REGLAS: A1 the rule number, each column "TYPE DATATYPE OPERATOR NAME" (row 2, the
     * comparator name, left empty), then one row a sequence (a null row is left out of the sheet).
     * Numbers, booleans and dates make cells of their kind, null no cell.
     */
    protected static byte[] workbook(Object a1, String[] columns, Object[]... rows) throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet("REGLAS");
        cell(sheet.createRow(0), 0, a1);
        for (int c = 0; c < columns.length; c++) {
            String[] parts = columns[c].split(" ", 4);
            for (int r = 0; r < 4; r++) {
                cell(sheet.getRow(r + 2) == null ? sheet.createRow(r + 2) : sheet.getRow(r + 2), c, parts[r]);
            }
        }
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] == null) {
                continue;
            }
            HSSFRow row = sheet.createRow(6 + r);
            for (int c = 0; c < rows[r].length; c++) {
                cell(row, c, rows[r][c]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        book.write(bytes);
        return bytes.toByteArray();
    }

    private static void cell(HSSFRow row, int column, Object value) {
        if (value instanceof Number) {
            row.createCell(column).setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            row.createCell(column).setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            row.createCell(column).setCellValue((Date) value);
        } else if (value != null) {
            row.createCell(column).setCellValue((String) value);
        }
    }

    protected interface Call {
        void call() throws Exception;
    }

    /** The call fails with that code, and that message unless it is null. */
    protected static void assertError(String code, String message, Call call) throws Exception {
        try {
            call.call();
            fail(code);
        } catch (TorravioException e) {
            assertEquals(code, e.getCode());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
