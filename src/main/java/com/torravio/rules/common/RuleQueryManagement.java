/*
 * Runs the rule numbered by the command parameter on the detail; unlike RuleManagement, rule
 * failures reach the caller.
 */
package com.torravio.rules.common;

import com.torravio.dto.management.Detail;
import com.torravio.processor.query.QueryCommand;
import com.torravio.rules.helper.RuleHelper;

public class RuleQueryManagement extends QueryCommand {
    @Override
    public Detail execute(Detail detail) throws Exception {
        Integer rule = new Integer(getParameter());
        RuleHelper.getInstance().executeRule(rule, detail);    
        return detail;
    }

}
