package com.torravio.hb.persistence.loc;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a region in one language (table tregiones).
 */
@Embeddable
public class TregionKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private Integer cregion;

    private Timestamp fhasta;

    protected TregionKey() {
    }

    public TregionKey(String cidioma, Integer cregion, Timestamp fhasta) {
        this.cidioma = cidioma;
        this.cregion = cregion;
        this.fhasta = fhasta;
    }
}
