package com.torravio.hb.persistence.rule;

import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's BPM rule header: the rule's description in one language.
 */
@Entity
@Table(name = "treglasbpm")
public class Trulesbpm {

    @EmbeddedId
    private TrulesbpmKey pk;

    private Timestamp fdesde;

    private String descripcion;

    protected Trulesbpm() {
    }

    public Trulesbpm(TrulesbpmKey pk, Timestamp fdesde, String descripcion) {
        this.pk = pk;
        this.fdesde = fdesde;
        this.descripcion = descripcion;
    }
}
