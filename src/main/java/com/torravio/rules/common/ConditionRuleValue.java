/*
 * Holds one rule condition, made of a template value, an operator and a cast letter, and tests a
 * runtime parameter value against it. The constructor or setters fill the fields, and
 * setParametervalue supplies the value under test. isValidCondition then picks a private
 * comparison by operator. Each comparison switches on the first letter of cast and converts the
 * parameter with castToInteger or castToBigDecimal. sequence, name and type are only stored and
 * returned.
 */
package com.torravio.rules.common;

import java.math.BigDecimal;

public class ConditionRuleValue {
	Integer sequence = 0;
	String name = "";
	String type = "";
	String operator = "";
	String cast = "";
	/**
	 * Expected value as text; when null or empty, every condition passes.
	 */
	String templatevalue = null;
	Object parametervalue = null;

	public ConditionRuleValue() {

	}

	/**
	 * Arguments take operator before type, unlike the field order; parametervalue is left null, so
	 * a filled template fails until setParametervalue is called.
	 */
	public ConditionRuleValue(Integer sequence, String name, String operator,
			String type, String cast, String templatevalue) {
		super();
		this.sequence = sequence;
		this.name = name;
		this.type = type;
		this.operator = operator;
		this.cast = cast;
		this.templatevalue = templatevalue;
	}

	public boolean isValidCondition() {
		boolean isEmptyTemplate = ((templatevalue == null) || (templatevalue
				.compareTo("") == 0));
		boolean isEmptyParameterValue = (parametervalue == null);
		// This reduces to isEmptyTemplate: an empty template passes, and a filled template with a
		// null parameter fails.
		boolean isValid = ((isEmptyTemplate) || ((isEmptyParameterValue) && (isEmptyTemplate)));
		// An operator outside the six handled ones leaves isValid false.
		if ((!isEmptyTemplate) && (!isEmptyParameterValue)) {
			if (operator.compareTo("=") == 0) {
				isValid = isEqualsCondition();
			} else if (operator.compareTo(">") == 0) {
				isValid = isGreaterThanCondition();
			} else if (operator.compareTo("<") == 0) {
				isValid = isLessThanCondition();
			} else if (operator.compareTo("<=") == 0) {
				isValid = isLessEqualsThanCondition();
			} else if (operator.compareTo(">=") == 0) {
				isValid = isGreaterEqualsThanCondition();
			} else if (operator.compareTo("<>") == 0) {
				isValid = isNotEqualsCondition();
			}
		}
		return isValid;
	}

	private boolean isNotEqualsCondition() {
		boolean isequals = false;
		// cast must have at least one character; its letter I, S or B picks the comparison, and
		// any other letter gives false.
		switch (this.cast.charAt(0)) {
		case 'I':
			isequals = new Integer(this.templatevalue).compareTo(castToInteger(this.parametervalue)) != 0;
			break;
		case 'S':
			// The parameter is cast to String here, so a non-String throws ClassCastException,
			// unlike "=", which uses String.valueOf.
			isequals = this.templatevalue.compareTo((String) this.parametervalue) != 0;
			break;
		case 'B':
			isequals = new BigDecimal(this.templatevalue).compareTo(castToBigDecimal(this.parametervalue)) != 0;
			break;
		}
		return isequals;
	}

	private boolean isGreaterEqualsThanCondition() {
		boolean isequals = false;
		switch (this.cast.charAt(0)) {
		case 'I':
			// Ordering checks compare the parameter against the template, e.g. template "10",
			// parameter "10": 0 >= 0, true.
			isequals = castToInteger(this.parametervalue).compareTo(new Integer(this.templatevalue)) >= 0;
			break;
		case 'S':
			isequals = ((String) this.parametervalue).compareTo(templatevalue) >= 0;
			break;
		case 'B':
			isequals = castToBigDecimal(this.parametervalue).compareTo(new BigDecimal(this.templatevalue)) >= 0;
			break;
		}
		return isequals;
	}

	private boolean isLessEqualsThanCondition() {
		boolean isequals = false;
		switch (this.cast.charAt(0)) {
		case 'I':
			isequals = castToInteger(this.parametervalue).compareTo(new Integer(this.templatevalue)) <= 0;
			break;
		case 'S':
			isequals = ((String) this.parametervalue).compareTo(templatevalue) <= 0;
			break;
		case 'B':
			isequals = castToBigDecimal(this.parametervalue).compareTo(new BigDecimal(this.templatevalue)) <= 0;
			break;
		}
		return isequals;
	}

	private boolean isLessThanCondition() {
		boolean isequals = false;
		switch (this.cast.charAt(0)) {
		case 'I':
			isequals = castToInteger(this.parametervalue).compareTo(new Integer(this.templatevalue)) < 0;
			break;
		case 'S':
			isequals = ((String) this.parametervalue).compareTo(templatevalue) < 0;
			break;
		case 'B':
			isequals = castToBigDecimal(this.parametervalue).compareTo(new BigDecimal(this.templatevalue)) < 0;
			break;
		}
		return isequals;
	}

	private boolean isGreaterThanCondition() {
		boolean isequals = false;
		switch (this.cast.charAt(0)) {
		case 'I':
			// E.g. template "10", parameter Integer 15: 15 compared with 10 is positive, so ">" is
			// true.
			isequals = castToInteger(this.parametervalue).compareTo(new Integer(this.templatevalue)) > 0;
			break;
		case 'S':
			isequals = ((String) this.parametervalue).compareTo(templatevalue) > 0;
			break;
		case 'B':
			isequals = castToBigDecimal(this.parametervalue).compareTo(new BigDecimal(this.templatevalue)) > 0;
			break;
		}
		return isequals;
	}

	private boolean isEqualsCondition() {
		boolean isequals = false;
		switch (this.cast.charAt(0)) {
		case 'I':
			isequals = new Integer(this.templatevalue).compareTo(castToInteger(this.parametervalue)) == 0;
			break;
		case 'S':
			// String.valueOf lets an Integer 5 match template "5".
			isequals = this.templatevalue.compareTo(String
					.valueOf(this.parametervalue)) == 0;
			break;
		case 'B':
			isequals = new BigDecimal(this.templatevalue).compareTo(castToBigDecimal(this.parametervalue)) == 0;
			break;
		}
		return isequals;
	}

	/**
	 * Strings are parsed, and non-numeric text throws NumberFormatException; any other type, such
	 * as a Long, becomes 0.
	 */
	private Integer castToInteger(Object value) {
		Integer intvalue = 0;
		if (value instanceof String) {
			intvalue = new Integer((String) value);
		} else if (value instanceof Integer) {
			intvalue = (Integer) value;
		}
		return intvalue;
	}

	/**
	 * Any type other than String or BigDecimal becomes zero; compareTo ignores scale, so "1.0"
	 * equals 1.00.
	 */
	private BigDecimal castToBigDecimal(Object value) {
		BigDecimal bigvalue = BigDecimal.ZERO;
		if (value instanceof String) {
			bigvalue = new BigDecimal((String) value);
		} else if (value instanceof BigDecimal) {
			bigvalue = (BigDecimal) value;
		}
		return bigvalue;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getTemplatevalue() {
		return templatevalue;
	}

	public void setTemplatevalue(String templatevalue) {
		this.templatevalue = templatevalue;
	}

	public Object getParametervalue() {
		return parametervalue;
	}

	public void setParametervalue(Object parametervalue) {
		this.parametervalue = parametervalue;
	}
}
