/*
 * Detail screen for one account, filled from the intent extras sent by ActDatiUtente. scegli
 * stores this account as the user's active one in the local Database, keyed by the code shown in
 * txt_cu. aggiorna checks connectivity and starts InviaDati, which posts the delivery type chosen
 * in the txt_tipo spinner together with cu, csi and the preferences username, as JSON with Basic
 * auth, to the R.string.URLAggiornaUtenza endpoint. On an "ok" reply the screen closes; on any
 * other esito the buttons return so the user can try again.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActDatiUtenza extends ActionBarActivity {
    private static final int RESULT_SETTINGS = 1;
	/**
	 * Scratch value used only to show the address and then the sendType text; its last value is
	 * the sendType.
	 */
	private String tmp="";
	/**
	 * cu and csi keep the extras for the JSON request; both stay null when no extras arrive.
	 */
	String cu;
	String csi;
	String utente;
	String pw;
	
	private ProgressDialog m_progress=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dati_utenza);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // leggi in setting l'utente valido
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    utente=sharedPrefs.getString("username","");
	    pw=sharedPrefs.getString("password","");
	    
	    TextView txt;
		// recupera CU CSI e indirizzo dai parametri passati
		Bundle extras = getIntent().getExtras();
		// Without extras the text views keep their layout text and cu and csi stay null.
		if(extras!=null) {
			cu=extras.getString("cu");
			txt=(TextView)findViewById(R.id.txt_cu);
			txt.setText(cu);
			csi=extras.getString("csi");
			txt=(TextView)findViewById(R.id.txt_csi);
			txt.setText(csi);
			tmp=extras.getString("indirizzo");
			txt=(TextView)findViewById(R.id.txt_indirizzo);
			txt.setText(tmp);
			tmp=extras.getString("invio");
			txt=(TextView)findViewById(R.id.txt_invio);
			txt.setText(tmp);
		}		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_dati_utenza, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ritorno=true; 
	    int id = item.getItemId();
	    switch (id) {
	        case R.id.action_settings:
	        	Intent i = new Intent(this, ActPreferenze.class);
	        	startActivityForResult(i, RESULT_SETTINGS);
	            break;
	        case R.id.action_about:
	        	i = new Intent(this, InfoActivity.class);
	        	startActivity(i);
	            break;
	        case android.R.id.home:
				finish();
				break;
	        default:
		  	    ritorno=super.onOptionsItemSelected(item);
		  	    break;
	    }
	    return ritorno;
	}
	
	/** Imposta questa utenza come utenza associata */
	public void scegli(View view) {
        Context _ctx = getApplicationContext();
        Database _db = new Database(_ctx,this);
    	TextView txt=(TextView)findViewById(R.id.txt_cu);
		_db.open();
		// A count above zero counts as success; finish only schedules closing, so the close below
		// still runs in both branches.
		if(_db.setUtenzaAssociata(txt.getText().toString())>0) {
			Toast.makeText(getApplicationContext(),"Utenza aggiornata correttamente",Toast.LENGTH_SHORT).show();
			finish();
		} else {
    		Toast.makeText(getApplicationContext(),"Errore aggiornamento db",Toast.LENGTH_SHORT).show();
		}
		_db.close();
	}

	/** Called when the user clicks the Invia button */
	public void aggiorna(View view) {
	    // richiama un asyntask x l'invio dati
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			try {
		 		// Both buttons are hidden while the request runs; onPostExecute shows them again
		 		// only on a non-"ok" reply.
		 		m_progress = ProgressDialog.show(this, "", "Invio i dati al server...", true);
		 		findViewById(R.id.inviaNU  ).setVisibility(View.GONE);
		 		findViewById(R.id.annullaNU).setVisibility(View.GONE);

		 		// Parameters are positional: index 0 is the username, index 1 the password.
		 		new InviaDati().execute(new String[]{utente,pw});
			} catch(Exception ex){
				m_progress.dismiss();
				ex.printStackTrace(); 
			}
		} else {
    		Toast.makeText(getApplicationContext(),"Connessione impossibile",Toast.LENGTH_SHORT).show();
		}
	}

	/** Called when the user clicks the Annulla button */
	public void annulla(View view) {
		finish();
	}
	
	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(String... parametri) {
			// This local tmp hides the activity's tmp field.
			String tmp="";
        	String ute=parametri[0];
        	String pass=parametri[1];
		    JSONObject jsObj=new JSONObject();
		    JSONObject jsRes=new JSONObject();
                
		    HttpClient httpClient = new DefaultHttpClient();
		    try {
		    	// componi la stringa json
		    	Spinner spin=(Spinner) findViewById(R.id.txt_tipo);
		    	// Spinner position maps to a one-letter code: 0 to "N", 1 to "A", 2 to "S"; any
		    	// other position leaves tmp empty and sends an empty "invio".
		    	switch(spin.getSelectedItemPosition()) {
		    		case 0 : tmp="N";break;
		    		case 1 : tmp="A";break;
		    		case 2 : tmp="S";break;
		    	}
		    	jsObj.put("invio", tmp);
		    	// Unlike ActCessazione, "utente" here is the preferences username, not the
		    	// database one.
		    	jsObj.put("utente", utente);
		    	jsObj.put("cu", cu);
		    	jsObj.put("csi", csi);
		    	URL url = new URL(getString(R.string.URLAggiornaUtenza));
		    	HttpPost httpPost = new HttpPost(url.toURI());
			    StringEntity stringEntity = new StringEntity(jsObj.toString(),HTTP.UTF_8); 
			    httpPost.setEntity(stringEntity);
			    httpPost.setHeader("Content-Type", "application/json");
			    httpPost.setHeader("Accept", "application/json");
			    httpPost.setHeader("Accept-Language", "it-IT");
			    // Same Basic auth scheme as in ActCessazione: "a:b" becomes "Basic YTpi".
			    String authorizationString = "Basic " + Base64.encodeToString((ute+":"+pass).getBytes(), Base64.NO_WRAP);
			    httpPost.setHeader("Authorization", authorizationString);
		    	
		    	// esegui la chiamata e attendi il risultato
        		HttpResponse webServiceInfo = httpClient.execute(httpPost);
        		// The reply body must be a JSON object, or parsing throws into the catch below.
        		jsRes=new JSONObject(EntityUtils.toString(webServiceInfo.getEntity(),HTTP.UTF_8));
				
		    } catch(final Exception e) {
		 		m_progress.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),"Errore httpPost "+e.toString(),Toast.LENGTH_LONG).show();
					}
				});
	        	try {
	                jsRes.put("esito", "ko");
	                jsRes.put("msg" , e.toString());
	        	} catch (Exception je) {
	                jsRes=null;
	        	}
		    }
		    // Reached on both paths, so the client's connections are always released.
		    httpClient.getConnectionManager().shutdown();
		    return jsRes;
		}
		
		/**
		 * "ok" shows msg and closes; any other esito shows esito and msg on two lines and brings
		 * back both buttons for a retry, e.g. {"esito":"ko","msg":"x"} keeps the screen open; a
		 * null result or a missing key falls to the catch, which closes with a generic message.
		 */
		protected void onPostExecute(JSONObject result) {
        	try {
    	 		m_progress.dismiss();
    	 		if(result.getString("esito").equals("ok")) {
    	    		Toast.makeText(getApplicationContext(),Html.fromHtml(result.getString("msg"   )),Toast.LENGTH_LONG).show();
    	    		finish();
    	 		} else {
    	    		Toast.makeText(getApplicationContext(),
    	    				Html.fromHtml(result.getString("esito"))+"\n"+Html.fromHtml(result.getString("msg"   )),Toast.LENGTH_LONG).show();
     		 		findViewById(R.id.inviaNU  ).setVisibility(View.VISIBLE);
    		 		findViewById(R.id.annullaNU).setVisibility(View.VISIBLE);
    	 		}
        	} catch (Exception e2){
     	 		m_progress.dismiss();
        		Toast.makeText(getApplicationContext(),"Il server non risponde.\nRiprovare più tardi, grazie.",Toast.LENGTH_LONG).show();
        		finish();
        	}
		}
		
	}
}
