// Stand-in for the Google Maps Android API: a marker's colour, as a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final float tinta;

	BitmapDescriptor(float tinta) {
		this.tinta = tinta;
	}
}
