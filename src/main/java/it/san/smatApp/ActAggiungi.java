/*
 * Collects the details of a new utenza from a form and registers it on a remote server. The login
 * name and password saved in the default shared preferences are loaded when the screen opens.
 * Pressing send checks for a network, shows a progress dialog, hides the two buttons and starts
 * InviaDati. InviaDati posts the form as JSON with Basic authentication and reads a JSON reply.
 * Its onPostExecute stores the utenza locally on an "ok" outcome, or shows the server message and
 * restores the buttons otherwise.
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
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import it.san.smatApp.misc.Utenza;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActAggiungi extends ActionBarActivity {
	String utente;
	String pw;
	String user;
	/**
	 * invia shows this dialog, and both InviaDati callbacks close it.
	 */
	private ProgressDialog m_progress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_aggiungi);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Both values default to empty strings when nothing has been saved yet. They become the
    	// Basic auth pair in the request, and utente is also sent in the body.
    	utente=sharedPrefs.getString("username", "");
    	pw=sharedPrefs.getString("password", "");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_aggiungi, menu);
		return true;
	}
	
	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	            case R.id.action_about:
                    Intent intent = new Intent(this, InfoActivity.class);
                    startActivity(intent);
	                return true;
	            case android.R.id.home:
	                finish();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	}
	
	public void invia(View view) {
    	ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network is active, so the null test must come
    	// before isConnected.
    	if (networkInfo != null && networkInfo.isConnected()) {
    	    try{
    	    	m_progress = ProgressDialog.show(ActAggiungi.this, "","Invio i dati al server...", true);
    	    	View btn =findViewById(R.id.inviaNU);
    	    	// Hiding both buttons stops a second submission while the request is running.
    	    	// onPostExecute shows them again only when the reply is not "ok".
    	    	btn.setVisibility(View.GONE);
    	    	btn =findViewById(R.id.annullaNU);
    	    	btn.setVisibility(View.GONE);
    		    InviaDati svia = new InviaDati();
    		    // The argument order matters: doInBackground reads parametri[0] as the user name
    		    // and parametri[1] as the password.
    		    svia.execute(utente, pw);
    	    }
    	    catch (Exception ex) {
    	    		m_progress.dismiss();	
    				ex.printStackTrace();
    	    }
    	}
    	else
    		Toast.makeText(getApplicationContext(), "Connessione impossibile", Toast.LENGTH_SHORT).show();
    }
    
    public void annulla(View view) {
    	finish();
    }

	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
	    
		protected JSONObject doInBackground(String... parametri) {
			String ute = parametri[0];
			String pass = parametri[1];
			JSONObject jsObj = new JSONObject();
			JSONObject jsRes = new JSONObject();
			HttpClient httpClient = new DefaultHttpClient();
	        try {
	        	jsObj.put("cu",((EditText)findViewById(R.id.txt_cu)).getText().toString());
		        jsObj.put("csi",((EditText)findViewById(R.id.txt_csi)).getText().toString());
		        jsObj.put("cf", ((EditText)findViewById(R.id.txt_cf)).getText().toString());
		        jsObj.put("piva", ((EditText)findViewById(R.id.txt_piva)).getText().toString());
				Spinner spin = (Spinner) findViewById(R.id.txt_tipo);
				String tmp="";
				// The selected position maps to a code letter, so position 1 sends "A". A position
				// outside 0 to 2 leaves tmp as an empty string.
				switch (spin.getSelectedItemPosition()){
					case 0 : tmp="N"; break;
					case 1 : tmp="A"; break;
					case 2 : tmp="S"; break;
				}
				jsObj.put("invio", tmp);
				// This is the activity field loaded from preferences, not the ute argument,
				// although both come from the same value.
				jsObj.put("utente",utente);

		        URL url  = new URL(getString(R.string.URLNuovaUtenza));
		        HttpPost httpPost = new HttpPost(url.toURI());
		        StringEntity entity = new StringEntity(jsObj.toString(),"UTF-8");
		        httpPost.setEntity(entity);
		        
		        httpPost.setHeader("Content-Type", "application/json");
		        httpPost.setHeader("Accept", "application/json");
		        httpPost.setHeader("Accept-Language", "it-IT");
		        // With user "a" and password "b", the string "a:b" is Base64-encoded with NO_WRAP
		        // so the header carries no line break.
		        String auth  = "Basic "+Base64.encodeToString((ute+":"+pass).getBytes(),Base64.NO_WRAP);
		        httpPost.setHeader("Authorization", auth);
		    
		        HttpResponse response = httpClient.execute(httpPost);
		        // The reply body must be a JSON object. Any other body throws here and falls into
		        // the catch below.
		        jsRes = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));

		    	} catch (final Exception e) {
		    		m_progress.dismiss();	
		    		// Toasts must be shown on the UI thread
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), "Errore httpPost "+ e.toString(), Toast.LENGTH_LONG).show();
		    			}
		    		});
		    		// A substitute result is built so onPostExecute takes its failure branch. If
		    		// building it fails, null is returned instead.
		    		try{
		    			jsRes.put("esito", "ko");
		    			jsRes.put("msg", e.toString());
		    		}catch(Exception e2){jsRes=null;}
		    	}
		    // This runs after both the success and the failure path, releasing the client's
		    // connections before the result is returned.
		    httpClient.getConnectionManager().shutdown();
		    return jsRes;
		}

		protected void onPostExecute(JSONObject result) {
			try{
				m_progress.dismiss();
				// A null result, or one with no "esito" or "msg", throws and reaches the outer
				// catch. That catch closes the screen instead of restoring the buttons.
				if (result.getString("esito").equals("ok")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
					// finish only schedules the activity to close, so the save below still runs
					// with this activity as its context.
					finish();
					// The stored utenza is built from the server reply's fields, not from what was
					// typed into the form.
					Utenza ute = new Utenza();
					ute.setCodice(result.getString("cu"));
					ute.setControllo(result.getString("csi"));
					ute.setIndirizzo(result.getString("indirizzo"));
					ute.setInvio(result.getString("invio"));
					ute.salva(getApplicationContext(), ActAggiungi.this);
				}
				else{
					Toast.makeText(getApplicationContext(), Html.fromHtml(result.getString("esito"))+"\n"+Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
					// Showing the buttons again lets the user correct the form and resend.
					View btn =findViewById(R.id.inviaNU);
			    	btn.setVisibility(View.VISIBLE);

			    	btn =findViewById(R.id.annullaNU);
			    	btn.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				m_progress.dismiss();
				Toast.makeText(getApplicationContext(), "Il server non risponde.\nRiprovare più tardi, grazie.", Toast.LENGTH_LONG).show();
				finish();
			}		    
		 }
	 }
}
