// Stand-in for the Google Maps Android API.
package com.google.android.gms.maps.model;

public final class LatLng {
	final double latitude;
	final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
