/*
 * Lets the user log in to or out of a remote account and mirrors the result in the local database
 * and the default shared preferences. onCreate picks the login or logout panel from whether a
 * stored username is non-blank. btnLogin clears the local user and utenze tables, stages the typed
 * credentials and, when a network is connected, starts ScaricaUtente. That task fetches a JSON
 * description of the user with HTTP authentication off the UI thread, then parses and saves it in
 * onPostExecute. On any parse or save failure the task calls btnLogout, which blanks the stored
 * credentials, clears the same tables and shows the login panel again.
 */
package it.san.smatApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ActLogin extends ActionBarActivity {

	/**
	 * Reassigned and opened on each button press and closed before that method returns, so it is
	 * not held open between calls.
	 */
	Database db;
	/**
	 * Shown by btnLogin and dismissed in every branch of ScaricaUtente, including its error
	 * branches.
	 */
	ProgressDialog progress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sharedPrefs.getString("username", "");
		
		// A blank or whitespace-only stored username counts as logged out; btnLogout stores the
		// empty string, so after logging out this branch is taken.
		if (username.trim().equals("")) {
			// utente non presente -> mostro campi sul form per login
			LinearLayout linLay = (LinearLayout)findViewById(R.id.login);
			linLay.setVisibility(View.VISIBLE);  
			linLay = (LinearLayout)findViewById(R.id.logout);
			linLay.setVisibility(View.GONE);  
		} else {
			// risultato -> sono già loggato
			TextView tv = (TextView)findViewById(R.id.logout_username);
			tv.setText(username);
			
			LinearLayout linLay = (LinearLayout)findViewById(R.id.logout);
			linLay.setVisibility(View.VISIBLE);  
			linLay = (LinearLayout)findViewById(R.id.login);
			linLay.setVisibility(View.GONE);
		}
		
	}

	public void btnLogin(View view) {
		EditText usn = (EditText)findViewById(R.id.username);
		EditText pw = (EditText)findViewById(R.id.password);

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edt = sharedPrefs.edit();
		// The editor is applied only at the end of the connected path, so with no network these
		// values are dropped while the tables below have already been cleared.
		edt.putString("username", usn.getText().toString());
		edt.putString("password", pw.getText().toString());
		
		// lancio logica login/scarica dati utente
		// login su server
		db = new Database(getApplicationContext(),this);
		db.open();
		// Existing user and utenze rows are removed before the download so that onPostExecute
		// writes into empty tables.
		db.clearUtente();
		db.clearUtenze();

		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		if (networkInfo != null && networkInfo.isConnected()) {
			try {
				//vai fare un po' di lavoro
	        	progress = ProgressDialog.show(ActLogin.this, "", "Login in corso", true);
				// execute returns at once and the download runs later, so the code after this
				// block runs before the login result is known; parameters are positional (URL,
				// username, password) and read by index in doInBackground.
				new ScaricaUtente().execute("https://"+getString(R.string.URLUtente), usn.getText().toString(), pw.getText().toString());
			}
			catch (Exception ex) {
				progress.dismiss();				
				Toast.makeText(getApplicationContext(), "Errore "+ex.toString(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Connessione inesistente", Toast.LENGTH_SHORT).show();
			db.close();
			return;
		}

		db.close();

		edt.apply();
		
		// The logout panel is shown before the result arrives; if onPostExecute fails it calls
		// btnLogout, which switches back to the login panel.
		TextView tv = (TextView)findViewById(R.id.logout_username);
		tv.setText(usn.getText().toString());

		LinearLayout ll = (LinearLayout)findViewById(R.id.login);
		ll.setVisibility(View.GONE);
		ll = (LinearLayout)findViewById(R.id.logout);
		ll.setVisibility(View.VISIBLE);
	}

	public void btnRegistrati(View view) {
		Intent intent = new Intent(this, ActRegistra.class);
		startActivity(intent);
	}

	/**
	 * Also called with a null view from ScaricaUtente's error path, so the view argument is not
	 * used here.
	 */
	public void btnLogout(View view) {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edt = sharedPrefs.edit();
		edt.putString("username", ""); 
		edt.putString("password", ""); 
		
		db = new Database(getApplicationContext(),this);
		db.open();
		db.clearUtente();
		db.clearUtenze();
		db.close();

		LinearLayout ll = (LinearLayout)findViewById(R.id.login);
		ll.setVisibility(View.VISIBLE);
		ll = (LinearLayout)findViewById(R.id.logout);
		ll.setVisibility(View.GONE);
		
		edt.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ritorno = true;
		// The home arrow only finishes the activity; unknown items go to the superclass, whose
		// result is returned.
		switch (item.getItemId()) {
		case R.id.action_about:
			Intent intAb = new Intent(this, InfoActivity.class);
			startActivity(intAb);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			ritorno = super.onOptionsItemSelected(item);
		}
		return ritorno;
	}
	
	/**
	 * Performs a GET and returns the raw body as a String; the body stays empty when connecting or
	 * reading fails.
	 */
	public class ScaricaUtente extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... parametri) {
        	final String ute = parametri[1];
        	final String pass = parametri[2];
        	HttpURLConnection urlConn = null;
			StringBuilder utenza = new StringBuilder();
			
			try {
		        // Authenticator.setDefault is process-wide, so these credentials answer
		        // authentication challenges for later HttpURLConnection requests in the app until
		        // replaced.
		        Authenticator.setDefault(new Authenticator() {
		        	protected PasswordAuthentication getPasswordAuthentication() 
		        	{ 
		        		return new PasswordAuthentication(ute , pass.toCharArray());
		        	}
		        });            
				URL urlToRequest = new URL(parametri[0]);
				urlConn = (HttpURLConnection) urlToRequest.openConnection();            
				// Only the read timeout is set, at 5000 ms.
				urlConn.setReadTimeout(5000);
			}
			catch (final Exception e) {
				progress.dismiss();
				// Toasts must be shown on the UI thread, hence runOnUiThread from this background
				// method.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "Errore "+e.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}

			try {
				// If the first block failed, urlConn is still null and this throws into the catch
				// below; either way the returned body stays empty.
				InputStream in = new BufferedInputStream(urlConn.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String linea = new String();
				while ((linea = br.readLine()) != null) utenza.append(linea); 
			} 
			catch (final Exception e) {
				progress.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "Errore "+e.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}
			if (urlConn != null) urlConn.disconnect();
	        return utenza.toString();
        }

        @Override
        protected void onPostExecute(String set) {
    		try {
    			// The body must be a JSON array whose first element describes the user; an empty
    			// body makes new JSONArray throw, so a failed download ends in the catch branch
    			// and logs out. Example: a body with one object whose utenze array holds two
    			// entries, one with empty codutente, yields one Utente and one Utenza.
    			JSONObject jsO = new JSONArray(set).getJSONObject(0);
    			Utente com = new Utente();
    			com.setUsername(jsO.getString("nominativo"));
    			com.setTel(jsO.getString("telefono"));
    			com.setEmail(jsO.getString("email"));
    			com.setCf(jsO.getString("cf"));
    			com.setAmm(jsO.getString("amm"));
    			com.setStato(jsO.getString("stato"));
    			com.setUtenza(jsO.getString("codattivo"));
    			com.salva(getApplicationContext(),ActLogin.this);
    			JSONArray arr = jsO.getJSONArray("utenze");
    			for (int i = 0; i < arr.length(); i++) {
    				JSONObject jsonObject = arr.getJSONObject(i);
    				// Entries with an empty codutente are skipped; a missing key makes getString
    				// throw instead, which aborts the whole login.
    				if (!jsonObject.getString("codutente").equals("")) {
    					Utenza ute = new Utenza();
    					ute.setCodice(jsonObject.getString("codutente"));
    					ute.setControllo(jsonObject.getString("codcontrollo"));
    					ute.setIndirizzo(jsonObject.getString("indirizzo"));
    					ute.setInvio(jsonObject.getString("invio"));
    					ute.salva(getApplicationContext(),ActLogin.this);
    				}
    			}
    			progress.dismiss();
    			// The screen closes only after the user and all its utenze are saved.
    			finish();
    		}
    		catch (Exception e) {
    			progress.dismiss();
				Toast.makeText(getApplicationContext(), "Errore oPE "+e.toString(), Toast.LENGTH_LONG).show();
				// Resets preferences, tables and panels to the logged-out state after any parsing
				// or saving error.
				btnLogout(null);
			}
        }
	}

}
