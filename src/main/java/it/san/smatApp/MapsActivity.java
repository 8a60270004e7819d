/*
 * Shows a map centred on the device's position and overlays markers for one of four categories,
 * chosen by the integer tipo from the launching intent or from the action bar menu. onCreate
 * registers for location fixes, places the "Tu sei qui" marker, picks the category's URL and
 * starts a ScaricaDati task. The task reads the URL body on a background thread. Its onPostExecute
 * then parses that body as a JSON array on the UI thread, adds one coloured marker per element
 * according to tipo, and dismisses the shared progress dialog. The fields map, qui, seiQui, tipo
 * and progress are shared between the activity callbacks and the task.
 */
package it.san.smatApp;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives position fixes as a LocationListener and marker info-window clicks, and wires both to
 * the same map.
 */
public class MapsActivity extends ActionBarActivity implements LocationListener, GoogleMap.OnInfoWindowClickListener {
	/**
	 * Category selector: 1 toretti, 2 punti acqua, 3 sedi, 4 comuni. ScaricaDati reads it when its
	 * results arrive, not when the download starts, so the value current at that moment decides
	 * how markers are drawn.
	 */
	private int tipo = 1;
	private LocationManager locationManager;
	private String provider;
	private GoogleMap map;
	/**
	 * Fallback centre used until a fix arrives; it is both the camera target and the position of
	 * seiQui.
	 */
	private LatLng qui = new LatLng(45.077566, 7.687597);
	/**
	 * The single "you are here" marker: it is replaced on every fix and re-added after each
	 * map.clear().
	 */
	Marker seiQui;
	private String tipi;
	/**
	 * Dialog shown for each download; it is dismissed in onPostExecute, or at once when there is
	 * no connection.
	 */
	ProgressDialog progress = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Ottiene i parametri con i quali e' stato richiesto il file
		// Usa quelli come tipo di visualizzazione
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_maps);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	
		// usa la Location Manager
		// per rilevare la posizione corrente e mettercisi in centro
	   	try {
	   		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	   		// creo criterio per la ricerca
		    Criteria criteria = new Criteria();
		    // Passing false lets getBestProvider return a provider even if it is disabled.
		    provider = locationManager.getBestProvider(criteria, false);
		    Location location = locationManager.getLastKnownLocation(provider);
		    // Updates at most every 400 ms and only after a move of at least 1 metre.
		    locationManager.requestLocationUpdates(provider, 400, 1, this);
		    if(location!=null)
		    	onLocationChanged(location);
		    else
		    	qui = new LatLng(45.077566,7.687597);
		} catch(Exception e) {
	    	// ignore
	    }
		
	   	// una volta ricevuta la posizione,
	   	// visualizziamoci sopra un simbolo specifico e
	   	// centriamoci la mappa
	   	
	   	try {
			SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			map = mf.getMap();
			seiQui = map.addMarker(new MarkerOptions()
			.position(qui)
			.title("Tu sei qui")
			.snippet("questa è la tua posizione"));
			map.moveCamera(CameraUpdateFactory.newLatLng(qui));
			// Animates to zoom 15 over 2000 ms; the switch below may start another zoom animation.
			map.animateCamera(CameraUpdateFactory.zoomTo(15),2000,null);
			map.setOnInfoWindowClickListener(this);
	   	} catch(Exception e) {
	   		// ignore
	    }
		
	   	// scarichiamo i dati del tipo richiesto,
	    // visualizziamoli quindi sulla mappa corrente

		Bundle extras = getIntent().getExtras();
		// With extras present but no "tipo" key, getInt returns 0, which matches no case and
		// leaves urladdr empty.
		if (extras==null) 
			tipo=1; // Toretti
		else
			tipo = extras.getInt("tipo");
		String urladdr = "";

		// Each case sets the title, the resource URL and a zoom level: 15 for toretti, 12 for
		// water points, 8 for sedi and comuni.
		switch (tipo){
		case 1:
			tipi = "Toretti";
			getSupportActionBar().setTitle(tipi);
			urladdr = getString(R.string.URLToretti);
			map.animateCamera(CameraUpdateFactory.zoomTo(15),2000,null);
			break;
		case 2:
			tipi = "Punti Acqua";
			getSupportActionBar().setTitle(tipi);
			urladdr = getString(R.string.URLPuntiH2O);
			map.animateCamera(CameraUpdateFactory.zoomTo(12),2000,null);
			break;
		case 3: 
			tipi = "Sedi SMAT";
			getSupportActionBar().setTitle(tipi);
			urladdr = getString(R.string.URLSedi);	
			map.animateCamera(CameraUpdateFactory.zoomTo(8),2000,null);
			break;
		case 4:
			tipi = "Comuni serviti";
			getSupportActionBar().setTitle(tipi);
			urladdr = getString(R.string.URLComuni);
			map.animateCamera(CameraUpdateFactory.zoomTo(8),2000,null);
			break;
		default:
			break;
		}
		
		// The dialog is shown before the connectivity check. onPostExecute dismisses it once the
		// download ends; without a connection it is dismissed at once.
		progress = ProgressDialog.show(this, "", 
				"Carico i dati per " + tipi, true);
		ConnectivityManager connMgr = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo may return null when no network is active, hence the null check
		// before isConnected.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			// fetch data
			try {
				new ScaricaDati().execute(urladdr);
			} catch(Exception ex){
				ex.printStackTrace();
			}
		} else progress.dismiss();
	
		// Sets the framework's cached permanent-menu-key flag to false through reflection, so the
		// action bar shows its overflow button even on devices with a hardware menu key; any
		// failure is only logged.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps_actions, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every item handled here; the default case replaces it with the
		// superclass's answer.
		boolean b = true;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is read once, before the switch, and is shared by all download cases.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int id = item.getItemId();
		switch(id) {
		case android.R.id.home: {
			// The up/home button simply closes the activity.
			finish();
			break;
		}
		case R.id.action_toretti: {
			// toretti
			tipo = 1;			
			tipi = "Toretti";
			getSupportActionBar().setTitle(tipi);
			String text = "Carico i toretti...";
			progress = ProgressDialog.show(this, "", text, true);
			// clear() removes the previous category's markers and also seiQui, which is why seiQui
			// is re-added straight after.
			map.clear();
			seiQui = map.addMarker(new MarkerOptions()
			.position(qui)
			.title("Tu sei qui")
			.snippet("questa è la tua posizione"));
			map.moveCamera(CameraUpdateFactory.newLatLng(qui));
			map.animateCamera(CameraUpdateFactory.zoomTo(15),2000,null);
			// scarica i dati
			if (networkInfo != null && networkInfo.isConnected()) {
	            try {
					new ScaricaDati().execute(getString(R.string.URLToretti));
				} catch(Exception ex){
					ex.printStackTrace();
				}
	        } else progress.dismiss();
			break;
		}
		case R.id.action_puntih2o: {
			// punti acqua
			tipo = 2;
			tipi = "Punti acqua";
			getSupportActionBar().setTitle(tipi);
			String text = "Carico i punti acqua...";
			progress = ProgressDialog.show(this, "", text, true);
		
			map.clear();
			seiQui = map.addMarker(new MarkerOptions()
			.position(qui)
			.title("Tu sei qui")
			.snippet("questa è la tua posizione"));
			map.moveCamera(CameraUpdateFactory.newLatLng(qui));
			map.animateCamera(CameraUpdateFactory.zoomTo(12),2000,null);
			// scarica i dati
			if (networkInfo != null && networkInfo.isConnected()) {
	            try {
					new ScaricaDati().execute(getString(R.string.URLPuntiH2O));
				} catch(Exception ex){
					ex.printStackTrace();
				}
	        } else progress.dismiss();
			break;
		}
		case R.id.action_sedi: {
			// sedi
			tipo = 3;
			tipi = "Sedi SMAT";
			String text = "Carico le sedi SMAT...";
			getSupportActionBar().setTitle(tipi);
			progress = ProgressDialog.show(this, "", text, true);
			
			map.clear();
			seiQui = map.addMarker(new MarkerOptions()
			.position(qui)
			.title("Tu sei qui")
			.snippet("questa è la tua posizione"));
			map.moveCamera(CameraUpdateFactory.newLatLng(qui));
			// Uses zoom 10 for sedi, while onCreate uses 8 for the same category.
			map.animateCamera(CameraUpdateFactory.zoomTo(10),2000,null);
			// scarica i dati
			if (networkInfo != null && networkInfo.isConnected()) {
	            try {
					new ScaricaDati().execute(getString(R.string.URLSedi));
				} catch(Exception ex){
					ex.printStackTrace();
				}
	        } else progress.dismiss();
			
			break;
		}
		case R.id.action_comuni: {
			// comuni
			tipo = 4;
			tipi = "Comuni serviti";
			getSupportActionBar().setTitle(tipi);
			String text = "Carico i comuni serviti...";
			progress = ProgressDialog.show(this, "", text, true);
			
			map.clear();
			seiQui = map.addMarker(new MarkerOptions()
			.position(qui)
			.title("Tu sei qui")
			.snippet("questa è la tua posizione"));
			map.moveCamera(CameraUpdateFactory.newLatLng(qui));
			map.animateCamera(CameraUpdateFactory.zoomTo(8),2000,null);
			// scarica i dati
			if (networkInfo != null && networkInfo.isConnected()) {
	            try {
					new ScaricaDati().execute(getString(R.string.URLComuni));
				} catch(Exception ex){
					ex.printStackTrace();
				}
	        } else progress.dismiss();
			break;
		}
		default: {
			// Items not handled above go to the superclass.
			b = super.onOptionsItemSelected(item);
		}
		}
		
		return b;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Re-registers with the same 400 ms / 1 m limits; this pairs with removeUpdates in
	    // onPause.
	    locationManager.requestLocationUpdates(provider, 400, 1, this);
	}

    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
       locationManager.removeUpdates(this);
    }
    
    @Override
	public void onLocationChanged(Location location) {
		// Casting to float rounds the coordinates: near 45 degrees a float step is 2^-18, about
		// 3.8e-6 degrees, roughly 0.4 m.
		float lat = (float) location.getLatitude();
		float lng = (float) location.getLongitude();
		qui = new LatLng(lat,lng);
		// The old marker is removed before the new one is added, so only one position marker
		// exists.
		seiQui.remove();
		seiQui = map.addMarker(new MarkerOptions()
		.position(qui)
		.title("Tu sei qui")
		.snippet("questa è la tua posizione"));
		// Recentres without animation on every fix, so the map follows the device.
		map.moveCamera(CameraUpdateFactory.newLatLng(qui));
	}

	/**
	 * Downloads the body of the URL given as the first parameter and hands it to onPostExecute as
	 * one string.
	 */
	public class ScaricaDati extends AsyncTask<String,Integer,String> {
		@Override
		protected String doInBackground(String... parametri){
			HttpURLConnection urlConn = null;
			StringBuilder risultato = new StringBuilder();
			try {
				URL url = new URL(parametri[0]);
				urlConn = (HttpURLConnection) url.openConnection();
			} catch(Exception e) {
				e.printStackTrace();
			}
			// If openConnection failed, urlConn is null and the call below throws. That exception
			// is caught, and an empty string is returned.
			try {
				InputStream input = new BufferedInputStream
						(urlConn.getInputStream());
				BufferedReader reader = new BufferedReader
						(new InputStreamReader(input));
				String linea = "";
				// readLine drops line breaks and lines are joined with nothing in between. The
				// JSON still parses when breaks fall only between tokens.
				while((linea = reader.readLine())!=null) {
					risultato.append(linea);
				}				
				return risultato.toString();
			}catch(Exception e){
				e.printStackTrace();
			} finally {
				// Disconnects on both success and failure.
				if (urlConn != null) urlConn.disconnect();
			}
			// Reached only after an exception, returning whatever was read so far, possibly "".
			return risultato.toString();		
		}
		@Override
		protected void onPostExecute(String risultato){
			try {
				// Expects a top-level array of objects. An empty or malformed body throws here and
				// ends in the toast.
				JSONArray lista = new JSONArray(risultato);
				for (int i=0; i<lista.length(); i++) {
					JSONObject punto = lista.getJSONObject(i);
					// The raw text of lat and lng is used for the snippet; getString also returns
					// numbers as text.
					String lati = punto.getString("lat");
					String lngi = punto.getString("lng");
					// Fields differ by category: id for 1 and 2, comune and indirizzo for 3, nome
					// for 4. A missing key throws, which stops the loop but keeps the markers
					// already added.
					switch (tipo){
					case 1:
						map.addMarker(new MarkerOptions()
						.position(new LatLng(punto.getDouble("lat"),punto.getDouble("lng")))
						.title("Toretto " + punto.getString("id"))
						.snippet(lati + " - " + lngi)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
						break;
					case 2:
						map.addMarker(new MarkerOptions()
						.position(new LatLng(punto.getDouble("lat"),punto.getDouble("lng")))
						.title("Punto acqua " + punto.getString("id"))
						.snippet(lati + " - " + lngi)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
						break;
					case 3:
						map.addMarker(new MarkerOptions()
						.position(new LatLng(punto.getDouble("lat"),punto.getDouble("lng")))
						.title(punto.getString("comune"))
						.snippet(punto.getString("indirizzo"))
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
						break;
					case 4:
						map.addMarker(new MarkerOptions()
						.position(new LatLng(punto.getDouble("lat"),punto.getDouble("lng")))
						.title("Comune di " + punto.getString("nome"))
						.snippet(lati + " - " + lngi)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));
						break;
					default:
						break;
					}
				}
				// Dismissed only after every element has been drawn.
				progress.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "Impossibile scaricare i dati.", Toast.LENGTH_SHORT).show();
			}			
		}		
	}
	
	@Override
    public void onInfoWindowClick(Marker marker) {
    }
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
