package com.torravio.processor.maintenance;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

/**
 * Stand-in for the platform's maintenance command: a normal run and its reversal. The parameter
 * is the one the platform configures for the command.
 */
public abstract class MaintenanceCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parameter;

    public abstract Detail executeNormal(Detail detail) throws Exception;

    public abstract Detail executeReverse(Detail detail) throws Exception;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
