package it.san.smatApp.misc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import it.san.smatApp.db.Database;

/**
* Questa classe definisce l'oggetto Utenza
* 
*/
public class Utenza {

	private String indirizzo;
	private String codice;
	private String controllo;
	private String invio;
	/* Getters e Setters */
	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getIndirizzo() {
		return indirizzo;
	}
	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}
	public String getInvio() {
		return invio;
	}
	public void setInvio(String invio) {
		this.invio = invio;
	}
	public String getControllo() {
		return controllo;
	}
	public void setControllo(String controllo) {
		this.controllo = controllo;
	}
	/**
	*  Restituisce codice e indirizzo
	* 
	*/	
	@Override
	public String toString() {
		// Null fields are concatenated as the text "null", for example "null Via Roma".
		return codice + " " + indirizzo;
	}
	/**
	*  Metodo con cui settare tutti gli attributi necessari
	* 
	* @param addr Indirizzo
	* @param cod Codice Bolletta
	* @param ctrl Codice di Controllo
	* @param tipo Tipo di invio
	* 
	*/
	public void add(String addr, String cod, String ctrl, String tipo)
	{
		indirizzo = addr;
		codice = cod;
		controllo = ctrl;
		invio = tipo;
	}
	/**
	*  Metodo con cui salvare l'utenza nel database interno
	* 
	* @param ctx Context
	* @param act Activity
	* 
	*/
	public void salva(Context ctx, Activity act)
	{
		// Each save opens its own connection and closes it after the single insert.
		Database db = new Database(ctx,act);
		db.open();
		
		ContentValues values = new ContentValues();
		
		// The field names differ from the column names, so both must change together: codice maps
		// to billHeader and invio maps to sendType.
		values.put("address", indirizzo);
		values.put("billHeader", codice);
		values.put("controlCode", controllo);
		values.put("sendType", invio);
		
		// Each call adds a new row to Utenze.
		db.insert("Utenze", values);
		db.close();
	}
	
	
}
