package com.torravio.hb.persistence.gene;

import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the platform's rule column definition: name, comparator, operator and types.
 */
@Entity
@Table(name = "treglasdefinicion")
public class Truledefinition {

    @EmbeddedId
    private TruledefinitionKey pk;

    private Timestamp fdesde;

    private String nombrecolumna;

    private String nombrecampocomparador;

    private String operador;

    private String tipodato;

    private String tipocolumna;

    public void setPk(TruledefinitionKey pk) {
        this.pk = pk;
    }

    public void setFdesde(Timestamp fdesde) {
        this.fdesde = fdesde;
    }

    public String getNombrecolumna() {
        return nombrecolumna;
    }

    public void setNombrecolumna(String nombrecolumna) {
        this.nombrecolumna = nombrecolumna;
    }

    public void setNombrecampocomparador(String nombrecampocomparador) {
        this.nombrecampocomparador = nombrecampocomparador;
    }

    public void setOperador(String operador) {
        this.operador = operador;
    }

    public void setTipodato(String tipodato) {
        this.tipodato = tipodato;
    }

    public void setTipocolumna(String tipocolumna) {
        this.tipocolumna = tipocolumna;
    }
}
