package com.torravio.hb.persistence.safe;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of a role (table troles).
 */
@Embeddable
public class TroleKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private Integer crol;

    private Timestamp fhasta;

    public Integer getCrol() {
        return crol;
    }
}
