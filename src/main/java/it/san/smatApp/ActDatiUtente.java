/*
 * Shows the logged-in user's profile from the local Database and a clickable list of all their
 * accounts (Utenza). onResume rebuilds everything on each return to the screen, so changes made in
 * ActDatiUtenza or ActAggiungi show up when the user comes back. Each row's view id is its index
 * in utenze, which the shared click listener uses to find the account and pass its fields as
 * extras to ActDatiUtenza.
 */
package it.san.smatApp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Utenza;

import java.util.ArrayList;

public class ActDatiUtente extends ActionBarActivity {
    private static final int RESULT_SETTINGS = 1;
	/**
	 * Kept in step with the rows of lst_utenze: entry i backs the TextView whose id is i.
	 */
	ArrayList<Utenza> utenze;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dati_utente);
		// Created once here and cleared, then refilled, on every onResume.
		utenze = new ArrayList<Utenza>();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Reloading here instead of in onCreate refreshes the data each time the screen becomes
	 * visible again.
	 */
	protected void onResume() {
		super.onResume();
		// Screen density turns the 5dp bottom padding into pixels: at density 2.0 that is 10 px.
		Float dpi=getResources().getDisplayMetrics().density;
		Database db;
		TextView txt;
		db=new Database(getApplicationContext(),this);
		db.open();
		Cursor cursore=db.getUtente();
		if(cursore.getCount()>0) {
			// sono nell'impostazione di utenza corrente
			cursore.moveToFirst();
			txt = (TextView) findViewById(R.id.txt_username);
			txt.setText(cursore.getString(cursore.getColumnIndex("username")));
			txt = (TextView) findViewById(R.id.txt_telefono);
			txt.setText(cursore.getString(cursore.getColumnIndex("phone"   )));
			txt = (TextView) findViewById(R.id.txt_email);
			txt.setText(cursore.getString(cursore.getColumnIndex("email" )));
			txt = (TextView) findViewById(R.id.txt_cf);
			txt.setText(cursore.getString(cursore.getColumnIndex("cf" )));
			txt = (TextView) findViewById(R.id.txt_amm);
			// An empty usertype shows "utente"; any other value, null included, shows
			// "amministratore".
			if("".equals(cursore.getString(cursore.getColumnIndex("usertype")))) {
				txt.setText("utente");
			} else {
				txt.setText("amministratore");
			}
			txt = (TextView) findViewById(R.id.txt_utenza_attiva);
			// The active account is found through the value stored in the user row's "logged"
			// column.
			txt.setText(db.getUtenza(cursore.getString(cursore.getColumnIndex("logged"))).toString());
			
		}
		cursore.close();
		cursore=db.getUtenze();
		LinearLayout myLista = (LinearLayout) findViewById(R.id.lst_utenze);
        // Without clearing, each resume would add a second copy of every row.
        myLista.removeAllViews();
        // gli id delle righe sono gli indici in utenze: la lista va ricostruita insieme alle viste
        utenze.clear();
        TextView vi;
		int ind=0;
		while (cursore.moveToNext()) {
			vi = new TextView(this);
			vi.setPadding(0, 0, 0, (int) ( 5.0f * dpi));
	        vi.setTextColor(getResources().getColor(R.color.blu_smat));
	        // setTextSize(float) uses scaled pixels (sp).
	        vi.setTextSize(14); // setting size
	        vi.setClickable(true);
	        vi.setOnClickListener(clickUtenza);
	        vi.setId(ind);
	        vi.setBackgroundResource(R.drawable.stati);
	        Utenza utx=new Utenza();
	        // Columns are passed in the order address, billHeader, controlCode, sendType.
	        utx.add(cursore.getString(cursore.getColumnIndex("address")), 
	        		cursore.getString(cursore.getColumnIndex("billHeader")), 
	        		cursore.getString(cursore.getColumnIndex("controlCode")), 
	        		cursore.getString(cursore.getColumnIndex("sendType")) );
	        utenze.add(utx);
	        vi.setText(utx.toString());
			myLista.addView(vi);
			ind++;
		}
		cursore.close();
		db.close();
	}
	
	/** Apre il dettaglio dell'utenza toccata */
	View.OnClickListener clickUtenza	= new View.OnClickListener() {
	    public void onClick(View v) {
	        Utenza ut=utenze.get(v.getId());
	        Intent intent = new Intent(ActDatiUtente.this, ActDatiUtenza.class);
	        intent.putExtra("cu"	    , ut.getCodice());
	        intent.putExtra("csi"		, ut.getControllo());
	        intent.putExtra("invio"	    , ut.getInvio());
	        intent.putExtra("indirizzo"	, ut.getIndirizzo());
	        startActivity(intent);
	    }
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_dati_utente, menu);
		return true;
	}
	
	/**
	 * Settings opens ActPreferenze with request code RESULT_SETTINGS, about opens InfoActivity,
	 * and the home arrow closes the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ritorno=true; 
	    int id = item.getItemId();
	    switch (id) {
	        case R.id.action_settings:
	        	Intent i = new Intent(this, ActPreferenze.class);
	        	startActivityForResult(i, RESULT_SETTINGS);
	            break;
	        case R.id.action_about:
	        	// apre la schermata info
	        	i = new Intent(this, InfoActivity.class);
	        	startActivity(i);
	            break;
	        case android.R.id.home:
				finish();
				break;
	        default:
		  	    ritorno=super.onOptionsItemSelected(item);
		  	    break;
	    }
	    return ritorno;
	}

	/** Apre la schermata per aggiungere un'utenza */
	public void aggiungi(View view) {
	    Intent intent = new Intent(this, ActAggiungi.class);
	    startActivity(intent);
	}

}
