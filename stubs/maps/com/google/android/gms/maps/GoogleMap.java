// Stand-in for the Google Maps Android API: keeps the markers and the camera, draws nothing.
package com.google.android.gms.maps;

import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
	final ArrayList<Marker> marcatori = new ArrayList<Marker>();
	ArrayAdapter<Marker> vista;
	LatLng centro;
	float zoom;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
	}

	public Marker addMarker(MarkerOptions opzioni) {
		Marker marcatore = new Marker(opzioni, this);
		marcatori.add(marcatore);
		aggiorna();
		return marcatore;
	}

	public void rimuovi(Marker marcatore) {
		marcatori.remove(marcatore);
		aggiorna();
	}

	public void clear() {
		marcatori.clear();
		aggiorna();
	}

	public void moveCamera(CameraUpdate spostamento) {
		if (spostamento.centro != null) centro = spostamento.centro;
		if (spostamento.zoom != null) zoom = spostamento.zoom;
	}

	public void animateCamera(CameraUpdate spostamento, int durataMs, CancelableCallback callback) {
		moveCamera(spostamento);
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	private void aggiorna() {
		if (vista != null) vista.notifyDataSetChanged();
	}
}
