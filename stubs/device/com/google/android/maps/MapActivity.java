/*
 * Plain stand-in for the map add-on (com.google.android.maps) that a device provides. No map
 * renderer is rebuilt: only the members this app calls, doing the plain behaviour the app needs.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
