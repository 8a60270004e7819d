/*
 * Holds the local SQLite schema as string constants. Each nested class names one table and its
 * columns, and the SQL_CREATE_ and SQL_DELETE_ statements are built by joining those same
 * constants, so renaming a column constant changes the statements and every call that uses it at
 * once. Each nested class extends BaseColumns, which supplies the _ID name used as the
 * autoincrement primary key in every create statement. Database runs create statements from here
 * in its helper's onCreate, and Database and Comune use the table and column constants in their
 * queries and inserts.
 */
package it.san.smatApp.db;

import android.provider.BaseColumns;

/**
 * Has only static members. The nested classes are abstract, so they act as name holders and cannot
 * be instantiated directly.
 */
final public class DBContract {
	
	// schema database
	public static abstract class Imp implements BaseColumns {
		/**
		 * The SQL table name differs from the class name, so SQL must use this constant rather
		 * than "Imp". The five store columns below are declared INTEGER in the create statement.
		 */
		public static final String TABLE_NAME = "Impostazioni";
		public static final String CN_STORECOMUNI="storeComuni";
		public static final String CN_STORECREDENTIAL="storeCredential";
		public static final String CN_STOREPUNTIH2O="storePuntiH2O";
		public static final String CN_STOREREPORTS="storeReports";
		public static final String CN_STORETORETTI="storeToretti";		
	}
	/**
	 * Maps the user table. Database.getUtente reads all its rows and Database.clearUtente deletes
	 * them.
	 */
	public static abstract class Utente implements BaseColumns {
		public static final String TABLE_NAME = "Utente";
		public static final String CN_CF="cf";
		public static final String CN_EMAIL="email";
		/**
		 * Declared TEXT. Database.setUtenzaAssociata writes the string it is given into this
		 * column on every row of the table.
		 */
		public static final String CN_LOGGED="logged";
		public static final String CN_PHONE="phone";
		public static final String CN_PW="password";
		/**
		 * status is the only INTEGER column of Utente; every other column is TEXT.
		 */
		public static final String CN_STATUS="status";
		public static final String CN_USERNAME="username";
		public static final String CN_USERTYPE="usertype";
	}
	/**
	 * Database.getUtenza matches rows on billHeader and copies address, billHeader, controlCode
	 * and sendType, in that order, into an Utenza.
	 */
	public static abstract class Utenze implements BaseColumns {
		public static final String TABLE_NAME="Utenze";
		public static final String CN_ADDRESS="address";
		public static final String CN_BILLHEADER="billHeader";
		public static final String CN_CONTROLCODE="controlCode";
		public static final String CN_SENDTYPE="sendType";
		
	}
	/**
	 * Comune.salva fills this table. It stores latitude and longitude as floats in REAL columns
	 * and 0 as altitude.
	 */
	public static abstract class Comuni implements BaseColumns {
		public static final String TABLE_NAME="Comuni";
		public static final String CN_ALT="altitude";
		public static final String CN_LAT="latitude";
		public static final String CN_LNG="longitude";
		/**
		 * Declared TEXT, so a code such as "001" keeps its leading zeros, which INTEGER affinity
		 * would turn into 1.
		 */
		public static final String CN_CODEISTAT="codeIstat";
		public static final String CN_NAME="name";
		public static final String CN_PROV="prov";
		
	}
	public static abstract class PuntiH2O implements BaseColumns {
		/**
		 * Class PuntiH2O maps to the table PuntiAcqua, whose layout matches Toretti column for
		 * column.
		 */
		public static final String TABLE_NAME="PuntiAcqua";
		/**
		 * The three coordinate names are the same strings as in Comuni and Toretti, and each is
		 * declared REAL in the create statements.
		 */
		public static final String CN_ALT="altitude";
		public static final String CN_LAT="latitude";
		public static final String CN_LNG="longitude";
		/**
		 * idKey is a separate TEXT column, distinct from the autoincrement _ID key.
		 */
		public static final String CN_IDKEY="idKey";
		
	}
	public static abstract class Toretti implements BaseColumns {
		public static final String TABLE_NAME="Toretti";
		public static final String CN_ALT="altitude";
		public static final String CN_LAT="latitude";
		public static final String CN_LNG="longitude";
		public static final String CN_IDKEY="idKey";
		
	}
	public static abstract class Segn implements BaseColumns {
		/**
		 * Class Segn maps to the table Segnalazione.
		 */
		public static final String TABLE_NAME="Segnalazione";
		public static final String CN_ARGUMENT="argument";
		/**
		 * Same column name as Utenze.CN_BILLHEADER, so both tables hold a billHeader value as
		 * TEXT.
		 */
		public static final String CN_BILLHEADER="billHeader";
		/**
		 * Dates are kept as TEXT because SQLite has no date type, so sorting on this column
		 * compares strings, not dates.
		 */
		public static final String CN_DATE="date";
		public static final String CN_DESCRIPTIONTEXT="descriptionText";
		/**
		 * Declared BLOB, so the value is raw bytes, put into ContentValues as a byte array.
		 */
		public static final String CN_IMAGE="image";
		public static final String CN_REPORTTYPE="reportType";
		public static final String CN_TOWN="town";
		
	}
	public static abstract class Qlt implements BaseColumns {
		/**
		 * Class Qlt maps to the table Qualita. The create statement lists the columns
		 * alphabetically rather than in this declaration order, so code must look columns up by
		 * name, not by position.
		 */
		public static final String TABLE_NAME="Qualita";
		public static final String CN_CODEISTAT="codeIstat";
		public static final String CN_POTASSIO="potassio";
		public static final String CN_PH="ph";
		public static final String CN_CALCIO="calcio";
		public static final String CN_SODIO="sodio";        
		/**
		 * circ and codeIstat are the only TEXT columns here; all the others are declared NUMBER.
		 */
		public static final String CN_CIRC="circ";
		public static final String CN_SOLFATI="solfati";
		public static final String CN_AMMONIO="ammonio";
		public static final String CN_FLORURI="floruri";        
		public static final String CN_CONDUC="conduc";
		public static final String CN_DUREZZA="durezza";
		public static final String CN_MANGANESE="manganese";
		public static final String CN_CLORO="cloro";
		public static final String CN_ARSENICO="arsenico";        
		public static final String CN_NITRITI="nitriti";
		public static final String CN_CLORURI="cloruri";
		public static final String CN_FISSO="fisso";
		public static final String CN_MAGNESIO="magnesio";
		public static final String CN_BICARBONATI="bicarbonati";        
		public static final String CN_NITRATI="nitrati";		
	}
	
	
	// statements sql per creare database
	public static final String SQL_CREATE_IMPOSTAZIONI= "CREATE TABLE IF NOT EXISTS " +
                                 Imp.TABLE_NAME + " (" +                                
                                 Imp._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                 Imp.CN_STORECOMUNI+ " INTEGER," +
                                 Imp.CN_STORECREDENTIAL + " INTEGER," +   
                                 Imp.CN_STOREPUNTIH2O + " INTEGER," +
                                 Imp.CN_STOREREPORTS + " INTEGER," +
                                 Imp.CN_STORETORETTI + " INTEGER)" ;
	
