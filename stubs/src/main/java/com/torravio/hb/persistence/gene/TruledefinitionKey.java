package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a rule column definition (table treglasdefinicion).
 */
@Embeddable
public class TruledefinitionKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer numeroregla;

    private Integer numerocolumna;

    private Timestamp fhasta;

    protected TruledefinitionKey() {
    }

    public TruledefinitionKey(Integer numeroregla, Integer numerocolumna, Timestamp fhasta) {
        this.numeroregla = numeroregla;
        this.numerocolumna = numerocolumna;
        this.fhasta = fhasta;
    }
}
