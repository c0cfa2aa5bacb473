/*
 * Maintenance command that runs a rule upload from a Detail. executeNormal and executeCommand both
 * reach procesarExcel. It reads the file from the first record of table EXCELL, plus the sheet
 * name, rule number, description and reading mode from detail fields, then calls poblarTablas.
 * executeReverse returns the detail unchanged.
 */
package com.torravio.excel;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class UploadRules extends MaintenanceCommand {

    private static final long serialVersionUID = 1L;

    public Detail procesarExcel(Detail detail) throws Exception {

        Table tabla = detail.findTableByName("EXCELL");

        byte[] arreglo = obtainFileData(tabla);

        String hojaCalculo = detail.findFieldByNameCreate("__CHOJACALCULO").getStringValue();

        Integer rule = detail.findFieldByNameCreate("_NUMEROREGLA").getIntegerValue();

        String description = detail.findFieldByNameCreate("_DESCRIPCIONREGLA").getStringValue();
        
        String mode = detail.findFieldByNameCreate("MODOLECTURA").getStringValue();

        UploadFitRules upload = new UploadFitRules(rule, description, arreglo, hojaCalculo, mode);

        upload.poblarTablas();

        return detail;
    }

    private byte[] obtainFileData(Table tabla) throws Exception {

        byte[] arreglo = null;

        // Without an EXCELL table the bytes stay null, and poblarTablas then only stores the mode.
        if (tabla != null) {

            Record registro = tabla.findRecordByNumber(0);

            Field campo = registro.findFieldByNameCreate("ARCHIVO");

            Object contenido = campo.getValue();

            arreglo = UploadFitRules.verifyNull(contenido);

        }

        return arreglo;

    }

    public Detail executeCommand(Detail detail) throws Exception {

        detail = procesarExcel(detail);

        return detail;
    }

    public Detail executeNormal(Detail detail) throws Exception {

        return executeCommand(detail);

    }

    /**
     * Returns the detail as given. Rows written by an upload are not removed.
     */
    public Detail executeReverse(Detail detail) throws Exception {

        return detail;
    }
}
