/*
 * Lists the bills of the account currently marked as active and hands the selected one to the host
 * activity. onCreate reads the stored username and password from the default shared preferences
 * and the active account code from the local database, then, when a network is connected, starts
 * ScaricaBollette. The task installs the credentials as the default HTTP authenticator, downloads
 * the response body, and on the UI thread turns each JSON element into a Bolletta with its tariff,
 * extra-item and payment lists. The parsed bills go into elencoBollette and are shown through an
 * ArrayAdapter. A click passes the position and that same list to the activity through
 * OnFrgListaBolletteSelectedListener.
 */
package it.san.smatApp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.AltreVoci;
import it.san.smatApp.misc.Bolletta;
import it.san.smatApp.misc.DettTariffe;
import it.san.smatApp.misc.Pag400;
import it.san.smatApp.misc.PagCC;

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

public class FrgListaBollette extends ListFragment {
	
	/**
	 * Used only inside onCreate, where it is opened and closed again before the download finishes.
	 */
	Database db;
	
	/**
	 * Filled by onPostExecute; the same list object is passed to the activity on every click, so
	 * the activity sees the bills in the same order as the rows.
	 */
	public ArrayList<Bolletta> elencoBollette = new ArrayList<Bolletta>();	
	
// Il contenitore deve implementare questa interfaccia in modo che la ListFragment possa comunicare con l'attività
	public interface OnFrgListaBolletteSelectedListener {		
		/**
		 * Receives the clicked row position and the whole list, so the activity can read the
		 * matching Bolletta by index.
		 */
		public void OnBollettaSelected(int position, ArrayList<Bolletta> elencoBollette);
	}
   
// Il listener deve fare riferimento all'attività contenitore in cui risiede 
	OnFrgListaBolletteSelectedListener mCallback;
   	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

// Assicura che l'attività implementi il callback (listener)
		try {
			mCallback = (OnFrgListaBolletteSelectedListener) activity;
		} catch (ClassCastException e) {
// L'attività non implementa l'interfaccia, errore!
			throw new ClassCastException(activity.toString()
				+ " must implement OnFrgListaBolletteSelectedListener");
		}
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Missing preferences become empty strings, which are still sent to the authenticator as
		// they are.
		String utente = sharedPrefs.getString("username", "");
		String pw = sharedPrefs.getString("password", "");
			
		Context ctx = getActivity();
		db = new Database(ctx, getActivity());
		db.open();
		// Recupera il valore dell'utenza attiva 
		String utzAttiva = "";
		// Only the first row of the cursor is read, and its "logged" column supplies the account
		// code for the request.
		Cursor cursore = db.getUtente();
		if (cursore.getCount()>0) {
			cursore.moveToFirst();
			utzAttiva = cursore.getString(cursore.getColumnIndex("logged"));
			// Recupera i dati relativi all'utenza attiva
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				try {
					new ScaricaBollette().execute(new String[]{"https://" + this.getString(R.string.URLBollette) + "&ute=" + utzAttiva, utente, pw});
				} catch (Exception ex) {
					Toast.makeText(getActivity(), "Errore " + ex.toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// The user sees why no list appears; elencoBollette stays empty and no adapter is
				// set.
				Toast.makeText(getActivity(), "Connessione inesistente", Toast.LENGTH_SHORT).show();
			}			
		} else {
			Toast.makeText(getActivity(), "Nessuna utenza attiva selezionata.", Toast.LENGTH_SHORT).show();
		}
		// Closing here is possible because the background task uses only the strings it was given,
		// not the database.
		cursore.close();
		db.close();
    }   
    
