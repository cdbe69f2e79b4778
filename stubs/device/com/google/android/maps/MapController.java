/*
 * Plain stand-in for the map add-on (com.google.android.maps) that a device provides. No map
 * renderer is rebuilt: only the members this app calls, doing the plain behaviour the app needs.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
	}
}
