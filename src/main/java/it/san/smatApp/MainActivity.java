/*
 * Main screen: a navigation drawer and action bar items open the app's other activities, and the
 * first start seeds the local table of comuni. onCreate builds the drawer and its toggle. Then, if
 * the table is empty and a connection is up, it shows a progress dialog and starts ScaricaDati,
 * whose onPostExecute saves each downloaded comune and dismisses that same dialog. ScaricaUtente
 * fetches a user profile with a username and password and stores the user and its utenze. The
 * drawer toggle relies on onPostCreate, onConfigurationChanged and onOptionsItemSelected
 * forwarding to it.
 */
package it.san.smatApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Comune;
import it.san.smatApp.misc.Utente;
import it.san.smatApp.misc.Utenza;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Drawer layout holding the function list; selectItem closes it after each choice.
	 */
	private DrawerLayout cassetti;
	private ListView listaCassetti;
	private String[] elencoFunzioni;
	/**
	 * Keeps the action bar home icon in step with the drawer and opens or closes the drawer on
	 * tap.
	 */
	private ActionBarDrawerToggle apriCassetti;
	Database db;
	/**
	 * Assigned only when ScaricaDati is started, and dismissed by that task on success and on
	 * failure.
	 */
	private ProgressDialog m_progress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// With false, defaults from the preferences XML are applied only the first time, so values
		// the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		elencoFunzioni = getResources().getStringArray(R.array.elenco_funzioni);
		
		cassetti = (DrawerLayout) findViewById(R.id.drawer);
		cassetti.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		apriCassetti = new ActionBarDrawerToggle(this, cassetti,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {
			// Title and menu are refreshed on each open and close, so the action bar follows the
			// drawer state.
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(getString(R.string.app_name));
				supportInvalidateOptionsMenu();
			}
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(getString(R.string.drawer_title));
				supportInvalidateOptionsMenu();
			}
		};
		
		cassetti.setDrawerListener(apriCassetti);
		listaCassetti = (ListView) findViewById(R.id.left_drawer);
		// Drawer rows come from elenco_funzioni, so a row position is an index into that array and
		// into selectItem's switch.
		listaCassetti.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, elencoFunzioni));
		listaCassetti.setOnItemClickListener(new cassettoClickListener());
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// preparazioni generali sulla base
		db = new Database(getApplicationContext(),MainActivity.this);
        db.open();
        Cursor cursore = db.getComuni();
		// Only an empty table triggers a download; once comuni are saved, later starts skip the
		// network.
		if(cursore.getCount()==0){
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.isConnected()) {
	            try {
	                // Shown as indeterminate before the task starts; it stays up until
	                // onPostExecute dismisses it.
	                m_progress = ProgressDialog.show(MainActivity.this,"Attendere","Inizializzazione app...",true);
	                new ScaricaDati().execute(getString(R.string.URLComuni));
	            } catch (Exception ex) {
	Toast.makeText(getApplicationContext(), "Errore "+ex.toString(), Toast.LENGTH_SHORT).show();
	            }
	        } else {
	            // With no connection the app carries on with an empty table and only this toast.
	            Toast.makeText(getApplicationContext(), "Connessione inesistente", Toast.LENGTH_SHORT).show();
	        }
	    }
		// The task does not use this cursor or db; it saves each entry through salva.
		cursore.close();
		db.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		@SuppressWarnings("unused")
		boolean cass = cassetti.isDrawerOpen(listaCassetti);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Each apri method takes a View, so it can be bound from an android:onClick attribute in a
	 * layout, and opens one activity.
	 */
	public void apriPub(View view){
		Intent intent = new Intent(this, ActFunzioniPubbliche.class);
		startActivity(intent);
	}
	
	public void apriSOL(View view){
		Intent intent = new Intent(this, ActFunzioniSportello.class);
		startActivity(intent);
	}
	
	public void apriMappe(View view){
		Intent intent = new Intent(this, MapsActivity.class);
		startActivity(intent);
	}
	
	public void apriImp(View view){
		Intent intent = new Intent(this, ActLogin.class);
		startActivity(intent);
	}
	
	public void apriInfo(View view){
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}
	
	private class cassettoClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
    	}
  	}
	
	/**
	 * Positions 0 to 3 start their activities. Any other position starts nothing but is still
	 * checked, the title is reset and the drawer closes.
	 */
	private void selectItem(int position) {
		switch (position) {
		case 0:
			Intent intent = new Intent(this, ActFunzioniPubbliche.class);
			startActivity(intent);
			break;
		case 1:
			Intent intent1 = new Intent(this, ActFunzioniSportello.class);
			startActivity(intent1);
			break;
		case 2:
			Intent intent2 = new Intent(this, ActLogin.class);
			startActivity(intent2);
			break;
		case 3:
			Intent intent3 = new Intent(this, ActPreferenze.class);
			startActivity(intent3);
			break;
		case -1:
			Intent intent4 = new Intent(this, MapsActivity.class);
			startActivity(intent4);
			break;
		}
		listaCassetti.setItemChecked(position, true);
		setTitle(getString(R.string.app_name));
		cassetti.closeDrawer(listaCassetti);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after state restore, so the drawer indicator matches whether the drawer came back
		// open or closed.
		apriCassetti.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can update its indicator for the new configuration.
		apriCassetti.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles taps on the home icon first; only other items reach the switch.
		if (apriCassetti.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch(item.getItemId()) {
		case R.id.action_settings:
			// apri la Activity delle preferenze
			Intent intent = new Intent(this, ActPreferenze.class);
			startActivity(intent);
			return true;
		case R.id.action_about:
			Intent intent1 = new Intent(this, InfoActivity.class);
			startActivity(intent1);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// task di amministrazione base (scarico comuni)
	public class ScaricaDati extends AsyncTask<String,Integer,String> {
		@Override
		protected String doInBackground(String... parametri) {
			HttpURLConnection urlConn = null;
		    BufferedInputStream buffer;
		    StringBuilder sb = new StringBuilder();
		    String riga;
		    
			try {
				URL url = new URL(parametri[0]);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setReadTimeout(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				buffer = new BufferedInputStream(urlConn.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(buffer));
				while((riga = bufferedReader.readLine()) != null){
					sb.append(riga);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (urlConn != null) urlConn.disconnect();
			return sb.toString();
		}
		
		@Override
		protected void onPostExecute(String result){
			try {
				JSONArray unJSONArray = new JSONArray(result);
				for(int i=0;i<unJSONArray.length();++i) {
					JSONObject oJSON = unJSONArray.getJSONObject(i);
					Comune com = new Comune();
					com.setCodice(oJSON.getString("istat"));
					com.setNome(oJSON.getString("nome"));
					com.setProv(oJSON.getString("prov"));
					com.setLat(oJSON.getString("lat"));
					com.setLng(oJSON.getString("lng"));
					com.salva(getApplicationContext(),MainActivity.this);
				}
				m_progress.dismiss();
			} catch (Exception e) {
				m_progress.dismiss();
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Impossibile scaricare i dati.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public class ScaricaUtente extends AsyncTask<String,Integer,String> {
		@Override
		protected String doInBackground(final String... parametri) {
			final String ute = parametri[1];
			final String pass = parametri[2];
			HttpURLConnection urlConn = null;
		    BufferedInputStream buffer;
		    StringBuilder sb = new StringBuilder();
		    String riga;
		    
			try {
				// setDefault is process-wide, so these credentials answer any later authentication
				// challenge in the app until another default is set.
				Authenticator.setDefault (new Authenticator() {
				    protected PasswordAuthentication getPasswordAuthentication() {
				        return new PasswordAuthentication (ute, pass.toCharArray());
				    }
				});
				URL url = new URL(parametri[0]);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setReadTimeout(5000);
			} catch (Exception e) {
				Log.e("SMATAPP",e.toString());
			}
			
			try {
				buffer = new BufferedInputStream(urlConn.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(buffer));
				while((riga = bufferedReader.readLine()) != null){
					sb.append(riga);
				}
			} catch (Exception e) {
				Log.e("SMATAPP",e.toString());
			}
			if (urlConn != null) urlConn.disconnect();
			return sb.toString();
		}
		
		@Override
		protected void onPostExecute(String result){
			try {
					JSONArray unJSONArray = new JSONArray(result);
					JSONObject JOS = unJSONArray.getJSONObject(0);
					Utente ute = new Utente();
					ute.setUsername(JOS.getString("nominativo"));
					ute.setTel(JOS.getString("telefono"));
					ute.setEmail(JOS.getString("email"));
					ute.setCf(JOS.getString("cf"));
					ute.setAmm(JOS.getString("amm"));
					ute.setStato(JOS.getString("stato"));
					ute.setUtenza(JOS.getString("codattivo"));
					ute.salva(getApplicationContext(),MainActivity.this);
					// Each entry of utenze is saved as its own Utenza.
					JSONArray arrUtenze = JOS.getJSONArray("utenze");
					for(int i=0;i<arrUtenze.length();++i) {
						JSONObject oJSON = arrUtenze.getJSONObject(i);
						Utenza utt = new Utenza();
						utt.setCodice(oJSON.getString("codutente"));
						utt.setControllo(oJSON.getString("codcontrollo"));
						utt.setIndirizzo(oJSON.getString("indirizzo"));
						utt.setInvio(oJSON.getString("invio"));
						utt.salva(getApplicationContext(),MainActivity.this);
					}
					Toast.makeText(getApplicationContext(), "...dati utente caricati.", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Errore oPE "+e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
