/*
 * Uploads rule workbooks through UploadRules and checks what lands in the rule tables. Each test
 * builds a REGLAS sheet with workbook, sends it with upload as user ADMIN, then reads the tables
 * back with single-value selects through query. The tests cover stored cells, definitions, read
 * mode and templates, a second upload replacing the current rows and clearing the evaluation
 * caches, a missing or Base64 file, cell types, and errors that leave the stored rule unchanged.
 */
package com.torravio.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReglasTestBase;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.rules.helper.RuleHelper;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class UploadRulesTest extends ReglasTestBase {

    /**
     * Sheet column 0 is stored as numerocolumna 1, so these three columns become columns 1 to 3.
     */
    private static final String[] COLUMNS = { "CONDICION S = CIUDAD", "CONDICION I >= MONTO",
            "RESULTADO S = _USER_NOTIFY" };

    /**
     * Current rows carry the far-future fhasta; rows with an earlier fhasta are history and fall
     * outside this filter.
     */
    private static final String CURRENT = " FROM treglas WHERE numeroregla=100 AND fhasta=" + FHASTA;

    /**
     * Sequence 1 is the first data row of the sheet (index 6); column 0, sequence 0 holds the
     * INFORMACION marker.
     */
    private static String cell(int column, int sequence) {
        return query("SELECT valor" + CURRENT + " AND numerocolumna=" + column + " AND secuencia=" + sequence);
    }

    private static String definition(String column, int number) {
        return query("SELECT " + column + " FROM treglasdefinicion WHERE numeroregla=100 AND numerocolumna=" + number);
    }

    @Test
    public void uploadStoresTheRuleItsDefinitionAndTemplate() throws Exception {
        // The empty row 8 is skipped: row 9 becomes sequence 2.
        byte[] book = workbook(100, COLUMNS, new Object[] { "SAN JOSE", 1000, "ANA" }, null,
                new Object[] { null, 0, "LUIS" });
        upload(100, "N", book);

        // Seven matches the marker row plus three cells for each of the two sequences, the blank
        // city of sequence 2 included.
        assertEquals("7", query("SELECT COUNT(*)" + CURRENT));
        assertEquals("INFORMACION", cell(0, 0));
        assertEquals("SAN JOSE", cell(1, 1));
        assertEquals("1000", cell(2, 1));
        assertNull(cell(1, 2));
        assertEquals("LUIS", cell(3, 2));
        assertEquals("Regla de prueba", definition("nombrecolumna", 0));
        // The name, operator, data type and column type of the second sheet column come from the
        // four header rows.
        assertEquals("MONTO >= I CONDICION", definition("nombrecolumna || ' ' || operador || ' ' || tipodato || ' ' "
                + "|| tipocolumna", 2));
        // The read mode is kept as a definition at column -1, with the mode as its name and
        // MODOLECTURA as its type.
        assertEquals("N MODOLECTURA", definition("nombrecolumna || ' ' || tipocolumna", -1));
        assertEquals("1", query("SELECT COUNT(*) FROM treglasid WHERE numeroregla=100 AND numerocolumna=-1"));
        assertEquals("ES Regla de prueba", query("SELECT cidioma || ' ' || descripcion FROM treglasbpm"));
        // Both template columns must hold the uploaded bytes unchanged, compared as hex, and both
        // user columns the header user that upload sets.
        assertEquals("ADMIN ADMIN " + Hex.encodeHexString(book) + " " + Hex.encodeHexString(book),
                query("SELECT cusuario_ingreso || ' ' || cusuario_modificacion || ' ' || RAWTOHEX(plantilla) || ' ' "
                        + "|| RAWTOHEX(plantillacondatos) FROM treglasbpmdefiniciones WHERE numeroregla=100"));
    }

    @Test
    public void secondUploadReplacesCurrentRowsAndClearsTheCaches() throws Exception {
        // A row with an earlier fhasta is history; the re-uploads below must leave it alone.
        sql("INSERT INTO treglas (numeroregla, numerocolumna, secuencia, fhasta, valor) VALUES "
                + "(100, 1, 1, TIMESTAMP '2020-01-01 00:00:00', 'HISTORICO')");
        String[] columns = { "CONDICION S = CIUDAD", "RESULTADO S = _USER_NOTIFY" };
        upload(100, "N", workbook(100, columns, new Object[] { "SAN JOSE", "ANA" }, new Object[] { null, "LUIS" }));
        Helper.beginTransaction();
        assertEquals("ANA", RuleHelper.getInstance().executeUniqueResult(100, Collections.<String, Object> singletonMap(
                "CIUDAD", "SAN JOSE"), "_USER_NOTIFY"));
        Helper.commitTransaction();

        upload(100, "N", workbook(100, columns, new Object[] { "SAN JOSE", "PEDRO" }));

        // Three is the marker plus two cells; sequence 2 of the first upload is gone.
        assertEquals("3", query("SELECT COUNT(*)" + CURRENT));
        assertEquals("PEDRO", cell(2, 1));
        // Four definitions: the description at 0, the two columns and the read mode at -1.
        assertEquals("4", query("SELECT COUNT(*) FROM treglasdefinicion WHERE numeroregla=100"));
        assertEquals("HISTORICO", query("SELECT valor FROM treglas WHERE fhasta < " + FHASTA));
        Helper.beginTransaction();
        // PEDRO shows the upload cleared the caches filled above; a stale cache would still answer
        // ANA.
        assertEquals("PEDRO", RuleHelper.getInstance().executeUniqueResult(100, Collections.<String, Object> singletonMap(
                "CIUDAD", "SAN JOSE"), "_USER_NOTIFY"));
    }

    @Test
    public void readModeIsStoredWithoutAFileAndTheFileMayComeAsBase64() throws Exception {
        upload(100, "I", null);
        assertEquals("I", definition("nombrecolumna", -1));
        assertEquals("0", query("SELECT COUNT(*) FROM treglas"));
        assertEquals("1", query("SELECT COUNT(*) FROM treglasid"));

        upload(100, "N", Base64.encodeBase64String(workbook(100, COLUMNS, new Object[] { "SAN JOSE", 1000, "ANA" })));
        assertEquals("N", definition("nombrecolumna", -1));
        assertEquals("ANA", cell(3, 1));
    }

    @Test
    public void numericCellsFollowTheColumnDataType() throws Exception {
        // A German default locale writes decimals with a comma, yet the stored text must use a
        // dot; the finally block restores the locale for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // GregorianCalendar months start at 0, so month 2 is March.
            upload(100, "N", workbook(100, new String[] { "CONDICION D = FECHA", "CONDICION B = TASA",
                    "CONDICION I = PLAZO", "CONDICION S = ACTIVO" }, new Object[] {
                    new GregorianCalendar(2026, 2, 5, 10, 20, 30).getTime(), 1234.5678, 42, true }));
        } finally {
            Locale.setDefault(locale);
        }
        // A D column stores the date as quoted timestamp text.
        assertEquals("'2026-03-05 10:20:30'", cell(1, 1));
        assertEquals("1234.5678", cell(2, 1));
        assertEquals("42", cell(3, 1));
        // A boolean cell in an S column is stored as 1.
        assertEquals("1", cell(4, 1));
    }

    @Test
    public void workbookErrorsAreReportedAndStoreNothing() throws Exception {
        // A valid rule is stored first so the end of the test can show that no failing upload
        // touched it.
        upload(100, "N", workbook(100, COLUMNS, new Object[] { "SAN JOSE", 1000, "ANA" }));
        Object[] row = { "SAN JOSE", 1000, "ANA" };

        try {
            // Without a user header and with a sheet name absent from the workbook, the command
            // fails with a plain exception message.
            run(UploadRules.class, null, detail("EXCELL.r0.ARCHIVO", workbook(100, COLUMNS, row), "__CHOJACALCULO",
                    "OTRA", "_NUMEROREGLA", 100, "_DESCRIPCIONREGLA", "x", "MODOLECTURA", "N"));
            fail();
        } catch (Exception e) {
            assertEquals("NO EXISTE DATOS EN LA HOJA EXCEL, NOMBRE HOJA ENVIADO : OTRA", e.getMessage());
        }
        assertFails("RUL-001: NÚMERO DE REGLA 101 DE LA HOJA NO COINCIDE CON LA REGLA SELECCIONADA 100", workbook(101,
                COLUMNS, row));
        // A boolean in A1 counts as a missing rule number, while text counts as an invalid one.
        assertFails("RUL-002: NÚMERO DE REGLA EN HOJA EXCEL NO ENVIADO", workbook(true, COLUMNS, row));
        assertFails("RUL-001: NÚMERO DE REGLA NO VÁLIDO EN CELDA(A, A)", workbook("CIEN", COLUMNS, row));
        assertFails("RUL-001: TIPO DE COLUMNA FILTRO NO VÁLIDO", workbook(100, new String[] { "FILTRO S = CIUDAD" }));
        assertFails("RUL-001: TIPO DE DATO X NO VÁLIDO (S|B|I|D)", workbook(100, new String[] { "CONDICION X = CIUDAD" }));
        assertFails("RUL-001: TIPO DE DATO == NO VÁLIDO (=|<|<=|>|>=|<>)", workbook(100,
                new String[] { "CONDICION S == CIUDAD" }));
        // The last column's name splits to an empty string; messages count rows from 1, so the
        // name row at index 5 is row 6.
        assertFails("LA FILA: 6 COLUMNA: 2, REQUIERE UN NOMBRE DIFERENTE A VACÍO", workbook(100, new String[] {
                "CONDICION S = CIUDAD", "CONDICION S = " }));
        // The first data row, index 6, is reported as row 7.
        assertFails("RULE-007: CAMPO \"CIUDAD\" FILA 7 DEBE SER ENVIADO COMO TEXTO", workbook(100, COLUMNS,
                new Object[] { 5, 1000, "ANA" }));
        assertFails("RUL-001: ERROR AL LEER LA FILA 7 COLUMNA 2", workbook(100, COLUMNS, new Object[] { "SAN JOSE", 4.5,
                "ANA" }));

        assertEquals("4", query("SELECT COUNT(*)" + CURRENT));
        assertEquals("ANA", cell(3, 1));
    }

    /**
     * A TorravioException is prefixed with its code and a colon; startsWith leaves room for
     * trailing details.
     */
    private static void assertFails(String expected, byte[] book) {
        try {
            upload(100, "N", book);
            fail(expected);
        } catch (Exception e) {
            String text = (e instanceof TorravioException ? ((TorravioException) e).getCode() + ": " : "")
                    + e.getMessage();
            assertTrue(text, text.startsWith(expected));
        }
    }
}
