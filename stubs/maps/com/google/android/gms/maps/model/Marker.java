// Stand-in for the Google Maps Android API: a marker shows as its title and snippet.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final MarkerOptions opzioni;
	private final GoogleMap mappa;

	public Marker(MarkerOptions opzioni, GoogleMap mappa) {
		this.opzioni = opzioni;
		this.mappa = mappa;
	}

	public void remove() {
		mappa.rimuovi(this);
	}

	@Override
	public String toString() {
		return opzioni.titolo + "\n" + opzioni.snippet;
	}
}
