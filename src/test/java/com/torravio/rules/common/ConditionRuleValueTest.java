/*
 * Checks ConditionRuleValue.isValidCondition without a database: holds builds a condition at
 * column 1 named X with the given operator, cast and template, sets the parameter and reports the
 * outcome.
 */
package com.torravio.rules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class ConditionRuleValueTest {

    private static boolean holds(String operator, String cast, String template, Object parameter) {
        ConditionRuleValue condition = new ConditionRuleValue(1, "X", operator, "CONDICION", cast, template);
        condition.setParametervalue(parameter);
        return condition.isValidCondition();
    }

    /** Each operator against a parameter below, equal to and above the template, per cast. */
    @Test
    public void operatorsCompareTheParameterWithTheTemplate() {
        String[] operators = { "=", "<>", "<", ">", "<=", ">=" };
        // One letter per parameter below, equal to and above the template; for < that gives TFF.
        String[] expected = { "FTF", "TFT", "TFF", "FFT", "TTF", "FTT" };
        Object[][] casts = { { "I", "10", 9, "10", "11" }, { "S", "M", "L", "M", "N" },
                { "B", "1.5", "1.49", new BigDecimal("1.50"), "1.51" } };
        for (Object[] cast : casts) {
            for (int o = 0; o < operators.length; o++) {
                String got = "";
                for (int p = 2; p < 5; p++) {
                    got += holds(operators[o], (String) cast[0], (String) cast[1], cast[p]) ? "T" : "F";
                }
                assertEquals(cast[0] + " " + operators[o], expected[o], got);
            }
        }
    }

    @Test
    public void anEmptyTemplatePassesAndAMissingParameterFails() {
        // An empty or null template accepts anything, a missing parameter fails against a set
        // template, and an unknown operator fails.
        assertTrue(holds("=", "S", "", null));
        assertTrue(holds("=", "S", null, "A"));
        assertFalse(holds("=", "S", "A", null));
        assertFalse(holds("LIKE", "S", "A", "A"));
    }
}
