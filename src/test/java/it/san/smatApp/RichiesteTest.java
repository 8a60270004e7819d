package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RichiesteTest extends ProvaSportello {
	@Test
	public void autoletturaSullUtenzaAttivaPoiNelloStorico() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActAutolettura a = avvia(ActAutolettura.class);
		assertEquals("Mario Rossi", testo(a, R.id.txt_nome));
		assertEquals("100200300 Via Po 10, Torino", ((Spinner) a.findViewById(R.id.txt_utenza)).getSelectedItem().toString());
		a.findViewById(R.id.txt_data).performClick();
		attendi();
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		data.updateDate(2026, 11, 15);
		data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi();
		assertEquals("15/12/2026", testo(a, R.id.txt_data));
		scrivi(a, R.id.txt_lettura, "1300");
		a.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals("Autolettura registrata: 1300", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		ListView letture = (ListView) avvia(ActStoricoLetture.class).findViewById(R.id.lista_letture);
		View riga = letture.getAdapter().getView(0, null, letture);
		assertEquals("1300", ((TextView) riga.findViewById(R.id.txt_lettura)).getText().toString());
		assertEquals("50", ((TextView) riga.findViewById(R.id.txt_consumo)).getText().toString());
	}

	@Test
	public void cessazioneSoloConLaDichiarazione() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActCessazione c = avvia(ActCessazione.class);
		View invia = c.findViewById(R.id.invia);
		CheckBox dichiarazione = (CheckBox) c.findViewById(R.id.chk_sottoscritto);
		assertFalse(invia.isEnabled());
		dichiarazione.performClick();
		assertTrue(invia.isEnabled());
		assertEquals(c.getResources().getColor(R.color.blu_smat), ((TextView) invia).getCurrentTextColor());
		dichiarazione.performClick();
		assertFalse(invia.isEnabled());
		dichiarazione.performClick();
		for (int id : new int[]{R.id.txt_lettura, R.id.txt_data, R.id.txt_ft_nome, R.id.txt_ft_cognome, R.id.txt_ft_indirizzo, R.id.txt_ft_comune, R.id.txt_ft_cap}) {
			scrivi(c, id, "1");
		}
		invia.performClick();
		attendi();
		assertEquals("Richiesta registrata con il numero 1", ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
	}

	@Test
	public void cessazioneSenzaUtenzaMostraLErrore() throws Exception {
		ActCessazione c = avvia(ActCessazione.class);
		c.findViewById(R.id.chk_sottoscritto).performClick();
		c.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore del server\njava.lang.NullPointerException"));
		assertTrue(c.isFinishing());
	}

	@Test
	public void volturaMostraLeSezioniEInvia() throws Exception {
		accedi(UTENTE, PASSWORD);
		avvia(MainActivity.class);
		ActVoltura v = avvia(ActVoltura.class);
		assertEquals("Mario Rossi", testo(v, R.id.nominativo));
		v.findViewById(R.id.int_altro).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.altra_tipologia).getVisibility());
		v.findViewById(R.id.int_inquilina).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.altra_tipologia).getVisibility());
		v.findViewById(R.id.dest_domestico_promiscuo).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.hns_domestico_promiscuo).getVisibility());
		v.findViewById(R.id.dest_commerciale).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.hns_domestico_promiscuo).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.hns_commerciale).getVisibility());
		v.findViewById(R.id.dest_agricolo).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.hns_commerciale).getVisibility());
		scrivi(v, R.id.indirizzo, "Via Po 10");
		v.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals("Richiesta registrata con il numero 1", ShadowToast.getTextOfLatestToast());

		v = avvia(ActVoltura.class);
		v.findViewById(R.id.int_altro).performClick();
		scrivi(v, R.id.indirizzo, "Via Po 10");
		v.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals("Errore del server\nManca il dato destinazione", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cambioRecapitoNumeroVerdeModuliESportelli() throws Exception {
		ActCambioRecapito r = avvia(ActCambioRecapito.class);
		assertTrue(testo(r, R.id.txt_descr).startsWith("Cambio del recapito delle bollette"));

		r.numeroVerde(null);
		ActVerde verde = Robolectric.buildActivity(ActVerde.class, shadowOf(r).getNextStartedActivity()).setup().get();
		assertEquals("800 000 000", testo(verde, R.id.txt_verde));
		((ViewGroup) verde.findViewById(R.id.txt_verde).getParent()).getChildAt(1).performClick();
		Intent chiamata = shadowOf(verde).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, chiamata.getAction());
		assertEquals("800 000 000", chiamata.getData().getSchemeSpecificPart());

		r.moduli(null);
		Intent moduli = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, moduli.getAction());
		assertEquals("http://www.acquedotto.example/moduli_cambio_recapito", moduli.getDataString());

		r.sportelli(null);
		MapsActivity sedi = Robolectric.buildActivity(MapsActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		attendi();
		assertEquals("Sedi SMAT", sedi.getSupportActionBar().getTitle());
	}
}
