package com.torravio.hb.persistence.gene;

import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's rule cell: the value of one column of a rule in one sequence.
 */
@Entity
@Table(name = "treglas")
public class Trule {

    @EmbeddedId
    private TruleKey pk;

    private Timestamp fdesde;

    private String valor;

    protected Trule() {
    }

    public Trule(TruleKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
