package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.san.smatApp.db.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoricoTest extends ProvaSportello {
	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View riga(ListView lista, int i) {
		return lista.getAdapter().getView(i, null, lista);
	}

	@Test
	public void bolletteInHttpsEDettaglioDellaScelta() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActStoricoBollette b = avvia(ActStoricoBollette.class);
		ListFragment lista = (ListFragment) b.getSupportFragmentManager().findFragmentById(R.id.lista_bollette);
		assertEquals(2, lista.getListAdapter().getCount());
		lista.getListView().performItemClick(null, 0, 0);
		AlertDialog dettaglio = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Periodo 2026/2", shadowOf(dettaglio).getTitle().toString());
		String msg = ((TextView) dettaglio.findViewById(android.R.id.message)).getText().toString();
		assertTrue(msg, msg.contains("Saldo: \u20ac 58,02"));
		assertTrue(msg, msg.contains("Consumo: 62"));
		assertTrue(msg, msg.contains("Tariffe: [01/04/2026 30/09/2026]"));
		assertTrue(msg, msg.contains("Pagamenti in conto corrente: [Conto corrente di \u20ac 50,00 del 10/11/2026]"));
	}

	@Test
	public void storicoLettureDellUtenzaAttiva() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActStoricoLetture l = avvia(ActStoricoLetture.class);
		ListView lista = (ListView) l.findViewById(R.id.lista_letture);
		assertEquals(2, lista.getCount());
		assertEquals("Periodo: 01/04/2026 - 30/09/2026", testo(riga(lista, 0), R.id.txt_periodo));
		assertEquals("1250", testo(riga(lista, 0), R.id.txt_lettura));
		assertEquals("62", testo(riga(lista, 0), R.id.txt_consumo));
	}

	@Test
	public void depurazioneTipoBConOneriEIconeDelPagato() throws Exception {
		accedi(UTENTE, PASSWORD);
		ActStoricoDepurazione d = avvia(ActStoricoDepurazione.class);
		assertEquals("Rimborso della quota di depurazione non dovuta", testo(d.getWindow().getDecorView(), R.id.frase));
		assertEquals(View.VISIBLE, d.findViewById(R.id.ttl_oneri).getVisibility());
		ListView lista = (ListView) d.findViewById(R.id.lista_righe);
		int[] icone = {R.drawable.ic_pagato_s, R.drawable.ic_pagato_p, R.drawable.ic_pagato_n};
		for (int i = 0; i < 3; i++) {
			View r = riga(lista, i);
			assertEquals(icone[i], shadowOf(((ImageView) r.findViewById(R.id.pagato)).getDrawable()).getCreatedFromResId());
			assertEquals(View.VISIBLE, r.findViewById(R.id.rimborso).getVisibility());
		}
		assertEquals("25,30", testo(riga(lista, 0), R.id.rimborso));

		Database db = new Database(d, d);
		db.open();
		db.setUtenzaAssociata("100200301");
		db.close();
		d = avvia(ActStoricoDepurazione.class);
		assertEquals(View.GONE, d.findViewById(R.id.ttl_oneri).getVisibility());
		assertEquals(View.GONE, riga((ListView) d.findViewById(R.id.lista_righe), 0).findViewById(R.id.oneri).getVisibility());
	}
}
