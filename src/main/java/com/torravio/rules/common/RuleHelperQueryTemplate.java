/*
 * Looks up the rule definition numbered by field _NUMEROREGLA and writes its nombrecolumna into
 * field MODOLECTURA, with "N" when no definition is found.
 */
package com.torravio.rules.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.TruledefinitionKey;
import com.torravio.processor.query.QueryCommand;

public class RuleHelperQueryTemplate extends QueryCommand {
	private static final long serialVersionUID = 1L;

	@Override
    public Detail execute(Detail detail) throws Exception {        
        Integer rule = detail.findFieldByName("_NUMEROREGLA").getIntegerValue();
        String mode= "N";
        // Key built from the rule number, a fixed -1 and
        // ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP.
        TruledefinitionKey truledefinitionKey = new TruledefinitionKey(new Integer(rule), -1, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Truledefinition truledefinition = (Truledefinition)Helper.getBean(Truledefinition.class, truledefinitionKey);
        // A found definition replaces "N" even if its column value is null.
        mode = truledefinition!=null ? truledefinition.getNombrecolumna() : mode;        
        detail.findFieldByNameCreate("MODOLECTURA").setValue(mode);
        return detail;
    }
}