	/**
	 * AUTOINCREMENT on _ID keeps SQLite from reusing the id of a deleted row.
	 */
	public static final String SQL_CREATE_UTENTE= "CREATE TABLE IF NOT EXISTS " +
            Utente.TABLE_NAME + " (" +                                
            Utente._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Utente.CN_CF+ " TEXT," +
            Utente.CN_EMAIL + " TEXT," +   
            Utente.CN_LOGGED + " TEXT," +
            Utente.CN_PHONE + " TEXT," +
            Utente.CN_PW + " TEXT," +
            Utente.CN_STATUS + " INTEGER," +
            Utente.CN_USERNAME + " TEXT," +
            Utente.CN_USERTYPE + " TEXT)" ;
	
	public static final String SQL_CREATE_UTENZE= "CREATE TABLE IF NOT EXISTS " +
            Utenze.TABLE_NAME + " (" +                                
            Utenze._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Utenze.CN_ADDRESS+ " TEXT," +
            Utenze.CN_BILLHEADER + " TEXT," +   
            Utenze.CN_CONTROLCODE + " TEXT," +
            Utenze.CN_SENDTYPE + " TEXT)";	
	
	/**
	 * Coordinates and altitude are REAL; name, province and code are TEXT.
	 */
	public static final String SQL_CREATE_COMUNI= "CREATE TABLE IF NOT EXISTS " +
            Comuni.TABLE_NAME + " (" +                                
            Comuni._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Comuni.CN_ALT + " REAL," +
            Comuni.CN_LAT + " REAL," +   
            Comuni.CN_LNG + " REAL," +
            Comuni.CN_CODEISTAT + " TEXT," +
            Comuni.CN_NAME + " TEXT," +
            Comuni.CN_PROV + " TEXT)" ;
	
