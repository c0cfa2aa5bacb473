/*
 * Returns the value of the detail field or table column named by the argument, or null when
 * neither address yields one.
 */
package com.torravio.rules.functions;

import com.torravio.dto.management.Detail;

import java.util.Map;

public class COPIAR implements AbstractFunctions {

    @Override
    public Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception {
        return obtainReferenceValueDetail(value, detail);
    }

    private Object obtainReferenceValueDetail(final String column, Detail detail) throws Exception {

        String fieldname;
        // A dot marks a table column: "ACC.NAME" reads "tACC.NAME.value", and "AMOUNT" reads
        // "fAMOUNT.value".
        int index = column.indexOf(".");
        if (index >= 0) {
            fieldname = "t" + column;
        } else {
            fieldname = "f" + column;
        }
        Object result = detail.getValueByAddress(fieldname + ".value");
        // On null, the raw argument is tried as an address, and an exception from that lookup
        // becomes null.
        if (result == null) {
            try {
                result = detail.getValueByAddress(column);
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }
}
