package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import it.san.smatApp.db.Database;
import it.san.smatApp.misc.Utenza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerSmat;

public class SportelloTest extends ProvaSportello {
	private static Database db() {
		Database db = new Database(RuntimeEnvironment.getApplication(), null);
		db.open();
		return db;
	}

	/** The account's detail screen as the user data screen opens it, on its row "riga". */
	private static ActDatiUtenza dettaglio(int riga) throws Exception {
		ActDatiUtente du = avvia(ActDatiUtente.class);
		((LinearLayout) du.findViewById(R.id.lst_utenze)).getChildAt(riga).performClick();
		return Robolectric.buildActivity(ActDatiUtenza.class, shadowOf(du).getNextStartedActivity()).setup().get();
	}

	@Test
	public void sportelloMostraUtenteEApreLeNoveFunzioni() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActFunzioniSportello sol = avvia(ActFunzioniSportello.class);
		assertEquals("Benvenuto Mario Rossi", testo(sol, R.id.utente));
		assertEquals("Utenza attiva: 100200300 Via Po 10, Torino", testo(sol, R.id.utenzaAttiva));
		ListView lista = (ListView) sol.findViewById(R.id.listaSoL);
		List<String> aperte = new ArrayList<String>();
		for (int i = 0; i < lista.getCount(); i++) {
			lista.performItemClick(null, i, 0);
			Intent intent = shadowOf(sol).getNextStartedActivity();
			assertEquals("100200300", intent.getStringExtra("utenza"));
			aperte.add(intent.getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(".ActDatiUtente", ".ActStoricoBollette", ".ActStoricoLetture", ".ActStoricoDepurazione",
				".ActAutolettura", ".ActSegnalazioniPub", ".ActCessazione", ".ActVoltura", ".ActCambioRecapito"), aperte);

		ActSegnalazioniPub segn = avvia(ActSegnalazioniPub.class);
		assertEquals("mario.rossi@example.it", testo(segn, R.id.txt_email));
		assertEquals(4, ((Spinner) segn.findViewById(R.id.txt_comune)).getCount());
	}

	@Test
	public void senzaLoginLoSportelloChiedeDiAccedere() throws Exception {
		ActFunzioniSportello sol = avvia(ActFunzioniSportello.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi();
		assertEquals(ActLogin.class.getName(), prossima(sol));

		((ListView) sol.findViewById(R.id.listaSoL)).performItemClick(null, 1, 0);
		attendi();
		assertNull(shadowOf(sol).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		attendi();
		assertTrue(sol.isFinishing());
	}

	@Test
	public void datiUtenteConLeUtenze() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActDatiUtente du = avvia(ActDatiUtente.class);
		assertEquals("Mario Rossi", testo(du, R.id.txt_username));
		assertEquals("utente", testo(du, R.id.txt_amm));
		assertEquals("100200300 Via Po 10, Torino", testo(du, R.id.txt_utenza_attiva));
		LinearLayout righe = (LinearLayout) du.findViewById(R.id.lst_utenze);
		assertEquals(2, righe.getChildCount());
		righe.getChildAt(1).performClick();
		Intent intent = shadowOf(du).getNextStartedActivity();
		assertEquals("100200301", intent.getStringExtra("cu"));
		assertEquals("8830", intent.getStringExtra("csi"));
		du.aggiungi(null);
		assertEquals(ActAggiungi.class.getName(), prossima(du));
	}

	@Test
	public void dettaglioUtenzaSceltaComeAttivaEInvioAggiornato() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActDatiUtenza d = dettaglio(1);
		assertEquals("Corso Francia 5, Rivoli", testo(d, R.id.txt_indirizzo));
		assertEquals("S", testo(d, R.id.txt_invio));
		d.scegli(null);
		assertEquals("Utenza aggiornata correttamente", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		Database db = db();
		Cursor c = db.getUtente();
		c.moveToFirst();
		assertEquals("100200301", c.getString(c.getColumnIndex("logged")));
		db.close();

		d = dettaglio(1);
		((Spinner) d.findViewById(R.id.txt_tipo)).setSelection(1);
		d.findViewById(R.id.inviaNU).performClick();
		attendi();
		assertEquals("Tipo di invio aggiornato", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		accedi(UTENTE, PASSWORD);
		db = db();
		assertEquals("A", db.getUtenza("100200301").getInvio());
		db.close();
	}

	@Test
	public void aggiornamentoConServerIrraggiungibileLasciaLoSchermoUsabile() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActDatiUtenza d = dettaglio(0);
		ServerSmat.ferma();
		d.findViewById(R.id.inviaNU).performClick();
		attendi();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ko\n"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.inviaNU).getVisibility());
	}

	@Test
	public void aggiungiUtenzaLiberaPoiGiaAssociata() throws Exception {
		accedi(UTENTE, PASSWORD);
		for (String atteso : new String[]{"Utenza associata", "ko\nUtenza non trovata o gi\u00e0 associata"}) {
			ActAggiungi ag = avvia(ActAggiungi.class);
			scrivi(ag, R.id.txt_cu, "100200302");
			scrivi(ag, R.id.txt_csi, "7731");
			((Spinner) ag.findViewById(R.id.txt_tipo)).setSelection(2);
			ag.findViewById(R.id.inviaNU).performClick();
			attendi();
			assertEquals(atteso, ShadowToast.getTextOfLatestToast());
		}
		Database db = db();
		Utenza nuova = db.getUtenza("100200302");
		assertEquals("Via Roma 3, Chieri", nuova.getIndirizzo());
		assertEquals("S", nuova.getInvio());
		db.close();
	}
}
