/*
 * Plain stand-in for the map add-on (com.google.android.maps) that a device provides. No map
 * renderer is rebuilt: only the members this app calls, doing the plain behaviour the app needs.
 */
package com.google.android.maps;

/**
 * A point in micro-degrees, latitude first.
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
