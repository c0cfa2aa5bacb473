package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a rule id (table treglasid).
 */
@Embeddable
public class TruleidKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer numeroregla;

    private Integer numerocolumna;

    protected TruleidKey() {
    }

    public TruleidKey(Integer numeroregla, Integer numerocolumna) {
        this.numeroregla = numeroregla;
        this.numerocolumna = numerocolumna;
    }
}
