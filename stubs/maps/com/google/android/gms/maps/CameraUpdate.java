// Stand-in for the Google Maps Android API: a camera move, a new centre or a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng centro;
	final Float zoom;

	CameraUpdate(LatLng centro, Float zoom) {
		this.centro = centro;
		this.zoom = zoom;
	}
}
