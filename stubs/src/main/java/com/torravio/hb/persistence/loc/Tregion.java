package com.torravio.hb.persistence.loc;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's region: its name.
 */
@Entity
@Table(name = "tregiones")
public class Tregion {

    @EmbeddedId
    private TregionKey pk;

    private String nombre;

    public String getNombre() {
        return nombre;
    }
}
