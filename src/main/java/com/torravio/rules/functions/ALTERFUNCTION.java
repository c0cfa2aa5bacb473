/*
 * Evaluates a function expression and, if that throws, falls back to a rule that must fill
 * _USER_NOTIFY. value has the form "expression,ruleNumber". On fallback the results are handed to
 * the detail, the rule runs, and field _USER_NOTIFY becomes the answer. The answer from either
 * path is put into results under _USER_NOTIFY and returned.
 */
package com.torravio.rules.functions;

import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.rules.helper.FunctionHelper;
import com.torravio.rules.helper.RuleHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ALTERFUNCTION implements AbstractFunctions {
    private static final Logger log = LoggerFactory.getLogger(ALTERFUNCTION.class);

    private static final String USER_NOTIFY = "_USER_NOTIFY";

    @Override
    public Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception {
        // Parts past the second are ignored; a value without a comma throws
        // ArrayIndexOutOfBoundsException.
        String alterFunctionArray[] = value.split(",");
        String functionToExecute = alterFunctionArray[0];
        Integer rule = Integer.parseInt(alterFunctionArray[1]);
        String userNotify;
        try {
            userNotify = (String) BeanManager
                    .convertObject(FunctionHelper.getInstance().evalValue(detail, functionToExecute, results), String.class);
        } catch (Exception e) {
            try {
                RuleHelper.getInstance().resultToDetailWOutFnc(results, detail);
                RuleHelper.getInstance().executeRule(rule, detail);
                userNotify = detail.findFieldByNameCreate(USER_NOTIFY).getStringValue();
                // If the rule left _USER_NOTIFY blank, the first error is raised, wrapped as
                // RDL004 unless it is already a TorravioException.
                if (StringUtils.isBlank(userNotify)) {
                    if (e instanceof TorravioException) {
                        throw e;
                    } else {
                        throw new TorravioException("RDL004", e.getMessage(), e);
                    }
                }
            } catch (Exception ex) {
                if (ex instanceof TorravioException) {
                    throw ex;
                }
                throw new TorravioException("RDL004", e.getMessage(), ex);
            }
        }
        // A value coming from the fallback is never blank here.
        results.put(USER_NOTIFY, userNotify);
        return userNotify;
    }
}
