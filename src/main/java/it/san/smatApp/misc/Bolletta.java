/*
 * Carries one bill as plain strings plus four lists of detail rows, with getters and setters that
 * store and return values unchanged and make no checks or conversions. The class is Serializable,
 * and so are DettTariffe, AltreVoci, Pag400 and PagCC, the element types of its lists, so a bill
 * with its details can be serialized as one object graph.
 */
package it.san.smatApp.misc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding, removing or
 * retyping a field changes it and makes previously serialized bills fail to deserialize. Any new
 * field must itself be Serializable or marked transient.
 */
public class Bolletta implements Serializable
{
    private String periodo;
    private String periodoCC;
    /**
     * Amounts such as importo, imp, nonimp, iva, imppagato and saldo are strings, so any
     * arithmetic needs parsing first, and their format is whatever the setter was given.
     */
    private String importo;
    private String conseff;
    private String lettura;
    private String dataemiss;
    private String datascad;
    private String stato;
    private String notaCC;
    private String pdf;
    private String imp;
    private String nonimp;
    private String imppagare;
    private String iva;
    private String imppagato;
    private String saldo;
    private String lettattuale;
    private String datalett;
    private String lettprec;
    private String datalettprec;
    private String consumo;
    private String imph2o;
    private String utenza;

    /**
     * The four lists stay null until their setters are called, and toString does not read them.
     */
    private ArrayList<DettTariffe> elencoTariffe;
    private ArrayList<AltreVoci> elencoAltreVoci;
    private ArrayList<Pag400> elencoPag400;
    private ArrayList<PagCC> elencoPagCC;

    public String getUtenza() {
        return utenza;
    }

    public void setUtenza(String utenza) {
        this.utenza = utenza;
    }

    @Override
    public String toString() {
        // For periodo "P", importo "10,00" and datascad "D", the result is "Periodo P Importo
        // €10,00", then a new line and "  Data scadenza: D". A null field prints as "null".
        return "Periodo "+periodo+" Importo \u20ac"+importo+"\n  Data scadenza: "+datascad;
    }

    public String getPeriodo() {
        return periodo;
    }
    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }
    public String getPeriodoCC() {
        return periodoCC;
    }
    public void setPeriodoCC(String periodoCC) {
        this.periodoCC = periodoCC;
    }
    public String getImporto() {
        return importo;
    }
    public void setImporto(String importo) {
        this.importo = importo;
    }
    public String getConseff() {
        return conseff;
    }
    public void setConseff(String conseff) {
        this.conseff = conseff;
    }
    public String getLettura() {
        return lettura;
    }
    public void setLettura(String lettura) {
        this.lettura = lettura;
    }
    public String getDataemiss() {
        return dataemiss;
    }
    public void setDataemiss(String dataemiss) {
        this.dataemiss = dataemiss;
    }
    public String getDatascad() {
        return datascad;
    }
    public void setDatascad(String datascad) {
        this.datascad = datascad;
    }
    public String getStato() {
        return stato;
    }
    public void setStato(String stato) {
        this.stato = stato;
    }
    public String getNotaCC() {
        return notaCC;
    }
    public void setNotaCC(String notaCC) {
        this.notaCC = notaCC;
    }
    public String getPdf() {
        return pdf;
    }
    public void setPdf(String pdf) {
        this.pdf = pdf;
    }
    public String getImp() {
        return imp;
    }
    public void setImp(String imp) {
        this.imp = imp;
    }
    public String getNonimp() {
        return nonimp;
    }
    public void setNonimp(String nonimp) {
        this.nonimp = nonimp;
    }
    public String getImppagare() {
        return imppagare;
    }
    public void setImppagare(String imppagare) {
        this.imppagare = imppagare;
    }
    public String getIva() {
        return iva;
    }
    public void setIva(String iva) {
        this.iva = iva;
    }
    public String getImppagato() {
        return imppagato;
    }
    public void setImppagato(String imppagato) {
        this.imppagato = imppagato;
    }
    public String getSaldo() {
        return saldo;
    }
    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }
    public String getLettattuale() {
        return lettattuale;
    }
    public void setLettattuale(String lettattuale) {
        this.lettattuale = lettattuale;
    }
    public String getDatalett() {
        return datalett;
    }
    public void setDatalett(String datalett) {
        this.datalett = datalett;
    }
    public String getLettprec() {
        return lettprec;
    }
    public void setLettprec(String lettprec) {
        this.lettprec = lettprec;
    }
    public String getDatalettprec() {
        return datalettprec;
    }
    public void setDatalettprec(String datalettprec) {
        this.datalettprec = datalettprec;
    }
    public String getConsumo() {
        return consumo;
    }
    public void setConsumo(String consumo) {
        this.consumo = consumo;
    }
    public String getImph2o() {
        return imph2o;
    }
    public void setImph2o(String imph2o) {
        this.imph2o = imph2o;
    }
    /**
     * Returns the stored list itself, not a copy, so adding to it changes this bill.
     */
    public ArrayList<DettTariffe> getElencoTariffe() {
        return elencoTariffe;
    }
    /**
     * Keeps the caller's list by reference, so later changes to it show up in this bill. Passing
     * null leaves the list unset.
     */
    public void setElencoTariffe(ArrayList<DettTariffe> elencoTariffe) {
        this.elencoTariffe = elencoTariffe;
    }
    public ArrayList<AltreVoci> getElencoAltreVoci() {
        return elencoAltreVoci;
    }
    public void setElencoAltreVoci(ArrayList<AltreVoci> elencoAltreVoci) {
        this.elencoAltreVoci = elencoAltreVoci;
    }
    public ArrayList<Pag400> getElencoPag400() {
        return elencoPag400;
    }
    public void setElencoPag400(ArrayList<Pag400> elencoPag400) {
        this.elencoPag400 = elencoPag400;
    }
    public ArrayList<PagCC> getElencoPagCC() {
        return elencoPagCC;
    }
    public void setElencoPagCC(ArrayList<PagCC> elencoPagCC) {
        this.elencoPagCC = elencoPagCC;
    }
}
