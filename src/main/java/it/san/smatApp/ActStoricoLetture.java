/*
 * Shows the meter reading history for the active account. onCreate reads the saved credentials and
 * the active account code, then, when a network is connected, shows a progress dialog and starts
 * ScaricaLetture. The task fetches the response in the background, with credentials given to the
 * default Authenticator. onPostExecute turns each element of the top-level JSON array into one
 * entry in each of ten parallel lists. Those lists back a row adapter that fills ten text fields
 * per row and always shows all of them.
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

public class ActStoricoLetture extends ActionBarActivity {
	
	/**
	 * Parallel lists: index i of each list belongs to response row i, and the adapter reads them
	 * by position, so they must stay the same length.
	 */
	ArrayList<String> periodo 			= new ArrayList<String>();
	ArrayList<String> data_lettura  	= new ArrayList<String>();
	ArrayList<String> giorni    		= new ArrayList<String>();
	ArrayList<String> lettura     		= new ArrayList<String>();
	ArrayList<String> segnalazione    	= new ArrayList<String>();
	ArrayList<String> consumo     		= new ArrayList<String>();
	ArrayList<String> integrativo 		= new ArrayList<String>();
	ArrayList<String> consumo_medio		= new ArrayList<String>();
	ArrayList<String> data_cambio		= new ArrayList<String>();
	ArrayList<String> lettura_cambio	= new ArrayList<String>();
	/**
	 * Shown before the task starts and dismissed by onPostExecute on both success and failure.
	 */
	private ProgressDialog m_progress	= null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_storico_letture);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Missing preferences give empty strings, which are forwarded to the task as they are.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String utente 	= sharedPrefs.getString("username", "");
        String pw 		= sharedPrefs.getString("password", "");		
        
		Context ctx = getApplicationContext();
		Database db = new Database(ctx,this);
		db.open();
		// Only the first row is used; with no rows a toast is shown and nothing is fetched.
		Cursor cursore = db.getUtente();
		if (cursore.getCount()>0) {
			cursore.moveToFirst();
			String utzAttiva = cursore.getString(cursore.getColumnIndex("logged"));
			
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        // Without a connected network the task is not started and no dialog appears.
	        if (networkInfo != null && networkInfo.isConnected()) {
				try {
					m_progress = ProgressDialog.show(ActStoricoLetture.this, "", "Lettura dei dati", true);
					// Arguments are URL, username and password, read by index in doInBackground;
					// ute is joined with an ampersand, so the configured address must already hold
					// a query.
					new ScaricaLetture().execute("https://"+getString(R.string.URLLetture)+"&ute="+utzAttiva, utente, pw);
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
		
		// Safe to close here because the task only receives strings already extracted.
		cursore.close();
		db.close();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.act_storico_letture, menu);
		return true;
	}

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

		// The home arrow enabled in onCreate simply finishes this activity.
		case android.R.id.home:
			this.finish(); return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The background step returns the raw body, or an empty string on any connect or read failure.
	 * The UI-thread step parses that body and attaches the adapter.
	 */
	public class ScaricaLetture extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... parametri) {
        	final String ute = parametri[1]; 
        	final String pass = parametri[2];
            HttpURLConnection urlConn = null;
            StringBuilder builder = new StringBuilder();
            try {
                // Sets the process-wide default Authenticator, replacing any earlier one, so HTTP
                // authentication challenges are answered with the saved credentials.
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

            // A null urlConn from a failed first block raises an exception here, which is logged,
            // leaving the result empty.
            try {
                InputStream content = new BufferedInputStream(urlConn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are concatenated with no separator, which the JSON parser treats the
                    // same as whitespace.
                    builder.append(line);
                }
            } catch (Exception e) {
                Log.e("SMATAPP", e.toString());
            }
            // Runs whether or not reading succeeded, as long as a connection object exists.
            if (urlConn != null) urlConn.disconnect();

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
        	try {
                    // Here the top-level array itself holds the rows. An empty array yields an
                    // empty list without error, while an empty or malformed body throws and
                    // reaches the catch.
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsO = jsonArray.getJSONObject(i);
                        // Adds a label prefix after stripping markup: "Gen" is stored as "Periodo:
                        // Gen".
                        periodo.add("Periodo: " + Html.fromHtml(jsO.getString("periodo")).toString());
                        data_lettura.add(jsO.getString("datalettura"));
                        giorni.add(jsO.getString("giorni"));
                        lettura.add(jsO.getString("lettura"));
                        // tipolettura may contain markup or entities, so it is converted to plain
                        // text like periodo.
                        segnalazione.add(Html.fromHtml(jsO.getString("tipolettura")).toString());
                        consumo.add(jsO.getString("conseffettivo"));
                        integrativo.add(jsO.getString("consintegrativo"));
                        consumo_medio.add(jsO.getString("consmedio"));
                        // Both cambio keys are read for every row, so each row must carry them or
                        // parsing stops with an exception.
                        data_cambio.add(jsO.getString("dtletturacambio"));
                        lettura_cambio.add(jsO.getString("letturacambio"));
                    }

                // Reached only after the whole loop succeeds, so a partial parse never reaches the
                // screen, although lists filled before the failure keep their entries.
                ListView lista = (ListView) findViewById(R.id.lista_letture);
                lista.setAdapter(new ImageAndTextAdapter(getApplicationContext(), 
                		R.layout.riga_lettura, 
                		periodo, 
                		data_lettura, 
                		giorni, 
                		lettura,
                		segnalazione,
                		consumo,
                		integrativo,
                		consumo_medio,
                		data_cambio,
                		lettura_cambio
            	));
                
                // On any earlier exception the catch dismisses the dialog instead and shows the
                // credentials message.
                m_progress.dismiss();
                
            } catch (Exception e) {
                e.printStackTrace();
                m_progress.dismiss();
                Toast.makeText(getApplicationContext(), "Impossibile scaricare i dati.\nVerificare la connettività e le credenziali inserite.", Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * Maps position i of the ten lists onto the text fields of one row layout. Its count comes
         * from periodo, so the other lists need at least that many entries.
         */
        public class ImageAndTextAdapter extends ArrayAdapter<String> {
            private ArrayList<String> mPeriodo			= new ArrayList<String>();
            private ArrayList<String> mData_lettura		= new ArrayList<String>();
            private ArrayList<String> mGiorni			= new ArrayList<String>();
            private ArrayList<String> mLettura			= new ArrayList<String>();
            private ArrayList<String> mSegnalazione		= new ArrayList<String>();
            private ArrayList<String> mConsumo			= new ArrayList<String>();
            private ArrayList<String> mIntegrativo		= new ArrayList<String>();
            private ArrayList<String> mConsumo_medio	= new ArrayList<String>();
            private ArrayList<String> mData_cambio		= new ArrayList<String>();
            private ArrayList<String> mLettura_cambio	= new ArrayList<String>();
            private int mViewResourceId;
            private LayoutInflater mInflater;

            public ImageAndTextAdapter(Context ctx, int viewResourceId, ArrayList<String> Periodo, ArrayList<String> Data_lettura, ArrayList<String> Giorni, ArrayList<String> Lettura, ArrayList<String> Segnalazione, ArrayList<String> Consumo, ArrayList<String> Integrativo, ArrayList<String> Consumo_medio, ArrayList<String> Data_cambio, ArrayList<String> Lettura_cambio) {
                // Periodo doubles as the ArrayAdapter's own backing list.
                super(ctx, viewResourceId, Periodo);
                mInflater 		= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                mPeriodo 		= Periodo;                
                mData_lettura 	= Data_lettura;
                mGiorni 		= Giorni;
                mLettura 		= Lettura;
                mSegnalazione 	= Segnalazione;
                mConsumo 		= Consumo;
                mIntegrativo 	= Integrativo;
                mConsumo_medio 	= Consumo_medio;
                mData_cambio 	= Data_cambio;
                mLettura_cambio = Lettura_cambio;
                
                mViewResourceId = viewResourceId;
            }

            public int getCount() {
                return mPeriodo.size();
            }

            public String getItem(int position) {
                // Includes the prefix added during parsing: "Periodo: Gen" with lettura "1234"
                // gives "Periodo: Gen: 1234".
                return mPeriodo.get(position) + ": " + mLettura.get(position);
            }

            public long getItemId(int position) {
                // All rows share id 0.
                return 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a fresh row; the recycled convertView is ignored.
                convertView = mInflater.inflate(mViewResourceId, null);

                TextView tv = (TextView) convertView.findViewById(R.id.txt_periodo);
                tv.setText(mPeriodo.get(position));
                
                
                TextView tv1 = (TextView) convertView.findViewById(R.id.txt_data_lettura);
                tv1.setText(mData_lettura.get(position));
                
                TextView tv2 = (TextView) convertView.findViewById(R.id.txt_giorni);
                tv2.setText(mGiorni.get(position));
                
                TextView tv3 = (TextView) convertView.findViewById(R.id.txt_lettura);
                tv3.setText(mLettura.get(position));
                
                TextView tv4 = (TextView) convertView.findViewById(R.id.txt_segnalazione);
                tv4.setText(mSegnalazione.get(position));
                
                TextView tv5 = (TextView) convertView.findViewById(R.id.txt_consumo);
                tv5.setText(mConsumo.get(position));
                
                TextView tv6 = (TextView) convertView.findViewById(R.id.txt_integrativo);
                tv6.setText(mIntegrativo.get(position));
                
                TextView tv7 = (TextView) convertView.findViewById(R.id.txt_consumo_medio);
                tv7.setText(mConsumo_medio.get(position));
                
                TextView tv8 = (TextView) convertView.findViewById(R.id.txt_data_cambio);
                tv8.setText(mData_cambio.get(position));
                
                TextView tv9 = (TextView) convertView.findViewById(R.id.txt_lettura_cambio);
                tv9.setText(mLettura_cambio.get(position));

                return convertView;
            }
        }
    }
	
}
