/*
 * Evaluates function texts with FunctionHelper.evalValue against reference data loaded before each
 * test: users in role 10, role names, offices with regions, pending authorisations, an account and
 * a person. The data is committed, then a transaction stays open for the test and the base class
 * rolls it back. Each request carries U1's header, and results goes into every evaluation,
 * carrying location flags in and results out.
 */
package com.torravio.rules.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.ReglasTestBase;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.rules.helper.FunctionHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Role 10 SUPERVISOR: ANA (office 2, region 7), LUIS (office 3, region 8) and the requesting user
 * U1, all of branch 1. Pending authorisations: ANA two old ones, LUIS one old and two of today.
 */
public class FunctionsTest extends ReglasTestBase {

    private Map<String, Object> results = new HashMap<String, Object>();

    @Before
    public void loadReferenceData() {
        // Each entry is user, person number and office; every user gets company 1, branch 1 and
        // role 10, and each person an address of type CE.
        String[] users = { "'ANA', 1, 2", "'LUIS', 2, 3", "'U1', 4, 2" };
        for (String user : users) {
            String[] parts = user.split(", ");
            sql("INSERT INTO tusuarios VALUES (" + parts[0] + ", " + FHASTA + ", 'ACT', " + parts[1] + ")",
                    "INSERT INTO tpersonadirecciones VALUES (" + parts[1] + ", 'CE', " + FHASTA + ")",
                    "INSERT INTO tcompaniausuarios VALUES (" + parts[0] + ", 1, " + FHASTA + ", 1, " + parts[2] + ", 10)",
                    "INSERT INTO tcompaniausuariosroles VALUES (" + parts[0] + ", 1, 10, " + FHASTA + ")");
        }
        // Roles 11 and 12 share a name to raise RDL002; offices 2, 3 and 4 lie in regions 7, 8 and
        // 9, and only region 9 has a name, SUR.
        sql("INSERT INTO troles VALUES (10, " + FHASTA + ", 'SUPERVISOR'), (11, " + FHASTA + ", 'DUPLICADO'), (12, "
                + FHASTA + ", 'DUPLICADO')", "INSERT INTO toficinassucursal VALUES (1, 2, 1, 7), (1, 3, 1, 8), (1, 4, 1, 9)",
                "INSERT INTO tregiones VALUES ('ES', 9, " + FHASTA + ", 'SUR')",
                "INSERT INTO tautorizacionflujo VALUES ('ANA', 'I', TIMESTAMP '2020-01-01 00:00:00'), ('ANA', 'I', "
                        + "TIMESTAMP '2020-01-01 00:00:00'), ('LUIS', 'I', TIMESTAMP '2020-01-01 00:00:00'), "
                        + "('LUIS', 'N', CURRENT_TIMESTAMP), ('LUIS', 'A', CURRENT_TIMESTAMP)",
                "INSERT INTO tcuentas VALUES ('0012345', " + FHASTA + ", 'CARLOS')",
                "INSERT INTO tpersonas VALUES (1, " + FHASTA + ", 'MARTA')");
        Helper.beginTransaction();
    }

    private Object eval(Detail detail, String value) throws Exception {
        return FunctionHelper.getInstance().evalValue(detail, value, results);
    }

    /** The header of a request by U1 at office 3 of branch 1, then the pairs. */
    private static Detail request(Object... pairs) {
        // The header is set after detail, so it overrides any header pairs given.
        Detail detail = detail(pairs);
        detail.setHeader("user", "U1");
        detail.setHeader("company", 1);
        detail.setHeader("originBranch", 1);
        detail.setHeader("originOffice", 3);
        detail.setHeader("language", "ES");
        return detail;
    }

    @Test
    public void evalValueRunsTheFunctionThatAValueNames() throws Exception {
        assertEquals("1500", eval(request("MONTO", "1500"), "COPIAR(MONTO)"));
        assertEquals("U1", eval(request(), "DROL(USER)"));
    }

    @Test
    public void aValueWithAParenthesisThatNamesNoFunctionPassesThrough() throws Exception {
        // Text that merely contains parentheses, or names an unknown function, comes back
        // unchanged.
        for (String value : new String[] { "Pago (cuota 1)", "NOEXISTE(1)", "(COPIAR)" }) {
            assertEquals(value, eval(request(), value));
        }
    }

    @Test
    public void copiarReadsFieldsRecordsAndCriteria() throws Exception {
        Detail detail = request("CLIENTE.r0.EDAD", "20", "CLIENTE.SEGMENTO", "VIP");
        // A record field and a criterion are read by address; an absent field gives null.
        assertEquals("20", eval(detail, "COPIAR(CLIENTE.r0.EDAD)"));
        assertEquals("VIP", eval(detail, "COPIAR(CLIENTE.SEGMENTO)"));
        assertNull(eval(detail, "COPIAR(NADA)"));
    }

    @Test
    public void drolFindsTheAccountAndPersonOfficers() throws Exception {
        // An officer given in the request wins; otherwise the account's officer is looked up, also
        // when CCUENTA sits in a table record. Person 2 is not loaded, so its lookup fails with
        // RDL-004.
        assertEquals("JUAN", eval(request("OFICIALORIGEN", "JUAN", "CCUENTA", "0012345"), "DROL(OFICIAL CUENTA)"));
        assertEquals("CARLOS", eval(request("CCUENTA", "0012345"), "DROL(OFICIAL CUENTA)"));
        assertEquals("CARLOS", eval(request("ITEMS.r0.CCUENTA", "0012345"), "DROL(OFICIAL CUENTA)"));
        assertEquals("JUAN", eval(request("OFICIAL", "JUAN", "CPERSONA", "1"), "DROL(OFICIAL PERSONA)"));
        assertEquals("MARTA", eval(request("CPERSONA", "1"), "DROL(OFICIAL PERSONA)"));
        assertError("RDL-004", "NO SE HA PODIDO DETERMINAR EL USUARIO A NOTIFICAR",
                () -> eval(request("CPERSONA", "2"), "DROL(OFICIAL PERSONA)"));
    }

