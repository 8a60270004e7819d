// Stand-in for the Google Maps Android API (Google Play services): no tiles, the map's markers are listed as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mappa = new GoogleMap();

	public GoogleMap getMap() {
		return mappa;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView lista = new ListView(getActivity());
		mappa.vista = new ArrayAdapter<Marker>(getActivity(), android.R.layout.simple_list_item_1, mappa.marcatori);
		lista.setAdapter(mappa.vista);
		return lista;
	}
}
