package it.san.smatApp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Qualita' dell'acqua: l'elenco dei comuni (FrgListaComuni) e i dati del comune scelto (FrgDatiH2O),
 * affiancati se il layout li contiene entrambi, altrimenti uno al posto dell'altro.
 */
public class ActQualitaH2O extends ActionBarActivity
	implements FrgListaComuni.OnFrgListaComuniSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qualita_h2o);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// layout a un pannello: l'elenco va nel contenitore
		if (findViewById(R.id.contenitore) != null && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.contenitore, new FrgListaComuni()).commit();
		}
	}

	@Override
	public void OnComuneSelected(int position, String icod, String iname) {
		FrgDatiH2O dati = (FrgDatiH2O) getSupportFragmentManager().findFragmentById(R.id.dati_h2o_fragment);
		if (dati != null) {
			dati.updateDatiH2O(position, icod, iname);
		} else {
			FrgDatiH2O nuovo = new FrgDatiH2O();
			Bundle args = new Bundle();
			args.putInt(FrgDatiH2O.ARG_POSITION, position);
			args.putString(FrgDatiH2O.ARG_CODICE, icod);
			args.putString(FrgDatiH2O.ARG_NOME, iname);
			nuovo.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.contenitore, nuovo).addToBackStack(null).commit();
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
}
