/*
 * Shows a form that is prefilled with the stored user's details and a list of municipalities read
 * from the local database. Radio buttons show or hide the matching detail sections, and the submit
 * button posts the whole form as JSON to a fixed server URL. When the user submits, invia checks
 * connectivity, shows a progress dialog and starts InviaDati with the saved credentials. InviaDati
 * reads the views, sends the request with HTTP Basic authentication and returns the reply.
 * onPostExecute then reports the result and closes the activity. The field m_progress is shared by
 * invia, the background failure path and onPostExecute.
 */
package it.san.smatApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Comune;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActVoltura extends ActionBarActivity  {
	/**
	 * Credentials read from the default shared preferences in onCreate and passed to InviaDati for
	 * the Authorization header; both fall back to "" when unset.
	 */
	String utente, pw;
	/**
	 * Municipalities shown in the spinner; the spinner label of each entry is whatever
	 * Comune.toString returns, and that same text is sent as "comune".
	 */
	private ArrayList<Comune> elencoComuni = new ArrayList<Comune>(); 
	/**
	 * Progress dialog created in invia and dismissed by InviaDati; it stays null until the first
	 * submit with a network.
	 */
	private ProgressDialog m_progress=null;
	Database db;
	/**
	 * Username from the local user row, sent as "utente" in the JSON; it stays null when no user
	 * row exists.
	 */
	String user;

	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or those calls return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voltura);
		
		// Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		utente = sharedPrefs.getString("username", "");
   		pw = sharedPrefs.getString("password", "");
   		
   		//recupero le informazioni dell'utente dal database
   		Context ctx = getApplicationContext();
   		db = new Database(ctx, this);
		db.open();
		// Only the first user row is used; the field values come from it, not from the
		// preferences.
		Cursor cursore = db.getUtente();
		
		if (cursore.getCount()>0) {
			cursore.moveToFirst();
	        TextView tv = (TextView) findViewById(R.id.nominativo);
			user = cursore.getString(cursore.getColumnIndex("username"));
	        tv.setText(user);
	        tv = (TextView) findViewById(R.id.email);
	        tv.setText(cursore.getString(cursore.getColumnIndex("email")));
	        tv = (TextView) findViewById(R.id.cfpiva);
			tv.setText(cursore.getString(cursore.getColumnIndex("cf")));
			tv = (TextView) findViewById(R.id.telefono);
			tv.setText(cursore.getString(cursore.getColumnIndex("phone")));
			// riempio il set dei comuni
			cursore.close();
			cursore=db.getComuni();
			if (cursore.getCount()>0) {
				// A fresh cursor sits before the first row, so moveToNext visits every row
				// starting from the first.
				while (cursore.moveToNext()) {
					Comune com = new Comune();
					com.setCodice(cursore.getString(cursore.getColumnIndex("codeIstat")));
					com.setNome (cursore.getString(cursore.getColumnIndex("name")));
					com.setProv(cursore.getString(cursore.getColumnIndex("prov")));
					com.setLat(cursore.getString(cursore.getColumnIndex("latitude")));
					com.setLng(cursore.getString(cursore.getColumnIndex("longitude")));
					elencoComuni.add( com );
				}
				Spinner s = (Spinner) findViewById(R.id.comune);
				s.setAdapter(new ArrayAdapter<Comune>(this, android.R.layout.simple_spinner_item, elencoComuni));
			} else {
	        	// With no municipalities the spinner keeps no adapter, and the later submit fails
	        	// when it reads the selected item.
	        	Toast.makeText(getApplicationContext(), "Errore dati.", Toast.LENGTH_SHORT).show();
			}
		} else {
        	Toast.makeText(getApplicationContext(), "Nessuna utenza attiva selezionata.", Toast.LENGTH_SHORT).show();
		}
		cursore.close();
		// Database access happens only during setup; the database is closed before the user can
		// interact.
		db.close();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_voltura, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean retValue;
		int id = item.getItemId();
		switch(id){
			/*
			*Handle if the home button is selected
			*/
			case android.R.id.home:
				// The up arrow just closes this screen rather than navigating to a declared
				// parent.
				finish();
				retValue = true;
				break;
	
			/*
			*Handle if the about item is selected
			*/
			case R.id.action_about:
				Intent intent = new Intent(this, InfoActivity.class);
	        	startActivity(intent);
				retValue = true;
				break;
			/*
			 * By default return super's method return value
			 */
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}
	
	/**
	 * Click handler for the submit button. It needs an active connected network; otherwise it only
	 * shows a toast. The two buttons are hidden before the task starts, so a second submission
	 * cannot start while one is pending.
	 */
	public void invia(View view) {
    	
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	
    	if (networkInfo != null && networkInfo.isConnected()) {
    		try {
    			m_progress = ProgressDialog.show(this, "", "Invio i dati al server...", true);
    			findViewById(R.id.invia).setVisibility(View.GONE);
    			findViewById(R.id.annulla).setVisibility(View.GONE);
    			// Credentials go in as parameters 0 and 1 in this order; doInBackground reads them
    			// by index.
    			new InviaDati().execute(utente, pw);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    				m_progress.dismiss();
    			}
        } else {
        	Toast.makeText(getApplicationContext(), "Connessione impossibile", Toast.LENGTH_SHORT).show();
        	// Only dismisses a dialog left over from an earlier submit, because this branch never
        	// creates one.
        	if (m_progress != null) {
        		m_progress.dismiss();
        	}
        }
	}

    public void annulla(View view) {
    	finish();
	}
    
    /**
     * Click handler for the ownership radio buttons. The free-text field is hidden first and shown
     * again only for int_altro, so switching to any other choice hides it.
     */
    public void onIntestazioneClicked(View view) {
        // Is the view now checked?
        boolean checked = ((RadioButton) view).isChecked();
        View ll = findViewById(R.id.altra_tipologia);
		ll.setVisibility(View.GONE);
        
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.int_altro:
            	ll.setVisibility(View.VISIBLE);
            	break;
            default:
        }
    }
    /**
     * Click handler for the destination radio buttons. All five detail panels are hidden first,
     * then at most one is shown. Choices without a panel, such as Artigianale, Agricolo or
     * Allevamento, fall to the default case and leave them all hidden.
     */
    public void onDestinazionClicked(View view) {
        // Is the view now checked?
        boolean checked = ((RadioButton) view).isChecked();
        
        LinearLayout domestico = (LinearLayout) findViewById(R.id.hns_domestico);
        LinearLayout promiscuo = (LinearLayout) findViewById(R.id.hns_domestico_promiscuo);
        LinearLayout commerciale = (LinearLayout) findViewById(R.id.hns_commerciale);
        LinearLayout industriale = (LinearLayout) findViewById(R.id.hns_industriale);
        LinearLayout altro = (LinearLayout) findViewById(R.id.hns_altro);

        domestico.setVisibility(View.GONE);
        promiscuo.setVisibility(View.GONE);
        commerciale.setVisibility(View.GONE);
        industriale.setVisibility(View.GONE);
        altro.setVisibility(View.GONE);
    	
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.dest_domestico:
                if (checked)
                    domestico.setVisibility(View.VISIBLE);
                break;
                
            case R.id.dest_domestico_promiscuo:
                if (checked)
                    promiscuo.setVisibility(View.VISIBLE);
                break;
                
            case R.id.dest_commerciale:
                if (checked)
                	commerciale.setVisibility(View.VISIBLE);
                break;
                
            case R.id.dest_industriale:
                if (checked)
                	industriale.setVisibility(View.VISIBLE);
                break;
                
            case R.id.dest_altro:
                if (checked)
                	altro.setVisibility(View.VISIBLE);
                break;
                
            default:
		}
    }
    
    /**
     * Sends the form off the main thread and hands the parsed reply, or a locally built error
     * object, to onPostExecute.
     */
    public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
        
 	   protected JSONObject doInBackground(String... parametri) {
 		   	String ute = parametri[0];
 		   	String pass = parametri[1];
 		   	
	       	// jsRes starts as an empty object and is replaced only after a reply parses. In the
	       	// catch block it is therefore still empty and gets the local "ko" fields.
	       	JSONObject jsObj = new JSONObject();
	       	JSONObject jsRes = new JSONObject();

	       	HttpClient httpClient = new DefaultHttpClient();

 		   	try {
 		   		Spinner spinner;
 		   		//imposto il json da inviare con i dati contenuti nei campi di testo

	       	   	jsObj.put("nominativo", ((EditText) findViewById(R.id.nominativo)).getText().toString());
	       	   	jsObj.put("cfpiva", ((EditText) findViewById(R.id.cfpiva)).getText().toString());
	       	   	jsObj.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
	       	   	jsObj.put("telefono", ((EditText) findViewById(R.id.telefono)).getText().toString());
	       	   	jsObj.put("altrotelefono", ((EditText) findViewById(R.id.altrotelefono)).getText().toString());
	       	   	jsObj.put("residenza", ((EditText) findViewById(R.id.residenza)).getText().toString());
	       	   	jsObj.put("recapito", ((EditText) findViewById(R.id.recapito)).getText().toString());
	       	   	jsObj.put("spedizionedoc", ((EditText) findViewById(R.id.spedizionedoc)).getText().toString());
	       	   	// Optional keys are first put as empty strings, so the request always carries them
	       	   	// even when their section is not selected. A later put replaces the value.
	       	   	jsObj.put("tipointaltro", "");
	       	   	RadioButton rb = (RadioButton) findViewById(R.id.int_proprietaria);
	       	   	// Each radio check overwrites "tipointestazione", so the last checked button wins.
	       	   	// If none is checked, the key is absent from the JSON.
	       	   	if (rb.isChecked()) {
		       	   	jsObj.put("tipointestazione", "proprietaria");
	       	   	}
	       	   	rb = (RadioButton) findViewById(R.id.int_comproprietaria);
	       	   	if (rb.isChecked()) {
		       	   	jsObj.put("tipointestazione", "comproprietaria");
	       	   	}
	       	   	rb = (RadioButton) findViewById(R.id.int_inquilina);
	       	   	if (rb.isChecked()) {
		       	   	jsObj.put("tipointestazione", "inquilina");
	       	   	}
	       	   	rb = (RadioButton) findViewById(R.id.int_altro);
	       	  		if (rb.isChecked()) {
		       	   	jsObj.put("tipointestazione", "altro");
	       	   	jsObj.put("tipointaltro", ((EditText) findViewById(R.id.altra_tipologia)).getText().toString());
	       	  		}
	       	   	jsObj.put("indirizzo", ((EditText) findViewById(R.id.indirizzo)).getText().toString());
	   			spinner = (Spinner) findViewById(R.id.comune);
	   			// With an empty spinner the selected position is invalid, getItemAtPosition yields
	   			// null, and toString throws, so the request ends in the catch block.
	   			jsObj.put("comune", spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString());
	       	   	jsObj.put("codiceutente", ((EditText) findViewById(R.id.codiceutente)).getText().toString());
	       	   	jsObj.put("matricola", ((EditText) findViewById(R.id.matricola)).getText().toString());
	       	   	jsObj.put("lettura", ((EditText) findViewById(R.id.lettura)).getText().toString());
	       	   	jsObj.put("datalettura", ((EditText) findViewById(R.id.datalettura)).getText().toString());
	       		jsObj.put("abitazioni", "");
	       	jsObj.put("abitazionip", "");
	       	jsObj.put("negozip", "");
	       	jsObj.put("tipologiap", "");
	       	jsObj.put("negozic", "");
	       	jsObj.put("addetti", "");
	       	jsObj.put("altro", "");

	       	// As with the ownership group, "destinazione" is set by whichever checked button comes
	       	// last and is omitted if none is checked. Only the sections with extra fields
	       	// overwrite their empty-string defaults.
	       	rb = (RadioButton) findViewById(R.id.dest_domestico);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Domestico");
		       	jsObj.put("abitazioni", ((EditText) findViewById(R.id.abitazioni)).getText().toString());
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_domestico_promiscuo);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Domestico Promiscuo");
		       	jsObj.put("abitazionip", ((EditText) findViewById(R.id.abitazionip)).getText().toString());
		       	jsObj.put("negozip", ((EditText) findViewById(R.id.negozip)).getText().toString());
		       	jsObj.put("tipologiap", ((EditText) findViewById(R.id.tipologiap)).getText().toString());
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_commerciale);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Commerciale");
		       	jsObj.put("negozic", ((EditText) findViewById(R.id.negozic)).getText().toString());
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_artigianale);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Artigianale");
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_agricolo);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Agricolo");
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_allevamento);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Allevamento");
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_industriale);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Uso Industriale");
	       		jsObj.put("addetti", ((EditText) findViewById(R.id.addetti)).getText().toString());
	       	}
	       	rb = (RadioButton) findViewById(R.id.dest_altro);
	       	if (rb.isChecked()) {
	       		jsObj.put("destinazione", "Altro");
	       		jsObj.put("altro", ((EditText) findViewById(R.id.altro)).getText().toString());
	       	}
	       	// "catasto" has no default; with neither button checked the key is omitted.
	       	rb = (RadioButton) findViewById(R.id.terreni);
	       	if (rb.isChecked()) {
	       		jsObj.put("catasto", "Terreni");
	       	}
	       	rb = (RadioButton) findViewById(R.id.fabbricati);
	       	if (rb.isChecked()) {
	       		jsObj.put("catasto", "Fabbricati");
	       	}
	       	jsObj.put("foglio", ((EditText) findViewById(R.id.foglio)).getText().toString());
	       	jsObj.put("particella", ((EditText) findViewById(R.id.particella)).getText().toString());
	       	jsObj.put("subalterno", ((EditText) findViewById(R.id.subalterno)).getText().toString());
	       	jsObj.put("utente", user);
	       	
	       	URL url = new URL( getString(R.string.URLVoltura));

	       	HttpPost httpPost = new HttpPost(url.toURI());
 		   	// The body is encoded as UTF-8 to match the Content-Type JSON declaration.
 		   	httpPost.setEntity(new StringEntity(jsObj.toString(), "UTF-8"));
 		   	httpPost.setHeader("Content-Type", "application/json");
 		   	httpPost.setHeader("Accept", "application/json");
 		   	httpPost.setHeader("Accept-Language", "it-IT");

 		   	//faccio l'auth in modalità base (BASIC)
 		   	String authorizationString = "Basic " + Base64.encodeToString((ute + ":" + pass).getBytes(), Base64.NO_WRAP); 
 		   	httpPost.setHeader("Authorization", authorizationString);

       	   	HttpResponse response = httpClient.execute(httpPost);
       	   	
       	   	// The reply body must be a JSON object; an empty or non-JSON body throws and is
       	   	// reported through the catch block.
       	   	String tmp=EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
            
            jsRes = new JSONObject(tmp);
 		   	} catch (final Exception e) {
 		  	 	m_progress.dismiss();
 		  	 	// il Toast va mostrato sul thread dell'interfaccia
 		  	 	runOnUiThread(new Runnable() {
 		  	 		public void run() {
 		  	 			Toast.makeText(getApplicationContext(), "Errore httpPost " + e.toString(), Toast.LENGTH_LONG).show();
 		  	 		}
 		  	 	});
 		  	 	
 		  	 	// Builds the same esito/msg shape the server uses, so onPostExecute can treat
 		  	 	// local failures like server errors. If put throws, the result is null, which
 		  	 	// onPostExecute reports as no response.
 		  	 	try {
 		   		jsRes.put("esito", "ko");
 		   		jsRes.put("msg", e.toString());
 		  	 	} catch (Exception e2) {
 		  	 		jsRes = null;
 		  	 	}
 		   	}
	       	
	       	// Releases the client's connections on both the success and failure paths before
	       	// returning.
	       	httpClient.getConnectionManager().shutdown();
	       	return jsRes;
 	   	}

 	   /**
 	    * Runs on the UI thread. The result decides the message: "ok" shows the server's msg
 	    * rendered as HTML, any other esito shows it with an error prefix. A null result or one
 	    * lacking esito or msg throws and shows the no-response message.
 	    */
 	   protected void onPostExecute(JSONObject result) {
 		  try {
 			  m_progress.dismiss();
 			  
 			  if (result.getString("esito").equals("ok")) {
 				 Toast.makeText(getApplicationContext(), Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
 			  } else {
     				Toast.makeText(getApplicationContext(), "Errore del server\n"+Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
     				}
 		  } catch (Exception e) {
 			 m_progress.dismiss();
 			 Toast.makeText(getApplicationContext(), "Il server non risponde.\nRiprovare più tardi, grazie.", Toast.LENGTH_LONG).show();
 		  }
 		  // The activity closes after every outcome, including errors, so the form is not kept for
 		  // a retry.
 		  finish();
 	   } 
    }
}
