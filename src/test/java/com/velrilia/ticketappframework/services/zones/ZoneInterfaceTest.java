/*
 * Checks ZoneInterface.getZonesFromLocation against the zone data in R.raw.zonedata. The helper
 * zonesAt builds a gps Location with a given accuracy, lets the interface answer through a
 * main-looper Handler with an ArrayList of Zone, and joins the zone numbers with commas, so the
 * order of the list matters to the assertions. The fake location with 30 m accuracy gives one
 * zone, while a point with 100 m accuracy gives two in ascending order.
 */
package com.velrilia.ticketappframework.services.zones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;

/**
 * Zones found from res/raw/zonedata at a position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoneInterfaceTest {

	private ArrayList<Zone> found;

	private final Handler callback = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message m) {
			found = (ArrayList<Zone>) m.obj;
		}
	};

	/**
	 * Answers the zone numbers comma-joined, so zones 1 and 3 give "1,3"; the first number gets no
	 * comma because the builder is still empty. If the handler never ran, found is null and the
	 * loop throws.
	 */
	private String zonesAt(double lat, double lng, float accuracy) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// The second argument is null; the result arrives only through callback once the looper is
		// idled.
		new ZoneInterface(RuntimeEnvironment.getApplication(), R.raw.zonedata).getZonesFromLocation(location, null, callback);
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder numbers = new StringBuilder();
		for (Zone zone : found) {
			numbers.append(numbers.length() > 0 ? "," : "").append(zone.getZoneNumber());
		}
		return numbers.toString();
	}

	@Test
	public void theFakeLocationLiesInOneZone() {
		assertEquals("1", zonesAt(NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE, NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LONGITUDE, 30));
	}

	@Test
	public void aPositionAtTheBorderGivesBothZonesSorted() {
		// With 100 m accuracy this point gives zones 1 and 3, listed in ascending order.
		assertEquals("1,3", zonesAt(57.0525, 9.9605, 100));
	}
}
