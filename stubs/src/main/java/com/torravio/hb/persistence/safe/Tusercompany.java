package com.torravio.hb.persistence.safe;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's user in a company: the branch, office and role it works in.
 */
@Entity
@Table(name = "tcompaniausuarios")
public class Tusercompany {

    @EmbeddedId
    private TusercompanyKey pk;

    private Integer csucursal;

    private Integer coficina;

    private Integer crol;

    public TusercompanyKey getPk() {
        return pk;
    }
}
