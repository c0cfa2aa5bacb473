/*
 * Loads one rule from a named sheet of a binary Excel workbook into the rule tables. The workbook
 * is parsed only when bytes were given. Cell A1 must hold the selected rule number. Rows at index
 * 1 to 5 describe each column: comparator name, column type, data type, operator and descriptive
 * name. Rows from index 6 on hold the data. Current rows for the rule are deleted, then data
 * cells, column definitions and the BPM row carrying the raw file are written, in that order. The
 * reading mode is stored as column -1 in every case, then three named entries of RuleHelper are
 * cleaned. The workbook and sheet fields are shared by all readers.
 */
package com.torravio.excel;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.gene.Trule;
import com.torravio.hb.persistence.gene.TruleKey;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.TruledefinitionKey;
import com.torravio.hb.persistence.gene.Truleid;
import com.torravio.hb.persistence.gene.TruleidKey;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.TrulesbpmKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.rules.helper.RuleHelper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.hibernate.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFitRules {

    private static final Logger log = LoggerFactory.getLogger(UploadFitRules.class);

    /**
     * Raw workbook bytes. When null, all parsing is skipped. The same bytes are stored as both
     * template blobs in saveBpmRules.
     */
    private byte[] contenido;

    /**
     * Name of the sheet to read. A name the workbook does not contain stops the upload with a
     * plain Exception before anything is deleted.
     */
    private String hojaCalculo;

    /**
     * Set by poblarTablas before any reader runs. It is used again to build formula evaluators for
     * data cells.
     */
    private HSSFWorkbook libro;

    /**
     * Set once by poblarTablas. Every reader, including obtenerDatoNumerico, looks up header rows
     * 3 and 5 through it.
     */
    private HSSFSheet hoja;

    /**
     * Rule chosen by the caller. A1 must equal it, and the mode row is stored under it even when
     * no file is sent.
     */
    private Integer rule;

    private String description;

    /**
     * Stored as name and comparator of definition column -1. saveTruledefinition trims it, so it
     * must be non-null.
     */
    private String mode;

    /**
     * Grouping separator stripped from formatted B values.
     */
    private static final String COMMA = ",";

    /**
     * Deletes only rows whose fhasta equals the default expiry timestamp. Rows with any other
     * fhasta for the same rule are kept.
     */
    private static final String SQL_RULES = "delete from TREGLAS tr "
            + "where tr.fhasta=:vfhasta " + "and tr.numeroregla=:vnumeroregla ";

    /**
     * Same filter as SQL_RULES, applied to the definition rows.
     */
    private static final String SQL_RULES_DEFINITION = "delete from TREGLASDEFINICION tr "
            + "where tr.fhasta=:vfhasta " + "and tr.numeroregla=:vnumeroregla ";

    /**
     * Only stores the arguments. Nothing is read or written until poblarTablas runs.
     */
    public UploadFitRules(Integer rule, String description, byte[] contenido, String hojaCalculo, String mode) {
        this.contenido = contenido;
        this.hojaCalculo = hojaCalculo;
        this.rule = rule;
        this.description = description;
        this.mode = mode;

    }

    public void poblarTablas() throws Exception {

        // Without file bytes, only the mode is saved and the helper entries cleaned.
        if (contenido != null) {

            ByteArrayInputStream bais = new ByteArrayInputStream(contenido);
            // POIFSFileSystem needs the OLE2 container used by .xls files, so other formats fail
            // here with an exception.
            POIFSFileSystem fSFileSystem = new POIFSFileSystem(bais);

            libro = new HSSFWorkbook(fSFileSystem);

            hoja = libro.getSheet(hojaCalculo);

            throwNullValue("NO EXISTE DATOS EN LA HOJA EXCEL, NOMBRE HOJA ENVIADO : " + hojaCalculo, hoja);

            Integer ruleNumber = obtainRuleNumber();

            // Checked before any deletion, so a sheet carrying another rule number changes
            // nothing.
            validateRule(ruleNumber, this.rule);

            // Must precede the inserts, because saveRule always creates new rows instead of
            // loading existing ones.
            cleanRules(ruleNumber);

            // Data cells are saved before the header rows are validated. A bad column type or
            // operator is therefore reported only after the data writes.
            processAddRule(ruleNumber);

            // The description is passed as both the name and the description of definition column
            // 0.
            processAddTruledefinition(ruleNumber, this.description, this.description);

            // The user recorded on the BPM definitions row comes from the current request detail.
            saveBpmRules(ruleNumber, this.description, RequestData.getDetail().getUser());

        }

        // Uses this.rule, not the A1 number. They are equal whenever a file was processed, because
        // validateRule passed.
        processAddOrderMode(this.rule, this.mode);

        RuleHelper.getInstance().clean("mTrules");
        RuleHelper.getInstance().clean("mTrulesSequences");
        RuleHelper.getInstance().clean("mTrulesData");

    }

    /**
     * Ensures a Truleid keyed (rule, -1) exists. It then upserts definition column -1 with the
     * mode as column name and comparator, operator "=", type S and column type MODOLECTURA.
     */
    private void processAddOrderMode(Integer rulenumber, String mode) throws Exception {
        TruleidKey truleidkey = new TruleidKey(rulenumber, -1);
        Truleid trule = (Truleid) Helper.getBean(Truleid.class, truleidkey);
        if (trule == null) {
            trule = new Truleid(truleidkey);
            Helper.save(trule);
        }
        saveTruledefinition(rulenumber, -1, mode, mode, "=", "S", "MODOLECTURA");
    }

    private void cleanRules(Integer ruleNumber) throws Exception {

        cleanDefinitionRule(ruleNumber);

        cleanMainRule(ruleNumber);

    }

    private void cleanMainRule(Integer ruleNumber) throws Exception {
        SQLQuery sqlquery = Helper.createSQLQuery(SQL_RULES);
        sqlquery.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        sqlquery.setInteger("vnumeroregla", ruleNumber);
        sqlquery.executeUpdate();
    }

    private void cleanDefinitionRule(Integer ruleNumber) throws Exception {

        SQLQuery sqlquery = Helper.createSQLQuery(SQL_RULES_DEFINITION);
        sqlquery.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        sqlquery.setInteger("vnumeroregla", ruleNumber);
        sqlquery.executeUpdate();

    }

    private void validateRule(Integer sheetrule, Integer detailrule) {

        // compareTo compares the numbers by value, which == on two Integer objects would not do
        // outside the small cached range.
        if (sheetrule.compareTo(detailrule) != 0)
            throw new TorravioException("RUL-001", "NÚMERO DE REGLA {0} DE LA HOJA NO COINCIDE CON LA REGLA SELECCIONADA {1} ", new Object[] {
                    sheetrule, detailrule });

    }

    /**
     * Reads cell A1. Text that does not parse as an integer throws RUL-001.
     */
    private Integer obtainRuleNumber() {

        HSSFRow filaInicial = hoja.getRow(0);

        // A blank A1 is often absent from the file, as a missing row or cell.
        String strrulenumber = obtainCellStringValue(filaInicial == null ? null : filaInicial.getCell(0));

        Integer rulenumber = 0;

        try {

            // Text such as "12" parses. "12a" or " 12" throws and is turned into RUL-001 below.
            rulenumber = new Integer(strrulenumber);

        } catch (Exception e) {
            throw new TorravioException("RUL-001", "NÚMERO DE REGLA NO VÁLIDO EN CELDA(A, A)", new Object[] {});
        }

        return rulenumber;

    }

    /**
     * A numeric 12.0 gives "12". A fractional number such as 12.5 makes setScale(0) throw
     * ArithmeticException. Cells that are neither text nor numeric, or missing, throw RUL-002.
     */
    private String obtainCellStringValue(HSSFCell cell) {

        String value = null;

        // A null cell goes to the default branch and ends in RUL-002, not a NullPointerException.
        switch (cell == null ? HSSFCell.CELL_TYPE_BLANK : cell.getCellType()) {

            case HSSFCell.CELL_TYPE_NUMERIC: {
                value = String.valueOf(new BigDecimal(cell.getNumericCellValue()).setScale(0));
                break;
            }
            case HSSFCell.CELL_TYPE_STRING: {
                value = cell.getRichStringCellValue().getString();
                break;
            }
            default: {
                value = null;
                break;
            }
        }

        if (value == null) {
            throw new TorravioException("RUL-002", "NÚMERO DE REGLA EN HOJA EXCEL NO ENVIADO", new Object[] {});
        }

        return value;

    }

    /**
     * Keeps one Trulesbpm header per rule under language key "ES" and the default expiry. The
     * header is created once, with the current time and description. The definitions row is then
     * created or reused and is always given the modifier user and the uploaded bytes.
     */
    private void saveBpmRules(Integer rulenumber, String description, String user) throws Exception {

        TrulesbpmKey ruleBpmKey = new TrulesbpmKey("ES", rulenumber, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        Trulesbpm ruleBpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, ruleBpmKey);

        // An existing header keeps its first description even when a later upload sends a
        // different one.
        if (ruleBpm == null) {
            GregorianCalendar calendar = new GregorianCalendar();

            ruleBpm = new Trulesbpm(ruleBpmKey, new Timestamp(calendar.getTimeInMillis()), description);

            Helper.save(ruleBpm);
        }

        TrulesbpmdefinitionsKey filaKey = new TrulesbpmdefinitionsKey(rulenumber,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        Trulesbpmdefinitions nuevaFila = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, filaKey);

        if (nuevaFila == null) {
            GregorianCalendar calendar = new GregorianCalendar();

            nuevaFila = new Trulesbpmdefinitions(filaKey, new Timestamp(calendar.getTimeInMillis()));

            // The creating user is set only when the row is new, so later uploads keep the first
            // uploader.
            nuevaFila.setCusuario_ingreso(user);
        }

        nuevaFila.setCusuario_modificacion(user);

        Blob plantilla = Helper.getConnection().createBlob();

        // JDBC blob positions start at 1, so this writes the whole file from its first byte.
        plantilla.setBytes(1, contenido);

        nuevaFila.setPlantilla(plantilla);
        // Both template fields point to the same blob object holding the unchanged upload.
        nuevaFila.setPlantillacondatos(plantilla);

        Helper.saveOrUpdate(nuevaFila);

    }

    private void throwNullValue(String field, Object object) throws Exception {

        // The message is exactly the given text, passed through a "{0}" pattern.
        if (object == null)
            throw new Exception(MessageFormat.format("{0}", field));

    }

    /**
     * Writes definition column 0 for the rule itself and one definition per sheet column, read
     * from header rows at index 1 to 5.
     */
    private void processAddTruledefinition(Integer rulenumber, String ruleName, String description) throws Exception {

        HSSFRow filaNombreCampoComparador = hoja.getRow(1);
        HSSFRow filaTipo = hoja.getRow(2);
        HSSFRow filaTipoDato = hoja.getRow(3);
        HSSFRow filaOperador = hoja.getRow(4);
        HSSFRow filaDescriptiva = hoja.getRow(5);
        // getLastCellNum is one past the last cell index. Descriptive cells in A to D give 4, so
        // definitions 1 to 4 are written.
        int numColumnas = filaDescriptiva.getLastCellNum();

        // Column 0 has column type INFORMACION, matching the column 0 marker row that
        // processAddRule saves.
        saveTruledefinition(rulenumber, 0, description, ruleName, "=", "S", "INFORMACION");

        for (int i = 0; i < numColumnas; i++) {

            String nombreColumna = obtenerNombreColumna(filaDescriptiva, i);

            String nombreCampoComparador = obtenerNombreCampoComparador(filaNombreCampoComparador, i);

            String columntype = obtenerTipo(filaTipo, i);

            String type = obtenerTipoDato(filaTipoDato, i);

            String operador = obtenerOperador(filaOperador, i);

            // i + 1 gives the same 1-based column numbers processAddRule uses for data cells.
            saveTruledefinition(rulenumber, (i + 1), nombreColumna, nombreCampoComparador, operador, type, columntype);
        }

    }

    /**
     * Upserts by (rule, column, default expiry). fdesde is reset to now on every call, even for an
     * existing row. Names are trimmed, while the operator and types are stored as given.
     */
    private void saveTruledefinition(Integer rule, Integer column, String columnname, String comparatorname,
            String operator, String type, String columntype) throws Exception {

        TruledefinitionKey truledefinitionKey = new TruledefinitionKey(new Integer(rule), column,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        Truledefinition truledefinition = (Truledefinition) Helper.getBean(Truledefinition.class, truledefinitionKey);

        if (truledefinition == null) {
            truledefinition = new Truledefinition();
            truledefinition.setPk(truledefinitionKey);
        }

        GregorianCalendar calendar = new GregorianCalendar();

        truledefinition.setFdesde(new Timestamp(calendar.getTimeInMillis()));

        truledefinition.setNombrecolumna(columnname.trim());
        truledefinition.setNombrecampocomparador(comparatorname.trim());
        truledefinition.setOperador(operator);
        truledefinition.setTipodato(type);
        truledefinition.setTipocolumna(columntype);

        Helper.saveOrUpdate(truledefinition);

    }

    /**
     * A missing cell, or a numeric one whose getStringCellValue throws, falls into the same error
     * as a blank name. Row 6 is the 1-based number of index 5, and the column is shown 1-based.
     */
    private String obtenerNombreColumna(HSSFRow fila, int columna) throws Exception {

        String value = null;

        try {
            HSSFCell celda = fila.getCell(columna);
            value = celda.getStringCellValue();
        } catch (Exception ex) {
            value = null;
        }

        if (value == null || value.trim().compareTo("") == 0)
            throw new Exception(MessageFormat.format("LA FILA: {0} COLUMNA: {1}, REQUIERE UN NOMBRE DIFERENTE A VACÍO ",
                    6, (columna + 1)));

        return value.trim();

    }

    /**
     * When the comparator cell can't be read as text, because the row or cell is missing or the
     * cell is numeric, the column's descriptive name is used instead. For example, a missing B2
     * takes B6. A present but empty text cell does not fall back and fails as row 2.
     */
    private String obtenerNombreCampoComparador(HSSFRow fila, int columna) throws Exception {

        String value = null;

        try {

            HSSFCell celda = fila.getCell(columna);
            value = celda.getStringCellValue();

        } catch (Exception ex) {
            value = obtenerNombreColumna(hoja.getRow(5), columna);
        }

        if (value == null || value.trim().compareTo("") == 0)
            throw new Exception(MessageFormat.format(
                    "LA FILA: {0} COLUMNA: {1}, REQUIERE UN NOMBRE DESCRIPTIVO DIFERENTE A VACÍO ", 2, (columna + 1)));

        return value.trim();

    }

    /**
     * Only text cells count. They are upper-cased first, so "condicion" passes. Any other cell
     * type leaves type null and fails with RUL-001. The cell position is printed to standard
     * output first.
     */
    private String obtenerTipo(HSSFRow fila, int columna) {

        String type = null;

        HSSFCell celda = fila.getCell(columna);

        System.out.println("celda fila " + celda.getRowIndex() + " celda columna: " + celda.getColumnIndex());

        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING: {
                type = celda.getStringCellValue().toUpperCase();
                break;
            }
        }

        boolean isvalid = type != null
                && (type.compareTo("CONDICION") == 0 || type.compareTo("RESULTADO") == 0 || type
                        .compareTo("IGNORAR") == 0);

        if (!isvalid)
            throw new TorravioException("RUL-001", "TIPO DE COLUMNA {0} NO VÁLIDO (CONDICION|RESULTADO|IGNORAR) ",
                    new Object[] { type });

        return type;

    }

    /**
     * Accepts S, I, B or D in any case and stores the upper-cased letter. obtenerDatoNumerico
     * reads the raw text of this row itself.
     */
    private String obtenerTipoDato(HSSFRow fila, int columna) {

        String type = null;
        HSSFCell celda = fila.getCell(columna);

        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING: {
                type = celda.getStringCellValue().toUpperCase();
                break;
            }
        }

        boolean isvalid = type != null
                && (type.compareTo("S") == 0 || type.compareTo("I") == 0 || type.compareTo("B") == 0 || type
                        .compareTo("D") == 0);

        if (!isvalid)
            throw new TorravioException("RUL-001", "TIPO DE DATO {0} NO VÁLIDO (S|B|I|D)", new Object[] { type });

        return type;

    }

    /**
     * Upper-casing leaves these symbols unchanged. Only the six listed operators, given as text,
     * pass.
     */
    private String obtenerOperador(HSSFRow fila, int columna) {

        String operator = null;
        HSSFCell celda = fila.getCell(columna);

        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING: {
                operator = celda.getStringCellValue().toUpperCase();
                break;
            }
        }

        boolean isvalid = operator != null
                && (operator.compareTo("=") == 0 || operator.compareTo("<") == 0 || operator.compareTo("<=") == 0
                        || operator.compareTo(">") == 0 || operator.compareTo(">=") == 0 || operator.compareTo("<>") == 0);

        if (!isvalid)
            throw new TorravioException("RUL-001", "TIPO DE DATO {0} NO VÁLIDO (=|<|<=|>|>=|<>)",
                    new Object[] { operator });

        return operator;

    }

    /**
     * Stores one Trule per data cell, keyed by (rule, column, sequence). A marker row with column
     * 0, sequence 0 and value INFORMACION comes first.
     */
    private void processAddRule(Integer rulenumber) throws Exception {

        int numFilas = hoja.getLastRowNum();

        int secuencia = 1;

        saveRule(rulenumber, 0, 0, "INFORMACION");

        // getLastRowNum is the last 0-based index, so <= includes the final row. An empty row in
        // between is absent (null) and is skipped without taking a sequence.
        for (int i = 6; i <= numFilas; i++) {

            if (hoja.getRow(i) == null) {
                continue;
            }

            // Columns run from 1 to getLastCellNum of row 5 while cells are read at column - 1.
            // Stored columns are therefore 1-based and match the definitions.
            for (int column = 1; column <= hoja.getRow(5).getLastCellNum(); column++) {

                HSSFCell celda = hoja.getRow(i).getCell(column - 1);

                String valorCelda = "";

                try {
                    valorCelda = obtenerValorCeldaDatos(celda, i, column);
                } catch (TorravioException e) {
                    // Errors that already carry a code, such as RULE-007 from obtenerDatoNumerico,
                    // pass through with their own message.
                    throw e;
                } catch (Exception e) {
                    // The row is reported 1-based, as the sheet shows it: index 6 is row 7.
                    throw new TorravioException("RUL-001", "ERROR AL LEER LA FILA {0} COLUMNA {1}", new Object[] { i + 1,
                            column });
                }
                // Missing or blank cells are still saved, with a null value.
                saveRule(rulenumber, column, secuencia, valorCelda);
            }
            // The first data row gets sequence 1, and each data row advances it by one.
            secuencia++;
        }

    }

    /**
     * Never loads an existing row. It builds a new Trule stamped with the current time and saves
     * it, trimming the value unless it is null.
     */
    private void saveRule(Integer rulenumber, Integer column, Integer sequence, String value) throws Exception {

        TruleKey trulekey = new TruleKey(rulenumber, column, sequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        GregorianCalendar calendar = new GregorianCalendar();

        Trule trule = new Trule(trulekey, new Timestamp(calendar.getTimeInMillis()));

        trule.setValor(value != null ? value.trim() : value);

        Helper.save(trule);

    }

    /**
     * Blank cells, unknown types and a missing (null) cell give null. Booleans become "1" or "0".
     * Any failure on a present cell, such as a fractional number in an I column or a formula that
     * can't be evaluated, is rethrown, so the caller reports it with its row and column.
     */
    private String obtenerValorCeldaDatos(HSSFCell celda, int fila, int columna) throws Exception {

        String valor = "";

        try {
            switch (celda.getCellType()) {

                case HSSFCell.CELL_TYPE_STRING: {
                    valor = celda.getStringCellValue();
                    break;
                }
                case HSSFCell.CELL_TYPE_NUMERIC: {
                    valor = obtenerDatoNumerico(celda, fila);
                    break;
                }
                case HSSFCell.CELL_TYPE_FORMULA: {

                    // A new evaluator is built for every formula cell. Its result type decides how
                    // the value is read.
                    FormulaEvaluator evaluador = libro.getCreationHelper().createFormulaEvaluator();
                    CellValue valorCelda = evaluador.evaluate(celda);

                    switch (valorCelda.getCellType()) {
                        case HSSFCell.CELL_TYPE_NUMERIC: {
                            // Numeric results go through obtenerDatoNumerico with the formula cell
                            // itself, so they get the same column data-type handling as plain
                            // numbers.
                            valor = obtenerDatoNumerico(celda, fila);
                            break;
                        }
                        case HSSFCell.CELL_TYPE_STRING: {
                            valor = valorCelda.getStringValue();
                            break;
                        }
                        case HSSFCell.CELL_TYPE_BLANK: {
                            valor = null;
                            break;
                        }
                        case HSSFCell.CELL_TYPE_BOOLEAN: {
                            valor = valorCelda.getBooleanValue() ? "1" : "0";
                            break;
                        }
                        default: {
                            valor = null;
                            break;
                        }

                    }

                    break;
                }
                case HSSFCell.CELL_TYPE_BLANK: {
                    valor = null;
                    break;
                }
                case HSSFCell.CELL_TYPE_BOOLEAN: {
                    valor = celda.getBooleanCellValue() ? "1" : "0";
                    break;
                }
                default: {
                    valor = null;
                    break;
                }
            }
        } catch (TorravioException e) {
            throw e;
        } catch (Exception ex) {
            if (celda != null) {
                throw ex;
            }
            valor = null;
        }

        return valor;

    }

    /**
     * Formats a numeric cell by the first letter of row 3 in its column. This runs while data rows
     * are saved, before obtenerTipoDato has validated row 3. The letter is not upper-cased, so a
     * lower-case "i" or any other letter reaches the default branch.
     */
    private String obtenerDatoNumerico(HSSFCell celda, int fila) throws ParseException {

        // A missing, numeric or empty row 3 cell throws here. processAddRule then reports it as
        // RUL-001 with the data cell's row and column.
        Character tipoDato = hoja.getRow(3).getCell(celda.getColumnIndex()).getStringCellValue().charAt(0);

        String columnName = hoja.getRow(5).getCell(celda.getColumnIndex()).getStringCellValue();

        boolean isthrowError = false;

        Locale locale = Locale.ROOT;

        NumberFormat format = NumberFormat.getInstance(locale);

        // Without this, the NumberFormat would round to three fraction digits.
        format.setMaximumFractionDigits(Integer.MAX_VALUE);

        String value = "";

        switch (tipoDato) {

            case 'D': {

                // Rebuilds the tokens of Date.toString() as a quoted 'yyyy-MM-dd HH:mm:ss' literal
                String fecha = String.valueOf(celda.getDateCellValue());
                // Date.toString tokens are day of week, month, day, time, zone and year, at
                // positions 0 to 5. contador follows that position.
                StringTokenizer tokens = new StringTokenizer(fecha);

                int contador = 0;
                final int posicionMes = 1;
                final int posicionDia = 2;
                final int posicionTiempo = 3;
                final int posicionAnio = 5;

                String anio = "";
                String mes = "";
                String dia = "";
                String hora = "";

                while (tokens.hasMoreTokens()) {

                    String cadena = tokens.nextToken();

                    switch (contador) {

                        // Months are told apart by the fewest letters needed: Aug and Apr by the
                        // second letter, Jun and Jul by the third, Mar and May by the third. An
                        // unmatched month leaves mes empty.
                        case posicionMes: {
                            switch (cadena.charAt(0)) {
                                case 'A': {
                                    switch (cadena.charAt(1)) {
                                        case 'u': {
                                            mes = "08-";
                                            break;
                                        }
                                        case 'p': {
                                            mes = "04-";
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 'D': {
                                    mes = "12-";
                                    break;
                                }
                                case 'F': {
                                    mes = "02-";
                                    break;
                                }
                                case 'J': {
                                    switch (cadena.charAt(1)) {
                                        case 'u': {
                                            switch (cadena.charAt(2)) {
                                                case 'l': {
                                                    mes = "07-";
                                                    break;
                                                }
                                                case 'n': {
                                                    mes = "06-";
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 'a': {
                                            mes = "01-";
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 'M': {
                                    switch (cadena.charAt(2)) {
                                        case 'y': {
                                            mes = "05-";
                                            break;
                                        }
                                        case 'r': {
                                            mes = "03-";
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 'N': {
                                    mes = "11-";
                                    break;
                                }
                                case 'O': {
                                    mes = "10-";
                                    break;
                                }
                                case 'S': {
                                    mes = "09-";
                                    break;
                                }
                            }
                            contador++;
                            break;
                        }
                        case posicionDia: {
                            dia = cadena + " ";
                            contador++;
                            break;
                        }
                        case posicionTiempo: {
                            // The time token is already HH:mm:ss, so it is kept whole, with the
                            // closing quote added.
                            hora = cadena + "\'";
                            contador++;
                            break;
                        }
                        // The year is the last token, so contador is not advanced.
                        case posicionAnio: {
                            anio = "\'" + cadena + "-";
                            break;
                        }
                        // Day-of-week and zone tokens only advance the position.
                        default: {
                            contador++;
                            break;
                        }

                    }
                }
                value = anio + mes + dia + hora;

                break;
            }
            case 'S': {
                isthrowError = true;
                break;
            }
            case 'B': {
                // The root locale keeps "." as the decimal separator on any server, and every
                // decimal is kept: 1234.5678 becomes "1,234.5678", then "1234.5678" after the
                // commas are removed.
                value = format.format(celda.getNumericCellValue()).replaceAll(COMMA, "");
                break;
            }
            case 'I': {
                // 42.0 gives "42". A fractional value makes setScale(0) throw ArithmeticException,
                // which the upload reports as RUL-001.
                value = String.valueOf(new BigDecimal(String.valueOf(celda.getNumericCellValue())).setScale(0));
                break;
            }
            default: {
                // Double.toString form: 3.5 gives "3.5" and 3 gives "3.0".
                value = String.valueOf(celda.getNumericCellValue());
                break;
            }
        }

        // ++fila turns the 0-based row index into the row number the sheet shows, so index 6 is
        // reported as row 7.
        if (isthrowError)
            throw new TorravioException("RULE-007",
                    "CAMPO \"{0}\" FILA {1} DEBE SER ENVIADO COMO TEXTO SIN EMBARGO LA CELDA ES NUMÉRICA", new Object[] {
                            columnName, ++fila });

        return value;
    }

    /**
     * A byte[] is returned as is, a String is decoded from Base64, and any other type gives null.
     */
    private static byte[] getRulBytes(Object rulObject) throws Exception {
        byte[] rulBytes = null;
        if (rulObject instanceof byte[]) {
            rulBytes = (byte[]) rulObject;
        } else if (rulObject instanceof String) {
            rulBytes = Base64.decodeBase64((String) rulObject);
        }
        return rulBytes;
    }

    /**
     * Returns file bytes only when there is something to read. A byte array of length 0 or 1 gives
     * null, while a 3-byte array is returned as is. Any String passes, and any other type, or
     * null, gives null.
     */
    public static byte[] verifyNull(Object objeto) throws Exception {
        byte[] rulebyte = null;
        Integer size = 0;
        if (objeto instanceof byte[]) {
            size = ((byte[]) objeto).length;
        } else if (objeto instanceof String) {
            // instanceof already excludes null, so a String always gets size 2 and is decoded.
            size = objeto != null ? 2 : 0;
        }
        if (size > 1) {
            log.warn("ZICE" + size);
            rulebyte = getRulBytes(objeto);
        }
        return rulebyte;
    }
}
