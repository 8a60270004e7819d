package it.san.smatApp.misc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import it.san.smatApp.db.Database;

/**
* Questa classe definisce l'oggetto Utente
* 
*/
public class Utente {
	
	private String cf;
	private String email;
	private String amm;
	private String stato;
	private String tel;
	private String username;
	private String utenza;
	/* Getters e Setters */
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCf() {
		return cf;
	}
	public void setCf(String cf) {
		this.cf = cf;
	}
	public String getAmm() {
		return amm;
	}
	public void setAmm(String amm) {
		this.amm = amm;
	}
	public String getStato() {
		return stato;
	}
	public void setStato(String stato) {
		this.stato = stato;
	}
	public String getUtenza() {
		return utenza;
	}
	public void setUtenza(String utenza) {
		this.utenza = utenza;
	}
	/**
	 *  Restituisce il nome utente
	 * 
	 */
	@Override
	public String toString() {
		return username;
	}
	/**
	*  Metodo con cui settare gli attributi dell'utente
	* 
	* @param cof Codice Fiscale
	* @param em E-Mail
	* @param ut Logged (non utilizzato)
	* @param tl Telefono
	* @param st Status
	* @param un Username
	* @param tip Tipo Amministratore
	* 
	*/
	public void add(String cof, String em, String ut, String tl, String st, String un, String tip)
	{
		// Only these six fields are set here; utenza keeps its previous value, so it can be set
		// only through setUtenza.
		cf = cof;
		email = em;
		tel = tl;
		stato = st;
		username = un;
		amm = tip;
	}
	/**
	*  Metodo con cui salvare l'utente nel database interno
	* 
	* @param ctx Context
	* @param act Activity
	* 
	*/
	public void salva(Context ctx, Activity act)
	{
		// Each call opens and closes its own Database, so salva holds no connection between calls.
		Database db = new Database(ctx,act);
		db.open();
		
		ContentValues values = new ContentValues();
		
		values.put("cf", cf);
		values.put("email", email);
		// The utenza field is stored under the "logged" column, so it is null unless setUtenza was
		// called.
		values.put("logged", utenza);
		values.put("phone", tel);
		values.put("status", stato);
		values.put("username", username);
		values.put("usertype", amm);
		
		// Every call inserts one new row into the Utente table.
		db.insert("Utente", values);
		db.close();
	}
}
