/*
 * Drives ActLogin through ProvaSportello.accedi against the test server and checks, in the local
 * Database and the default preferences, what a successful login stores, what logout removes and
 * what a wrong password leaves behind.
 */
package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import it.san.smatApp.db.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ActLoginTest extends ProvaSportello {
	@Test
	public void loginScaricaUtenteEUtenzeLogoutLiCancella() throws Exception {
		ActLogin login = accedi(UTENTE, PASSWORD);
		// A finishing login screen is the sign of success; a failed login keeps it open.
		assertTrue(login.isFinishing());
		Database db = new Database(login.getApplicationContext(), login);
		db.open();
		Cursor c = db.getUtente();
		c.moveToFirst();
		assertEquals("Mario Rossi", c.getString(c.getColumnIndex("username")));
		assertEquals("100200300", c.getString(c.getColumnIndex("logged")));
		assertEquals(2, db.getUtenze().getCount());

		// Opened again with a stored user, the screen shows the logout panel with the username
		// instead of the login form.
		login = avvia(ActLogin.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.logout).getVisibility());
		assertEquals(UTENTE, ((TextView) login.findViewById(R.id.logout_username)).getText().toString());
		login.btnLogout(null);
		assertEquals(0, db.getUtente().getCount());
		assertEquals(0, db.getUtenze().getCount());
		// The default here is null, so this passes only if logout writes an empty username rather
		// than removing the key.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
		db.close();
	}

	@Test
	public void passwordErrataDaErroreSenzaUtente() throws Exception {
		ActLogin login = accedi(UTENTE, "sbagliata");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore"));
		Database db = new Database(login.getApplicationContext(), login);
		db.open();
		assertEquals(0, db.getUtente().getCount());
		db.close();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
	}
}
