/*
 * Collects registration data, posts it as JSON to a server and shows the reply in a dialog. The
 * privacy toggle enables or disables the form fields as a group and shows or hides the submit
 * button. invia hides the submit and cancel buttons and starts InviaDati, whose doInBackground
 * reads and checks the fields and posts them only when every check passes. It returns the server's
 * JSON reply, a locally built one with esito ko and a msg, or null. onPostExecute shows a dialog:
 * on ok closing it finishes the activity, on any other esito it brings the buttons back, and on an
 * exception it reports that the server does not respond.
 */
package it.san.smatApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActRegistra extends ActionBarActivity {

	/**
	 * Created in invia and dismissed in InviaDati's catch and in onPostExecute.
	 */
	private ProgressDialog m_progress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_registra);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	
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
	 * Click handler for a ToggleButton, so v is cast without a check; the same nine inputs and the
	 * submit button are switched together in both branches.
	 */
	public void sceltaPrivacy(View v) {
		boolean on = ((ToggleButton) v).isChecked();
		
		if (on) {
			v = findViewById(R.id.txt_nominativo);
			v.setEnabled(true);
			v = findViewById(R.id.txt_cfpiva);
			v.setEnabled(true);
			v = findViewById(R.id.txt_tel);
			v.setEnabled(true);
			v = findViewById(R.id.txt_email);
			v.setEnabled(true);
			v = findViewById(R.id.txt_emailC);
			v.setEnabled(true);
			v = findViewById(R.id.tgl_amm);
			v.setEnabled(true);
			v = findViewById(R.id.txt_username);
			v.setEnabled(true);
			v = findViewById(R.id.txt_pw);
			v.setEnabled(true);
			v = findViewById(R.id.txt_pwC);
			v.setEnabled(true);

			// mostro il bottone submit
			v = findViewById(R.id.invia);
			v.setVisibility(View.VISIBLE);

		} else {
			v = findViewById(R.id.txt_nominativo);
			v.setEnabled(false);
			v = findViewById(R.id.txt_cfpiva);
			v.setEnabled(false);
			v = findViewById(R.id.txt_tel);
			v.setEnabled(false);
			v = findViewById(R.id.txt_email);
			v.setEnabled(false);
			v = findViewById(R.id.txt_emailC);
			v.setEnabled(false);
			v = findViewById(R.id.tgl_amm);
			v.setEnabled(false);
			v = findViewById(R.id.txt_username);
			v.setEnabled(false);
			v = findViewById(R.id.txt_pw);
			v.setEnabled(false);
			v = findViewById(R.id.txt_pwC);
			v.setEnabled(false);
			
			// nascondo il bottone submit
			v = findViewById(R.id.invia);
			v.setVisibility(View.GONE);
			
		}
		
	}

	/**
	 * The three leggi handlers differ only in the bundled asset page passed to ActCondizioni under
	 * the extra key url.
	 */
	public void leggiCG(View v) {
		Intent intent = new Intent(this, ActCondizioni.class);
		intent.putExtra("url", "file:///android_asset/cg.html");
		startActivity(intent);		
	}
	
	public void leggiCP(View v) {
		Intent intent = new Intent(this, ActCondizioni.class);
		intent.putExtra("url", "file:///android_asset/cp.html");
		startActivity(intent);		
	}
	
	public void leggiP(View v) {
		Intent intent = new Intent(this, ActCondizioni.class);
		intent.putExtra("url", "file:///android_asset/p.html");
		startActivity(intent);		
	}
	
	/**
	 * Both buttons are hidden before the task starts so the form cannot be sent twice;
	 * onPostExecute brings them back only on a non-ok reply.
	 */
	public void invia(View v) {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			try {
				//vai fare un po' di lavoro
				m_progress = ProgressDialog.show(this, "", "Invio i dati al server...", true);
				v = findViewById(R.id.invia);
				v.setVisibility(View.GONE);
				v = findViewById(R.id.annulla);
				v.setVisibility(View.GONE);
				// The string argument is never read; InviaDati takes every value from the views.
				new InviaDati().execute("");
			}
			catch (Exception ex) {
				ex.printStackTrace();
				m_progress.dismiss();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Connessione impossibile", Toast.LENGTH_SHORT).show();
		}

	}

	public void annulla(View v) {
		finish();
	}

	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... parametri) {
			JSONObject jsObj = new JSONObject();
			JSONObject jsRes = new JSONObject();
			HttpClient httpClient = new DefaultHttpClient();			

			try {
				// When on, tipoutente is sent as A; otherwise it is sent as an empty string.
				boolean on = ((ToggleButton) findViewById(R.id.tgl_amm)).isChecked();
				// cont starts true and is ANDed with each check, so a single failure blocks the
				// request: the main text fields must be non-empty and email and password must
				// equal their confirmations. Example: email a@b with confirmation a@c gives cont
				// false and a local ko reply.
				boolean cont = true;
				EditText txt = (EditText) findViewById(R.id.txt_nominativo);
				cont &= !txt.getText().toString().equals("");
				jsObj.put("nominativo", txt.getText().toString());
				txt = (EditText) findViewById(R.id.txt_cfpiva);
				cont &= !txt.getText().toString().equals("");
				jsObj.put("cfpiva", txt.getText().toString());
				txt = (EditText) findViewById(R.id.txt_email);
				cont &= !txt.getText().toString().equals("");
				EditText txt2 = (EditText) findViewById(R.id.txt_emailC);
				cont &= txt.getText().toString().equals(txt2.getText().toString());
				jsObj.put("email", txt.getText().toString());
				txt = (EditText) findViewById(R.id.txt_tel);
				cont &= !txt.getText().toString().equals("");
				jsObj.put("telefono", txt.getText().toString());
				txt = (EditText) findViewById(R.id.txt_username);
				cont &= !txt.getText().toString().equals("");
				jsObj.put("username", txt.getText().toString());
				txt = (EditText) findViewById(R.id.txt_pw);
				txt2 = (EditText) findViewById(R.id.txt_pwC);
				cont &= !txt.getText().toString().equals("");
				cont &= txt.getText().toString().equals(txt2.getText().toString());
				jsObj.put("password", txt.getText().toString());
				if (on)	jsObj.put("tipoutente", "A");
				else jsObj.put("tipoutente", "");
				
				// invio dati a server per registrazione nuovo utente
				if (cont) {
					URL url = new URL(getString(R.string.URLRegistra));

					HttpPost httpPost = new HttpPost(url.toURI());
					// The JSON is sent UTF-8 encoded with JSON headers; the reply is decoded as
					// UTF-8 and must itself be a JSON object or parsing throws into the catch.
					httpPost.setEntity(new StringEntity(jsObj.toString(),"UTF-8"));
					httpPost.setHeader("Content-Type","application/json");
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Accept-Language", "it-IT");
					
					HttpResponse response = httpClient.execute(httpPost);
					jsRes = new JSONObject(EntityUtils.toString(response.getEntity(),"UTF-8"));
				} else {
					// A failed check yields a local ko reply without contacting the server.
					jsRes.put("esito", "ko");
					jsRes.put("msg", "Inserire tutti i dati e controllare che siano inseriti correttamente.");
				}
				
			}
			catch(Exception e) {
				m_progress.dismiss();
				// Exceptions become a ko reply carrying the exception text; if even that fails,
				// null is returned and onPostExecute's getString throws, showing the no-response
				// dialog.
				try {
					jsRes.put("esito", "ko");
					jsRes.put("msg", e.toString());
				}
				catch(Exception e2) {
					jsRes = null;
				}
			}
			// The client is shut down on every path before returning, including after an
			// exception.
			httpClient.getConnectionManager().shutdown();
			return jsRes;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
		     AlertDialog.Builder miaAlert = new AlertDialog.Builder(ActRegistra.this);
		     try {
				m_progress.dismiss();
		    	 // Only an esito of exactly ok counts as success; msg is rendered as HTML in both
		    	 // branches.
		    	 if (result.getString("esito").equals("ok")) {
		    		 miaAlert.setTitle("Registrazione");
		    		 miaAlert.setMessage(Html.fromHtml(result.getString("msg")));
		    		 miaAlert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int id) {
					    	 		ActRegistra.this.finish();
			 			         }
					     });
		    		 AlertDialog alert = miaAlert.create();
		    		 alert.show();
		    	 } 
		    	 else {
		    		 miaAlert.setTitle("Errore del server");
		    		 miaAlert.setMessage(Html.fromHtml(result.getString("msg")));
		    		 // Closing this dialog shows submit and cancel again so the user can correct
		    		 // the form and resend.
		    		 miaAlert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int id) {
					    	 		View v = findViewById(R.id.invia);
					    	 		v.setVisibility(View.VISIBLE);
					    	 		v = findViewById(R.id.annulla);
					    	 		v.setVisibility(View.VISIBLE);
			 			         }
					     });
			    	 AlertDialog alert = miaAlert.create();
			    	 alert.show();
		    	 }
			}
		     catch (Exception e) {
		    	 // Reached for a null result or a reply without esito or msg; closing this dialog
		    	 // ends the activity instead of allowing a retry.
		    	 m_progress.dismiss();
		    	 miaAlert.setTitle("Il server non risponde");
		    	 miaAlert.setMessage("Riprovare pi\u00f9 tardi, grazie.");
   		         miaAlert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int id) {
				    	 		ActRegistra.this.finish();
		 			         }
				     });
		    	 AlertDialog alert = miaAlert.create();
		 		 alert.show();
			}
		}
	}

}
