package com.torravio.rules.common;

import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;
import com.torravio.rules.helper.RuleHelper;

import java.util.StringTokenizer;

/**
 * Permite evaluar una regla de acuerdo al código asignado a CREGLABPM
 * 
 */
public class RuleEvalManagement extends QueryCommand {
    private static final long serialVersionUID = 1L;

    private static final String NULL = "NULL";

    private static final String RESULTADOS = "--------RESULTADOS----------";

    private static final String RULE_DATA = "_RULE_DATA";

    @Override
    public Detail execute(Detail detail) throws Exception {
        //obtiene los datos de la regla para compilar los campos a ser usados 
        String values = detail.findFieldByNameCreate(RULE_DATA).getStringValue();
        values = (values == null) ? "" : values;
        // Removes line breaks only: \n* matches (if only empty) at every position first, so the
        // \s+ alternative never applies and "a = b c" keeps its spaces for the lines below.
        values = values.replaceAll("\\n*|\\s+", "");
        values = values.replaceAll("\\s+", " ");
        values = values.replaceAll("\\s*=\\s*", "=");
        values = values.replaceAll("\\s*;\\s*", ";");
        // Everything from the results marker onward is dropped, so output shown from an earlier
        // run is not read back as input.
        String valores[] = values.split(RESULTADOS);
        values = valores[0].trim();
        //asigna los nuevos valores a los campos
        detail.findFieldByNameCreate(RULE_DATA).setValue(values);
        this.inputValuestoDetail(detail, values);
        //obtiene código de regla y genera los datos para compilar los campos 
        Integer rule = detail.findFieldByNameCreate("CREGLABPM").getIntegerValue();
        RuleHelper.getInstance().executeRuleToField(rule, detail, true, false, RULE_DATA, false);
        //obtiene los campos para regresar el resultado de la compilación
        values = detail.findFieldByNameCreate(RULE_DATA).getStringValue();
        // Puts a line break after each ';' so each pair shows on its own line; a null value stays
        // null.
        values = (values != null) ? values.replaceAll(";", ";\n") : null;
        detail.findFieldByNameCreate(RULE_DATA).setValue(values);
        return detail;
    }

    /**
     * Pairs are "name=value" separated by ';'. A name with a dot after its first character goes to
     * a table field, otherwise to a control field. A pair without '=' gets "NULL", and "a=b=c"
     * keeps only "b".
     */
    private void inputValuestoDetail(Detail detail, String values) throws Exception {
        if (values != null) {
            StringTokenizer stk = new StringTokenizer(values, ";");
            while (stk.hasMoreElements()) {
                String value[] = ((String) stk.nextElement()).split("=");
                int index = value[0].indexOf(".");
                if (index > 0) {
                    RuleHelper.getInstance().setTableValue(detail, value[0], ((value.length == 1) ? NULL : value[1]),
                            true);
                } else {
                    RuleHelper.getInstance().setControlValue(detail, value[0], ((value.length == 1) ? NULL : value[1]));
                }
            }
        }
    }

}
