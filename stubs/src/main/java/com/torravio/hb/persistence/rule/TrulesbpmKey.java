/*
 * Embeddable key of cidioma, numeroregla and fhasta, set only by its constructor.
 */
package com.torravio.hb.persistence.rule;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a BPM rule header (table treglasbpm).
 */
@Embeddable
public class TrulesbpmKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer numeroregla;

    private Timestamp fhasta;

    protected TrulesbpmKey() {
    }

    public TrulesbpmKey(String cidioma, Integer numeroregla, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.numeroregla = numeroregla;
        this.fhasta = fhasta;
    }
}
