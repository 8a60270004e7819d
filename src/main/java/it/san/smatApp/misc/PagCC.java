/*
 * Serializable payment entry made of date, amount and description strings, whose toString builds a
 * one-line text for display.
 */
package it.san.smatApp.misc;

import java.io.Serializable;

public class PagCC implements Serializable{

    private String dtcc;
    private String impcc;
    private String descrcc;

    @Override
    public String toString() {
        // descrcc "X", impcc "5" and dtcc "D" give "X di € 5 del D".
        return descrcc+" di \u20ac "+impcc+" del "+dtcc;
    }

    public String getDtcc() {
        return dtcc;
    }

    public void setDtcc(String dtcc) {
        this.dtcc = dtcc;
    }

    public String getImpcc() {
        return impcc;
    }

    public void setImpcc(String impcc) {
        this.impcc = impcc;
    }

    public String getDescrcc() {
        return descrcc;
    }

    public void setDescrcc(String descrcc) {
        this.descrcc = descrcc;
    }
}
