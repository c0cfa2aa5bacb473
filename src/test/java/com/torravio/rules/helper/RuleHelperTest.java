/*
 * Exercises RuleHelper on rule 100, uploaded before each test with a transaction left open. The
 * rule reads a field, a record field, a criterion and the request's branch, writes a field, a
 * record and a criterion, and carries an IGNORAR column. Tests cover map and Detail input, text
 * output, filters, failure codes, the match flag, caching across calls and threads, and function
 * results evaluated again per Detail.
 */
package com.torravio.rules.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.ReglasTestBase;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;

public class RuleHelperTest extends ReglasTestBase {

    private static final RuleHelper HELPER = RuleHelper.getInstance();

    /**
     * BRANCH is matched against the originBranch header, as the Detail tests show.
     */
    private static final String[] COLUMNS = { "CONDICION S = CIUDAD", "CONDICION I >= CLIENTE.r0.EDAD",
            "CONDICION S = CLIENTE.SEGMENTO", "CONDICION S = BRANCH", "RESULTADO S = _USER_NOTIFY",
            "RESULTADO S = SALIDA.r1.CODIGO", "RESULTADO S = SALIDA.ESTADO", "IGNORAR S = NOTA" };

    /**
     * Blank cells set no condition: sequence 1 needs SAN JOSE, age 18 or more and VIP; sequence 2
     * SAN JOSE, any age and branch 1; sequence 3 only an age.
     */
    private static final Object[][] ROWS = { { "SAN JOSE", 18, "VIP", null, "ANA", "C1", "OK", "x" },
            { "SAN JOSE", 0, null, "1", "LUIS", "C2", "REVISAR", "y" }, { null, 0, null, null, "PEDRO", "C3", "OTRO", "z" } };

