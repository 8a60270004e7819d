/*
 * Customer-service menu screen. On each resume, scriviDati loads the stored user and active
 * service account from the local Database, shows them, and opens DlgApriImpSOL if no user is
 * stored; that dialog's positive button opens ActLogin and its negative button closes this screen.
 * Tapping an entry rechecks the database, then opens the matching screen and passes the active
 * account code as the "utenza" extra. When a result comes back with request code RESULT_SETTINGS,
 * onActivityResult compares the stored username with the preferences and, if they differ, clears
 * the tables and starts ScaricaUtente. ScaricaUtente downloads the user as JSON over authenticated
 * HTTP, saves the user and its accounts, and refreshes the display through scriviDati.
 */
package it.san.smatApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Utente;
import it.san.smatApp.misc.Utenza;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActFunzioniSportello extends ActionBarActivity 
	implements DlgApriImpSOL.NoticeDialogListener{
	/**
	 * Reassigned by each method that touches the database; each of them opens and closes its own
	 * instance.
	 */
	Database db;
	private String username;
	/**
	 * Code from the "logged" column, set by scriviDati and sent to every screen opened from the
	 * menu.
	 */
	private String utzAttiva;
	/**
	 * Request code checked in onActivityResult to trigger the user download.
	 */
	private final static int RESULT_SETTINGS = 1;
	private TextView utente;
	private TextView utenzaAttiva;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_funzioni_sportello);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Context ctx = getApplicationContext();
		Resources res = ctx.getResources();
		String[] titoli = res.getStringArray(R.array.titolo_funzioni_sportello);
		String[] options = res.getStringArray(R.array.testo_funzioni_sportello);
		TypedArray icons = res.obtainTypedArray(R.array.icone_funzioni_sportello);
		ListView lista = (ListView) findViewById(R.id.listaSoL);
		lista.setAdapter(new ImageAndTextAdapter(ctx, R.layout.riga_pubbliche, options, titoli, icons));
		lista.setOnItemClickListener(new listaClickListener());
	}
	
	@Override
	protected void onResume(){
		// Runs on every resume so the labels reflect data changed by ActLogin or by a finished
		// download.
		scriviDati();
		super.onResume();
	}
	
	private class listaClickListener implements AdapterView.OnItemClickListener{
		@Override
		public  void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);		
		}
	}
	//Mostra l'utente e l'utenza attiva salvati nel database
	private void scriviDati()
	{
		//Carico le informazioni dell'utente da SQLite
		Context cnt = getApplicationContext();
		Cursor cursore;
		String utenza;
		Utenza utz = new Utenza();
		db = new Database(cnt, this);
		db.open();
		//Se non c'è una SoL caricata mi limito a visualizzare
		//una messagebox e chiamo l'activity che mi consente
		//di digitare/attivare utenze
		cursore = db.getUtente();
		// Only the first user row is read; the active account is looked up by its "logged" code.
		if(cursore.getCount() > 0){
			
			cursore.moveToFirst();
			username = cursore.getString(cursore
				.getColumnIndex("username"));
			//Codice utenza attiva
			utzAttiva = cursore.getString(cursore.getColumnIndex("logged"));
			utz =  db.getUtenza(utzAttiva);
			utenza = utz.toString();	
		}
		else{
			username = "";
			utenza = "";
			utzAttiva = "";
		}
		// Labels are refreshed in both branches, so an empty database shows blank values.
		utente = (TextView) findViewById(R.id.utente);
		utente.setText("Benvenuto " + username);
		utenzaAttiva = (TextView) findViewById(R.id.utenzaAttiva);
		utenzaAttiva.setText("Utenza attiva: " + utenza);
		// The cursor is closed before the database that produced it.
		cursore.close();
		db.close();
		// After the else branch has set username to "", this offers to open the login screen.
		if(username == ""){
			DlgApriImpSOL nuovo = new DlgApriImpSOL();
			nuovo.show(getSupportFragmentManager(), "infoSOL");
		}
	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_funzioni_sportello, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_settings:
				intent = new Intent(this, ActLogin.class);		
				startActivity(intent);
				break;
			case R.id.action_about:
				intent = new Intent(this, InfoActivity.class);		
				startActivity(intent);
				break;
			default:
				retVal =  super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Dovrò aprire l'activity ActLogin
		dialog.dismiss();
		
		Intent intent;
		intent = new Intent(this, ActLogin.class);		
		startActivity(intent);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
		// Declining closes the menu, because with no stored user every entry would only show the
		// dialog again.
		finish();
	}
	
	/**
	 * Same row adapter as on the public functions screen: one inflated row per position, with the
	 * icon, title and description taken at that index.
	 */
	public class ImageAndTextAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;
		private String[] mStrings;
		private TypedArray mIcons;
		private String[] mTitles;
		private int mViewResourceId;

		public ImageAndTextAdapter(Context ctx, int viewResourceId, String[] strings, String[] titles, TypedArray icons) {
			super(ctx, viewResourceId, strings);
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mStrings = strings;
			mTitles = titles;
			mIcons = icons;
			mViewResourceId = viewResourceId;
		}

		public int getCount() {
			return mStrings.length;
		}

		public String getItem(int position) {
			return mTitles[position] + ": " + mStrings[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(mViewResourceId, null);

			ImageView iv = (ImageView)convertView.findViewById(R.id.icn_pub);
			iv.setImageDrawable(mIcons.getDrawable(position));

			TextView ttv = (TextView)convertView.findViewById(R.id.txt_titolo);
			ttv.setText(mTitles[position]);

			TextView tv = (TextView)convertView.findViewById(R.id.txt_descr);
			tv.setText(mStrings[position]);

			return convertView;
		}
	}

	private void selectItem(int position) {
		Intent intent;
		//Controllo se l'utente è "loggato". Se non lo è, informo l'utente.
		db = new Database(getApplicationContext(), this);
		//Apro il database
		db.open();
		Cursor cursore = db.getUtente();
		
		// With no user row, the dialog is shown and position becomes -1, so no case matches and
		// the check below starts nothing.
		if(cursore.getCount() == 0){
			DlgApriImpSOL nuovo = new DlgApriImpSOL();
			nuovo.show(getSupportFragmentManager(), "infoSOL");
			position = -1;
		}
		cursore.close();
		db.close();
		
		// Placeholder intent; each case from 0 to 8 replaces it with the screen for that list
		// position.
		intent = new Intent();
		switch(position){
			case 0:
				//Ricerca e stampa posizione economica
				intent = new Intent(this, ActDatiUtente.class);
				break;
			case 1:
				//bollette
				intent = new Intent(this, ActStoricoBollette.class);				
				break;
			case 2:
				//storico consumi
				intent = new Intent(this, ActStoricoLetture.class);				
				break;
			case 3:
				//Pagamenti depurazione
				intent = new Intent(this, ActStoricoDepurazione.class);
				break;
			case 4:
				//Autoletture
				intent = new Intent(this, ActAutolettura.class);
				break;
			case 5:
				//Segnalazioni
				intent = new Intent(this, ActSegnalazioniPub.class);
				break;
			case 6:
				//cessazione utenza
				intent = new Intent(this, ActCessazione.class);
				break;
			case 7:
				//voltura utenza
				intent = new Intent(this, ActVoltura.class);
				break;
			case 8:
				//cambio recapito
				intent = new Intent(this, ActCambioRecapito.class);
				break;
				
		}
		//Controllare se devio alla schermata di login (selectposition == -1)
		if(position >= 0){
				//Prima faccio il login, e devo passare il parametro "utenza attiva"
				//così non dovrò chiederlo ad ogni sottomenu.
				intent.putExtra("utenza", utzAttiva);
				startActivity(intent);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SETTINGS:
			//Carico username e password
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String utente = sharedPrefs.getString("username", "");
			String pw = sharedPrefs.getString("password", "");
			
			db = new Database(getApplicationContext(), this);
			db.open();
			Cursor cursore = db.getUtente();
			//Se l'utente non è cambiato lascio le cose come sono
			//ToDo: lasciare utenza attiva
			boolean scarica = false;
			// A download is needed when no user is stored or the stored username differs from the
			// preference. Example: stored "A" and preference "B" trigger a download; stored "A"
			// and preference "A" change nothing, even if the password changed.
			if(cursore.getCount() == 0){
				scarica = true;
			}
			else{
				//Controllo dell'utente
				cursore.moveToFirst();
				String un = cursore.getString(cursore
						.getColumnIndex("username"));
				if(!un.equals(utente))
					scarica = true;
			}
			if (scarica){			
				// Both tables are cleared before the connection check, so if there is no network
				// or the download fails, nothing stays stored locally.
				db.clearUtente();
				db.clearUtenze();
				//Controllo di avere la connessione dati
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					try{
						//Faccio partire l'async task
						Toast.makeText(getApplicationContext(),"Aggiorno dati utente...",Toast.LENGTH_LONG).show();
						new ScaricaUtente().execute("https://" + getString(R.string.URLUtente), utente, pw);
					}
					catch (Exception ex){//ToDo
						Toast.makeText(getApplicationContext(),"Errore " + ex.toString(),Toast.LENGTH_SHORT).show();
					}
				}
				else{//Non c'è connessione
					Toast.makeText(getApplicationContext(),"Connessione inesistente",Toast.LENGTH_SHORT).show();
				}		
				
			}
			
			cursore.close();
			db.close();
			break;

		default:
			break;
		}

	}
	//ClasseAsyncTask per scaricare i dati dell'utente e delle sue utenze
	public class ScaricaUtente extends AsyncTask <String, Integer, String>
	{
		@Override
		protected String doInBackground(final String... parametri) {
		  String ute = parametri[1];
	      String pass = parametri[2];
	      HttpURLConnection urlConn = null;
	            
	      StringBuilder sbf = new StringBuilder();
	      try
	      {
	    	  /* prima di connettersi, il programma deve autenticarsi */
	    	  Authenticator.setDefault(new Authenticator() {
	                @Override
	                protected PasswordAuthentication getPasswordAuthentication() {
	                    return new PasswordAuthentication(ute, pass.toCharArray());
	                }});
	    	  
	            URL url = new URL (parametri[0]);
	            //Apro la connessione
	            
	            urlConn = (HttpURLConnection) url.openConnection();
	            
	      }
	      catch (Exception e)
	       {
	          Log.e("SMATAPP", e.toString());
	       }
	      // If the first block failed, urlConn is still null, so the exception raised here is
	      // caught and logged and the result stays empty.
	      try {
	    	  	//Leggo la risposta
	            InputStream in = new BufferedInputStream(urlConn.getInputStream());               
	            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	            String linea="";
	            // Lines are joined with no separator, which the JSON parser accepts.
	            while((linea = reader.readLine()) != null)
	            {
	                    sbf.append(linea);
	            }
	      } catch (Exception e) {
	               Log.e("SMATAPP", e.toString());
	      }
		  if (urlConn != null) urlConn.disconnect();
		  return sbf.toString();
		}
		@Override
		protected void onPostExecute(final String result) {
			// Runs on the UI thread, so it can show toasts and call scriviDati to update the
			// labels.
			try {
		    	//Arriva un array Json con un elemento soltanto
		    	JSONArray jsonArr = new JSONArray(result);
		    	//Elemento 0
		        JSONObject jsO = jsonArr.getJSONObject(0);
		        //Creo l'oggetto util e lo valorizzo
		        Utente com = new Utente();
		        // A missing key among these aborts before anything is saved; a missing "utenze"
		        // array aborts after the user has already been saved.
		        com.setUsername(jsO.getString("nominativo"));
		        com.setTel(jsO.getString("telefono"));
		        com.setEmail(jsO.getString("email"));
		        com.setCf(jsO.getString("cf"));
		        com.setAmm(jsO.getString("amm"));
		        com.setStato(jsO.getString("stato"));
		        com.setUtenza(jsO.getString("codattivo"));
		        
		        //L'utente è valorizzato - Salvo
		        com.salva(getApplicationContext(), ActFunzioniSportello.this);
		        
		        //Salvo nell'array utenza
		        JSONArray utenze = jsO.getJSONArray("utenze");
    			// Accounts are saved one at a time, so a bad entry partway through leaves the
    			// earlier ones in the database.
    			for (int i = 0; i < utenze.length(); i++) 
    			{    	
    				//Prendo i singoli oggetti e li salvo nel DB
    				JSONObject jsonObject = utenze.getJSONObject(i);    				
    				//Creo l'oggetto Utenza
    				Utenza ute = new Utenza();    				
    				//Lo valorizzo
            		ute.setCodice(jsonObject.getString("codutente"));
            		ute.setControllo(jsonObject.getString("codcontrollo"));
            		ute.setIndirizzo(jsonObject.getString("indirizzo"));	
        			ute.setInvio(jsonObject.getString("invio"));
        			
            		//Scrivo nel DB
            		ute.salva(getApplicationContext(), ActFunzioniSportello.this);				
    			}
              //Risultato aggiornamento
    			Toast.makeText(getApplicationContext(),"...dati utente aggiornati.",Toast.LENGTH_LONG).show();
       			// Reloads the labels from the database just written, so the screen shows the new
       			// user and active account.
       			scriviDati();		    	
		    } 
			 catch (Exception e)
		    	{
		    		//Impossibile scaricare (di solito...)
		    		e.printStackTrace();
		    		// Every parse or save failure ends here with the same message, which blames
		    		// the credentials whatever the cause.
		    		Toast.makeText(getApplicationContext(),"Impossibile scaricare i dati.\nVerificare le credenziali inserite.",Toast.LENGTH_LONG).show();
		    	}
		}
		
	}
}
