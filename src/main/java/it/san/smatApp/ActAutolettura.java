/*
 * Builds and sends a self-reading (autolettura) of a meter to a remote server. onCreate opens the
 * local Database, fills the name, email and phone fields from the first user row, and loads the
 * saved utenze into a spinner. The spinner preselects the one recorded as logged. A static
 * date-picker fragment writes the chosen date into the date field through a static reference.
 * Sending follows the same pattern as adding an utenza: a connectivity check, then a progress
 * dialog with the buttons hidden, then InviaDati posting JSON with Basic authentication. The
 * activity closes after every reply, whatever the outcome.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActAutolettura extends ActionBarActivity {
	String utente;
	String pw;
	String user;
	/**
	 * The picker fragment is a static nested class with no outer instance, so it reaches the date
	 * field through this static. The field is assigned at the end of onCreate, so it is set before
	 * any picker can open.
	 */
	static EditText DateEdit;
	private ProgressDialog m_progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_autolettura);
        ArrayList<Utenza> utz= new ArrayList<Utenza>();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	     
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	utente=sharedPrefs.getString("username", "");
    	pw=sharedPrefs.getString("password", "");
    	
        Context ctx = getApplicationContext();
        Database db = new Database(ctx,ActAutolettura.this);
        db.open();
        Cursor cursore = db.getUtente();
        // Only the first row of getUtente is used. With no rows, the spinner is left without an
        // adapter.
        if (cursore.getCount() > 0) {
            cursore.moveToFirst();
            TextView tv=(TextView)findViewById(R.id.txt_nome);
            user = cursore.getString(cursore.getColumnIndex("username"));
            tv.setText(user);
            tv=(TextView)findViewById(R.id.txt_email);
            tv.setText(cursore.getString(cursore.getColumnIndex("email")));
            tv=(TextView)findViewById(R.id.txt_tel);
            tv.setText(cursore.getString(cursore.getColumnIndex("phone")));
            Spinner sp=(Spinner)findViewById(R.id.txt_utenza);
            
          //recupero x spinner la lista delle utenze inserite
            Cursor cu = db.getUtenze();
            // The "logged" column of the user row selects the utenza that should start out
            // selected.
            Utenza utx =db.getUtenza(cursore.getString(cursore.getColumnIndex("logged")));
            while (cu.moveToNext()) {
        	 	  Utenza uten=new Utenza();
	            	  uten.setIndirizzo(cu.getString(cu.getColumnIndex("address")));
	                  uten.setCodice(cu.getString(cu.getColumnIndex("billHeader")));
	                  uten.setControllo(cu.getString(cu.getColumnIndex("controlCode")));
	                  uten.setInvio(cu.getString(cu.getColumnIndex("sendType")));
	                  // The spinner's getPosition searches its list for this exact object. utx is
	                  // therefore swapped for the list's own instance when the toString texts
	                  // match; otherwise the lookup can fail.
	                  if(uten.toString().equals(utx.toString()))utx=uten;
                    utz.add(uten);
            }
            cu.close();
            // The adapter shows each Utenza by its toString, and InviaDati sends that same text as
            // "utenza".
            ArrayAdapter adp =  new ArrayAdapter(this,android.R.layout.simple_spinner_item, utz);
            sp.setAdapter(adp);
            sp.setSelection(adp.getPosition(utx));
        }
        else{
    		Toast.makeText(getApplicationContext(), "Nessuna utenza attiva selezionata.", Toast.LENGTH_SHORT).show();
        }
        // The cursor and database are closed on both branches, after every read is done.
        cursore.close();
        db.close();
        DateEdit=(EditText)findViewById(R.id.txt_data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_autolettura, menu);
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
    	if (networkInfo != null && networkInfo.isConnected()) {
    	    try{
    	    	m_progress = ProgressDialog.show(ActAutolettura.this, "","Invio i dati al server...", true);
    	    	View btn =findViewById(R.id.invia);
    	    	btn.setVisibility(View.GONE);
    	    	btn =findViewById(R.id.annulla);
    	    	btn.setVisibility(View.GONE);
    		    InviaDati svia = new InviaDati();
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
    
    public void showDatePickerDialog(View v) {
    	DialogFragment newFragment = new DatePickerFragment();
    	// The tag "datePicker" identifies the fragment within the support fragment manager.
    	newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January gives 0. DatePickerDialog takes the month
			// in the same form.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
	
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Write the chosen date into the date field as d/m/yyyy
			DateEdit.setText(String.valueOf(day)+"/"+String.valueOf(month+1)+"/"+String.valueOf(year));
		}
	}

	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
	    
		protected JSONObject doInBackground(String... parametri) {
			String ute = parametri[0];
			String pass = parametri[1];
			JSONObject jsObj = new JSONObject();
			JSONObject jsRes = new JSONObject();
			HttpClient httpClient = new DefaultHttpClient();
	        try {
	        	// The name, email and phone fields prefilled in onCreate are read back here, so
	        	// any edits the user made are sent.
	        	jsObj.put("nominativo",((EditText)findViewById(R.id.txt_nome)).getText().toString());
	        	jsObj.put("email",((EditText)findViewById(R.id.txt_email)).getText().toString());
	        	jsObj.put("telefono",((EditText)findViewById(R.id.txt_tel)).getText().toString());
	        	Spinner spin = (Spinner) findViewById(R.id.txt_utenza);
	        	// The selected utenza is sent as its display text. With no adapter or no
	        	// selection, the item is null and toString throws, which sends the flow into the
	        	// catch below.
	        	jsObj.put("utenza",spin.getItemAtPosition(spin.getSelectedItemPosition()).toString());
	        	jsObj.put("lettura",((EditText)findViewById(R.id.txt_lettura)).getText().toString());
	        	jsObj.put("data",((EditText)findViewById(R.id.txt_data)).getText().toString());
	        	jsObj.put("nota",((EditText)findViewById(R.id.txt_note)).getText().toString());
		        jsObj.put("comune","");
		        // The body carries the username from the database row, while the Authorization
		        // header uses the credentials from preferences.
		        jsObj.put("utente",user);

		        URL url  = new URL(getString(R.string.URLAutolettura));
		        HttpPost httpPost = new HttpPost(url.toURI());
		        StringEntity entity = new StringEntity(jsObj.toString(),"UTF-8");
		        httpPost.setEntity(entity);
		        
		        httpPost.setHeader("Content-Type", "application/json");
		        httpPost.setHeader("Accept", "application/json");
		        httpPost.setHeader("Accept-Language", "it-IT");
		        // The header holds the Base64 of "user:password" without line wrapping, as in the
		        // request for adding an utenza.
		        String auth  = "Basic "+Base64.encodeToString((ute+":"+pass).getBytes(),Base64.NO_WRAP);
		        httpPost.setHeader("Authorization", auth);

		    	    HttpResponse response = httpClient.execute(httpPost);
		    	    // A body that is not a JSON object throws here and is turned into a "ko"
		    	    // result below.
		    	    jsRes = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));

		    	} catch (final Exception e) {
		    		m_progress.dismiss();	
		    		// Toasts must be shown on the UI thread
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), "Errore httpPost "+ e.toString(), Toast.LENGTH_LONG).show();
		    			}
		    		});
		    		// The substitute "ko" result steers onPostExecute to its error toast. It
		    		// becomes null only if the puts themselves fail.
		    		try{
		    			jsRes.put("esito", "ko");
		    			jsRes.put("msg", e.toString());
		    		}catch(Exception e2){jsRes=null;}
		    	}
		    // The shutdown releases the client's connections on both the success and the failure
		    // path.
		    httpClient.getConnectionManager().shutdown();
		    return jsRes;
		}

		protected void onPostExecute(JSONObject result) {
			try{
				m_progress.dismiss();
				// A null result or a missing key throws and reaches the catch, which shows a
				// generic no-answer message.
				if (result.getString("esito").equals("ok")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), "Errore del server\n"+Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				m_progress.dismiss();
				Toast.makeText(getApplicationContext(), "Il server non risponde.\nRiprovare più tardi, grazie.", Toast.LENGTH_LONG).show();
			}
			// The screen closes after every outcome, so a failed send cannot be retried from the
			// same filled-in form.
			finish();
		 }
	 }
}
