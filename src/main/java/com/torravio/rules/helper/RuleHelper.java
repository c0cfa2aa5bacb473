/*
 * Evaluates decision-table rules stored in the Trule and Truledefinition tables against a set of
 * named parameters, returning the result columns of the first sequence whose conditions all hold.
 * Callers either pass a parameter map directly or pass a Detail. For a Detail, the condition names
 * read from sequence 1 are resolved to detail fields, header attributes, or table.record.field and
 * table.criterion paths. Results are then written back along the same paths or appended as text to
 * one field. One shared instance keeps three synchronized caches: sequences per rule, raw rule
 * rows per rule and sequence list, and result maps per rule and parameter set. Entries stay until
 * clean empties them.
 */
package com.torravio.rules.helper;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.TruledefinitionKey;
import com.torravio.rules.common.ConditionRuleValue;
import com.torravio.util.Debug;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleHelper {

	private static final Logger log = LoggerFactory.getLogger(RuleHelper.class);

	/**
	 * Created lazily by getInstance; every caller shares its caches.
	 */
	private static RuleHelper instance;

	/**
	 * Result cache keyed by rule number, "^" and maptostringkey of the parameters, e.g.
	 * "7^A^1B^2"; holds the map evalConditions built, which executeRule copies before returning.
	 */
	private Map<String, Map<String, Object>> mTrules = Collections
			.synchronizedMap(new HashMap<String, Map<String, Object>>());

	/**
	 * Rule number to the sequence list obtainSequencesRule loaded, in query order; processRule
	 * sorts a copy, not this list.
	 */
	private Map<Integer, List<Integer>> mTrulesSequences = Collections
			.synchronizedMap(new HashMap<Integer, List<Integer>>());

	/**
	 * Raw rule rows keyed by rule and the sorted sequences joined with "^", e.g. "7^1^2^5"; the
	 * same sequences in another order get their own entry.
	 */
	private Map<String, List<Object[]>> mTrulesData = Collections
			.synchronizedMap(new HashMap<String, List<Object[]>>());

	/**
	 * Compared with the upper-cased string form of a parameter, so a value such as "null" or
	 * "Null" becomes a real null.
	 */
	private static final String NULL = "NULL";

	/**
	 * Result name reported when the matching sequence has no RESULTADO rows; its value is "X".
	 */
	private static final String AUTOMATIC_RESULT = "AUTOMATIC_RESULT";

	/**
	 * Header line resultstoField inserts before the name=value lines.
	 */
	private static final String RESULTADOS = "\n--------RESULTADOS----------\n";

	/**
	 * HQL for the distinct sequences of a rule, limited on both tables to rows whose fhasta equals
	 * the default expiry timestamp.
	 */
	private static final String SQLRULE = "SELECT distinct tr.pk.secuencia FROM com.torravio.hb.persistence.gene.Trule tr, "
			+ "com.torravio.hb.persistence.gene.Truledefinition td WHERE tr.pk.fhasta=:vfncfhasta"
			+ " AND td.pk.fhasta=:vfncfhasta"
			+ " AND tr.pk.numerocolumna=td.pk.numerocolumna"
			+ " AND td.pk.numeroregla=tr.pk.numeroregla"
			+ " AND td.pk.numeroregla=:vnumeroregla ";

	 /**
	  * Native SQL template for one filter: obtainIntersectSequences turns {0} and {1} into named
	  * parameters and {2} into the rule number.
	  */
	 private static final String SQLFILTER = "SELECT tr.secuencia FROM treglas tr,"
		+ " treglasdefinicion td WHERE tr.fhasta=:vfncfhasta"
		+ " AND td.fhasta=:vfncfhasta "
		+ "AND tr.numerocolumna=td.numerocolumna "
		+ "AND td.nombrecolumna='{0}' "
		+ "AND tr.valor='{1}' "
		+ "AND td.numeroregla=tr.numeroregla "
		+ "AND td.numeroregla={2} ";

	/**
	 * {0} receives a comma-joined block of sequence numbers; the columns are selected in the order
	 * tolistConditions reads them.
	 */
	private static final String SQL_RULES_BY_SEQUENCE = "select tr.pk.secuencia, td.nombrecolumna, td.operador, "
		+ "td.tipocolumna, td.tipodato, tr.valor"
		+ " from com.torravio.hb.persistence.gene.Trule tr,"
		+ " com.torravio.hb.persistence.gene.Truledefinition td where "
		+ "tr.pk.fhasta=:vfncfhasta"
		+ " and td.pk.fhasta=:vfncfhasta"
		+ " and tr.pk.numerocolumna=td.pk.numerocolumna"
		+ " and td.pk.numeroregla=tr.pk.numeroregla"
		+ " and td.pk.numeroregla=:vnumeroregla"
		+ " and tr.pk.secuencia in ({0}) ";

	/**
	 * Only CONDICION column names of sequence 1 are returned, so the condition names of sequence 1
	 * stand for the whole rule.
	 */
	private static final String SQLNAMECOLUMNSBYRULE = "SELECT td.nombrecolumna"
		+ " FROM com.torravio.hb.persistence.gene.Trule tr,"
		+ " com.torravio.hb.persistence.gene.Truledefinition td "
		+ "where tr.pk.fhasta=:vfncfhasta"
		+ " and td.pk.fhasta=:vfncfhasta"
		+ " and tr.pk.numerocolumna=td.pk.numerocolumna"
		+ " and td.pk.numeroregla=tr.pk.numeroregla"
		+ " and td.pk.numeroregla=:vnumeroregla"
		+ " and tr.pk.secuencia=:vsecuencia"
		+ " and td.tipocolumna='CONDICION' ";

	/**
	 * Creation happens inside the class lock, so concurrent first calls build one instance.
	 */
	public static RuleHelper getInstance() {
		synchronized (RuleHelper.class) {
			if (instance == null) {
				instance = new RuleHelper();
			}
		}

		return instance;
	}

	/**
	 * Builds the "key:value" text, one entry per line, used in the RUL001 and RUL005 messages.
	 */
	private String maptostr(Map<String, Object> filters) {
		String skey = "";
		for (String key : filters.keySet()) {
			skey += key + ":" + filters.get(key) + " \n";
		}
		return skey;
	}

	/**
	 * Entries are joined as key^value with no separator between them, e.g. {A=1, B=2} gives
	 * "A^1B^2", in the map's iteration order.
	 */
	private String maptostringkey(Map<String, Object> filters) {
		String skey = "";
		for (String key : filters.keySet()) {
			skey += key + "^" + filters.get(key);
		}
		return skey;
	}

	/**
	 * Appends the name and then the value to the same list and returns it, so the list holds
	 * alternating name/value pairs.
	 */
	public ArrayList<Object> addParameter(String pField, Object pValor,
			ArrayList<Object> parametros) {
		parametros.add(pField);
		parametros.add(pValor);
		return parametros;
	}


	/**
	 * Hits the database only on the first call per rule; an empty result throws RUL002 before the
	 * put, so nothing is cached and a later call queries again.
	 */
	private List<Integer> obtainSequencesRule(Integer rule) throws Exception {
		List<Integer> sequences = mTrulesSequences.get(rule);
		if (sequences == null) {
			UtilHB utilhb = new UtilHB();
			utilhb.setSentence(SQLRULE);
			utilhb.setInteger("vnumeroregla", rule);
			utilhb.setTimestamp("vfncfhasta",
					ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			sequences = utilhb.getList(false);
			if (sequences.isEmpty()) {
				throw new TorravioException("RUL002",
						"NO EXISTE DATOS EN LA REGLA NUM: {0}", new Object[] {
								rule });
			}
			mTrulesSequences.put(rule, sequences);
		}
		return sequences;
	}

	/**
	 * Each filter entry adds one SQLFILTER subquery joined by intersect, so only sequences
	 * satisfying every column=value pair remain.
	 */
	private List<Integer> obtainIntersectSequences(
			Map<String, Object> filters, Integer rule) throws Exception {
		String sqlquery = "";
		List<String> columns = new ArrayList<String>();
		for (String column : filters.keySet()) {
			sqlquery += sqlquery.compareTo("") == 0 ? SQLFILTER
					: " intersect " + SQLFILTER;
			// column name and value are bound as query parameters
			sqlquery = sqlquery.replaceAll("'\\{0\\}'", ":vcolumna" + columns.size());
			sqlquery = sqlquery
					.replaceAll("'\\{1\\}'", ":vvalor" + columns.size());
			sqlquery = sqlquery.replaceAll("\\{2\\}", "" + rule);
			// replaceAll rewrites the whole query, but earlier fragments have already lost their
			// placeholders, so only the newest fragment gets index columns.size(); with two
			// filters the query binds :vcolumna0/:vvalor0 and :vcolumna1/:vvalor1.
			columns.add(column);
		}

		SQLQuery rulesequences = Helper.createSQLQuery(sqlquery);
		rulesequences.setTimestamp("vfncfhasta",
				ApplicationDates.DEFAULT_EXPIRY_DATE);
		for (int i = 0; i < columns.size(); i++) {
			rulesequences.setString("vcolumna" + i, columns.get(i));
			// Filter values are cast to String, so callers must pass string values.
			rulesequences.setString("vvalor" + i,
					(String) filters.get(columns.get(i)));
		}
		// The native query returns sequences as BigDecimal, which are narrowed to int below; no
		// rows throws RUL005.
		List<BigDecimal> bigsequences = rulesequences.list();
		if (bigsequences.isEmpty()) {
			throw new TorravioException("RUL005",
					"NO EXISTE DATOS EN LA REGLA NUM: {0} CON LOS FILTROS: {1}",
					new Object[] { rule, maptostr(filters) });
		}
		List<Integer> sequences = new ArrayList<Integer>();
		for (BigDecimal sequence : bigsequences) {
			sequences.add(sequence.intValue());
		}
		return sequences;
	}

	/**
	 * Rows come from the cache when this exact rule and sequence order was loaded before;
	 * otherwise they are fetched in blocks.
	 */
	private List<Object[]> obtainRuleBySequences(Integer rule,
			List<Integer> sequences) {
		String key = rule + "^" + StringUtils.join(sequences, '^');
		List<Object[]> data = mTrulesData.get(key);

		if (data == null) {
			data = new ArrayList<Object[]>();
			int initindex = 0;
			int finalindex = 1000;
			int increment = 1000;
			// the sequences are queried in blocks of 1000
			while (initindex < finalindex) {
				// Trace for 2500 sequences: blocks [0,1000), [1000,2000) and [2000,2500); after
				// the third, initindex is 3000 and finalindex is clamped to 2500, which ends the
				// loop. Callers reach here with a non-empty list, since RUL002 and RUL005 stop
				// empty ones.
				finalindex = finalindex > sequences.size() ? sequences.size()
						: finalindex;
				List<Integer> subsequences = sequences.subList(initindex,
						finalindex);
				initindex += increment;
				finalindex += increment;
				finalindex = finalindex > sequences.size() ? sequences.size()
						: finalindex;
				// The block is joined to a String first, so MessageFormat inserts it verbatim
				// instead of formatting numbers.
				String hqlquery = MessageFormat.format(SQL_RULES_BY_SEQUENCE,
						StringUtils.join(subsequences, ','));
				UtilHB utilhb = new UtilHB();
				utilhb.setSentence(hqlquery);
				utilhb.setInteger("vnumeroregla", rule);
				utilhb.setTimestamp("vfncfhasta",
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				List<Object[]> subdata = utilhb.getList(false);
				data.addAll(subdata);
			}
			mTrulesData.put(key, data);
		}
		return data;
	}

	/**
	 * Not cached, so each call runs the query; a rule with no sequence 1 yields no names, and then
	 * no parameters are gathered.
	 */
	private List<String> obtainColumnsnames(Integer rule) {

		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(SQLNAMECOLUMNSBYRULE);
		utilhb.setTimestamp("vfncfhasta",
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setInteger("vnumeroregla", rule);
		utilhb.setInteger("vsecuencia", 1);
		return utilhb.getList(false);
	}

	public void executeRule(Integer rule, Detail detail) throws Exception {
		executeRule(rule, detail, false);
	}

	/**
	 * isthrowError governs missing parameter values; executeRule is asked for RUL001 on an empty
	 * result.
	 */
	public void executeRule(Integer rule, Detail detail,
			boolean isthrowError) throws Exception {
		List<String> columnsName = obtainColumnsnames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail,
				columnsName, isthrowError);
		Map<String, Object> results = executeRule(rule, parameters, true);
		resultstoDetail(results, detail);
	}

	public void executeRuleToField(Integer rule, Detail detail,
			boolean isthrowError, boolean isThrowEmpty, String field)
			throws Exception {
		executeRuleToField(rule, detail, isthrowError, isThrowEmpty, field,
				true);
	}

	/**
	 * Unlike executeRule, results are not written to their own names but appended as text to
	 * field; isAddHeadDetail lets names without a dot fall back to header attributes.
	 */
	public void executeRuleToField(Integer rule, Detail detail,
			boolean isthrowError, boolean isThrowEmpty, String field,
			boolean isAddHeadDetail) throws Exception {
		List<String> columnsName = obtainColumnsnames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail,
				columnsName, isthrowError, isAddHeadDetail);
		Map<String, Object> results = executeRule(rule, parameters, isThrowEmpty);

		resultstoField(results, detail, field);
	}

	/**
	 * Each result goes through FunctionHelper.evalValue with the whole result map. Names with a
	 * dot go to a table record or criterion without creating missing ones, so a missing target
	 * drops the value; other names go to a detail field.
	 */
	private void resultstoDetail(Map<String, Object> results, Detail detail)
			throws Exception {
		int index;
		for (String result : results.keySet()) {
			try {
				Object value = FunctionHelper.getInstance().evalValue(detail,
						results.get(result), results);
				index = result.indexOf(".");

				if (index > 0) {
					setTableValue(detail, result, value, false);
				} else {
					setControlValue(detail, result, value);
				}
			} catch (Exception e) {
				throw e;
			}
		}

	}

	/**
	 * Same routing as resultstoDetail, but stores the raw values without evalValue.
	 */
	public void resultToDetailWOutFnc(Map<String, Object> results, Detail detail)
			throws Exception {
		int index;
		for (String result : results.keySet()) {
			try {
				Object value = results.get(result);
				index = result.indexOf(".");
				if (index > 0) {
					setTableValue(detail, result, value, false);
				} else {
					setControlValue(detail, result, value);
				}
			} catch (Exception e) {
				throw e;
			}
		}

	}

	/**
	 *
	 * @param detail
	 *            torravio detail
	 * @param column
	 *            column record tabla.rX.campo o tabla._recordX.campo
	 *            criterion tabla.campo
	 * @param value
	 *            value to fix on de detail
	 * @param createTable
	 *            if true, table, record does not exist they are created if
	 *            false, table, record they do not exist they lost value and
	 *            they do not create it in the table, record
	 */
	public void setTableValue(Detail detail, String column, Object value,
			boolean createTable) {
		String[] options = column.split("\\.");
		Table table = null;
		if (options.length < 2 || options.length > 3) {
			throw new TorravioException(
					"RUL003",
					"FORMATO TABLA ERRADO RECORD[tabla.rX.campo o tabla._recordX.campo] CRITERION[tabla.campo] actual: [{0}] ",
					new Object[] { column });
		}

		if (options.length == 3 || options.length == 2) {
			table = detail.findTableByAlias(options[0]);

			if (table == null && createTable) {
				table = new Table(options[0], options[0]);
				detail.addTable(table);
			}
		}

		if (table != null) {
			if (options.length == 3) {
				// For example, "orders.r3.amount" and "orders._record3.amount" both give record 3:
				// the prefix is stripped and the rest parsed, so a non-numeric remainder throws
				// NumberFormatException.
				Integer record = new Integer(options[1].replaceAll(
						"_record|r", ""));
				Record r1 = table.findRecordByNumber(record);

				if (r1 == null && createTable) {
					r1 = new Record(record);
					table.addRecord(r1);
				}

				if (r1 != null) {
					r1.findFieldByNameCreate(options[2]).setValue(value);
				}

			} else if (options.length == 2) {
				// Two-part names address a criterion whose alias is the table alias and whose name
				// is the second part.
				Criterion cr1 = table.findCriterionByAlias(options[0],
						options[1]);
				if (cr1 == null && createTable) {
					cr1 = new Criterion(options[0], options[1], null);
					table.addCriterion(cr1);
				}
				if (cr1 != null) {
					cr1.setValue(value);
				}
			}

		}

	}

	public void setControlValue(Detail detail, String column, Object value) {

		detail.findFieldByNameCreate(column).setValue(value);
	}

	/**
	 * The field's current text is kept, and a RESULTADOS header plus one name=value line per
	 * result is appended; a null evaluated value prints as an empty string.
	 */
	private void resultstoField(Map<String, Object> results, Detail detail,
			String field) throws Exception {

		String values = detail.findFieldByNameCreate(field).getStringValue();
		values += RuleHelper.RESULTADOS;
		for (String result : results.keySet()) {
			Object value = FunctionHelper.getInstance().evalValue(detail,
					results.get(result), results);
			value = value == null ? "" : value;
			values += result.concat("=")
					.concat((String) BeanManager.convertObject(value,
							String.class)).concat("\n");

		}

		detail.findFieldByNameCreate(field).setValue(values);

	}

	/**
	 * Defaults isAddHeadDetail to true, so header attributes are consulted.
	 */
	private Map<String, Object> obtainParametersDetail(Detail detail,
			List<String> columnsName, boolean isthrowError) throws Exception {
		return obtainParametersDetail(detail, columnsName, isthrowError, true);
	}

	/**
	 * Builds the parameter map from the detail, one entry per condition name; with isthrowError
	 * false every name still gets an entry, null when it could not be read.
	 */
	private Map<String, Object> obtainParametersDetail(Detail detail,
			List<String> columnsName, boolean isthrowError,
			boolean isAddHeadDetail) throws Exception {

		Map<String, Object> parameters = new HashMap<String, Object>();
		Object value = null;
		int index = -1;
		for (String columnsvalue : columnsName) {
			try {
				index = columnsvalue.indexOf(".");
				value = null;
				if (index > 0) {
					value = obtainTableValue(detail, columnsvalue, false);
				} else {
					value = obtainHeadControlValue(detail, columnsvalue,
							isAddHeadDetail);

				}
				// A null here throws RUL004 only in strict mode, and the outer catch rethrows it.
				if (isthrowError && value == null) {
					throw new TorravioException("RUL004",
							"NO SE HA PODIDO DETERMINAR EL VALOR DE {0}",
							new Object[] { columnsvalue });
				}
				// For example, a field holding "null" becomes a null parameter; if the string
				// conversion fails, the value is kept unchanged.
				try {
					value = ((String) BeanManager.convertObject(value,
							String.class)).toUpperCase().compareTo(
							RuleHelper.NULL) == 0 ? null : value;
				} catch (Exception e) {
					Debug.info("No hacer nada");
				}

				parameters.put(columnsvalue, value);
			} catch (Exception e) {
				if (isthrowError) {
					throw e;
				} else {
					parameters.put(columnsvalue, null);
					log.info("No existe el valor " + columnsvalue
							+ " en el detail");
				}
			}

		}
		return parameters;
	}

	/**
	 * Detail fields take precedence; the header attribute is used only when the field value is
	 * null and isAddHeadDetail is set.
	 */
	public Object obtainHeadControlValue(Detail detail, String column,
			boolean isAddHeadDetail) {
		Object value = null;

		value = detail.findFieldByNameCreate(column).getValue();
		if (value == null && isAddHeadDetail) {
			value = obtainHeadValue(detail, column);
		}

		return value;

	}

	/**
	 * Keys are upper case; BRANCH and ORIGINBRANCH, and likewise OFFICE and ORIGINOFFICE, map to
	 * the same origin values.
	 */
	private Map<String, Object> headToMap(Detail detail) {
		Map<String, Object> headMap = new HashMap<String, Object>();
		headMap.put("SUBSYSTEM", detail.getSubsystem());
		headMap.put("TRANSACTION", detail.getTransaction());
		headMap.put("USER", detail.getUser());
		headMap.put("LANGUAGE", detail.getLanguage());
		headMap.put("ROLE", detail.getRole());
		headMap.put("BRANCH", detail.getOriginBranch());
		headMap.put("OFFICE", detail.getOriginOffice());
		headMap.put("ORIGINOFFICE", detail.getOriginOffice());
		headMap.put("ORIGINBRANCH", detail.getOriginBranch());
		headMap.put("TERMINAL", detail.getTerminal());
		headMap.put("EXECUTEDBY", detail.getExecutedBy());
		headMap.put("AREA", detail.getArea());
		return headMap;
	}

	private Object obtainHeadValue(Detail detail, String column) {
		Object value;
		// Upper-casing makes the lookup case-insensitive, so "user" finds USER; unknown names give
		// null.
		column = column.toUpperCase();
		try {
			Map<String, Object> headMap = headToMap(detail);
			value = headMap.get(column);
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	/**
	 * Read counterpart of setTableValue with the same name formats and RUL003 check; returns null
	 * when the table, record or criterion is absent and createTable is false.
	 */
	public Object obtainTableValue(Detail detail, String column,
			boolean createTable) {

		String[] options = column.split("\\.");
		Table table = null;
		Object value = null;
		if (options.length < 2 || options.length > 3) {
			throw new TorravioException(
					"RUL003",
					"FORMATO TABLA ERRADO RECORD[tabla.rX.campo o tabla._recordX.campo] CRITERION[tabla.campo] actual: [{0}] ",
					new Object[] { column });
		}

		if (options.length == 3 || options.length == 2) {
			table = detail.findTableByAlias(options[0]);

			if (table == null && createTable) {
				table = new Table(options[0], options[0]);
				detail.addTable(table);
			}
		}

		if (table != null) {
			if (options.length == 3) {
				Integer record = new Integer(options[1].replaceAll(
						"_record|r", ""));
				Record r1 = table.findRecordByNumber(record);

				if (r1 == null && createTable) {
					r1 = new Record(record);
					table.addRecord(r1);
				}

				if (r1 != null) {
					value = r1.findFieldByNameCreate(options[2]).getValue();
				}

			} else if (options.length == 2) {
				// A failure in the criterion lookup is logged and leaves the value null.
				try {
					Criterion cr1 = table.findCriterionByAlias(options[0],
							options[1]);
					if (cr1 == null && createTable) {
						cr1 = new Criterion(options[0], options[1], null);
						table.addCriterion(cr1);
					}
					if (cr1 != null) {
						value = cr1.getValue();
					}
				} catch (Exception e) {
					log.info("No hacer nada");
				}
			}

		}

		return value;

	}

	/**
	 * Runs executeRule asking for RUL001 on no match and returns one result column, null if that
	 * name is not among the results.
	 */
	public Object executeUniqueResult(Integer rule,
			Map<String, Object> parameters, String column) throws Exception {
		Map<String, Object> result = executeRule(rule, parameters, true);
		return result.get(column);
	}

	public Map<String, Object> executeRule(Integer rule,
			Map<String, Object> parameters) throws Exception {
		return executeRule(rule, parameters, true);
	}

	public Map<String, Object> executeRule(Integer rule,
			Map<String, Object> parameters, boolean isThrowError)
			throws Exception {
		long inicio = System.currentTimeMillis();
		log.info("Inicia regla");
		Map<String, Object> results = null;
		List<Integer> sequences = null;

		// For example, rule 7 with {A=1} gives "7^A^1"; parameter maps with equal entries share
		// one cached result.
		String key = rule + "^" + maptostringkey(parameters);

		results = mTrules.get(key);
		// Only a miss evaluates the rule, so isThrowError matters only then. An empty map cached
		// by a call with isThrowError false is later returned without RUL001, even when
		// isThrowError is true. The caller gets a copy, so what it writes into it (ALTERFUNCTION
		// writes _USER_NOTIFY) never reaches the cache or another thread.
		if (results == null) {
			sequences = obtainSequencesRule(rule);
			results = processRule(rule, sequences, parameters, isThrowError);
			mTrules.put(key, results);

		}
		log.info("Tiempo tomando en evaluar regla "
				+ ((System.currentTimeMillis() - inicio) / 1000.0));
		return new HashMap<String, Object>(results);

	}

	/**
	 * Bypasses the result cache: parameters come from the detail leniently, the candidate
	 * sequences are narrowed by the filters, and RUL001 is thrown on no match. Raw rows are still
	 * cached per filtered sequence list in mTrulesData.
	 */
	public Map<String, Object> executeFilterRule(Integer rule,
			Map<String, Object> filters, Detail detail) throws Exception {
		long inicio = System.currentTimeMillis();
		log.info("Inicia regla");
		Map<String, Object> results = null;
		List<Integer> sequences = null;
		List<String> columnsName = obtainColumnsnames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail,
				columnsName, false);
		sequences = obtainIntersectSequences(filters, rule);
		results = processRule(rule, sequences, parameters, true);
		log.info("Tiempo tomando en evaluar regla "
				+ ((System.currentTimeMillis() - inicio) / 1000.0));
		return results;

	}

	/**
	 * Same as the Detail variant, but with a caller-supplied parameter map.
	 */
	public Map<String, Object> executeFilterRule(Integer rule,
			Map<String, Object> filters, Map<String, Object> parameters)
			throws Exception {
		long inicio = System.currentTimeMillis();
		log.info("Inicia regla");
		Map<String, Object> results = null;
		List<Integer> sequences = null;
		sequences = obtainIntersectSequences(filters, rule);
		results = processRule(rule, sequences, parameters, true);
		log.info("Tiempo tomando en evaluar regla "
				+ ((System.currentTimeMillis() - inicio) / 1000.0));
		return results;

	}

	/**
	 * isthrowError controls missing parameter values, and isThrowEmpty controls RUL001 on no
	 * match.
	 */
	public void executeRuleToDetail(Integer rule, Detail detail,
			boolean isthrowError, boolean isThrowEmpty) throws Exception {
		List<String> columnsName = obtainColumnsnames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail,
				columnsName, isthrowError);
		Map<String, Object> results = executeRule(rule, parameters,
				isThrowEmpty);
		resultstoDetail(results, detail);

	}

	/**
	 * Sequence order decides which match wins. A definition at column -1 named "I" sorts
	 * descending, so the highest matching sequence wins; otherwise the lowest does. A copy is
	 * sorted, so the list cached by obtainSequencesRule is never reordered while another thread
	 * reads it.
	 */
	private Map<String, Object> processRule(Integer rule,
			List<Integer> sequences, Map<String, Object> parameters,
			boolean isThrowError) throws Exception {

		Map<String, Object> results = null;

		// Column -1 holds the ordering flag read below, looked up with the default expiry
		// timestamp.
		TruledefinitionKey truledefinitionKey = new TruledefinitionKey(new Integer(rule), -1,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		Truledefinition truledefinition = (Truledefinition) Helper.getBean(
				Truledefinition.class, truledefinitionKey);

		sequences = new ArrayList<Integer>(sequences);
		// column -1 with name "I" marks a rule evaluated in reverse sequence order
		if (truledefinition != null
				&& truledefinition.getNombrecolumna().compareTo("I") == 0) {
			Collections.sort(sequences, Collections.reverseOrder());
		} else {
			Collections.sort(sequences);
		}

		// The rows for the sorted sequences become ConditionRuleValue objects created per call, so
		// the parameter values that evaluation stores on them are not shared with other calls.
		List<Object[]> lobjrulevalues = obtainRuleBySequences(rule, sequences);
		List<ConditionRuleValue> lconditions = tolistConditions(lobjrulevalues);
		results = evalConditions(parameters, lconditions, sequences);
		if (results.isEmpty() && isThrowError) {
			throw new TorravioException("RUL001",
					"NO EXISTE COINCIDENCIAS EN LA REGLA {0} PARÁMETROS: {1}",
					new Object[] { rule, maptostr(parameters) });
		}
		return results;

	}

	/**
	 * Reads columns by position in SQL_RULES_BY_SEQUENCE order: sequence, name, operator, column
	 * type, data type, value.
	 */
	private List<ConditionRuleValue> tolistConditions(
			List<Object[]> lobjrulevalues) {
		ConditionRuleValue conditionrule;
		List<ConditionRuleValue> listrulevalue = new ArrayList<ConditionRuleValue>();
		for (Object[] objvalue : lobjrulevalues) {
			conditionrule = new ConditionRuleValue((Integer) objvalue[0],
					(String) objvalue[1], (String) objvalue[2],
					(String) objvalue[3], (String) objvalue[4],
					(String) objvalue[5]);
			listrulevalue.add(conditionrule);
		}

		return listrulevalue;
	}

	/**
	 * Stops at the first sequence, in the given order, where every row is RESULTADO, IGNORAR or a
	 * condition that holds. Example: sequence 3 has A (condition =1), B (IGNORAR) and OUT
	 * (RESULTADO). With A=1 all three pass and the result is {OUT=its template value}. With A=2
	 * only two pass and sequence 3 is skipped. No match leaves the map empty.
	 */
	private Map<String, Object> evalConditions(Map<String, Object> parameters,
			List<ConditionRuleValue> lconditions, List<Integer> sequences) {

		Map<String, Object> mapresults = new HashMap<String, Object>();
		Collection<ConditionRuleValue> lfilter;
		Collection<ConditionRuleValue> lequalsconditions;
		Collection<ConditionRuleValue> lresults;

		for (Integer sequence : sequences) {
			lfilter = obtainFilter(lconditions, parameters, sequence);
			lequalsconditions = obtainEqualsCondition(lfilter, parameters);
			// Collections2.filter returns lazy views, so each size() call re-runs the predicates,
			// which also reset each condition's parameter value before testing it.
			if (lequalsconditions.size() != lfilter.size()) {
				continue;
			}

			lresults = obtainResults(lequalsconditions, parameters);
			if (lresults.isEmpty()) {
				// A matching sequence with no RESULTADO rows still counts as a match.
				mapresults.put(AUTOMATIC_RESULT, "X");
			} else {
				mapresults = conditionsRuleToMap(lresults);
			}

			break;
		}

		return mapresults;
	}

	private Map<String, Object> conditionsRuleToMap(
			Collection<ConditionRuleValue> lresults) {
		Map<String, Object> mapresults = new HashMap<String, Object>();
		for (ConditionRuleValue result : lresults) {

			// If two RESULTADO rows share a name, the later one in row order wins.
			mapresults.put(result.getName(), result.getTemplatevalue());
		}
		return mapresults;
	}

	private Collection<ConditionRuleValue> obtainResults(
			Collection<ConditionRuleValue> lconditions,
			final Map<String, Object> parameters) {
		return Collections2.filter(lconditions,
				new Predicate<ConditionRuleValue>() {
					@Override
					public boolean apply(ConditionRuleValue condition) {
						Object value = parameters.get(condition.getName());
						condition.setParametervalue(value);
						return (condition.getType().compareTo("RESULTADO") == 0);
					}

				});
	}

	private Collection<ConditionRuleValue> obtainEqualsCondition(
			Collection<ConditionRuleValue> lfilter,
			final Map<String, Object> parameters) {
		return Collections2.filter(lfilter,
				new Predicate<ConditionRuleValue>() {
					@Override
					public boolean apply(ConditionRuleValue condition) {
						Object value = parameters.get(condition.getName());
						condition.setParametervalue(value);
						// isValidCondition is checked after setParametervalue, so it sees the
						// current parameter.
						return (condition.getType().compareTo("RESULTADO") == 0
								|| condition.getType().compareTo("IGNORAR") == 0 || condition
								.isValidCondition());
					}

				});
	}

	/**
	 * Selects the rows of one sequence; the parameter value is set on every row examined, not only
	 * on the selected ones.
	 */
	private Collection<ConditionRuleValue> obtainFilter(
			List<ConditionRuleValue> lconditions,
			final Map<String, Object> parameters, final Integer sequence) {

		return Collections2.filter(lconditions,
				new Predicate<ConditionRuleValue>() {
					@Override
					public boolean apply(ConditionRuleValue condition) {
						Object value = parameters.get(condition.getName());
						condition.setParametervalue(value);
						return (condition.getSequence().compareTo(sequence) == 0);
					}

				});
	}

	/**
	 * Any exception from executeRule, including RUL001, is swallowed and yields false. On a match
	 * the results are written into the detail first, and an AUTOMATIC_RESULT match writes that
	 * name as a detail field.
	 */
	public boolean isAccomplishRule(Integer rule, Detail detail)
			throws Exception {
		Map<String, Object> results;
		List<String> columnsName = obtainColumnsnames(rule);
		Map<String, Object> parameters = obtainParametersDetail(detail,
				columnsName, false);
		log.info("\n\n\n" + parameters);
		results = new HashMap<String, Object>();
		try {
			results = executeRule(rule, parameters, true);
			log.info("\n\n\n" + results);
		} catch (Exception e) {
			log.info("No hacer nada");
		}

		resultstoDetail(results, detail);
		return !results.isEmpty();

	}

	/**
	 * pType names a cache field ("mTrules", "mTrulesSequences" or "mTrulesData"); null clears
	 * every map-valued field. An unknown name or an access failure is logged as a warning, not
	 * thrown.
	 */
	public void clean(String pType) {
		try {

			if (pType == null) {
				Field[] fs = this.getClass().getDeclaredFields();
				for (Field f : fs) {
					// Private fields are readable without setAccessible because the caller is this
					// class; static fields are read too.
					Object obj = f.get(this);
					// Only the three caches are maps.
					if (obj instanceof Map) {
						@SuppressWarnings("rawtypes")
						Map m = (Map) obj;

						if (m != null) {
							// Clearing under the map's own lock matches the mutex
							// Collections.synchronizedMap uses.
							synchronized (m) {
								m.clear();
							}
						}
					}
				}
			} else {
				Field f = this.getClass().getDeclaredField(pType);
				Object obj = f.get(this);
				if (obj instanceof Map) {
					@SuppressWarnings("rawtypes")
					Map m = (Map) obj;

					if (m != null) {
						synchronized (m) {
							m.clear();
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("No se pudo limpiar el cache de " + pType, e);
		}
	}

}
