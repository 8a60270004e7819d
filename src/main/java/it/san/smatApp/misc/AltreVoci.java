/*
 * Serializable holder for one extra bill item with a description, an amount and a rate, all kept
 * as strings; toString renders the description and amount for display.
 */
package it.san.smatApp.misc;

import java.io.Serializable;

public class AltreVoci implements Serializable{
    private String descrav;
    private String importav;
    private String aliquota;

    @Override
    public String toString() {
        return descrav+" \u20ac "+importav;
    }

    public String getDescrav() {
        return descrav;
    }

    public void setDescrav(String descrav) {
        this.descrav = descrav;
    }

    public String getImportav() {
        return importav;
    }

    public void setImportav(String importav) {
        this.importav = importav;
    }

    public String getAliquota() {
        return aliquota;
    }

    public void setAliquota(String aliquota) {
        this.aliquota = aliquota;
    }
}
