package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a rule cell (table treglas).
 */
@Embeddable
public class TruleKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer numeroregla;

    private Integer numerocolumna;

    private Integer secuencia;

    private Timestamp fhasta;

    protected TruleKey() {
    }

    public TruleKey(Integer numeroregla, Integer numerocolumna, Integer secuencia, Timestamp fhasta) {
        this.numeroregla = numeroregla;
        this.numerocolumna = numerocolumna;
        this.secuencia = secuencia;
        this.fhasta = fhasta;
    }
}
