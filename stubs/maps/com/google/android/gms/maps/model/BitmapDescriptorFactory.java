// Stand-in for the Google Maps Android API.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_GREEN = 120.0f;
	public static final float HUE_BLUE = 240.0f;
	public static final float HUE_VIOLET = 270.0f;
	public static final float HUE_MAGENTA = 300.0f;

	public static BitmapDescriptor defaultMarker(float tinta) {
		return new BitmapDescriptor(tinta);
	}
}
