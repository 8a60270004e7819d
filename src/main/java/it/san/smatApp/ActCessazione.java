/*
 * Collects a request from the logged-in user and sends it to a server as JSON over HTTP POST.
 * onCreate fills name, email, phone and a spinner of the user's accounts (Utenza) from the local
 * Database, then wires a checkbox that enables the send button. invia checks connectivity, shows a
 * progress dialog, hides the buttons and starts InviaDati with the username and password from
 * shared preferences. InviaDati reads the form, posts it with Basic auth and parses the JSON
 * reply; onPostExecute shows the reply's "msg" and closes the screen. The static DateEdit is
 * shared with the static DatePickerFragment, so onCreate must assign it before the picker is
 * opened.
 */
package it.san.smatApp;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Utenza;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActCessazione extends ActionBarActivity {

	/**
	 * utente and pw come from the default shared preferences ("username", "password"), default to
	 * empty strings, and become the Basic auth credentials; user is the username from the database
	 * row and stays null if no row exists.
	 */
	String utente;
	String pw;
	String user;
	
	/**
	 * Static so the static DatePickerFragment can reach them without an activity reference; they
	 * point at the views of the most recently created instance.
	 */
	static EditText DateEdit;
	static CheckBox check;
	static TextView btnInvia;
	
	/**
	 * Created in invia and dismissed in InviaDati.onPostExecute.
	 */
	private ProgressDialog m_progress=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cessazione);
        ArrayList<Utenza> utz = new ArrayList<Utenza>();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    utente=sharedPrefs.getString("username","");
	    pw=sharedPrefs.getString("password","");
	    
		Context ctx = getApplicationContext();
		Database db;
		db=new Database(ctx,this);
		db.open();
		// Only the first row of this cursor is read.
		Cursor cursore=db.getUtente();
		if(cursore.getCount()>0) {
			cursore.moveToFirst();
			// recupera il nominativo
			TextView tv = (TextView) findViewById(R.id.txt_nome);
			user=cursore.getString(cursore.getColumnIndex("username"));
			tv.setText(user);
			// recupera la mail associata
			tv = (TextView) findViewById(R.id.txt_email);
			tv.setText(cursore.getString(cursore.getColumnIndex("email")));
			// recupera il telefono associato
			tv = (TextView) findViewById(R.id.txt_tel);
			tv.setText(cursore.getString(cursore.getColumnIndex("phone")));
			// recupero le utenze associate.
			Spinner sp=(Spinner)findViewById(R.id.txt_utenza);
			Cursor cu=db.getUtenze();
			// utx starts as the account stored under the user's "logged" value; the loop swaps it
			// for the matching list instance (compared by toString), because getPosition searches
			// the adapter's own list, so the spinner opens on that row.
			Utenza utx=db.getUtenza(cursore.getString(cursore.getColumnIndex("logged")));
			while (cu.moveToNext()) {
				Utenza uten=new Utenza();
				uten.setIndirizzo(cu.getString(cu.getColumnIndex("address")));
				uten.setCodice(cu.getString(cu.getColumnIndex("billHeader")));
				uten.setControllo(cu.getString(cu.getColumnIndex("controlCode")));
				uten.setInvio     (cu.getString(cu.getColumnIndex("sendType"  )));
				if(uten.toString().equals(utx.toString())) utx=uten;
				utz.add(uten);
			}
			cu.close();
			// The spinner shows each Utenza through its toString text.
			ArrayAdapter<Utenza> adp = new ArrayAdapter<Utenza>(this, android.R.layout.simple_spinner_item, utz);
			sp.setAdapter(adp);
			sp.setSelection(adp.getPosition(utx));
		} else {
        		// With no user row, the fields stay empty and user stays null, but the form
        		// remains usable.
        		Toast.makeText(getApplicationContext(),"Nessuna utenza attiva selezionata.",Toast.LENGTH_SHORT).show();			
		}
		cursore.close();
		db.close();

	    // Assigned after the database block so they are set whichever branch ran.
	    DateEdit = (EditText)findViewById(R.id.txt_data);
	    check = (CheckBox)findViewById(R.id.chk_sottoscritto);
	    btnInvia = (TextView) findViewById(R.id.invia);
	    
	    // The send button is enabled only while the box is ticked, and its text colour switches
	    // between the brand blue and darker gray to match; the state before the first click comes
	    // from the layout.
	    check.setOnClickListener(new View.OnClickListener() {

      		public void onClick(View v) {
      			btnInvia.setEnabled(check.isChecked());
      			if(check.isChecked()) {
      				btnInvia.setTextColor(getResources().getColor(R.color.blu_smat));
      			} else {
      				btnInvia.setTextColor(getResources().getColor(android.R.color.darker_gray));
      			}
      		}
      	});
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_cessazione, menu);
		return true;
	}
	 
	/**
	 * Returns true for handled items; the home arrow closes the screen like back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ritorno=true; 
	    int id = item.getItemId();
	    switch (id) {
	        case R.id.action_about:
	        	Intent i = new Intent(this, InfoActivity.class);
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

	/**
	 * Starts the upload only when an active network reports connected, otherwise just shows a
	 * toast; both buttons are hidden so the form cannot be sent twice, and they are not shown
	 * again because onPostExecute always finishes the activity.
	 */
	public void invia(View view) {
	    // richiama un asyntask x l'invio dati
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			try {
		 		m_progress = ProgressDialog.show(this, "", "Invio i dati al server...", true);
		 		findViewById(R.id.invia  ).setVisibility(View.GONE);
		 		findViewById(R.id.annulla).setVisibility(View.GONE);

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

	public void annulla(View view) {
		finish();
	}
	
	/**
	 * Shows the picker on the support fragment manager under the tag "datePicker".
	 */
	public void showDatePickerDialog(View v) {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Static nested class, so it holds no activity reference and writes the result through the
	 * static DateEdit.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        // The picker opens on today's date.
	        int year  = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day   = c.get(Calendar.DAY_OF_MONTH);
	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(),this, year, month, day);
	    }

	    /**
	     * DatePickerDialog months are zero-based, hence month+1: the third month arrives as
	     * month=2, so day 5 becomes "5/3/" followed by the year, with no zero padding.
	     */
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	// set the data to edit box
	    	DateEdit.setText(new StringBuilder().append(day).append("/").append(month+1).append("/").append(year));
	    }
	}

	/**
	 * Inner (non-static) class, so it reads the enclosing activity's views and its user field
	 * directly.
	 */
	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... parametri) {
        	String ute=parametri[0];
        	String pass=parametri[1];
		    // jsRes starts as an empty object so the catch block can fill in an error result.
		    JSONObject jsObj=new JSONObject();
		    JSONObject jsRes=new JSONObject();
                
		    final HttpClient httpClient = new DefaultHttpClient();
			try {
	    		// componi la stringa json				
		    	jsObj.put("nominativo", ((EditText)findViewById(R.id.txt_nome)).getText().toString());
		    	jsObj.put("email", ((EditText)findViewById(R.id.txt_email)).getText().toString());
		    	jsObj.put("telefono", ((EditText)findViewById(R.id.txt_tel)).getText().toString());
	    		Spinner spin=(Spinner)findViewById(R.id.txt_utenza);
	    		// The selected account is sent as its toString text.
	    		jsObj.put("utenza", spin.getItemAtPosition(spin.getSelectedItemPosition()).toString());
		    	jsObj.put("lettura", ((EditText)findViewById(R.id.txt_lettura)).getText().toString());
		    	// Holds the day/month/year text written by the picker, or whatever the user typed.
		    	jsObj.put("datalettura", ((EditText)findViewById(R.id.txt_data)).getText().toString());
		    	jsObj.put("nomef", ((EditText)findViewById(R.id.txt_ft_nome)).getText().toString());
		    	jsObj.put("cognomef", ((EditText)findViewById(R.id.txt_ft_cognome)).getText().toString());
		    	jsObj.put("indirizzof", ((EditText)findViewById(R.id.txt_ft_indirizzo)).getText().toString());
		    	jsObj.put("comunef", ((EditText)findViewById(R.id.txt_ft_comune)).getText().toString());
		    	jsObj.put("cap", ((EditText)findViewById(R.id.txt_ft_cap)).getText().toString());
		    	jsObj.put("comune", "");
		    	jsObj.put("utente", user);

		    	// chiama servlet e invia stringa JSON
		    	// definisci il client e la chiamata
		    	URL url = new URL(getString(R.string.URLCessazione));
		    	HttpPost httpPost = new HttpPost(url.toURI());
			    StringEntity stringEntity = new StringEntity(jsObj.toString(),HTTP.UTF_8); 
			    httpPost.setEntity(stringEntity);
			    httpPost.setHeader("Content-Type", "application/json");
			    httpPost.setHeader("Accept", "application/json");
			    httpPost.setHeader("Accept-Language", "it-IT");
			    // Header is "Basic " plus Base64 of "user:pass"; for "a:b" this gives "Basic
			    // YTpi", and NO_WRAP keeps the value on one line.
			    String authorizationString = "Basic " + Base64.encodeToString((ute+":"+pass).getBytes(), Base64.NO_WRAP);
			    httpPost.setHeader("Authorization", authorizationString);

        		// esegui la chiamata e attendi il risultato
        		HttpResponse webServiceInfo = httpClient.execute(httpPost);
        		// The whole body is read as UTF-8 and must be a JSON object, otherwise the
        		// constructor throws into the catch below.
        		String strResult = EntityUtils.toString(webServiceInfo.getEntity(),HTTP.UTF_8);
		    	jsRes = new JSONObject(strResult);
			} catch(final Exception e) {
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
		    // Reached on both success and failure, so connections are released either way.
		    httpClient.getConnectionManager().shutdown();
		    return jsRes;
		}

		/**
		 * "ok" shows msg rendered as HTML; any other esito prefixes "Errore del server"; a null
		 * result or a missing key lands in the catch with a generic message, and in every case the
		 * screen closes.
		 */
		protected void onPostExecute(JSONObject result) {
	 		m_progress.dismiss();
        	try {
    	 		if(result.getString("esito").equals("ok")) {
    	    		Toast.makeText(getApplicationContext(),Html.fromHtml(result.getString("msg")),Toast.LENGTH_LONG).show();
    	 		} else {
    	    		Toast.makeText(getApplicationContext(),"Errore del server\n"+Html.fromHtml(result.getString("msg")),Toast.LENGTH_LONG).show();
    	 		}
        	} catch (Exception e2){
        		Toast.makeText(getApplicationContext(),"Il server non risponde.\nRiprovare più tardi, grazie.",Toast.LENGTH_LONG).show();
        	}
			finish();
		}
	}
}
