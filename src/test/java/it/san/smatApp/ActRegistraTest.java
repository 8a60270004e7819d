/*
 * Exercises ActRegistra: the privacy toggles unlock the form, the three document links open
 * ActCondizioni, and a sent form is answered by a dialog whose text the tests compare; a
 * successful registration is confirmed by logging in with the new account.
 */
package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActRegistraTest extends ProvaSportello {
	/**
	 * Clicks every ToggleButton without an id among the siblings of the name field, which accepts
	 * the privacy terms; tgl_amm has an id and is left alone.
	 */
	private static void privacy(ActRegistra reg) {
		ViewGroup modulo = (ViewGroup) reg.findViewById(R.id.txt_nominativo).getParent();
		for (int i = 0; i < modulo.getChildCount(); i++) {
			if (modulo.getChildAt(i) instanceof ToggleButton && modulo.getChildAt(i).getId() == View.NO_ID) modulo.getChildAt(i).performClick();
		}
	}

	/**
	 * Fills the whole form with fixed data except the username and the e-mail confirmation, sends
	 * it, waits for the request and returns the latest dialog, which carries the outcome.
	 */
	private static AlertDialog registra(String username, String emailC) throws Exception {
		ActRegistra reg = avvia(ActRegistra.class);
		privacy(reg);
		scrivi(reg, R.id.txt_nominativo, "Anna Bianchi");
		scrivi(reg, R.id.txt_cfpiva, "BNCNNA80A41L219Y");
		scrivi(reg, R.id.txt_tel, "0110000002");
		scrivi(reg, R.id.txt_email, "anna@example.it");
		scrivi(reg, R.id.txt_emailC, emailC);
		scrivi(reg, R.id.txt_username, username);
		scrivi(reg, R.id.txt_pw, "segreta");
		scrivi(reg, R.id.txt_pwC, "segreta");
		reg.findViewById(R.id.invia).performClick();
		attendi();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String messaggio(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void privacyAbilitaICampiEIDocumentiSiAprono() throws Exception {
		ActRegistra reg = avvia(ActRegistra.class);
		assertFalse(reg.findViewById(R.id.txt_nominativo).isEnabled());
		assertEquals(View.GONE, reg.findViewById(R.id.invia).getVisibility());
		privacy(reg);
		assertTrue(reg.findViewById(R.id.txt_pwC).isEnabled());
		assertTrue(reg.findViewById(R.id.tgl_amm).isEnabled());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.invia).getVisibility());

		reg.leggiP(null);
		// ActCondizioni is built from the intent leggiP started, so the WebView's loaded URL
		// proves the "url" extra reaches the page; the other two links only check the extra.
		ActCondizioni pagina = Robolectric.buildActivity(ActCondizioni.class, shadowOf(reg).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/p.html", shadowOf((WebView) pagina.findViewById(R.id.pagina)).getLastLoadedUrl());
		reg.leggiCG(null);
		assertEquals("file:///android_asset/cg.html", shadowOf(reg).getNextStartedActivity().getStringExtra("url"));
		reg.leggiCP(null);
		assertEquals("file:///android_asset/cp.html", shadowOf(reg).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void registrazioneInviataPoiLoginRiesce() throws Exception {
		AlertDialog esito = registra("anna.b", "anna@example.it");
		assertEquals("Registrazione completata: ora puoi accedere come anna.b", messaggio(esito));
		assertTrue(accedi("anna.b", "segreta").isFinishing());
	}

	@Test
	public void datiMancantiODiversiNonPartono() throws Exception {
		// An e-mail confirmation that differs from the e-mail gets the same message as an empty
		// form.
		AlertDialog esito = registra("anna.b", "altra@example.it");
		assertTrue(messaggio(esito).startsWith("Inserire tutti i dati"));
		ActRegistra reg = avvia(ActRegistra.class);
		privacy(reg);
		reg.findViewById(R.id.invia).performClick();
		attendi();
		assertTrue(messaggio(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Inserire tutti i dati"));
		// After the message is acknowledged the send button stays visible, and the login with
		// anna.b must fail, showing that no account was created.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.invia).getVisibility());
		assertFalse(accedi("anna.b", "segreta").isFinishing());
	}

	@Test
	public void usernameGiaUsatoDaErroreDelServer() throws Exception {
		// UTENTE already exists on the test server, so the registration is refused and the
		// server's message becomes the dialog text.
		AlertDialog esito = registra(UTENTE, "anna@example.it");
		assertEquals("Username gi\u00e0 in uso", messaggio(esito));
	}
}
