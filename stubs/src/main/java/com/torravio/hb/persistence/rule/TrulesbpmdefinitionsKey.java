package com.torravio.hb.persistence.rule;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a BPM rule definition (table treglasbpmdefiniciones).
 */
@Embeddable
public class TrulesbpmdefinitionsKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer numeroregla;

    private Timestamp fhasta;

    protected TrulesbpmdefinitionsKey() {
    }

    public TrulesbpmdefinitionsKey(Integer numeroregla, Timestamp fhasta) {
        this.numeroregla = numeroregla;
        this.fhasta = fhasta;
    }
}
