/*
 * Checks MainActivity's first start, which downloads the comuni into the Database, the activities
 * opened by its buttons, drawer list and options menu, the preference screen's keys, and that the
 * about item of each listed screen opens InfoActivity.
 */
package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.san.smatApp.db.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProgressDialog;

public class MainActivityTest extends ProvaSportello {
	@Test
	public void primoAvvioScaricaIComuniEApreLeFunzioni() throws Exception {
		MainActivity home = avvia(MainActivity.class);
		Database db = new Database(home, home);
		db.open();
		assertEquals(4, db.getComuni().getCount());
		db.close();
		// The progress dialog shown during the download must be closed once the tasks have
		// finished.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		// Buttons are clicked in layout order and prossima records each started class, so the
		// expected list also fixes their order.
		ViewGroup pulsanti = (ViewGroup) ((DrawerLayout) home.findViewById(R.id.drawer)).getChildAt(0);
		List<String> aperte = new ArrayList<String>();
		for (int i = 0; i < pulsanti.getChildCount(); i++) {
			pulsanti.getChildAt(i).performClick();
			aperte.add(prossima(home));
		}
		assertEquals(Arrays.asList(ActFunzioniPubbliche.class.getName(), ActFunzioniSportello.class.getName(),
				MapsActivity.class.getName(), ActLogin.class.getName(), InfoActivity.class.getName()), aperte);

		// The drawer list has four entries, clicked in order and matched against the expected
		// classes.
		ListView cassetto = (ListView) home.findViewById(R.id.left_drawer);
		List<String> cassetti = new ArrayList<String>();
		for (int i = 0; i < cassetto.getCount(); i++) {
			cassetto.performItemClick(null, i, 0);
			cassetti.add(prossima(home));
		}
		assertEquals(Arrays.asList(ActFunzioniPubbliche.class.getName(), ActFunzioniSportello.class.getName(),
				ActLogin.class.getName(), ActPreferenze.class.getName()), cassetti);

		// The two options-menu items must also reach preferences and info.
		shadowOf(home).clickMenuItem(R.id.action_settings);
		assertEquals(ActPreferenze.class.getName(), prossima(home));
		shadowOf(home).clickMenuItem(R.id.action_about);
		assertEquals(InfoActivity.class.getName(), prossima(home));
	}

	@Test
	public void conIComuniInArchivioNonScaricaDiNuovo() throws Exception {
		avvia(MainActivity.class);
		// A second start with the comuni already stored leaves the count at 4, so rows are not
		// added twice.
		MainActivity home = avvia(MainActivity.class);
		Database db = new Database(home, home);
		db.open();
		assertEquals(4, db.getComuni().getCount());
		db.close();
	}

	@Test
	public void impostazioniUsernamePasswordEUsoEmail() throws Exception {
		avvia(MainActivity.class);
		ActPreferenze pref = avvia(ActPreferenze.class);
		PreferenceFragment frg = (PreferenceFragment) pref.getFragmentManager().findFragmentById(R.id.preferenze);
		assertEquals("username", frg.findPreference("username").getKey());
		assertEquals("password", frg.findPreference("password").getKey());
		// The checkbox starts unchecked on a fresh store, and checking it writes true straight to
		// the default preferences.
		CheckBoxPreference usaEmail = (CheckBoxPreference) frg.findPreference("usa_email");
		assertFalse(usaEmail.isChecked());
		usaEmail.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(pref).getBoolean("usa_email", false));
	}

	@Test
	public void ogniVoceInfoApreLeInformazioni() throws Exception {
		InfoActivity info = avvia(InfoActivity.class);
		// The version text comes from the package's versionName.
		assertEquals("Sportello Acqua\nVersione 1.0", ((TextView) info.findViewById(R.id.txt_info)).getText().toString());

		List<Class<? extends Activity>> schermate = Arrays.asList(ActFunzioniPubbliche.class, ActFunzioniSportello.class,
				ActLogin.class, ActRegistra.class, ActSegnalazioniPub.class, ActDatiUtente.class, ActDatiUtenza.class,
				ActAggiungi.class, ActStoricoLetture.class, ActStoricoDepurazione.class, ActAutolettura.class,
				ActCessazione.class, ActVoltura.class, ActCambioRecapito.class);
		for (Class<? extends Activity> classe : schermate) {
			// Each screen is built on its own, without waiting for tasks, just to click its about
			// item; the simple class name is the assertion message, so a failure names the screen.
			Activity a = Robolectric.buildActivity(classe).setup().get();
			shadowOf(a).clickMenuItem(R.id.action_about);
			assertEquals(classe.getSimpleName(), InfoActivity.class.getName(), prossima(a));
		}
	}
}
