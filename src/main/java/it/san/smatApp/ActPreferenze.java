/*
 * Hosts the Impostazioni preference fragment, which builds its screen from R.xml.preferences so
 * that changes land in the default shared preferences, where keys such as "usa_email" are read
 * elsewhere; the home arrow finishes the activity.
 */
package it.san.smatApp;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Impostazioni dell'app (R.xml.preferences): username, password e uso dell'e-mail dell'account.
 */
public class ActPreferenze extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_preferenze);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On recreation the fragment manager restores the fragment by itself, so adding it again
		// would stack a second copy over the first.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.preferenze, new Impostazioni()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class Impostazioni extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
