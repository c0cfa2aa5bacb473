/*
 * Entity for treglasbpmdefiniciones: the constructor sets the key and fdesde, and setters fill the
 * two user codes and two Blob templates, with no getters.
 */
package com.torravio.hb.persistence.rule;

import java.sql.Blob;
import java.sql.Timestamp;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Stand-in for the platform's BPM rule definition: the workbook kept as the rule's template.
 */
@Entity
@Table(name = "treglasbpmdefiniciones")
public class Trulesbpmdefinitions {

    @EmbeddedId
    private TrulesbpmdefinitionsKey pk;

    private Timestamp fdesde;

    private String cusuario_ingreso;

    private String cusuario_modificacion;

    @Lob
    private Blob plantilla;

    @Lob
    private Blob plantillacondatos;

    protected Trulesbpmdefinitions() {
    }

    public Trulesbpmdefinitions(TrulesbpmdefinitionsKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public void setCusuario_ingreso(String cusuario_ingreso) {
        this.cusuario_ingreso = cusuario_ingreso;
    }

    public void setCusuario_modificacion(String cusuario_modificacion) {
        this.cusuario_modificacion = cusuario_modificacion;
    }

    public void setPlantilla(Blob plantilla) {
        this.plantilla = plantilla;
    }

    public void setPlantillacondatos(Blob plantillacondatos) {
        this.plantillacondatos = plantillacondatos;
    }
}
