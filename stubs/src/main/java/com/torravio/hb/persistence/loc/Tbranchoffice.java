package com.torravio.hb.persistence.loc;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's office of a branch: the region it belongs to.
 */
@Entity
@Table(name = "toficinassucursal")
public class Tbranchoffice {

    @EmbeddedId
    private TbranchofficeKey pk;

    private Integer cregion;

    public Integer getCregion() {
        return cregion;
    }
}
