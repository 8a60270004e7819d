/*
 * Shows the toll-free number screen and, through chiama, hands R.string.numero_verde to the
 * phone's dialer; the home arrow finishes the activity.
 */
package it.san.smatApp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

/**
 * Mostra il numero verde (R.string.numero_verde) e lo passa al telefono per chiamarlo.
 */
public class ActVerde extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_verde);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	public void chiama(View view) {
		// ACTION_DIAL only opens the dialer with the number filled in, so the user still confirms
		// the call and no call permission is needed; the View argument is not used.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getString(R.string.numero_verde), null));
		startActivity(intent);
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