	public static final String SQL_CREATE_PUNTIH2O= "CREATE TABLE IF NOT EXISTS " +
            PuntiH2O.TABLE_NAME + " (" +                                
            PuntiH2O._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PuntiH2O.CN_ALT + " REAL," +
            PuntiH2O.CN_LAT + " REAL," +   
            PuntiH2O.CN_LNG + " REAL," +
            PuntiH2O.CN_IDKEY + " TEXT)" ;
	
	public static final String SQL_CREATE_TORETTI= "CREATE TABLE IF NOT EXISTS " +
            Toretti.TABLE_NAME + " (" +                                
            Toretti._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Toretti.CN_ALT + " REAL," +
            Toretti.CN_LAT + " REAL," +   
            Toretti.CN_LNG + " REAL," +
            Toretti.CN_IDKEY + " TEXT)" ;
	
	public static final String SQL_CREATE_SEGNALAZIONI= "CREATE TABLE IF NOT EXISTS " +
            Segn.TABLE_NAME + " (" +                                
            Segn._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Segn.CN_ARGUMENT + " TEXT," +
            Segn.CN_BILLHEADER + " TEXT," +   
            Segn.CN_DATE + " TEXT," +
            Segn.CN_DESCRIPTIONTEXT + " TEXT," +
            Segn.CN_IMAGE + " BLOB," +
            Segn.CN_REPORTTYPE + " TEXT," +
            Segn.CN_TOWN + " TEXT)" ;
	
	/**
	 * NUMBER is not one of SQLite's own type names, so its affinity rules give such a column
	 * NUMERIC affinity. An inserted "7.2" is stored as the real 7.2 and "7" as the integer 7,
	 * while non-numeric text stays text.
	 */
	public static final String SQL_CREATE_QUALITA= "CREATE TABLE IF NOT EXISTS " +
            Qlt.TABLE_NAME + " (" +                                
            Qlt._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Qlt.CN_AMMONIO + " NUMBER," +
            Qlt.CN_ARSENICO + " NUMBER," +   
            Qlt.CN_BICARBONATI + " NUMBER," +
            Qlt.CN_CALCIO + " NUMBER," +
            Qlt.CN_CIRC + " TEXT," +
            Qlt.CN_CLORO + " NUMBER," +
            Qlt.CN_CLORURI + " NUMBER," +
            Qlt.CN_CODEISTAT + " TEXT," +
            Qlt.CN_CONDUC + " NUMBER," +
            Qlt.CN_DUREZZA + " NUMBER," +
            Qlt.CN_FISSO + " NUMBER," +
            Qlt.CN_FLORURI + " NUMBER," +
            Qlt.CN_MAGNESIO + " NUMBER," +
            Qlt.CN_MANGANESE + " NUMBER," +
            Qlt.CN_NITRATI + " NUMBER," +
            Qlt.CN_NITRITI + " NUMBER," +
            Qlt.CN_PH + " NUMBER," +
            Qlt.CN_POTASSIO + " NUMBER," +
            Qlt.CN_SODIO + " NUMBER," +
            Qlt.CN_SOLFATI + " NUMBER)" ;	
	
	// statements sql per eliminare le tabelle
	public static final String SQL_DELETE_IMPOSTAZIONI = "DROP TABLE IF EXISTS " + Imp.TABLE_NAME;
	/**
	 * IF EXISTS makes each drop a no-op when the table is absent. Dropping a table also deletes
	 * all its rows.
	 */
	public static final String SQL_DELETE_UTENTE = "DROP TABLE IF EXISTS " + Utente.TABLE_NAME;
	public static final String SQL_DELETE_UTENZE = "DROP TABLE IF EXISTS " + Utenze.TABLE_NAME;
	public static final String SQL_DELETE_COMUNI = "DROP TABLE IF EXISTS " + Comuni.TABLE_NAME;
	public static final String SQL_DELETE_PUNTIH2O = "DROP TABLE IF EXISTS " + PuntiH2O.TABLE_NAME;
	public static final String SQL_DELETE_TORETTI = "DROP TABLE IF EXISTS " + Toretti.TABLE_NAME;
	public static final String SQL_DELETE_SEGNALAZIONI = "DROP TABLE IF EXISTS " + Segn.TABLE_NAME;
	public static final String SQL_DELETE_QUALITA = "DROP TABLE IF EXISTS " + Qlt.TABLE_NAME;
}
