/*
 * Passes its argument, the detail and the results map to FunctionHelper.getUser and returns the
 * user it gives.
 */
package com.torravio.rules.functions;

import com.torravio.dto.management.Detail;
import com.torravio.rules.helper.FunctionHelper;

import java.util.Map;

public class DROL implements AbstractFunctions {

    @Override
    public Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception {
        return FunctionHelper.getInstance().getUser(value, detail, results);
    }
}
