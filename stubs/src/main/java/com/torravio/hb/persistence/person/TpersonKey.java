/*
 * Embeddable key pairing cpersona and fhasta, with no getters or setters.
 */
package com.torravio.hb.persistence.person;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a person (table tpersonas).
 */
@Embeddable
public class TpersonKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer cpersona;

    private Timestamp fhasta;

    protected TpersonKey() {
    }

    public TpersonKey(Integer cpersona, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.fhasta = fhasta;
    }
}
