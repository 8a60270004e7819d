// Stand-in for the Google Maps Android API.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng posizione;
	String titolo;
	String snippet;
	BitmapDescriptor icona;

	public MarkerOptions position(LatLng posizione) {
		this.posizione = posizione;
		return this;
	}

	public MarkerOptions title(String titolo) {
		this.titolo = titolo;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icona) {
		this.icona = icona;
		return this;
	}
}
