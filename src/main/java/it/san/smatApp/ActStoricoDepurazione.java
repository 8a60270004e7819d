/*
 * Shows the depurazione history for the active account. onCreate reads the saved credentials and
 * the active account code, then, when a network is connected, shows a blocking progress dialog and
 * starts ScaricaDepurazione. The task downloads the response off the UI thread, with credentials
 * supplied through the default Authenticator. onPostExecute parses the JSON on the UI thread,
 * fills eight parallel string lists held by the activity and hands them to a row adapter. The
 * shared field tipo, taken from the response, decides in both the header and each row whether the
 * oneri and rimborso columns appear.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.san.smatApp.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActStoricoDepurazione extends ActionBarActivity {
	
	/**
	 * Parallel lists: index i of every list describes the same response row i, so they must grow
	 * together; the adapter reads them by position.
	 */
	ArrayList<String> periodo = new ArrayList<String>();
	ArrayList<String> pagato = new ArrayList<String>();
	ArrayList<String> mcubi = new ArrayList<String>();
	ArrayList<String> depurazione = new ArrayList<String>();
	ArrayList<String> quotafissa = new ArrayList<String>();
	ArrayList<String> conguaglio = new ArrayList<String>();
	ArrayList<String> oneri = new ArrayList<String>();
	ArrayList<String> rimborso = new ArrayList<String>();
    /**
     * Type code copied from the first JSON object; "B" shows the oneri and rimborso columns.
     * getView reads it, so it must be set before the adapter is attached, which onPostExecute
     * does.
     */
    String tipo = "";
	/**
	 * Created in onCreate just before the task starts, and dismissed in onPostExecute on both the
	 * success path and the failure path.
	 */
	private ProgressDialog m_progress = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_storico_depurazione);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Credentials default to empty strings when none were saved; they are passed to the task
        // unchecked.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String utente 	= sharedPrefs.getString("username", "");
        String pw 		= sharedPrefs.getString("password", "");		

		Context ctx = getApplicationContext();
		Database db = new Database(ctx,this);
		db.open();
		// Only the first cursor row is used; with no rows nothing is downloaded and only a toast
		// appears.
		Cursor cursore = db.getUtente();
		if (cursore.getCount()>0) {
			cursore.moveToFirst();
			// The logged column value becomes the ute query parameter appended to the configured
			// address.
			String utzAttiva = cursore.getString(cursore.getColumnIndex("logged"));

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        // With no active network, or one that is not connected, the task never starts and no
	        // progress dialog is shown.
	        if (networkInfo != null && networkInfo.isConnected()) {
				try {
					// Indeterminate dialog shown before execute, so it already exists when
					// onPostExecute dismisses it.
					m_progress = ProgressDialog.show(ActStoricoDepurazione.this, "", "Lettura dei dati", true);
					// Parameters in order: full URL, username, password, read by doInBackground as
					// indexes 0, 1 and 2. The resource string must already contain an open query,
					// since ute is joined with an ampersand.
					new ScaricaDepurazione().execute("https://"+getString(R.string.URLDepurazione)+"&ute="+utzAttiva, utente, pw);
			    } catch (Exception ex) {
			    	m_progress.dismiss();
			    	Toast.makeText(getApplicationContext(), "Errore "+ex.toString(), Toast.LENGTH_SHORT).show();
			    }
	        } else {
	        	Toast.makeText(getApplicationContext(), "Connessione inesistente", Toast.LENGTH_SHORT).show();
	        } 
			
		} else {
			Toast.makeText(getApplicationContext(), "Nessuna utenza attiva selezionata.", Toast.LENGTH_SHORT).show();
		}

		// Closed at once; the task only uses strings already read, so it needs neither the cursor
		// nor the database.
		cursore.close();
		db.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.act_storico_depurazione, menu);
		return true;
	}

	/**
	 * Settings and about open other activities; the home arrow enabled in onCreate just finishes
	 * this screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsActivity = new Intent(this, ActPreferenze.class);
			startActivity(settingsActivity);
			return true;
			
		case R.id.action_about:
			Intent infoActivity = new Intent(this, InfoActivity.class);
			startActivity(infoActivity);
			return true;

		case android.R.id.home:
			this.finish(); return true;
		
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	
    /**
     * Downloads in the background and builds the list on the UI thread. The result is the whole
     * response body, or an empty string when connecting or reading fails.
     */
    public class ScaricaDepurazione extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... parametri) {
        	final String ute = parametri[1]; 
        	final String pass = parametri[2];
            HttpURLConnection urlConn = null;
            StringBuilder builder = new StringBuilder();
            try {
                // Installs a process-wide default Authenticator that answers HTTP authentication
                // challenges with the saved username and password. It replaces any default set
                // before, including the one set by the readings history screen.
                Authenticator.setDefault (new Authenticator() {
            	    protected PasswordAuthentication getPasswordAuthentication() {
            	        return new PasswordAuthentication(ute, pass.toCharArray());
            	    }
            	});
                URL url = new URL(parametri[0]);
                urlConn = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                Log.e("SMATAPP", e.toString());
            }

            // If the connection was never created, urlConn is null; the resulting exception is
            // caught and logged here, which leaves the builder empty.
            try {
                InputStream content = new BufferedInputStream(urlConn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators; for JSON the dropped line breaks
                    // between tokens are only whitespace.
                    builder.append(line);
                }
            } catch (Exception e) {
                Log.e("SMATAPP", e.toString());
            }
            // Disconnect is skipped only when no connection object was created.
            if (urlConn != null) urlConn.disconnect();

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
        	try {
                    // An empty or non-JSON body throws here and reaches the catch, which shows the
                    // connectivity and credentials message.
                    JSONArray jsonArray = new JSONArray(result);
                    
                    
                    
                    // Only the first element of the top-level array is read; it carries the header
                    // text descr, the type code tipo and the row array righe.
                    JSONObject jsObject = jsonArray.getJSONObject(0);
                    TextView tv = (TextView) findViewById(R.id.frase);
                    tv.setText(jsObject.getString("descr"));
                    
                    tipo = jsObject.getString("tipo");
                    // Header column titles follow the same rule as the row cells in getView, so
                    // titles and cells stay aligned.
                    if (tipo.equals("B")) {
                        TextView tv1 = (TextView) findViewById(R.id.ttl_oneri);
                        tv1.setVisibility(View.VISIBLE);
                        TextView tv2 = (TextView) findViewById(R.id.ttl_rimborso);
                        tv2.setVisibility(View.VISIBLE);                    	
                    } else {
                        TextView tv1 = (TextView) findViewById(R.id.ttl_oneri);
                        tv1.setVisibility(View.GONE);
                        TextView tv2 = (TextView) findViewById(R.id.ttl_rimborso);
                        tv2.setVisibility(View.GONE);                    	
                    }

                    
                    
                    jsonArray = jsObject.getJSONArray("righe");
                    
                    // Each iteration adds exactly one entry to every one of the eight lists, so
                    // they all keep the size of periodo. A missing key throws JSONException and
                    // stops the whole display.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsO = jsonArray.getJSONObject(i);
                        // Html.fromHtml turns server markup and entities into plain text; only
                        // periodo and conguaglio get this treatment.
                        periodo.add(Html.fromHtml(jsO.getString("periodo")).toString());
                        pagato.add(jsO.getString("pagato"));
                        mcubi.add(jsO.getString("mcubi"));
                        depurazione.add(jsO.getString("depurazione"));
                        quotafissa.add(jsO.getString("quotafissa"));
                        conguaglio.add(Html.fromHtml(jsO.getString("conguaglio")).toString());
                        if (tipo.equals("B")) {
                        	oneri.add(jsO.getString("oneri"));
                        	rimborso.add(jsO.getString("rimborso"));
                        } else {
                        	oneri.add("");
                        	rimborso.add("");
                        }                        
                    }

                    // The adapter receives the activity's own list objects rather than copies made
                    // here.
                    ListView lista = (ListView) findViewById(R.id.lista_righe);
                    lista.setAdapter(new ImageAndTextAdapter(getApplicationContext(), 
                    		R.layout.riga_depurazione, 
                    		periodo, 
                    		pagato, 
                    		mcubi, 
                    		depurazione,
                    		quotafissa,
                    		conguaglio,
                    		oneri,
                    		rimborso
                	));
                    
                    // Dismissed only after the adapter is set. Any exception above skips this
                    // line, and the catch dismisses the dialog instead.
                    m_progress.dismiss();
                    
            } catch (Exception e) {
                e.printStackTrace();
                m_progress.dismiss();
                Toast.makeText(getApplicationContext(), "Impossibile scaricare i dati.\nVerificare la connettività e le credenziali inserite.", Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * Binds row i of the parallel lists to one inflated row layout. The count comes from
         * periodo, so every other list needs at least that many entries.
         */
        public class ImageAndTextAdapter extends ArrayAdapter<String> {
            private ArrayList<String> mPeriodo		= new ArrayList<String>();
            private ArrayList<String> mPagato		= new ArrayList<String>();
            private ArrayList<String> mMcubi		= new ArrayList<String>();
            private ArrayList<String> mDepurazione	= new ArrayList<String>();
            private ArrayList<String> mQuotafissa	= new ArrayList<String>();
            private ArrayList<String> mConguaglio	= new ArrayList<String>();
            private ArrayList<String> mOneri		= new ArrayList<String>();
            private ArrayList<String> mRimborso		= new ArrayList<String>();
            private int mViewResourceId;
            private LayoutInflater mInflater;

            public ImageAndTextAdapter(Context ctx, int viewResourceId, ArrayList<String> Periodo, ArrayList<String> Pagato, ArrayList<String> Mcubi, ArrayList<String> Depurazione, ArrayList<String> Quotafissa, ArrayList<String> Conguaglio, ArrayList<String> Oneri, ArrayList<String> Rimborso) {
                // Periodo also serves as the ArrayAdapter's own backing list.
                super(ctx, viewResourceId, Periodo);
                mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                mPeriodo 		= Periodo;
                mPagato 		= Pagato;
                mMcubi 			= Mcubi;
                mDepurazione 	= Depurazione;
                mQuotafissa 	= Quotafissa;
                mConguaglio 	= Conguaglio;
                mOneri 			= Oneri;
                mRimborso 		= Rimborso;
                mViewResourceId = viewResourceId;
            }

            public int getCount() {
                return mPeriodo.size();
            }

            public String getItem(int position) {
                // Text form of a row: periodo "Q1" with mcubi "35" gives "Q1: 35".
                return mPeriodo.get(position) + ": " + mMcubi.get(position);
            }

            public long getItemId(int position) {
                // Every row reports id 0.
                return 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is inflated on each call; the recycled convertView is not reused.
                convertView = mInflater.inflate(mViewResourceId, null);

                
                TextView tv = (TextView) convertView.findViewById(R.id.periodo);
                tv.setText(mPeriodo.get(position));

                ImageView iv = (ImageView) convertView.findViewById(R.id.pagato);
    			String pgt = mPagato.get(position);
    			// Codes S, P and N each pick a drawable; any other value leaves whatever image the
    			// row layout defines.
    			if (pgt.equals("S")) 
                {
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_pagato_s));			
                }
                if (pgt.equals("P")) 
                {
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_pagato_p));			
                }
                if (pgt.equals("N")) 
                {
                	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_pagato_n));			
                }
    			

                TextView tv1 = (TextView) convertView.findViewById(R.id.mcubi);
                tv1.setText(mMcubi.get(position));

                TextView tv2 = (TextView) convertView.findViewById(R.id.importo);
                tv2.setText(mDepurazione.get(position));

                TextView tv3 = (TextView) convertView.findViewById(R.id.quotafissa);
                tv3.setText(mQuotafissa.get(position));
                
                TextView tv4 = (TextView) convertView.findViewById(R.id.conguaglio);
                tv4.setText(mConguaglio.get(position));
                
                // Reads the activity-level tipo, so every row follows the type of the latest
                // response.
                if (tipo.equals("B")) {
                	TextView tv5 = (TextView) convertView.findViewById(R.id.oneri);
                	tv5.setVisibility(View.VISIBLE);
                	tv5.setText(mOneri.get(position));
                    
                	TextView tv6 = (TextView) convertView.findViewById(R.id.rimborso);
                	tv6.setText(mRimborso.get(position));
                	tv6.setVisibility(View.VISIBLE);
                } else {
                   	TextView tv5 = (TextView) convertView.findViewById(R.id.oneri);
                	tv5.setVisibility(View.GONE);
                	
                	TextView tv6 = (TextView) convertView.findViewById(R.id.rimborso);
                	tv6.setVisibility(View.GONE);
                }

                
                
				return convertView;
            }
        }
    }    
	
	
}