    @Test
    public void drolPicksARoleUserByThePolicy() throws Exception {
        // With the authorisations loaded, policy M picks LUIS and B picks ANA, while R may pick
        // either but never the requester U1; spaces inside the parentheses are ignored.
        assertEquals("LUIS", eval(request("POLITICASELECCIONUSUARIO", "M"), "DROL(SUPERVISOR)"));
        assertEquals("ANA", eval(request("POLITICASELECCIONUSUARIO", "B"), "DROL(SUPERVISOR)"));
        Object picked = eval(request("POLITICASELECCIONUSUARIO", "R"), "DROL( SUPERVISOR )");
        assertTrue(String.valueOf(picked), Arrays.asList("ANA", "LUIS").contains(picked));
    }

    @Test
    public void drolKeepsTheRoleUsersOfTheRequestsLocation() throws Exception {
        // The request comes from office 3, LUIS's office in region 8; same branch alone keeps both
        // users, so B still picks ANA, while same office, agency or region alone leaves only LUIS.
        Detail detail = request("POLITICASELECCIONUSUARIO", "B");
        results.put("MISMA_OFICINA", "0");
        results.put("MISMA_SUCURSAL", "1");
        assertEquals("ANA", eval(detail, "DROL(SUPERVISOR)"));
        for (String flag : new String[] { "MISMA_OFICINA", "MISMA_AGENCIA", "MISMA_REGION" }) {
            // A fresh map keeps each flag from carrying into the next pass.
            results = new HashMap<String, Object>();
            results.put(flag, 1);
            assertEquals(flag, "LUIS", eval(detail, "DROL(SUPERVISOR)"));
        }
    }

    @Test
    public void drolRaisesItsRoleErrors() throws Exception {
        Detail detail = request("POLITICASELECCIONUSUARIO", "R");
        detail.setHeader("originOffice", 4);
        assertError("RDL001", "EL ROL NOEXISTE NO SE ENCUENTRA REGISTRADO", () -> eval(detail, "DROL(NOEXISTE)"));
        assertError("RDL002", null, () -> eval(detail, "DROL(DUPLICADO)"));
        assertError("RDL005", "POLÍTICA DE SELECCIÓN DE USUARIO null NO VÁLIDA (R|M|B)",
                () -> eval(request(), "DROL(SUPERVISOR)"));
        assertError("RDL005", null, () -> eval(request("POLITICASELECCIONUSUARIO", "X"), "DROL(SUPERVISOR)"));
        results.put("MISMA_SUCURSAL", "1");
        results.put("MISMA_REGION", "1");
        // Office 4 lies in region 9, where no role user works, so same branch and region leave no
        // candidate; the message names branch, region and the excluded requester.
        assertError("RDL003", "NO SE HA PODIDO DETERMINAR UN USUARIO PARA EL ROL 10 CON , SUCURSAL 1, REGION SUR  QUE "
                + "POSEA UN EMAIL REGISTRADO, Y QUE NO SEA EL USUARIO U1", () -> eval(detail, "DROL(SUPERVISOR)"));
    }

    @Test
    public void doficialGivesTheOfficerOfTheRoleAtABranchOffice() throws Exception {
        Detail detail = request("_CROL", "10");
        // DOFICIAL takes branch and office, with the role from _CROL; office 3 holds LUIS, while
        // office 9 is not loaded and raises RDL-004.
        assertEquals("LUIS", eval(detail, "DOFICIAL(1,3)"));
        assertError("RDL-004", null, () -> eval(detail, "DOFICIAL(1,9)"));
    }

    @Test
    public void alterfunctionRunsTheFallbackRuleWhenTheFunctionFails() throws Exception {
        // The open transaction is committed before the uploads run their own commands, and
        // reopened after.
        Helper.commitTransaction();
        // Rule 300 has no condition value, so it matches any request; rule 301 needs MONTO to
        // equal 5.
        upload(300, "N", workbook(300, new String[] { "CONDICION S = CIUDAD", "RESULTADO S = _USER_NOTIFY" },
                new Object[] { null, "PEDRO" }));
        upload(301, "N", workbook(301, new String[] { "CONDICION I = MONTO", "RESULTADO S = _USER_NOTIFY" },
                new Object[] { 5, "PEDRO" }));
        Helper.beginTransaction();

        assertEquals("U1", eval(request(), "ALTERFUNCTION(DROL(USER),300)"));
        Detail detail = request();
        // DROL(NOEXISTE) fails, so rule 300 answers PEDRO, which is also written into results.
        assertEquals("PEDRO", eval(detail, "ALTERFUNCTION(DROL(NOEXISTE),300)"));
        assertEquals("PEDRO", results.get("_USER_NOTIFY"));
        // When the fallback fails too, on the text amount ABC, the function's own message is
        // raised under code RDL004.
        assertError("RDL004", "EL ROL NOEXISTE NO SE ENCUENTRA REGISTRADO",
                () -> eval(request("MONTO", "ABC"), "ALTERFUNCTION(DROL(NOEXISTE),301)"));
    }
}
