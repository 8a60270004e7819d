/*
 * Shows the list of comuni in a list fragment and reports taps to the host activity. On creation
 * it loads the comuni from the local database. If the table is empty and the network is up, it
 * downloads a JSON array instead, saves each entry and fills the list when the download ends. Both
 * paths fill the elencoComuni list behind the adapter, so a tapped row position indexes straight
 * into it. onAttach must run before any tap, since the click handler calls the listener it stores.
 */
package it.san.smatApp;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Comune;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrgListaComuni extends ListFragment {
	
    /**
     * Host activity seen through the listener interface; set in onAttach and used on each row tap.
     */
    OnFrgListaComuniSelectedListener mCallback;
	Database db;
	
	// The container Activity must implement this interface so the frag can deliver messages
	public interface OnFrgListaComuniSelectedListener {
	    /** Called when a list item is selected */
	    public void OnComuneSelected(int position, String icod, String iname);
	}
	
	/**
	 * Backing list for the adapter, so adapter positions and indices here stay aligned.
	 */
	private ArrayList<Comune> elencoComuni = new ArrayList<Comune>();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        // A host that does not implement the interface fails here, at attach time, with a
	        // message naming it, rather than on the first tap.
	        mCallback = (OnFrgListaComuniSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnFrgListaComuniSelectedListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new Database(getActivity().getApplicationContext(),getActivity());
        db.open();
        Cursor cursore = db.getComuni();
		// An empty table means nothing is stored yet, so the else branch fetches from the network.
		if(cursore.getCount()>0){
			while(cursore.moveToNext()) {
				// this comune is split into 11 circoscrizioni
				if(cursore.getString(cursore.getColumnIndex("codeIstat")).equals("001272")){
					for(int i=0;i<11;i++){
						Comune com = new Comune();
						com.setCodice(cursore.getString(cursore.getColumnIndex("codeIstat"))+Integer.toString(i+1));
						com.setNome(cursore.getString(cursore.getColumnIndex("name"))+" Circ. "+Integer.toString(i+1));
						com.setProv(cursore.getString(cursore.getColumnIndex("prov")));
						com.setLat(cursore.getString(cursore.getColumnIndex("latitude")));
						com.setLng(cursore.getString(cursore.getColumnIndex("longitude")));
						elencoComuni.add(com);
					}
				}else{
					Comune com = new Comune();
					com.setCodice(cursore.getString(cursore.getColumnIndex("codeIstat")));
					com.setNome(cursore.getString(cursore.getColumnIndex("name")));
					com.setProv(cursore.getString(cursore.getColumnIndex("prov")));
					com.setLat(cursore.getString(cursore.getColumnIndex("latitude")));
					com.setLng(cursore.getString(cursore.getColumnIndex("longitude")));
					elencoComuni.add(com);
				}
			}
			
			int layout;
			// From Honeycomb on, the activated layout can show the checked row highlighted; older
			// releases use the plain row.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				layout = android.R.layout.simple_list_item_activated_1;
			}else{
				layout = android.R.layout.simple_list_item_1;
			}
			ArrayAdapter<Comune> comuni = new ArrayAdapter<Comune>(
					getActivity(),
					layout,
					elencoComuni);
			
			setListAdapter(comuni);
		}else{
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// Without an active connection only a toast is shown and the list stays empty.
			if (networkInfo != null && networkInfo.isConnected()) {
				try {
					new ScaricaDati().execute(getString(R.string.URLComuni));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}else {
				Toast.makeText(getActivity().getApplicationContext(), "Connessione impossibile", Toast.LENGTH_SHORT).show();
			}
		}
		// Closed on both branches; the download path saves entries through salva instead of this
		// db.
		cursore.close();
		db.close();
	}
	
	public class ScaricaDati extends AsyncTask<String,Integer,String> {
		@Override
		protected String doInBackground(String... parametri) {
			HttpURLConnection urlConn = null;
		    BufferedInputStream buffer;
		    StringBuilder sb = new StringBuilder();
		    String riga;
		    
			try {
				URL url = new URL(parametri[0]);
				urlConn = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				buffer = new BufferedInputStream(urlConn.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(buffer));
				while((riga = bufferedReader.readLine()) != null){
					sb.append(riga);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (urlConn != null) urlConn.disconnect();
			return sb.toString();
		}
		
		@Override
		protected void onPostExecute(String result){
			try {
				JSONArray unJSONArray = new JSONArray(result);
				for(int i=0;i<unJSONArray.length();++i) {
					JSONObject oJSON = unJSONArray.getJSONObject(i);
					Comune com = new Comune();
					com.setCodice(oJSON.getString("istat"));
					com.setNome(oJSON.getString("nome"));
					com.setProv(oJSON.getString("prov"));
					com.setLat(oJSON.getString("lat"));
					com.setLng(oJSON.getString("lng"));
					elencoComuni.add(com);
					com.salva(getActivity().getApplicationContext(),getActivity());
				}
				
				int layout;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					layout = android.R.layout.simple_list_item_activated_1;
				}else{
					layout = android.R.layout.simple_list_item_1;
				}
				ArrayAdapter<Comune> comuni = new ArrayAdapter<Comune>(
						getActivity(),
						layout,
						elencoComuni);
				
				setListAdapter(comuni);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onStart() {
		super.onStart();
		// When in two-pane layout, set the listview to highlight the selected list item
	    // (We do this during onStart because at the point the listview is available.)
	    if (getFragmentManager().findFragmentById(R.id.dati_h2o_fragment) != null) {
	    	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
	    getListView().setFastScrollEnabled(true);
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the position with the code and name of the same entry; setItemChecked highlights
		// it only where a choice mode is set.
		mCallback.OnComuneSelected(position,elencoComuni.get(position).getCodice(),elencoComuni.get(position).getNome());
        getListView().setItemChecked(position, true);
        getListView().setFastScrollEnabled(true);
	}
}
