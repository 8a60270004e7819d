/*
 * Shows the water-quality figures for one municipality, fetched from a web service each time the
 * fragment starts. onStart takes the position, code and name from the fragment arguments or,
 * failing that, from the state restored in onCreateView, and passes them to updateDatiH2O.
 * updateDatiH2O checks that a network is connected and starts ScaricaDati, which downloads the
 * response body on a background thread. onPostExecute then runs on the UI thread, parses the body
 * as a JSON array and writes the first object's fields into the TextViews of the dati_h2o_view
 * layout.
 */
package it.san.smatApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrgDatiH2O extends Fragment {
	/**
	 * These keys are used both for the arguments bundle and for the saved-instance bundle read in
	 * onCreateView.
	 */
	final static String ARG_POSITION = "position";
	final static String ARG_CODICE = "istat";
	final static String ARG_NOME = "comune";
	/**
	 * A value of -1 means no state was restored, and onStart then does not fetch anything when
	 * there are no arguments either.
	 */
	int mCurrentPosition = -1;
	String mCurrentIstat = "";
	String mCurrentNome = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Se il framework sta ricreando il fragment dopo che l'attività è stata distrutta, Recupera lo stato precedente da savedInstanceState
		if (savedInstanceState != null) {
			// The restored values are only used by onStart, and only when getArguments() returns
			// null.
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
			mCurrentIstat = savedInstanceState.getString(ARG_CODICE);
			mCurrentNome = savedInstanceState.getString(ARG_NOME);
		}
		return inflater.inflate(R.layout.dati_h2o_view, container, false);
		
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		// Arguments take priority over restored state, so a fragment created with arguments always
		// reloads those.
		if (args != null) {
			// Imposta le informazioni in base all'argomento passato come parametro
			updateDatiH2O(args.getInt(ARG_POSITION),args.getString(ARG_CODICE),args.getString(ARG_NOME));
		} else if (mCurrentPosition != -1) {
			// Imposta le informazioni in base allo stato salvato nella ListFragment
			updateDatiH2O(mCurrentPosition,mCurrentIstat,mCurrentNome);
		}
	}

	/**
	 * Stores the name for onPostExecute to display, then starts the download for the given code;
	 * position is accepted but not used here.
	 */
	public void updateDatiH2O(int position, String codice, String nome) {
		mCurrentNome = nome;
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no connected network the method returns without a download or a message, and the
		// views keep whatever they already show.
		if (networkInfo != null && networkInfo.isConnected()) {
			try {
				// The task receives the full URL and the code; for example, code "12345" gives the
				// URL string resource followed by "&istat=12345".
				new ScaricaDati().execute(new String[]{this.getString(R.string.URLDatiH2O) + "&istat=" + codice, codice});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole HTTP response as one string off the UI thread and fills the views with it
	 * afterwards.
	 */
	public class ScaricaDati extends AsyncTask<String, Integer, String> {
		private String _codice;
	    protected String doInBackground(String... parametri) {
	    	URL url;
	    	HttpURLConnection urlConn = null;
	    	StringBuilder builder = new StringBuilder();
	    	try { 
    			url = new URL(parametri[0]);
    			_codice = parametri[1];
	    		// If building the URL or opening the connection throws, urlConn stays null, the
	    		// read below fails inside its own try, and an empty string is returned.
	    		urlConn = (HttpURLConnection)url.openConnection(); 
		    } catch (Exception e) {
				e.printStackTrace();
		    }
	    	// build the string to store the response text from the server 
	    	try { 
		    	// now read the response
    			InputStream content = new BufferedInputStream(urlConn.getInputStream()); 
    			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    			String line;
    			// readLine drops line terminators, so a body split over several lines is joined
    			// with no separators, which still parses as JSON.
    			while ((line = reader.readLine()) != null) {
    				builder.append(line);
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (urlConn != null) urlConn.disconnect();
			// An empty result makes new JSONArray throw in onPostExecute; that is only logged,
			// with no toast.
			return builder.toString();
		}
	    protected void onPostExecute(String result) {
	    	try {
	    		// The response must be a JSON array; only its first element is shown, and an empty
	    		// array gives null, so the "not found" toast below appears.
	    		JSONArray jsaDati = new JSONArray(result);
	    		JSONObject jsoDati = jsaDati.optJSONObject(0);
	    		if (jsoDati != null) {
		            // Each view is looked up through getView() at the moment the result arrives.
		            TextView txtNome = (TextView) getView().findViewById(R.id.txt_comune);
	    			txtNome.setText(mCurrentNome);
		    		TextView txtCirc = (TextView) getView().findViewById(R.id.txt_circoscrizione);
		    		// getString throws when a key is missing, which skips all later fields,
		    		// leaving the views set so far updated and the rest unchanged.
		    		txtCirc.setText(jsoDati.getString("circ"));
		            TextView txtPh = (TextView) getView().findViewById(R.id.txt_ph);
		            // Each value is shown followed by a fixed unit and bracketed text, so a "ph"
		            // of "7.4" appears as "7.4 pH (6,5-9,5)".
		            txtPh.setText(jsoDati.getString("ph") + " pH (6,5-9,5)");
		            TextView txtFisso = (TextView) getView().findViewById(R.id.txt_fisso);
		            txtFisso.setText(jsoDati.getString("fisso") + " mg/l (1500)");
		            TextView txtDur = (TextView) getView().findViewById(R.id.txt_dur);
		            txtDur.setText(jsoDati.getString("dur") + " °F (15-50)");
		            TextView txtCond = (TextView) getView().findViewById(R.id.txt_cond);
		            txtCond.setText(jsoDati.getString("cond") + " µS/cm (2500)");
   		    		TextView txtCa = (TextView) getView().findViewById(R.id.txt_calcio);
   		    		txtCa.setText(jsoDati.getString("ca") + " mg/l (n.p.)");
   		    		TextView txtMg = (TextView) getView().findViewById(R.id.txt_magnesio);
   		    		txtMg.setText(jsoDati.getString("mg") + " mg/l (n.p.)");
   		    		TextView txtNH4 = (TextView) getView().findViewById(R.id.txt_ammonio);
   		    		txtNH4.setText(jsoDati.getString("nh4") + " mg/l (0,5)");
   		    		TextView txtCl = (TextView) getView().findViewById(R.id.txt_cloruri);
   		    		txtCl.setText(jsoDati.getString("cl1") + " mg/l (250)");
   		    		TextView txtSo4 = (TextView) getView().findViewById(R.id.txt_solfati);
   		    		txtSo4.setText(jsoDati.getString("so42") + " mg/l (250)");
   		    		TextView txtK = (TextView) getView().findViewById(R.id.txt_potassio);
   		    		txtK.setText(jsoDati.getString("k") + " mg/l (n.p.)");
   		    		TextView txtNa= (TextView) getView().findViewById(R.id.txt_sodio);
   		    		txtNa.setText(jsoDati.getString("na") + " mg/l (200)");
   		    		TextView txtAs = (TextView) getView().findViewById(R.id.txt_arsenico);
   		    		txtAs.setText(jsoDati.getString("as") + " µg/l (10)");
   		    		TextView txtHCO3 = (TextView) getView().findViewById(R.id.txt_bicarbonati);
   		    		txtHCO3.setText(jsoDati.getString("hco3") + " mg/l (n.p.)");
   		    		TextView txtCloro = (TextView) getView().findViewById(R.id.txt_cloro_residuo);
   		    		txtCloro.setText(jsoDati.getString("cl") + " mg/l (0,2)");
   		    		TextView txtF = (TextView) getView().findViewById(R.id.txt_floruri);
   		    		txtF.setText(jsoDati.getString("f") + " mg/l (1,5)");
   		    		TextView txtNO3 = (TextView) getView().findViewById(R.id.txt_nitrati);
   		    		txtNO3.setText(jsoDati.getString("no3") + " mg/l (50)");
   		    		TextView txtNO2 = (TextView) getView().findViewById(R.id.txt_nitriti);
   		    		txtNO2.setText(jsoDati.getString("no2") + " mg/l (0,5)");
   		    		TextView txtMn = (TextView) getView().findViewById(R.id.txt_manganese);
   		    		txtMn.setText(jsoDati.getString("mn") + " µg/l (50)");
	    		} else {
	    			// Reached when the array is empty or its first element is not a JSON object.
	    			Toast.makeText(getActivity(), "Comune non trovato", Toast.LENGTH_SHORT).show();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}	
		}
	}

}
