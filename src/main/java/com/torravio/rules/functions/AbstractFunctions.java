/*
 * Contract for rule functions: detail, argument text and shared results in, computed value out.
 */
package com.torravio.rules.functions;

import com.torravio.dto.management.Detail;

import java.util.Map;

public interface AbstractFunctions {
    public Object executeFunction(Detail detail, String value, Map<String, Object> results) throws Exception;
}
