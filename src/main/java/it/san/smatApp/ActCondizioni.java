/*
 * Opens a full-screen WebView on the address passed in the intent's "url" extra, and closes itself
 * when the action bar's home arrow is pressed.
 */
package it.san.smatApp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Mostra la pagina indicata dal parametro "url" (condizioni generali, del servizio, privacy).
 */
public class ActCondizioni extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_condizioni);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		WebView pagina = (WebView) findViewById(R.id.pagina);
		pagina.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