    @Before
    public void uploadRule() throws Exception {
        upload(100, "N", workbook(100, COLUMNS, ROWS));
        Helper.beginTransaction();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static final Map<String, Object> VIP = map("CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD", "20", "CLIENTE.SEGMENTO",
            "VIP");

    /**
     * Addresses start with f for a field or t for a table and end in .value.
     */
    private static String value(Detail detail, String address) {
        return (String) detail.getValueByAddress(address);
    }

    @Test
    public void executeRuleGivesTheResultsOfTheFirstMatchingSequence() throws Exception {
        // Record and criterion results are keyed by their full address, and the IGNORAR column is
        // left out.
        Map<String, Object> results = HELPER.executeRule(100, VIP);
        assertEquals("ANA", results.get("_USER_NOTIFY"));
        assertEquals("C1", results.get("SALIDA.r1.CODIGO"));
        assertFalse(results.containsKey("NOTA"));
        // Age 10 and no city fail sequences 1 and 2, leaving sequence 3.
        assertEquals("PEDRO", HELPER.executeUniqueResult(100, map("CLIENTE.r0.EDAD", "10"), "_USER_NOTIFY"));
        assertNull(HELPER.executeUniqueResult(100, VIP, "NOTA"));
    }

    @Test
    public void readModeITakesTheLastMatchingSequence() throws Exception {
        Helper.commitTransaction();
        upload(100, "I", workbook(100, COLUMNS, ROWS));
        Helper.beginTransaction();
        assertEquals("PEDRO", HELPER.executeUniqueResult(100, VIP, "_USER_NOTIFY"));
    }

    @Test
    public void executeRuleToDetailReadsAndWritesFieldsRecordsCriteriaAndHeader() throws Exception {
        Detail detail = detail("CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD", "20", "CLIENTE.SEGMENTO", "VIP");
        // The missing result field is created, but the absent SALIDA table is not, and the IGNORAR
        // column writes nothing.
        HELPER.executeRuleToDetail(100, detail, false, true);
        assertEquals("ANA", value(detail, "f_USER_NOTIFY.value"));
        assertNull(detail.findTableByName("SALIDA"));
        assertNull(detail.findFieldByName("NOTA"));

        // Age 10 fails sequence 1 and branch 1 satisfies sequence 2; the SALIDA entries are preset
        // so their results can be written.
        detail = detail("--originBranch", 1, "CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD", 10, "SALIDA.r1.CODIGO", null,
                "SALIDA.ESTADO", null);
        HELPER.executeRuleToDetail(100, detail, false, true);
        assertEquals("LUIS", value(detail, "f_USER_NOTIFY.value"));
        assertEquals("C2", value(detail, "tSALIDA.r1.CODIGO.value"));
        assertEquals("REVISAR", value(detail, "tSALIDA.ESTADO.value"));
    }

    @Test
    public void executeRuleToFieldWritesTextAndReadsTheHeaderOnlyWhenAsked() throws Exception {
        Detail detail = detail("--originBranch", 1, "CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD", 10, "TEXTO", "ENTRADA");
        // Results are appended as name=value lines under a RESULTADOS line after the field's text,
        // and no result field is set.
        HELPER.executeRuleToField(100, detail, false, true, "TEXTO");
        String text = detail.findFieldByName("TEXTO").getStringValue();
        assertTrue(text, text.startsWith("ENTRADA\n--------RESULTADOS----------\n"));
        assertTrue(text, text.contains("\n_USER_NOTIFY=LUIS\n") && text.contains("\nSALIDA.ESTADO=REVISAR\n"));
        assertNull(detail.findFieldByName("_USER_NOTIFY"));

        detail.findFieldByName("TEXTO").setValue("");
        // With header reading off, branch 1 is not seen, so sequence 2 fails and sequence 3
        // answers PEDRO.
        HELPER.executeRuleToField(100, detail, false, true, "TEXTO", false);
        assertTrue(detail.findFieldByName("TEXTO").getStringValue().contains("\n_USER_NOTIFY=PEDRO\n"));
    }

    @Test
    public void executeFilterRuleEvaluatesOnlyTheSequencesMatchingAllFilters() throws Exception {
        // Filters pick sequences by stored values in any column, results and IGNORAR included,
        // before the conditions run: _USER_NOTIFY PEDRO leaves sequence 3 though VIP matches
        // sequence 1.
        assertEquals("PEDRO", HELPER.executeFilterRule(100, map("_USER_NOTIFY", "PEDRO"), VIP).get("_USER_NOTIFY"));
        Detail detail = detail("--originBranch", 1, "CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD", 20, "CLIENTE.SEGMENTO", "VIP");
        assertEquals("LUIS", HELPER.executeFilterRule(100, map("CIUDAD", "SAN JOSE", "NOTA", "y"), detail).get(
                "_USER_NOTIFY"));
        // No sequence has NOTA w, giving RUL005; with NOTA y but no branch in the map, sequence 2
        // fails and RUL001 follows.
        assertError("RUL005", "NO EXISTE DATOS EN LA REGLA NUM: 100 CON LOS FILTROS: NOTA:w \n",
                () -> HELPER.executeFilterRule(100, map("NOTA", "w"), VIP));
        assertError("RUL001", null, () -> HELPER.executeFilterRule(100, map("NOTA", "y"), VIP));
    }

    @Test
    public void failuresAreRaisedWithTheirCodes() throws Exception {
        // An empty map fails every sequence for lack of an age; with false as third argument such
        // a miss returns an empty map instead.
        assertError("RUL001", null, () -> HELPER.executeRule(100, map()));
        assertTrue(HELPER.executeRule(100, map("CIUDAD", "X"), false).isEmpty());
        assertError("RUL002", "NO EXISTE DATOS EN LA REGLA NUM: 999", () -> HELPER.executeRule(999, map()));
        assertError("RUL004", "NO SE HA PODIDO DETERMINAR EL VALOR DE CIUDAD", () -> HELPER.executeRule(100, detail(
                "CLIENTE.r0.EDAD", 20), true));
    }

    @Test
    public void isAccomplishRuleTellsAMatchAndWritesNothingOtherwise() throws Exception {
        Helper.commitTransaction();
        // Rule 200 has one condition and no result column; a match returns true and sets
        // AUTOMATIC_RESULT to X, a miss creates nothing.
        upload(200, "N", workbook(200, new String[] { "CONDICION S = CIUDAD" }, new Object[] { "SAN JOSE" }));
        Helper.beginTransaction();
        Detail detail = detail("CIUDAD", "SAN JOSE");
        assertTrue(HELPER.isAccomplishRule(200, detail));
        assertEquals("X", value(detail, "fAUTOMATIC_RESULT.value"));
        detail = detail("CIUDAD", "HEREDIA");
        assertFalse(HELPER.isAccomplishRule(200, detail));
        assertNull(detail.findFieldByName("AUTOMATIC_RESULT"));
    }

    @Test
    public void resultsStayCachedUntilClean() throws Exception {
        assertEquals("ANA", HELPER.executeRule(100, VIP).get("_USER_NOTIFY"));
        // Column 5, sequence 1 is the _USER_NOTIFY cell of the first sequence; the cached answer
        // hides this update until the caches are cleaned.
        sql("UPDATE treglas SET valor='MARIA' WHERE numeroregla=100 AND numerocolumna=5 AND secuencia=1");
        assertEquals("ANA", HELPER.executeRule(100, VIP).get("_USER_NOTIFY"));
        // A name that matches no cache raises nothing; after both calls the update is read.
        HELPER.clean("mNoExiste");
        HELPER.clean(null);
        assertEquals("MARIA", HELPER.executeRule(100, VIP).get("_USER_NOTIFY"));
    }

    @Test
    public void threadsEvaluatingAtOnceShareTheCaches() throws Exception {
        // The test's transaction is committed and each task opens and rolls back its own.
        Helper.commitTransaction();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> calls = new ArrayList<Future<Object>>();
        for (int t = 0; t < 4; t++) {
            final int thread = t;
            calls.add(pool.submit(() -> {
                Helper.beginTransaction();
                try {
                    for (int i = 0; i < 200; i++) {
                        // Each thread uses its own ages (thread 0 from 18 to 217, thread 3 from
                        // 3018 to 3217), all at least 18, so every call must answer ANA.
                        assertEquals("ANA", HELPER.executeUniqueResult(100, map("CIUDAD", "SAN JOSE", "CLIENTE.r0.EDAD",
                                "" + (1000 * thread + 18 + i), "CLIENTE.SEGMENTO", "VIP"), "_USER_NOTIFY"));
                    }
                    return null;
                } finally {
                    Helper.rollbackTransaction();
                }
            }));
        }
        for (Future<Object> call : calls) {
            // get rethrows a failed assertion from a task, wrapped in ExecutionException, failing
            // the test.
            call.get();
        }
        pool.shutdown();
    }

    @Test
    public void aCachedResultRunsItsFunctionAgainForEachDetail() throws Exception {
        Helper.commitTransaction();
        upload(201, "N", workbook(201, new String[] { "CONDICION S = CIUDAD", "RESULTADO S = _USER_NOTIFY" },
                new Object[] { "SAN JOSE", "ALTERFUNCTION(DROL(USER),100)" }));
        Helper.beginTransaction();
        // The cached function text runs again for each Detail, giving each request's own user.
        for (String user : new String[] { "U1", "U2" }) {
            Detail detail = detail("--user", user, "CIUDAD", "SAN JOSE");
            HELPER.executeRuleToDetail(201, detail, false, true);
            assertEquals(user, value(detail, "f_USER_NOTIFY.value"));
        }
        // Through a map the stored text comes back unevaluated.
        assertEquals("ALTERFUNCTION(DROL(USER),100)", HELPER.executeUniqueResult(201, map("CIUDAD", "SAN JOSE"),
                "_USER_NOTIFY"));
    }
}
