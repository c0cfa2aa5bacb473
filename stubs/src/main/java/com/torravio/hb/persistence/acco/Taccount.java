package com.torravio.hb.persistence.acco;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's account: its officer.
 */
@Entity
@Table(name = "tcuentas")
public class Taccount {

    @EmbeddedId
    private TaccountKey pk;

    private String cusuario_oficialcuenta;

    public String getCusuario_oficialcuenta() {
        return cusuario_oficialcuenta;
    }
}
