/*
 * Works out which user a rule should notify or route an authorization to, starting from a rule
 * Detail and a map of rule results. getUser picks the source from a field name: the detail's own
 * user, an account or person officer read from detail fields or looked up by key, or else a role
 * name. For a role, getRoleCodeByName turns the name into one role code. obtainUserFromRoleCode
 * then fills the {0} and {1} markers of a SQL template through the add* methods, strips the
 * leftovers, and binds the matching parameters through the verify* methods. getUserFromPolicy then
 * picks one candidate by pending load, recent load or at random. evalValue separately runs
 * Name(args) strings as function classes.
 */
package com.torravio.rules.helper;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.financial.ItemRequest;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.acco.Taccount;
import com.torravio.hb.persistence.loc.Tbranchoffice;
import com.torravio.hb.persistence.loc.TbranchofficeKey;
import com.torravio.hb.persistence.loc.Tregion;
import com.torravio.hb.persistence.loc.TregionKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Trole;
import com.torravio.hb.persistence.safe.Tusercompany;
import com.torravio.rules.common.UserTargetPolicy;
import com.torravio.rules.functions.AbstractFunctions;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class FunctionHelper {
    private static final Logger log = LoggerFactory.getLogger(FunctionHelper.class);

    /**
     * Shared object handed out by getInstance; the class has no instance fields, so it carries no
     * state between calls.
     */
    private static FunctionHelper instance;

    /**
     * Current account rows for an account code, matched by the fhasta value that marks the default
     * expiry timestamp; used by manageAccountOfficer.
     */
    private static final String HQL_CUENTA =
            "from com.torravio.hb.persistence.acco.Taccount t where t.pk.ccuenta=:ccuenta AND t.pk.fhasta=:fhasta";

    /**
     * Template for candidate users holding role :profile in company :cia other than :user; {1}
     * marks where extra tables join the subquery's FROM list and {0} where extra conditions go.
     */
    private static final String SQL_USER_BY_ROLE;

    /**
     * Keys read from the results map; a value of exactly "1" under a key turns on the matching
     * location filter in obtainUserFromRoleCode.
     */
    private static final String MISMAAGENCIA = "MISMA_AGENCIA";

    private static final String MISMAOFICINA = "MISMA_OFICINA";

    private static final String MISMASUCURSAL = "MISMA_SUCURSAL";

    private static final String MISMAREGION = "MISMA_REGION";

    private static final String LEFT_PARENTHESIS = "(";

    /**
     * Officer lookup used by getOfficer: company-user rows with a given branch, office, role and
     * company whose fhasta is the default expiry timestamp.
     */
    public static final String HQL_OFFICER_BY_OFFICE_AND_BRANCH = "from Tusercompany tuc where "
            + "tuc.csucursal=:tucBranch and tuc.coficina=:tucOffice and tuc.crol=:tucRole "
            + "and tuc.pk.fhasta=:tucFhasta and tuc.pk.cpersona_compania=:tucCompanyPerson";

    /**
     * Counts, per candidate user, the flow rows with estatus 'I' they authorize; the outer join
     * keeps users with no rows at count 0, and the ascending order puts the least loaded user
     * first. {0} is replaced by a quoted user list.
     */
    private static final String SQL_LESS_BUSSY_USER;

    /**
     * Like SQL_LESS_BUSSY_USER, but counts rows with estatus 'I', 'N' or 'A' and only those whose
     * freal is on or after :vfreal.
     */
    private static final String SQL_BALANCED_USER;

    /**
     * Matches the role description with surrounding spaces trimmed on both sides, so " ADMIN " and
     * "ADMIN" are the same name.
     */
    private static final String HQL_ROLEYCODENAME = "from com.torravio.hb.persistence.safe.Trole r "
            + "where trim(r.descripcion)=trim(:des) and r.pk.fhasta=:fhasta";

    static {
        // Runs once at class load and builds the three SQL templates, which are final and never
        // change afterwards.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(
                "SELECT u.cusuario FROM   tusuarios u, tpersonadirecciones pd  WHERE u.fhasta=:fhasta  AND u.cestatususuario='ACT' AND pd.cpersona=u.CPERSONA  AND pd.CTIPODIRECCION IN('CE', 'MA') ");
        stringBuilder.append(" AND pd.fhasta=:fhasta");
        // The {1} marker sits right after the subquery's table list, so an added table such as
        // toficinassucursal joins that subquery.
        stringBuilder.append(
                " AND exists (SELECT cur.cusuario FROM tcompaniausuariosroles cur, tcompaniausuarios cu {1} WHERE cur.CROL=:profile AND cur.FHASTA=:fhasta ");
        stringBuilder.append(
                "and cu.cusuario <> :user AND cur.CPERSONA_COMPANIA=cu.CPERSONA_COMPANIA AND cur.CUSUARIO=cu.CUSUARIO AND cur.FHASTA=cu.FHASTA {0} ");
        stringBuilder.append(" AND cu.cpersona_compania=:cia AND cur.cusuario=u.cusuario)");
        SQL_USER_BY_ROLE = stringBuilder.toString();

        stringBuilder = new StringBuilder();
        stringBuilder.append("select u.cusuario, count(o.cusuario_autoriza) ");
        stringBuilder.append("from tusuarios u left outer join tautorizacionflujo o ");
        stringBuilder.append("on o.cusuario_autoriza = u.cusuario ");
        stringBuilder.append("and u.fhasta=:vfhasta and o.estatus = 'I' ");
        stringBuilder.append("where u.cusuario in ({0}) and u.fhasta = :vfhasta ");
        stringBuilder.append("group by u.cusuario order by count(o.cusuario_autoriza) asc");
        SQL_LESS_BUSSY_USER = stringBuilder.toString();

        stringBuilder = new StringBuilder();
        stringBuilder.append("select u.cusuario, count(o.cusuario_autoriza) ");
        stringBuilder.append("from tusuarios u left outer join tautorizacionflujo o ");
        stringBuilder.append("on o.cusuario_autoriza = u.cusuario ");
        stringBuilder.append("and u.fhasta=:vfhasta and o.estatus in ('I', 'N', 'A') ");
        stringBuilder.append("and o.freal >= :vfreal  where u.cusuario in ({0}) and u.fhasta = :vfhasta ");
        stringBuilder.append("group by u.cusuario order by count(o.cusuario_autoriza) asc");
        SQL_BALANCED_USER = stringBuilder.toString();

    }

    /**
     * Creates the shared object on first use while holding the class lock, so concurrent first
     * calls get the same object.
     */
    public static FunctionHelper getInstance() {
        synchronized (FunctionHelper.class) {
            if (instance == null) {
                instance = new FunctionHelper();
            }
        }
        return instance;
    }

    /**
     * Reads the role from the detail field _CROL and returns the user of the first matching
     * company-user row. The query has no ORDER BY, so when several rows match, the database
     * decides which one comes first. Throws RDL-004 when no row matches.
     */
    public String getOfficer(Integer pBranch, Integer pOffice, Detail pDetail) throws Exception {
        UtilHB utilhb = new UtilHB();
        utilhb.setSentence(HQL_OFFICER_BY_OFFICE_AND_BRANCH);
        utilhb.setInteger("tucBranch", pBranch);
        utilhb.setInteger("tucOffice", pOffice);
        utilhb.setInteger("tucRole", pDetail.findFieldByNameCreate("_CROL").getIntegerValue());
        utilhb.setTimestamp("tucFhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilhb.setInteger("tucCompanyPerson", pDetail.getCompany());

        List<Tusercompany> tucList = utilhb.getList(false);
        if (tucList.isEmpty()) {
            throw new TorravioException("RDL-004", "NO SE HA PODIDO DETERMINAR EL USUARIO A NOTIFICAR", new Object[0]);
        }

        return tucList.get(0).getPk().getCusuario();
    }

    /**
     * A string of the form Name(args) is run as a function of class
     * com.torravio.rules.functions.Name. For example "Suma(A,B)" calls Suma with "A,B". Any other
     * value is returned unchanged.
     */
    public Object evalValue(Detail detail, Object value, Map<String, Object> results) throws Exception {
        Object result = value;
        if (value instanceof String) {
            // Only strings are parsed; any other value falls through and is returned as given.
            String inputValue = (String) BeanManager.convertObject(value, String.class);
            int index = inputValue.indexOf(FunctionHelper.LEFT_PARENTHESIS);
            // The index must be above zero, so a string with no "(" or starting with "(" is
            // returned unchanged rather than treated as a call.
            if (index > 0) {
                try {
                    String classFunction = inputValue.substring(0, index);
                    inputValue = inputValue.substring(index + 1);
                    inputValue = inputValue.substring(0, inputValue.length() - 1);
                    //Obtiene la clase que invoca con una funcion
                    AbstractFunctions abstractfunction = (AbstractFunctions) Class
                            .forName("com.torravio.rules.functions." + classFunction).newInstance();
                    result = abstractfunction.executeFunction(detail, inputValue, results);
                } catch (TorravioException e) {
                    throw e;
                } catch (Exception e) {
                    result = value;
                }
            }
        }
        return result;
    }

    /**
     * The field name is matched exactly and case-sensitively, and it must not be null because
     * compareTo is called on it. Any name other than the three keywords is treated as a role name.
     */
    public String getUser(String pCampo, Detail pDetail, Map<String, Object> results) throws Exception {
        String valor = null;
        if (pCampo.compareTo("USER") == 0) {
            valor = pDetail.getUser();
        } else {
            if (pCampo.compareTo("OFICIAL CUENTA") == 0) {
                valor = manageAccountOfficer(pDetail);
            } else {
                if (pCampo.compareTo("OFICIAL PERSONA") == 0) {
                    valor = managePersonOfficer(pDetail);
                } else {
                    // Returns directly and skips the null check below: the role path either yields
                    // a user or throws RDL003 on its own.
                    return getUserFromRole(pCampo, pDetail, results);
                }
            }
        }
        // Officer lookups return null when no source yields a user, which is reported here as
        // RDL-004.
        if (valor == null) {
            throw new TorravioException("RDL-004", "NO SE HA PODIDO DETERMINAR EL USUARIO A NOTIFICAR", new Object[0]);
        }

        return valor;
    }

    public static String managePersonOfficer(Detail pDetail) throws Exception {
        String valor = null;

        // An explicit OFICIAL value in the detail wins over the person lookup.
        String oficial = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("OFICIAL").getValue(),
                String.class);
        if (oficial == null) {
            String cpersona = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("CPERSONA").getValue(),
                    String.class);
            log.info("aki " + cpersona);
            if (cpersona != null) {
                // CPERSONA is converted to an Integer and combined with the default expiry
                // timestamp to load the person's current row; a missing person gives null.
                TpersonKey pk = new TpersonKey((Integer) BeanManager.convertObject(cpersona, Integer.class),
                        ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Tperson p = (Tperson) Helper.getBean(Tperson.class, pk);
                if (p != null) {
                    valor = p.getCusuario_oficialpersona();
                }
            }
        } else {
            valor = oficial;
        }
        return valor;
    }

    public static String manageAccountOfficer(Detail pDetail) throws Exception {
        String valor = null;
        // An explicit OFICIALORIGEN value wins over the account lookup.
        String oficial = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("OFICIALORIGEN").getValue(),
                String.class);
        if (oficial == null) {
            String ccuenta = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("CCUENTA").getValue(),
                    String.class);
            if (ccuenta == null) {
                // With no CCUENTA field, the account of the first item of the financial request is
                // used. Any failure while reading it is printed and leaves ccuenta null, so the
                // method then returns null.
                try {
                    ccuenta = (((ItemRequest) pDetail.toFinancialRequest().getItems().iterator().next()).getAccount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ccuenta != null) {
                UtilHB utilHB = new UtilHB();
                utilHB.setSentence(HQL_CUENTA);
                utilHB.setString("ccuenta", ccuenta);
                utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                utilHB.setReadonly(true);
                List<Taccount> result = utilHB.getList(false);

                if (!result.isEmpty()) {
                    // Each row overwrites valor, so when several rows match, the officer of the
                    // last row returned is the result.
                    for (Taccount taccount : result) {
                        valor = taccount.getCusuario_oficialcuenta();
                        log.error("valor " + valor);
                    }
                }
            }
        } else {
            valor = oficial;
        }
        return valor;
    }

    public static String getUserFromRole(String pRole, Detail pDetail, Map<String, Object> results) throws Exception {
        // The selection policy comes from the detail field POLITICASELECCIONUSUARIO, whose first
        // letter must be R, M or B.
        String distributionMode = pDetail.findFieldByNameCreate("POLITICASELECCIONUSUARIO").getStringValue();
        return getUserFromRole(pRole, pDetail, distributionMode, results);
    }

    public static String getUserFromRole(String pRole, Detail pDetail, String userTargetPolicy,
            Map<String, Object> results) throws Exception {
        // Throws RDL001 or RDL002 unless exactly one role has this name.
        Integer roleCode = getRoleCodeByName(pRole);
        return getInstance().obtainUserFromRoleCode(roleCode, pDetail, userTargetPolicy, results);
    }

    /**
     * The verify* methods bind values only for the parameters the matching add* method put into
     * the SQL, so they must be called with the same flags. When two filters use the same name,
     * such as :off, one binding serves every use.
     */
    private static void verifyAgency(boolean isSameAgency, SQLQuery sqlQueryAuth, Integer office, Integer branch) {
        if (isSameAgency) {
            sqlQueryAuth.setInteger("suc", branch);
            sqlQueryAuth.setInteger("off", office);
        }
    }

    private static void verifyOffice(boolean isSameOffice, SQLQuery sqlQueryAuth, Integer office) {
        if (isSameOffice) {
            sqlQueryAuth.setInteger("off", office);
        }
    }

    private static void verifyBranch(boolean isSameBranch, SQLQuery sqlQueryAuth, Integer branch) {
        if (isSameBranch) {
            sqlQueryAuth.setInteger("suc", branch);
        }
    }

    /**
     * The region is not held in the detail, so it is read from the branch-office row keyed by
     * company, office and branch.
     */
    private static void verifyRegion(boolean isSameRegion, SQLQuery sqlQueryAuth, Integer company, Integer office,
            Integer branch) {
        if (isSameRegion) {
            TbranchofficeKey tbranchkey = new TbranchofficeKey(company, office, branch);
            Tbranchoffice tbranchoffice = (Tbranchoffice) Helper.getBean(Tbranchoffice.class, tbranchkey);
            sqlQueryAuth.setInteger("vregion", tbranchoffice.getCregion());
        }
    }

    /**
     * Each add* method puts the {0} marker back after its condition, so later filters can still
     * append. Agency then branch turns {0} into "AND cu.CSUCURSAL=:suc AND cu.COFICINA=:off AND
     * cu.CSUCURSAL=:suc {0}".
     */
    private static String addSameOffice(boolean isSameOffice, String sql) {
        if (isSameOffice) {
            sql = sql.replaceAll("\\{0\\}", "AND cu.COFICINA=:off {0}");
        }
        return sql;
    }

    private static String addSameRegion(boolean isSameRegion, String sql) {
        if (isSameRegion) {
            // Adds the office-branch table to the subquery's FROM list and joins it on office and
            // branch, so the candidates are limited to offices in region :vregion.
            sql = sql.replaceAll("\\{1\\}", ", toficinassucursal tofc  {1}");
            sql = sql.replaceAll("\\{0\\}",
                    "AND tofc.coficina=cu.coficina AND tofc.csucursal=cu.csucursal AND tofc.cregion=:vregion {0}");
        }
        return sql;
    }

    private static String addSameBranch(boolean isSameBranch, String sql) {
        if (isSameBranch) {
            sql = sql.replaceAll("\\{0\\}", "AND cu.CSUCURSAL=:suc {0}");
        }
        return sql;
    }

    private static String addSameAgency(boolean isSameAgency, String sql) {
        if (isSameAgency) {
            sql = sql.replaceAll("\\{0\\}", "AND cu.CSUCURSAL=:suc AND cu.COFICINA=:off {0}");
        }
        return sql;
    }

    /**
     * Returns one user from a candidate list the caller has already checked to be non-empty.
     */
    @SuppressWarnings("boxing")
    private static String getUserFromPolicy(List<String> list, String userTargetPolicy) {
        String user = "";
        SQLQuery query = null;
        List<Object[]> lUsers = null;
        String usersParam;

        // A missing or empty policy, like an unknown letter, raises RDL005.
        switch (StringUtils.isEmpty(userTargetPolicy) ? ' ' : userTargetPolicy.charAt(0)) {
        case 'M': //Menor carga de autorizaciones pendientes

            // Builds a quoted IN list from the candidates; ["ana","luis"] becomes 'ana','luis'.
            usersParam = "'" + StringUtils.join(list, "','") + "'";
            query = Helper.createSQLQuery(SQL_LESS_BUSSY_USER.replaceAll("\\{0\\}", usersParam));
            query.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            lUsers = query.list();
            // With no rows from the load query, the user is drawn at random from the same
            // candidates instead.
            if (lUsers.isEmpty()) {
                user = getUserFromPolicy(list, UserTargetPolicy.RANDOM.getMode());
            } else {
                // The ascending count order puts the candidate with the fewest flows in the first
                // row, and column 0 holds the user code.
                user = (String) lUsers.get(0)[0];
            }
            break;

        case 'B': //Menor carga de autorizaciones desde la fecha actual
            usersParam = "'" + StringUtils.join(list, "','") + "'";
            query = Helper.createSQLQuery(SQL_BALANCED_USER.replaceAll("\\{0\\}", usersParam));
            query.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            // Uses the database date as the lower bound on freal, so only flows from that date
            // onward count toward the load.
            query.setDate("vfreal", ApplicationDates.getDBDate());
            lUsers = query.list();
            if (lUsers.isEmpty()) {
                user = getUserFromPolicy(list, UserTargetPolicy.RANDOM.getMode());
            } else {
                user = (String) lUsers.get(0)[0];
            }
            break;

        case 'R': //RANDOM - Aleatoriamente
            // Math.random is in [0,1), so the index runs from 0 to size-1; with 3 candidates, 0.7
            // gives 2.1, which truncates to 2.
            Integer aleatorio = (int) (Math.random() * list.size());

            user = list.get(aleatorio);
            break;

        default:
            throw new TorravioException("RDL005", "POLÍTICA DE SELECCIÓN DE USUARIO {0} NO VÁLIDA (R|M|B)",
                    new Object[] { userTargetPolicy });
        }
        return user;
    }

    /**
     * Returns the code of the single current role whose trimmed description equals the name. Zero
     * matches throw RDL001 and more than one throw RDL002.
     */
    public static Integer getRoleCodeByName(String pRoleName) {
        UtilHB util = new UtilHB(HQL_ROLEYCODENAME);
        util.setString("des", pRoleName);
        util.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<Trole> l = util.getList(false);
        if (l.isEmpty()) {
            throw new TorravioException("RDL001", "EL ROL {0} NO SE ENCUENTRA REGISTRADO", new Object[] { pRoleName });
        } else {
            if (l.size() != 1) {
                throw new TorravioException("RDL002", "SE HA ENCONTRADO MAS DE UN ROL CON EL NOMBRE  {0}",
                        new Object[] { pRoleName });
            }
        }
        return l.get(0).getPk().getCrol();
    }

    public String obtainUserFromRoleCode(Integer pRoleCode, Detail pDetail, String userTargetPolicy,
            Map<String, Object> results) {

        // Each flag is read from the results map, converted to a string, and is on only when it
        // equals "1"; a missing key leaves it off.
        String sameAgency = (String) BeanManager.convertObject(results.get(FunctionHelper.MISMAAGENCIA), String.class);
        String sameOffice = (String) BeanManager.convertObject(results.get(FunctionHelper.MISMAOFICINA), String.class);
        String sameBranch = (String) BeanManager.convertObject(results.get(FunctionHelper.MISMASUCURSAL), String.class);
        String sameRegion = (String) BeanManager.convertObject(results.get(FunctionHelper.MISMAREGION), String.class);

        boolean isSameAgency = (sameAgency != null && sameAgency.compareTo("1") == 0);
        boolean isSameOffice = (sameOffice != null && sameOffice.compareTo("1") == 0);
        boolean isSameBranch = (sameBranch != null && sameBranch.compareTo("1") == 0);
        boolean isSameRegion = (sameRegion != null && sameRegion.compareTo("1") == 0);

        // The filters are applied in a fixed order, and the flags can be combined because each
        // filter puts the {0} marker back.
        String sqlAuth = FunctionHelper.addSameAgency(isSameAgency, FunctionHelper.SQL_USER_BY_ROLE);
        sqlAuth = addSameOffice(isSameOffice, sqlAuth);
        sqlAuth = addSameBranch(isSameBranch, sqlAuth);
        sqlAuth = addSameRegion(isSameRegion, sqlAuth);

        // Removes the leftover {0} and {1} markers so the SQL is valid whatever filters were
        // applied.
        SQLQuery sqlQueryAuth = Helper.createSQLQuery(sqlAuth.replaceAll("\\{0\\}|\\{1\\}", ""));
        verifyAgency(isSameAgency, sqlQueryAuth, pDetail.getOriginOffice(), pDetail.getOriginBranch());
        verifyOffice(isSameOffice, sqlQueryAuth, pDetail.getOriginOffice());
        verifyBranch(isSameBranch, sqlQueryAuth, pDetail.getOriginBranch());
        verifyRegion(isSameRegion, sqlQueryAuth, pDetail.getCompany(), pDetail.getOriginOffice(),
                pDetail.getOriginBranch());

        // Declaring cusuario as the only scalar makes list() return the user codes as plain
        // strings.
        sqlQueryAuth.addScalar("cusuario");
        sqlQueryAuth.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        sqlQueryAuth.setInteger("profile", pRoleCode);
        sqlQueryAuth.setInteger("cia", pDetail.getCompany());
        // The detail's own user is left out of the candidates.
        sqlQueryAuth.setString("user", pDetail.getUser());
        log.info("\n\n\n\nEjecuta Query aparentemente pesado");
        List<String> l1 = sqlQueryAuth.list();
        log.info("\n\n\n\nTerminar de ejecutar Query aparentemente pesado");
        if (l1.isEmpty()) {
            log.info("Usuario "+pDetail.getUser()+" profile"+ pRoleCode +" "+pDetail.getCompany()+" "+pDetail.getOriginBranch()+" "+ pDetail.getOriginOffice());
            // {0} stands for the role code, {1} is a slot for the filter text and {2} for the
            // excluded user.
            String messageError = "NO SE HA PODIDO DETERMINAR UN USUARIO PARA EL ROL {0} "
                    + "CON {1} QUE POSEA UN EMAIL REGISTRADO, Y QUE NO SEA EL USUARIO {2}";
            
            // Each verifyMessage* method fills {1} with a phrase that ends in a new {1}, so
            // several filters chain. With a branch filter on branch 5, "CON {1} QUE" becomes "CON
            // , SUCURSAL 5{1}  QUE".
            messageError = verifyMessageErrorAgency(isSameAgency, pDetail.getOriginOffice(), pDetail.getOriginBranch(),
                    messageError);
            messageError = verifyMessageErrorBranch(isSameBranch, pDetail.getOriginBranch(), messageError);
            messageError = verifyMessageErrorOffice(isSameOffice, pDetail.getOriginOffice(), messageError);
            messageError = verifyMessageErrorRegion(isSameRegion, pDetail.getCompany(), pDetail.getOriginOffice(),
                    pDetail.getOriginBranch(), messageError, pDetail.getLanguage());
            
            // Removes the last {1} slot, then renames {2} to {1}, so the arguments {roleCode,
            // user} fill {0} and {1}.
            messageError = messageError.replaceAll("\\{1\\}", "");
            messageError = messageError.replaceAll("\\{2\\}", "{1}");
            log.info("\n\n\n\nIngresa a Error");
            throw new TorravioException("RDL003", messageError, new Object[] { pRoleCode, pDetail.getUser() });
        }
        // The candidate list is known to be non-empty here, which getUserFromPolicy's random
        // branch relies on.
        return getUserFromPolicy(l1, userTargetPolicy);

    }

    /**
     * The agency text joins office and branch with a dash; office 3 and branch 12 give ", AGENCIA
     * 3-12{1} ".
     */
    private static String verifyMessageErrorAgency(boolean isSameAgency, Integer office, Integer branch,
            String message) {
        if (isSameAgency) {
            message = message.replaceAll("\\{1\\}",
                    ", AGENCIA {0}{1} "
                            .replaceAll("\\{0\\}", String.valueOf(office).concat("-").concat(String.valueOf(branch))));
        }
        return message;
    }

    private static String verifyMessageErrorBranch(boolean isSameBranch, Integer branch, String message) {
        if (isSameBranch) {
            message = message.replaceAll("\\{1\\}", ", SUCURSAL {0}{1} ".replaceAll("\\{0\\}", String.valueOf(branch)));
        }
        return message;
    }

    private static String verifyMessageErrorOffice(boolean isSameOffice, Integer office, String message) {
        if (isSameOffice) {
            message = message.replaceAll("\\{1\\}", ", OFICINA {0}{1} ".replaceAll("\\{0\\}", String.valueOf(office)));
        }
        return message;
    }

    /**
     * Shows the region by name: the code is read from the branch-office row, and its name is read
     * from the region row in the detail's language.
     */
    private static String verifyMessageErrorRegion(boolean isSameRegion, Integer company, Integer office,
            Integer branch, String message, String language) {
        if (isSameRegion) {
            TbranchofficeKey tbranchofficekey = new TbranchofficeKey(company, office, branch);
            Tbranchoffice tbranchoffice = (Tbranchoffice) Helper.getBean(Tbranchoffice.class, tbranchofficekey);
            TregionKey tregionkey = new TregionKey(language, tbranchoffice.getCregion(),
                    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tregion tregion = (Tregion) Helper.getBean(Tregion.class, tregionkey);
            message = message.replaceAll("\\{1\\}", ", REGION {0}{1}".replaceAll("\\{0\\}", tregion.getNombre()));
        }
        return message;
    }
}
