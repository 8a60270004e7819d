/*
 * Shows a list of public functions built from three parallel resource arrays (titles,
 * descriptions, icons), and opens a matching activity when an entry is tapped. onResume reads the
 * saved username and the "usa_email" preference, and sets flgEmail when there is no username but
 * the email option is on and a Google account exists. For the first entry, selectItem uses un and
 * flgEmail to decide between opening the reports screen at once and first showing
 * DlgApriImpostazioni. The dialog's positive button stores "usa_email" and sets the flag, so the
 * next tap goes through.
 */
package it.san.smatApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ActFunzioniPubbliche extends ActionBarActivity
	implements DlgApriImpostazioni.NoticeDialogListener {
	/**
	 * Username read in onResume; selectItem compares it with "", so it has to be assigned before
	 * any tap, and onResume always runs before the list can be touched.
	 */
	String un;
	/**
	 * Reset on every resume, then set true by onResume (no username, usa_email on, at least one
	 * Google account) or by the dialog's positive button.
	 */
	Boolean flgEmail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_funzioni_pubbliche);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Context ctx = getApplicationContext();
		Resources res = ctx.getResources();
		String[] titoli = res.getStringArray(R.array.titolo_funzioni_pubbliche);
		String[] options = res.getStringArray(R.array.testo_funzioni_pubbliche);
		// The three arrays are read by the same position, so they must share their order and have
		// at least as many entries as the description array, whose length is the row count.
		TypedArray icons = res.obtainTypedArray(R.array.icone_funzioni_pubbliche);
		
		ListView lista = (ListView) findViewById(R.id.listaPub);
		lista.setAdapter(new ImageAndTextAdapter(ctx, R.layout.riga_pubbliche, options, titoli, icons));
		lista.setOnItemClickListener(new listaClickListener());
	}
	
	@Override
	protected void onResume(){
		flgEmail = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        /*Controllo se là è impostato un account utente; in mancanza, utilizzo un
        																provider*/
        String username = sharedPref.getString("username", "");
        un = username;
        
        Boolean usa_email = sharedPref.getBoolean("usa_email", false);
        // trim makes a username of only spaces count as missing here; the account lookup runs only
        // when the user has already agreed to use email.
        if(username.trim().equals("") && usa_email){
			//Se non c'e' nessun username uso l'email account
			//Dovrebbe essere il primo che trovo sulla lista "google"
			//ToDo: sistemare
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			// Only whether a Google account exists matters; no account data is read or stored.
			if (accounts.length > 0) {
				//Registro e account google
				flgEmail = true;
			}
		}
		super.onResume();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_funzioni_pubbliche, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items report true; anything else is passed to the superclass.
		boolean retVal = true;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_settings:
				intent = new Intent(this, ActPreferenze.class);		
				startActivity(intent);
				break;
			case R.id.action_about:
				intent = new Intent(this, InfoActivity.class);		
				startActivity(intent);
				break;
			default:
				retVal =  super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
	
	private class listaClickListener implements AdapterView.OnItemClickListener{
		@Override
		public  void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);		
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// L'utente accetta di usare la sua mail
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edt = sharedPrefs.edit();
	    edt.putBoolean("usa_email", true);
	    // apply writes in the background, so flgEmail is also set in memory and the next tap works
	    // without waiting for a new onResume.
	    edt.apply();
		
		flgEmail = true;
		
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Utente preme cancel ..no intent
		flgEmail = false;
	}
	
	private void selectItem(int position) {
		Intent intent;
		
		// Positions follow the order of the resource arrays; a position above 2 matches no case
		// and nothing happens.
		switch(position){
			case 0:
				// Example: un is "" and flgEmail is false, so the dialog is shown and no activity
				// starts; with flgEmail true the reports screen opens directly.
				if(un.equals("")){
					//comunicazioni pubbliche se l'utente non è loggato
					intent = new Intent(this, ActSegnalazioniPub.class);
					if(flgEmail){		
					//L'utente ha specificato di voler utilizzare la sua mail
					startActivity(intent);
					}
					else{
					//prima faccio inserire username e password in impostazioni
					DlgApriImpostazioni nuovo = new DlgApriImpostazioni();
					nuovo.show(getSupportFragmentManager(), "info");
					}
				}
				else{
					//comunicazioni se l'utente è loggato
					intent = new Intent(this, ActSegnalazioniPub.class);
					startActivity(intent);
					
				}
				break;
			case 1:
				//info acqua potabile
				intent = new Intent(this, ActQualitaH2O.class);
				startActivity(intent);
				break;
			case 2:
				//info distribuzione fontanelle
				intent = new Intent(this, MapsActivity.class);
				startActivity(intent);
				break;
		}		
		
	}
	
	/**
	 * Row adapter: the row count comes from the descriptions, getItem joins title and description
	 * as "title: text", and every item id is 0.
	 */
	public class ImageAndTextAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;
		private String[] mStrings;
		private TypedArray mIcons;
		private String[] mTitles;
		private int mViewResourceId;

		public ImageAndTextAdapter(Context ctx, int viewResourceId, String[] strings, String[] titles, TypedArray icons) {
			super(ctx, viewResourceId, strings);
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mStrings = strings;
			mTitles = titles;
			mIcons = icons;
			mViewResourceId = viewResourceId;
		}

		public int getCount() {
			return mStrings.length;
		}

		public String getItem(int position) {
			return mTitles[position] + ": " + mStrings[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView, so no row reuses an older
			// view.
			convertView = mInflater.inflate(mViewResourceId, null);

			ImageView iv = (ImageView)convertView.findViewById(R.id.icn_pub);
			iv.setImageDrawable(mIcons.getDrawable(position));

			TextView ttv = (TextView)convertView.findViewById(R.id.txt_titolo);
			ttv.setText(mTitles[position]);

			TextView tv = (TextView)convertView.findViewById(R.id.txt_descr);
			tv.setText(mStrings[position]);

			return convertView;
		}
	}
}
