/*
 * Holds one town's name, code, province and coordinates as strings; salva writes them as a new row
 * of the Comuni table through its own short-lived Database.
 */
package it.san.smatApp.misc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import it.san.smatApp.db.DBContract;
import it.san.smatApp.db.Database;

public class Comune  {

	private String nome;
	private String istat;
	private String prov;
	private String lat;
	private String lng;
	
	public void setNome(String nm) {
		nome=nm;
	}
	public void setCodice(String cod) {
		istat=cod;
	}
	public String getNome() {
		return nome;
	}
	public String getCodice() {
		return istat;
	}
	@Override
	public String toString() {
		// nome "A" and istat "123" give "A (123)".
		return nome+" ("+istat+")"; 
	}
	/**
	 * The argument order is code first, then name, unlike the field order.
	 */
	public void add(String cod,String nm,String prv,String lt,String lg) {
		nome=nm;
		istat=cod;
		prov=prv;
		lat=lt;
		lng=lg;
	}
	public String getProv() {
		return prov;
	}
	public void setProv(String prov) {
		this.prov = prov;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public void salva(Context ctx, Activity act) {		
		// Each call opens and closes its own connection, so saving many towns reopens the database
		// each time.
		Database db=new Database(ctx,act);
		db.open();
		ContentValues valori=new ContentValues();
		valori.put(DBContract.Comuni.CN_NAME,nome);
		valori.put(DBContract.Comuni.CN_CODEISTAT,istat);
		valori.put(DBContract.Comuni.CN_PROV,prov);
		// lat and lng must parse as decimal numbers, because Float.valueOf throws on null or
		// non-numeric text before the insert runs.
		valori.put(DBContract.Comuni.CN_LAT,Float.valueOf(lat));
		valori.put(DBContract.Comuni.CN_LNG, Float.valueOf(lng));
		// Altitude is always stored as 0.
		valori.put(DBContract.Comuni.CN_ALT, 0);
		db.insert(DBContract.Comuni.TABLE_NAME, valori);
		db.close();
	}
	
	
}
