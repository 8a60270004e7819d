/*
 * Shows an informational screen about changing the recapito. Its text is an HTML string resource
 * rendered into a TextView. Three button handlers lead elsewhere: the ActVerde screen, a fixed web
 * page opened outside the app, and MapsActivity started with a type code.
 */
package it.san.smatApp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Comune;

import java.util.ArrayList;

public class ActCambioRecapito extends ActionBarActivity {
	String utente;
	String pw;
    String user;
    private ArrayList<Comune> elencoComuni = new ArrayList<Comune>();
    Database db;
    private ProgressDialog m_progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cambio_recapito);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);

		TextView tv = (TextView)findViewById(R.id.txt_descr);
		// The string resource contains HTML markup, and Html.fromHtml turns it into styled text
		// before display.
		tv.setText(Html.fromHtml(getString(R.string.cambio_recapito)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_cambio_recapito, menu);
		return true;
	}
	
	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	            case R.id.action_about:
                    Intent intent = new Intent(this, InfoActivity.class);
                    startActivity(intent);
	                return true;
	            case android.R.id.home:
	                finish();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	}
	
	public void numeroVerde(View view){
		Intent intent = new Intent(this, ActVerde.class);
		startActivity(intent);
	}
	
	public void moduli(View view){
    	String url="http://www.acquedotto.example/moduli_cambio_recapito";
        // ACTION_VIEW with a web address hands the page to whichever installed app views such
        // addresses, so it opens outside this app.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
	}
	
	public void sportelli(View view){
    	Intent intent = new Intent(this, MapsActivity.class);
    	// MapsActivity receives the integer extra "tipo" as 3, and the value is interpreted there.
    	intent.putExtra("tipo", 3);
    	startActivity(intent);
	}
}
