/*
 * Argument is "branch,office" as two integers; returns the officer FunctionHelper finds for that
 * pair in the detail.
 */
package com.torravio.rules.functions;

import com.torravio.dto.management.Detail;
import com.torravio.rules.helper.FunctionHelper;

import java.util.Map;

public class DOFICIAL implements AbstractFunctions {

    @Override
    public Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception {
        String[] splitsBO = value.split(",");
        // Non-numeric or missing parts throw before FunctionHelper is called.
        Integer pBranch = Integer.parseInt(splitsBO[0]);
        Integer pOffice = Integer.parseInt(splitsBO[1]);
        return FunctionHelper.getInstance().getOfficer(pBranch, pOffice, detail);
    }
}
