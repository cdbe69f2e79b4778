/*
 * Plain stand-in for the map add-on (com.google.android.maps) that a device provides. No map
 * renderer is rebuilt: only the members this app calls, doing the plain behaviour the app needs.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something MapView draws over its background, in the order of MapView.getOverlays().
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
