/*
 * Serializable payment entry made of date, amount and description strings, whose toString builds a
 * one-line text for display.
 */
package it.san.smatApp.misc;

import java.io.Serializable;

public class Pag400 implements Serializable{

    private String dtp;
    private String impp;
    private String descrp;

    @Override
    public String toString() {
        // descrp "X", impp "5" and dtp "D" give "X di € 5 del D".
        return  descrp+" di \u20ac "+impp+" del "+dtp;
    }

    public String getDtp() {
        return dtp;
    }

    public void setDtp(String dtp) {
        this.dtp = dtp;
    }

    public String getImpp() {
        return impp;
    }

    public void setImpp(String impp) {
        this.impp = impp;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }
}
