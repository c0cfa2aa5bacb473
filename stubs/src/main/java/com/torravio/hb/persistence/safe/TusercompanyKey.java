package com.torravio.hb.persistence.safe;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a user in a company (table tcompaniausuarios).
 */
@Embeddable
public class TusercompanyKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cusuario;

    private Integer cpersona_compania;

    private Timestamp fhasta;

    public String getCusuario() {
        return cusuario;
    }
}
