package com.torravio.hb.persistence.acco;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Stand-in for the platform's key of an account (table tcuentas).
 */
@Embeddable
public class TaccountKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String ccuenta;

    private Timestamp fhasta;
}
