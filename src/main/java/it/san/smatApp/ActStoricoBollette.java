/*
 * Shows the bill list laid out by R.layout.act_storico_bollette and, when the list reports a tap
 * through OnBollettaSelected, opens a dialog with the chosen bill's amounts, dates, readings and
 * item lists; the home arrow closes the screen.
 */
package it.san.smatApp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import it.san.smatApp.misc.Bolletta;

import java.util.ArrayList;

/**
 * Bollette dell'utenza attiva (FrgListaBollette); toccandone una se ne vede il dettaglio.
 */
public class ActStoricoBollette extends ActionBarActivity
	implements FrgListaBollette.OnFrgListaBolletteSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_storico_bollette);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void OnBollettaSelected(int position, ArrayList<Bolletta> elencoBollette) {
		Bolletta bol = elencoBollette.get(position);
		StringBuilder sb = new StringBuilder();
		// Each value is appended exactly as its getter returns it, so a null field shows as the
		// text "null" and the four list fields appear in their toString form.
		sb.append("Importo: \u20ac ").append(bol.getImporto())
		  .append("\nImponibile: \u20ac ").append(bol.getImp())
		  .append("\nNon imponibile: \u20ac ").append(bol.getNonimp())
		  .append("\nIVA: \u20ac ").append(bol.getIva())
		  .append("\nDa pagare: \u20ac ").append(bol.getImppagare())
		  .append("\nPagato: \u20ac ").append(bol.getImppagato())
		  .append("\nSaldo: \u20ac ").append(bol.getSaldo())
		  .append("\nEmessa il ").append(bol.getDataemiss())
		  .append(", scadenza ").append(bol.getDatascad())
		  .append("\nStato: ").append(bol.getStato())
		  .append("\nLettura attuale: ").append(bol.getLettattuale()).append(" del ").append(bol.getDatalett())
		  .append("\nLettura precedente: ").append(bol.getLettprec()).append(" del ").append(bol.getDatalettprec())
		  .append("\nConsumo: ").append(bol.getConsumo())
		  .append("\nTariffe: ").append(bol.getElencoTariffe())
		  .append("\nAltre voci: ").append(bol.getElencoAltreVoci())
		  .append("\nPagamenti: ").append(bol.getElencoPag400())
		  .append("\nPagamenti in conto corrente: ").append(bol.getElencoPagCC());

		// The dialog is built on this activity and titled with the bill's period; the "Chiudi"
		// button has no listener, so pressing it only dismisses the dialog.
		AlertDialog.Builder dettaglio = new AlertDialog.Builder(this);
		dettaglio.setTitle("Periodo " + bol.getPeriodo());
		dettaglio.setMessage(sb.toString());
		dettaglio.setPositiveButton("Chiudi", null);
		dettaglio.show();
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
