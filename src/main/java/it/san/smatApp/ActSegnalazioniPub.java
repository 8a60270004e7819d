/*
 * Lets a user fill in and send a public report. The contact email comes from the stored username:
 * it is taken from the local database user row when a username is stored, or from the device's
 * first Google account when email use is enabled. A spinner of municipalities is filled from the
 * local database or, when that table is empty, from a downloaded JSON list that is also stored
 * locally. A photo from the camera or the gallery is scaled into a thumbnail and an export-size
 * bitmap. InviaDati posts the form as JSON with the photo in Base64, shows the server's answer and
 * closes the activity.
 */
package it.san.smatApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Comune;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActSegnalazioniPub extends ActionBarActivity {
	/**
	 * Helper reused for two separate open/close cycles in onCreate, first for the user row and
	 * then for the municipalities.
	 */
	Database db;
	/**
	 * Shows the scaled thumbnail of the chosen photo.
	 */
	ImageView tumballo;
	/**
	 * Filled either by onCreate from the database or later by ScaricaDati.onPostExecute; the
	 * spinner adapter shows each item through its toString.
	 */
	private ArrayList<Comune> elencoComuni = new ArrayList<Comune>();
	/**
	 * Export-size copy of the chosen photo, null until one is picked; onActivityResult writes it
	 * and InviaDati sends it only when non-null.
	 */
	private Bitmap bitmap = null;

	/**
	 * Longest thumbnail side in dp; onActivityResult multiplies it by the screen density to get
	 * pixels.
	 */
	public static final int THUMBNAIL_MAX = 220;
	/**
	 * Longest side, in pixels, of the picture that is sent.
	 */
	public static final int EXPORT_WIDTH = 700;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_segnalazioni_pub);
		
		tumballo = (ImageView)findViewById(R.id.img_tumballo);

		//RECUPERA i dati dell'utente
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sharedPref.getString("username", "");
		Boolean usa_email = sharedPref.getBoolean("usa_email", false);
		Cursor cursore;
		
		// An empty or blank username means no stored account, so the email source depends on the
		// usa_email preference.
		if (username.trim().equals("")) {
			// utenza da EMAIL
			if (usa_email == false) {
				Toast.makeText(getApplicationContext(), "Abilitare l'utilizzo dell'email dalle impostazioni",Toast.LENGTH_SHORT).show();
				// finish() only schedules the close; the rest of onCreate, including the
				// municipality loading, still runs.
				finish();
			} else {
				// Takes the first Google account; with none the field stays empty for the user to fill in.
				Account[] account = AccountManager.get(this).getAccountsByType("com.google");
				if (account.length > 0) username = account[0].name;
				EditText email= (EditText) findViewById(R.id.txt_email);
				email.setText(username);
			}
		} else {
			// utenza da DB
			db = new Database(getApplicationContext(),this);
			db.open();
			cursore = db.getUtente();
			if (cursore.getCount()>0){
				cursore.moveToFirst();
				TextView txt = (TextView)findViewById(R.id.txt_email);
				txt.setText(cursore.getString(cursore.getColumnIndex("email")));
			}
			cursore.close();
			db.close();
		}

		//CARICA I COMUNI DEL DB
		db = new Database(getApplicationContext(),this);
		db.open();
		cursore = db.getComuni();
		if (cursore.getCount()>0) {
			// The cursor starts before the first row, so moveToNext visits every row exactly once.
			while (cursore.moveToNext()) {
				Comune com = new Comune();
				com.setCodice(cursore.getString(cursore.getColumnIndex("codeIstat")));
				com.setNome(cursore.getString(cursore.getColumnIndex("name")));
				com.setProv(cursore.getString(cursore.getColumnIndex("prov")));
				com.setLat(cursore.getString(cursore.getColumnIndex("latitude")));
				com.setLng(cursore.getString(cursore.getColumnIndex("longitude")));
				elencoComuni.add(com);
			}
			//MODIFICA lo spinner con i dati
			Spinner s = (Spinner) findViewById(R.id.txt_comune);
			ArrayAdapter adapter=new ArrayAdapter (this, android.R.layout.simple_spinner_item, elencoComuni);
			s.setAdapter(adapter); 
		} else {
			//CARICA i comuni dal WEB
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
			    try {
			    	// The download is asynchronous: the spinner stays empty until
			    	// ScaricaDati.onPostExecute fills it, while this method goes on and closes the
			    	// local cursor.
			    	new ScaricaDati().execute(
			    			getString(R.string.URLComuni));
			    } catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Connessione impossibile",Toast.LENGTH_SHORT).show();
			}
		}
		cursore.close();
		db.close();
		
		// The home arrow shown here is handled as a back action in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //abilita da menu
		getSupportActionBar().setHomeButtonEnabled(true);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_segnalazioni_pub, menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	boolean azione;
    	// Home closes the screen, the about item opens InfoActivity, and other items go to the
    	// superclass.
    	switch(item.getItemId())
    	{
    		case android.R.id.home:
    			finish(); //back
    			azione = true;
    			break;
    		case R.id.action_about:
    			Intent intent = new Intent(this,InfoActivity.class);
    			startActivity(intent);
    			azione = true;
    			break;
    		default:
    			azione = super.onOptionsItemSelected(item);
    			break;
    	}
    	return azione;
	}	

	public void invia (View view) {
		//controlla se c'è la connessione
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no connection nothing is hidden and the user can try again.
		if (networkInfo != null && networkInfo.isConnected()) {
		    try {
		    	Toast.makeText(getApplicationContext(), "Invio i dati al server...",Toast.LENGTH_LONG).show();
		    	// Hiding both buttons keeps the report from being sent twice while InviaDati runs;
		    	// they are never shown again because InviaDati closes the activity.
		    	findViewById(R.id.invia).setVisibility (View.GONE);
		    	findViewById(R.id.annulla).setVisibility (View.GONE);
		    	// The argument is not read by InviaDati.doInBackground.
		    	new InviaDati().execute("");
		    } catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Connessione impossibile",Toast.LENGTH_SHORT).show();
		}
	}

	public void annulla (View view) {
		finish();
	}
	
    public void scegliFoto (View view)  {
    	// onClick compares the chosen label text with these strings, so a renamed label must be
    	// changed in both places.
    	final CharSequence[] options = { "Scatta foto", "Scegli dalla Galleria","Cancella" };

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Aggiungi foto!");
    	builder.setItems(options, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int item) {
    	        if (options[item].equals("Scatta foto")) {
    	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	            // The camera writes the full picture to smat.jpg in the external storage root,
    	            // where onActivityResult request 1 reads it back.
    	            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "smat.jpg")));
    	            // Request codes: 1 is the camera, 2 is the gallery; onActivityResult branches
    	            // on them.
    	            startActivityForResult(intent, 1);
    	        } else if (options[item].equals("Scegli dalla Galleria")) {
    	            Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	            startActivityForResult(intent, 2);
    	        } else if (options[item].equals("Cancella")) {
    	            dialog.dismiss();
    	        }
    	    }
    	});
    	builder.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Scale from dp to pixels, for example 2.0 on a screen with twice the baseline density.
    	Float dpi = getResources().getDisplayMetrics().density;
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the previous bitmap and thumbnail untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//FOTOCAMERA
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // Looks up smat.jpg in the storage root; f ends up as that file when it is found.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("smat.jpg")) {
                        f = temp;
                        break;
                    }
                }
                // If decodeFile returns null, getWidth throws and the catch leaves bitmap null, so
                // no photo is sent.
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                                                              bitmapOptions);
                    // Width over height picks the long side. A 1600x1200 photo gives 1.333:
                    // thumbnail 440x330 at density 2, export 700x525. A 1200x1600 photo gives
                    // 0.75: thumbnail 330x440, export 525x700. A square photo goes to the else
                    // branch and becomes 700x700.
                    Float ratio = Float.valueOf(bitmap.getWidth()) / Float.valueOf(bitmap.getHeight());
                    if (ratio>1) {
                    	tumballo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(THUMBNAIL_MAX*dpi), (int)(THUMBNAIL_MAX/ratio*dpi), false));
                    	// The decoded full-size bitmap is replaced by the export copy; only this
                    	// copy is kept and sent.
                    	bitmap = Bitmap.createScaledBitmap(bitmap, EXPORT_WIDTH, (int) (EXPORT_WIDTH/ratio), false);
                    } else {
                    	tumballo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (THUMBNAIL_MAX*ratio*dpi), (int)(THUMBNAIL_MAX*dpi), false));
                    	bitmap = Bitmap.createScaledBitmap(bitmap, (int) (EXPORT_WIDTH*ratio), EXPORT_WIDTH, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {//GALLERIA
                Uri selectedImage = data.getData();
                // Asks the media provider for the DATA column, which holds the picture's file
                // path.
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                bitmap = BitmapFactory.decodeFile(picturePath);
                // A picture without a file path, such as one kept online, gives no bitmap: none is shown or sent.
                if (bitmap == null) {
                	tumballo.setImageDrawable(null);
                	return;
                }
                // Same scaling as the camera branch.
                Float ratio = Float.valueOf(bitmap.getWidth()) / Float.valueOf(bitmap.getHeight());
                if (ratio>1) {
                	tumballo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(THUMBNAIL_MAX*dpi), (int)(THUMBNAIL_MAX/ratio*dpi), false));
                	bitmap = Bitmap.createScaledBitmap(bitmap, EXPORT_WIDTH, (int) (EXPORT_WIDTH/ratio), false);
                } else {
                	tumballo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (THUMBNAIL_MAX*ratio*dpi), (int)(THUMBNAIL_MAX*dpi), false));
                	bitmap = Bitmap.createScaledBitmap(bitmap, (int) (EXPORT_WIDTH*ratio), EXPORT_WIDTH, false);
                }
            }
        }
    }		


	//----------------------------------------------
	public class ScaricaDati extends AsyncTask<String, Integer, String> {
		/**
		 * Reads the whole response body from the URL in parametri[0]. If openConnection failed,
		 * urlConn is null and the read below throws into its catch, leaving the builder empty.
		 */
		@Override
		protected String doInBackground(String... parametri) {
			HttpURLConnection urlConn = null;
			StringBuilder sBuilder = new StringBuilder();
			try {
				URL url = new URL(parametri[0]);
				urlConn = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				InputStream in = new BufferedInputStream(urlConn.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

				String line;
				while ((line = bufferedReader.readLine()) != null) {
				    // readLine drops line breaks, so lines are joined with no separator; this does
				    // not change the meaning of a JSON document.
				    sBuilder.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (urlConn != null) urlConn.disconnect();

			// On any failure this is an empty or partial string, and JSON parsing in onPostExecute
			// then fails.
			return sBuilder.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. It expects a JSON array of objects with the keys istat, nome,
			// prov, lat and lng. Each entry goes into the list and is saved locally through salva,
			// so the next onCreate reads the list from the database. A missing key stops the loop:
			// entries before it are already saved, and the spinner is not filled.
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Comune com = new Comune();
					com.setCodice(jsonObject.getString("istat"));
					com.setNome(jsonObject.getString("nome"));
					com.setProv(jsonObject.getString("prov"));
					com.setLat(jsonObject.getString("lat"));
					com.setLng(jsonObject.getString("lng"));
					elencoComuni.add(com);
					com.salva(getApplicationContext(),ActSegnalazioniPub.this);
				}
				//MODIFICA lo spinner con i dati
				Spinner s = (Spinner) findViewById(R.id.txt_comune);
				ArrayAdapter adapter=new ArrayAdapter (ActSegnalazioniPub.this, android.R.layout.simple_spinner_item, elencoComuni);
				s.setAdapter(adapter); 
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Impossibile scaricare i dati.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Builds the report from the form fields, posts it and turns any failure into a result object
	 * for onPostExecute.
	 */
	public class InviaDati extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... parametri) {
			// Values sent for argomento, picked by the selected position of the argomento spinner,
			// so this array must list its entries in the same order as that spinner.
			String[] elenco = getResources().getStringArray(R.array.argomento_segn);
			JSONObject jsObj = new JSONObject();
			JSONObject jsRes = new JSONObject();
			HttpClient client = new DefaultHttpClient();
						    
			try {
				EditText txt;
				Spinner spin;
				txt = (EditText) findViewById(R.id.txt_nome);
				spin = (Spinner) findViewById(R.id.txt_tipo);
				jsObj.put("nominativo",txt.getText().toString());
				jsObj.put("email",((EditText)findViewById(R.id.txt_email)).getText().toString());
				jsObj.put("telefono",((EditText)findViewById(R.id.txt_tel)).getText().toString());
				jsObj.put("utenza",((EditText)findViewById(R.id.txt_utenza)).getText().toString());
				jsObj.put("altrautenza","");
										
				String testo = spin.getItemAtPosition(spin.getSelectedItemPosition()).toString();
				// Only the first two characters of the selected type text are sent; text shorter
				// than two characters throws and ends in the catch below.
				jsObj.put("tiposegn",testo.substring(0,2)); // solo codice
				
				spin = (Spinner) findViewById(R.id.txt_comune);
				// The municipality is sent as its toString text, the same text the spinner shows.
				jsObj.put("comune", spin.getItemAtPosition(spin.getSelectedItemPosition()).toString());
				
				jsObj.put("argomento",elenco[((Spinner)findViewById(R.id.txt_argomento)).getSelectedItemPosition()]);
				jsObj.put("nota", ((EditText)findViewById(R.id.txt_msg)).getText().toString());
				jsObj.put("utente","anonymous");
				if (bitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG quality 60 of the export copy; Base64.DEFAULT adds line breaks, which
					// the JSON string escaping carries.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					byte[] b = baos.toByteArray();
					String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
					jsObj.put("foto", encodedImage);
				} else {
					jsObj.put("foto","");					
				}
				Log.e("SMAT",jsObj.toString());
		        
				URL url = new URL(getString(R.string.URLSegnPub));
		        HttpPost post = new HttpPost(url.toURI());
		        post.setEntity(new StringEntity(jsObj.toString(), "UTF-8"));
		        post.setHeader("Content-Type", "application/json");
		        post.setHeader("Accept", "application/json");
		        post.setHeader("Accept-Language", "it-IT");
		        
		        HttpResponse response = client.execute(post);
		        // The response body must be a JSON object; onPostExecute reads its esito and msg
		        // keys.
		        jsRes = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		        
			} catch (Exception e) {
				// Any failure, including a non-JSON reply, becomes {"esito":"ko","msg":exception
				// text}, which onPostExecute shows as a server error.
				try {
				   jsRes.put("esito", "ko");
				   jsRes.put("msg", e.toString());
				} catch (Exception e2) {
					// A null result makes onPostExecute fall into its catch and show the
					// no-response message.
					jsRes = null;
				}
			}
		    // Runs after both success and failure, so the connection manager is released either
		    // way.
		    client.getConnectionManager().shutdown();
		    return jsRes;
		}			
			
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Only esito "ok" shows msg alone; any other value gets the error prefix. A
				// missing key falls into the catch.
				if (result.getString("esito").equals("ok")) {
					Toast.makeText(getApplicationContext(), 
							Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), 
							"Errore del server\n"+Html.fromHtml(result.getString("msg")), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), 
				    "Il server non risponde.\nRiprovare più tardi, grazie.",Toast.LENGTH_LONG).show();
			}
			// Closes the screen whatever the outcome, so a report that failed must be entered
			// again.
			finish();
		}
	}

}
