package com.torravio.hb.persistence.person;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's person: the person's officer.
 */
@Entity
@Table(name = "tpersonas")
public class Tperson {

    @EmbeddedId
    private TpersonKey pk;

    private String cusuario_oficialpersona;

    public String getCusuario_oficialpersona() {
        return cusuario_oficialpersona;
    }
}
