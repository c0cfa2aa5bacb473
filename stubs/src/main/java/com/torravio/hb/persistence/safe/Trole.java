package com.torravio.hb.persistence.safe;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's role: its code and description.
 */
@Entity
@Table(name = "troles")
public class Trole {

    @EmbeddedId
    private TroleKey pk;

    private String descripcion;

    public TroleKey getPk() {
        return pk;
    }
}
