package com.torravio.hb.persistence.loc;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of an office of a branch (table toficinassucursal).
 */
@Embeddable
public class TbranchofficeKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer cpersona_compania;

    private Integer coficina;

    private Integer csucursal;

    protected TbranchofficeKey() {
    }

    public TbranchofficeKey(Integer cpersona_compania, Integer coficina, Integer csucursal) {
        this.cpersona_compania = cpersona_compania;
        this.coficina = coficina;
        this.csucursal = csucursal;
    }
}
