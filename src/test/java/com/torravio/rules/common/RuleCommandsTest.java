/*
 * Runs the rule commands through CommandRunner against rule 100, uploaded before each test, and
 * reads the result column _USER_NOTIFY from the returned detail.
 */
package com.torravio.rules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torravio.ReglasTestBase;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;

import org.junit.Before;
import org.junit.Test;

public class RuleCommandsTest extends ReglasTestBase {

    @Before
    public void uploadRule() throws Exception {
        // Sequence 1 needs SAN JOSE and at least 1000 and answers DROL(USER); sequence 2 needs SAN
        // JOSE; sequence 3 only an amount of at least 0.
        upload(100, "N", workbook(100, new String[] { "CONDICION S = CIUDAD", "CONDICION I >= MONTO",
                "RESULTADO S = _USER_NOTIFY", "IGNORAR S = NOTA" }, new Object[] { "SAN JOSE", 1000, "DROL(USER)", "a" },
                new Object[] { "SAN JOSE", 0, "LUIS", "b" }, new Object[] { null, 0, "PEDRO", "c" }));
    }

    private static String notify(Detail detail) {
        return detail.findFieldByNameCreate("_USER_NOTIFY").getStringValue();
    }

    @Test
    public void queryTemplateShowsTheStoredReadModeOrN() throws Exception {
        upload(100, "I", null);
        Detail detail = run(RuleHelperQueryTemplate.class, null, detail("_NUMEROREGLA", "100"));
        assertEquals("I", detail.findFieldByName("MODOLECTURA").getValue());
        detail = run(RuleHelperQueryTemplate.class, null, detail("_NUMEROREGLA", "999"));
        assertEquals("N", detail.findFieldByName("MODOLECTURA").getValue());
    }

    @Test
    public void ruleManagementWritesTheFirstMatchAndOnlyLogsAFailure() throws Exception {
        // 1500 reaches sequence 1, whose DROL(USER) gives the header user U1.
        Detail detail = run(RuleManagement.class, 100, detail("--user", "U1", "CIUDAD", "SAN JOSE", "MONTO", "1500"));
        assertEquals("U1", notify(detail));
        // Without MONTO no sequence matches, yet the command returns normally and leaves the field
        // empty.
        detail = run(RuleManagement.class, 100, detail("CIUDAD", "HEREDIA"));
        assertNull(notify(detail));
    }

    @Test
    public void ruleQueryManagementRaisesAFailure() throws Exception {
        // HEREDIA with 5 matches only sequence 3; without MONTO nothing matches and this command
        // raises RUL001.
        Detail detail = run(RuleQueryManagement.class, 100, detail("CIUDAD", "HEREDIA", "MONTO", "5"));
        assertEquals("PEDRO", notify(detail));
        try {
            run(RuleQueryManagement.class, 100, detail("CIUDAD", "HEREDIA"));
            fail();
        } catch (TorravioException e) {
            assertEquals("RUL001", e.getCode());
        }
    }

    @Test
    public void ruleEvalManagementAnswersTypedTextKeepingSpacesInValues() throws Exception {
        // Spaces around names, = and ; are dropped but the one inside SAN JOSE is kept; 500 is
        // below 1000, so sequence 2 answers LUIS.
        Detail detail = run(RuleEvalManagement.class, null, detail("CREGLABPM", "100", "_RULE_DATA",
                "CIUDAD = SAN JOSE ;\nMONTO=500"));
        assertEquals("CIUDAD=SAN JOSE;\nMONTO=500\n--------RESULTADOS----------\n_USER_NOTIFY=LUIS\n",
                detail.findFieldByName("_RULE_DATA").getValue());
    }
}
