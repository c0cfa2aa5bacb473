package com.torravio.hb.persistence.gene;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's rule id row.
 */
@Entity
@Table(name = "treglasid")
public class Truleid {

    @EmbeddedId
    private TruleidKey pk;

    protected Truleid() {
    }

    public Truleid(TruleidKey pk) {
        this.pk = pk;
    }
}
