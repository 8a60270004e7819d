/*
 * Wraps one SQLite database file. The constructor builds a DBHelper, open() stores the writable
 * handle in db, and the insert, query, update and delete methods all run on that handle. db stays
 * null until open() runs, so open() must come before any other call. The get methods return
 * Cursors over whole tables for the caller to read and close, while getUtenza reads one row
 * itself.
 */
package it.san.smatApp.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.san.smatApp.misc.Utenza;

public class Database {
	
		public static final String DB_NAME = "SMAT.db";
		/**
		 * SQLiteOpenHelper compares this number with the version stored in the file and calls
		 * onUpgrade or onDowngrade when they differ.
		 */
		public static final int DB_VERSION = 1;
		
		Context context;
		Activity activity;

		// costruttore
		public Database(Context ctx, Activity act) {			
			this.context = ctx;
			this.activity=act;
			this.dbhelper=new DBHelper(context,DB_NAME,null,DB_VERSION);
		}	

		// oggetto database usato per tutte le operazioni
		SQLiteDatabase db;
		//oggetto helper per creare e gestire il database
		DBHelper dbhelper;
		
		public class DBHelper extends SQLiteOpenHelper {

			//costruttore
			public DBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
				super(context, DB_NAME, null, DB_VERSION);
			}
			
			//creazione delle tabelle
			@Override
			public void onCreate(SQLiteDatabase db) {
				// onCreate runs only when the database file is first created. IF NOT EXISTS in
				// each statement keeps an already existing table from raising an error.
				db.execSQL(DBContract.SQL_CREATE_IMPOSTAZIONI);
				db.execSQL(DBContract.SQL_CREATE_UTENTE);
				db.execSQL(DBContract.SQL_CREATE_UTENZE);
				db.execSQL(DBContract.SQL_CREATE_COMUNI);
				db.execSQL(DBContract.SQL_CREATE_PUNTIH2O);
				db.execSQL(DBContract.SQL_CREATE_SEGNALAZIONI);
				db.execSQL(DBContract.SQL_CREATE_TORETTI);

			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {								
			}

			@Override
			public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {								
			}		
		}

		public void open() {	  
			// The first call creates the file and triggers DBHelper.onCreate, and each call
			// replaces db.
			db = dbhelper.getWritableDatabase();
		}

		public void close() {
			db.close();
		}
		
		// insert generica a seconda del tipo di insert...
		public long insert(String table,ContentValues valori){
			// Returns the new row id, or -1 on failure instead of throwing. With no null-column
			// hack, an empty ContentValues makes the insert fail.
			return db.insert(table, null, valori);				
		}	
		public Cursor getPuntiH2O(){
			// All-null arguments select every column and row with no ordering. The caller owns the
			// Cursor and must close it.
			return db.query(DBContract.PuntiH2O.TABLE_NAME, null, null, null, null, null, null);
		}
		public Cursor getToretti(){
			return db.query(DBContract.Toretti.TABLE_NAME, null, null, null, null, null, null);
		}
		public Cursor getUtenze(){
			return db.query(DBContract.Utenze.TABLE_NAME, null, null, null, null, null, null);
		}
		/**
		 * Returns an empty Utenza when no row matches; if several rows share the billHeader, only
		 * the first is used.
		 */
		public Utenza getUtenza(String codice){
			Utenza ut=new Utenza();
			// The ? placeholder binds codice as an argument instead of pasting it into the SQL.
			// String.valueOf turns a null codice into the text "null".
			Cursor cur=db.query(DBContract.Utenze.TABLE_NAME, null, DBContract.Utenze.CN_BILLHEADER+"=?", new String[]{String.valueOf(codice)}, null, null, null);
			if (cur.getCount()>0) {
				// A fresh cursor sits before the first row, so one moveToNext lands on row 0.
				cur.moveToNext();
				ut.add(
				   cur.getString(cur.getColumnIndex(DBContract.Utenze.CN_ADDRESS)),
				   cur.getString(cur.getColumnIndex(DBContract.Utenze.CN_BILLHEADER)),
				   cur.getString(cur.getColumnIndex(DBContract.Utenze.CN_CONTROLCODE)),
                   cur.getString(cur.getColumnIndex(DBContract.Utenze.CN_SENDTYPE)));
			}
			cur.close();
			return ut;
		}
		public int setUtenzaAssociata(String utx) {
			ContentValues values = new ContentValues();
			values.put(DBContract.Utente.CN_LOGGED,utx);
			// A null where clause updates every row of Utente, and the return value is the count
			// of rows changed.
			return db.update(DBContract.Utente.TABLE_NAME, values, null, null);
		}
		public int clearUtenze() {
			// The where clause "1" matches every row, and the returned value is the number of rows
			// removed.
			return db.delete(DBContract.Utenze.TABLE_NAME, "1", null);
		}
		public Cursor getUtente(){
			return db.query(DBContract.Utente.TABLE_NAME, null, null, null, null, null, null);
		}
		public int clearUtente() {
			return db.delete(DBContract.Utente.TABLE_NAME, "1", null);
		}
		public Cursor getImpostazioni(){
			return db.query(DBContract.Imp.TABLE_NAME, null, null, null, null, null, null);
		}
		public Cursor getComuni(){
			return db.query(DBContract.Comuni.TABLE_NAME, null, null, null, null, null, null);
		}

}
