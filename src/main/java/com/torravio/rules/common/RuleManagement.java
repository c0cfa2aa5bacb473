/*
 * Runs the rule numbered by the command parameter against the detail and logs, rather than
 * rethrows, any failure; reversal returns the detail untouched.
 */
package com.torravio.rules.common;

import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.torravio.rules.helper.RuleHelper;
import com.torravio.util.Debug;

import java.text.MessageFormat;

public class RuleManagement extends MaintenanceCommand {

    @Override
    public Detail executeNormal(Detail detail) throws Exception {
        // A non-numeric parameter throws NumberFormatException here, outside the try, so it is not
        // swallowed.
        Integer rule = new Integer(getParameter());
        try {
            RuleHelper.getInstance().executeRule(rule, detail);    
        }
        catch(Exception e) {
            Debug.info(MessageFormat.format("\nNo existe coincidencia en regla {0} No hacer nada ya que se trata de RuleManagement", rule));
        }        
        return detail;
    }

    @Override
    public Detail executeReverse(Detail detail) throws Exception {

        return detail;
    }

}
