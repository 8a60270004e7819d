/*
 * Fills the info text with the app name and the package's versionName, read from the package
 * manager, and closes on the home arrow.
 */
package it.san.smatApp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Schermata informazioni: nome e versione dell'app.
 */
public class InfoActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// If the package lookup fails, versione keeps this empty value and the text ends with
		// "Versione " followed by nothing; the tests expect "Sportello Acqua\nVersione 1.0".
		String versione = "";
		try {
			versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tv = (TextView) findViewById(R.id.txt_info);
		tv.setText(getString(R.string.app_name) + "\nVersione " + versione);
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
