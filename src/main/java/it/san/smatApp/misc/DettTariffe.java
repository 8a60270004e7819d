/*
 * Serializable holder for one tariff detail: two strings, dtd and dta, then five cons/tar string
 * pairs numbered 1 to 5, with plain getters and setters; toString joins dtd and dta.
 */
package it.san.smatApp.misc;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing the fields changes the computed one and older
 * serialized copies no longer deserialize. Bolletta serializes lists of this class along with
 * itself.
 */
public class DettTariffe implements Serializable{
    private String dtd;
    private String dta;
    /**
     * The pairs are fixed fields rather than a list, so a sixth cons/tar pair would need two new
     * fields with their accessors.
     */
    private String cons1;
    private String tar1;
    private String cons2;
    private String tar2;
    private String cons3;
    private String tar3;
    private String cons4;
    private String tar4;
    private String cons5;
    private String tar5;

    @Override
    public String toString() {
        // dtd "a" and dta "b" give "a b". The other ten fields are left out, and a null field
        // prints as "null".
        return dtd+" "+dta;
    }

    public String getDtd() {
        return dtd;
    }

    public void setDtd(String dtd) {
        this.dtd = dtd;
    }

    public String getDta() {
        return dta;
    }

    public void setDta(String dta) {
        this.dta = dta;
    }

    public String getCons1() {
        return cons1;
    }

    public void setCons1(String cons1) {
        this.cons1 = cons1;
    }

    public String getTar1() {
        return tar1;
    }

    public void setTar1(String tar1) {
        this.tar1 = tar1;
    }

    public String getCons2() {
        return cons2;
    }

    public void setCons2(String cons2) {
        this.cons2 = cons2;
    }

    public String getTar2() {
        return tar2;
    }

    public void setTar2(String tar2) {
        this.tar2 = tar2;
    }

    public String getCons3() {
        return cons3;
    }

    public void setCons3(String cons3) {
        this.cons3 = cons3;
    }

    public String getTar3() {
        return tar3;
    }

    public void setTar3(String tar3) {
        this.tar3 = tar3;
    }

    public String getCons4() {
        return cons4;
    }

    public void setCons4(String cons4) {
        this.cons4 = cons4;
    }

    public String getTar4() {
        return tar4;
    }

    public void setTar4(String tar4) {
        this.tar4 = tar4;
    }

    public String getCons5() {
        return cons5;
    }

    public void setCons5(String cons5) {
        this.cons5 = cons5;
    }

    public String getTar5() {
        return tar5;
    }

    public void setTar5(String tar5) {
        this.tar5 = tar5;
    }
}
