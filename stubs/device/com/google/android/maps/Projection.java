/*
 * Plain stand-in for the map add-on (com.google.android.maps) that a device provides. No map
 * renderer is rebuilt: only the members this app calls, doing the plain behaviour the app needs.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * A plain linear mapping: the map's centre is at the middle of the view, and at zoom level z a
 * pixel spans 360 / (256 * 2^z) degrees both ways.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double microDegreesPerPixel() {
		return 360e6 / (256.0 * Math.pow(2, mapView.zoom));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = microDegreesPerPixel();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = microDegreesPerPixel();
		int longitudeE6 = (int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale);
		int latitudeE6 = (int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * scale);
		return new GeoPoint(latitudeE6, longitudeE6);
	}
}