	public class ScaricaBollette extends AsyncTask <String, Integer, String> {
	    /**
	     * Expects parametri as URL, username, password.
	     */
	    protected String doInBackground(String... parametri) {
	    	final String ute = parametri[1];
	    	final String pass = parametri[2];
	    	URL url;
	    	HttpURLConnection urlConn = null;
	    	StringBuilder builder = new StringBuilder();
	    	try {
	    		// Authenticator.setDefault applies to the whole process: HttpURLConnection asks it
	    		// for credentials when the server requests authentication, and it stays installed
	    		// after the task ends.
	    		Authenticator.setDefault(new Authenticator() {
	    			protected PasswordAuthentication getPasswordAuthentication() {
	    				return new PasswordAuthentication(ute, pass.toCharArray());
	    			}
	    		});		    	    
	    	    url = new URL(parametri[0]);
	    		urlConn = (HttpURLConnection)url.openConnection(); 
	    	} catch (Exception e) { 
		    	Log.e("SMATAPP", e.toString());
			}
	    	// adesso legge la risposta dal server 
	    	try { 
		    	// On any failure here the method returns what was read so far, possibly an empty
		    	// string, and onPostExecute then shows the credentials toast when parsing fails.
		    	InputStream content = new BufferedInputStream(urlConn.getInputStream()); 
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		    	String line;
		    	while ((line = reader.readLine()) != null) {
		    		builder.append(line);
				}
			} catch (Exception e) {
		    	Log.e("SMATAPP", e.toString());
		    }
			if (urlConn != null) urlConn.disconnect();
			return builder.toString();
		}
	    protected void onPostExecute(String result) {	    	
	    	try {
	    		JSONArray jsaDati = new JSONArray(result);
	    		// Every element must carry all the keys read below, including the "consumi" object
	    		// and the "altre" and "pag400" arrays, or getString and getJSONObject throw.
	    		for (int i = 0; i < jsaDati.length(); i++) {
					JSONObject jsO = jsaDati.getJSONObject(i);
					Bolletta bol = new Bolletta();
					bol.setUtenza(jsO.getString("utenza").trim());
					// Html.fromHtml turns markup and entities in the period into plain text before
					// it is stored.
					bol.setPeriodo(Html.fromHtml(jsO.getString("periodo").trim()).toString());
					bol.setPeriodoCC(jsO.getString("periodoCC").trim());
					bol.setImporto(jsO.getString("importo").trim());
					bol.setConseff(jsO.getString("conseff").trim());
					bol.setDataemiss(jsO.getString("dataemis").trim());
					bol.setDatascad(jsO.getString("datascad").trim());
					bol.setImp(jsO.getString("imp").trim());
					bol.setImporto(jsO.getString("importo").trim());
					bol.setImppagare(jsO.getString("imppagare").trim());
					bol.setImppagato(jsO.getString("imppagato").trim());
					bol.setIva(jsO.getString("iva").trim());
					bol.setLettura(jsO.getString("lettura").trim());
					bol.setNonimp(jsO.getString("nonimp").trim());
					bol.setNotaCC(jsO.getString("notaCC").trim());
					bol.setPdf(jsO.getString("pdf").trim());
					bol.setSaldo(jsO.getString("saldo").trim());
					bol.setStato(jsO.getString("stato").trim());
					JSONObject jsObj = jsO.getJSONObject("consumi");
					bol.setLettattuale(jsObj.getString("lettattuale").trim());
					bol.setLettprec(jsObj.getString("lettprec").trim());
					bol.setDatalett(jsObj.getString("datalett").trim());
					bol.setDatalettprec(jsObj.getString("datalettprec").trim());
					bol.setConsumo(jsObj.getString("consumo").trim());
					bol.setImph2o(jsObj.getString("imph2o").trim());
					// Each tariff entry holds two dates plus five cons and five tar values, read
					// in matching pairs.
					JSONArray jsaTmp = jsObj.getJSONArray("detttariffe");
					ArrayList<DettTariffe> elencoTariffe = new ArrayList<DettTariffe>();
					for (int j = 0; j < jsaTmp.length(); j++) {
						JSONObject jsoTmp = jsaTmp.getJSONObject(j);
						DettTariffe dett = new DettTariffe();
						dett.setDtd(jsoTmp.getString("dtd").trim());
						dett.setDta(jsoTmp.getString("dta").trim());
						dett.setCons1(jsoTmp.getString("cons1").trim());
						dett.setCons2(jsoTmp.getString("cons2").trim());
						dett.setCons3(jsoTmp.getString("cons3").trim());
						dett.setCons4(jsoTmp.getString("cons4").trim());
						dett.setCons5(jsoTmp.getString("cons5").trim());
						dett.setTar1(jsoTmp.getString("tar1").trim());
						dett.setTar2(jsoTmp.getString("tar2").trim());
						dett.setTar3(jsoTmp.getString("tar3").trim());
						dett.setTar4(jsoTmp.getString("tar4").trim());
						dett.setTar5(jsoTmp.getString("tar5").trim());
						elencoTariffe.add(dett);
					}
					bol.setElencoTariffe(elencoTariffe);
					jsaTmp = jsO.getJSONArray("altre");
					ArrayList<AltreVoci> elencoAltreVoci = new ArrayList<AltreVoci>();
					for (int j = 0; j < jsaTmp.length(); j++) {
						JSONObject jsoTmp = jsaTmp.getJSONObject(j);
						AltreVoci av = new AltreVoci();
						av.setAliquota(jsoTmp.getString("aliquota").trim());
						av.setDescrav(jsoTmp.getString("descrav").trim());
						av.setImportav(jsoTmp.getString("importav").trim());
						elencoAltreVoci.add(av);
					}
					bol.setElencoAltreVoci(elencoAltreVoci);
					jsaTmp = jsO.getJSONArray("pag400");
					ArrayList<Pag400> elencoPag400 = new ArrayList<Pag400>();
					for (int j = 0; j < jsaTmp.length(); j++) {
						JSONObject jsoTmp = jsaTmp.getJSONObject(j);
						Pag400 pg4 = new Pag400();
						pg4.setDescrp(jsoTmp.getString("descrp").trim());
						pg4.setDtp(jsoTmp.getString("dtp").trim());
						pg4.setImpp(jsoTmp.getString("impp").trim());
						elencoPag400.add(pg4);
					}
					bol.setElencoPag400(elencoPag400);
					ArrayList<PagCC> elencoPagCC = new ArrayList<PagCC>();
					// The "pagcc" array is read only when getNotaCC() equals "S"; otherwise the
					// bill gets an empty list and the key may be absent.
					if (bol.getNotaCC().equals("S")) {
						jsaTmp = jsO.getJSONArray("pagcc");
						for (int j = 0; j < jsaTmp.length(); j++) {
							JSONObject jsoTmp = jsaTmp.getJSONObject(j);
							PagCC pg4 = new PagCC();
							pg4.setDescrcc(jsoTmp.getString("descrcc").trim());
							pg4.setDtcc(jsoTmp.getString("dtcc").trim());
							pg4.setImpcc(jsoTmp.getString("impcc").trim());
							elencoPagCC.add(pg4);
						}
					}
					bol.setElencoPagCC(elencoPagCC);
					// aggiunge tutti gli oggetti all'elenco finale
					elencoBollette.add(bol);
	    		}
				// Imposta la lista bollette in modo che le opzioni mostrate dipendano dalla piattaforma
				int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
						android.R.layout.simple_list_item_activated_1
						: android.R.layout.simple_list_item_1;
				// The adapter shows each Bolletta through its toString(), and it is set only after
				// every element has parsed.
				setListAdapter(new ArrayAdapter<Bolletta>(getActivity(), layout, elencoBollette));
	    	} catch (Exception e) {
				// Any parse error abandons the list: bills already added stay in elencoBollette,
				// but no adapter is set, so nothing is shown.
				e.printStackTrace();
				Toast.makeText(getActivity(), "Impossibile scaricare i dati.\nVerificare le credenziali inserite.", Toast.LENGTH_LONG).show();
			}
		}
	}														  


    @Override
    public void onStart() {
    	super.onStart();

        // Single-choice mode, which keeps the clicked row checked, is enabled only when the
        // fragment manager holds a fragment with id dati_h2o_fragment.
        if (getFragmentManager().findFragmentById(R.id.dati_h2o_fragment) != null) {
        	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        getListView().setFastScrollEnabled(true);
    }   
    
	/**
	 * The activity is told first, then the row is marked checked, which is only visible when
	 * single-choice mode was set in onStart.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	// Informa l'attività dell'elemento che è stato cliccato
		mCallback.OnBollettaSelected(position, elencoBollette);		
	// Imposta usato l'elemento cliccato	
		getListView().setItemChecked(position, true);
		getListView().setFastScrollEnabled(true);
	}

	
}
