package com.torravio.processor.query;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

/**
 * Stand-in for the platform's query command. The parameter is the one the platform configures for
 * the command.
 */
public abstract class QueryCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parameter;

    public abstract Detail execute(Detail detail) throws Exception;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
