/*
 * Exercises RejseplanenInterface against a PlannerServer started for each test, whose base URL
 * reaches the interface through the rejseplanen.url system property. Every request answers through
 * one shared main-looper Handler that stores m.obj in answer, and each test idles the main looper
 * before casting answer to the response type it expects. The tests cover suggestions for typed
 * text, trips with their ticket zones and start zone, and an error answer turned into a return
 * code and message.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PlannerServer;

/**
 * The journey planner's requests against the planner stand-in. The origin is the app's fake
 * location in zone 1, whose nearest stop is Vesterbro.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RejseplanenInterfaceTest {

	/**
	 * Origin x and y handed to getTravels; a trip from here is expected to start in zone "1".
	 */
	private static final int FAKE_X = 9920096;
	private static final int FAKE_Y = 57054759;

	private PlannerServer planner;
	private RejseplanenInterface rejseplanen;
	private Object answer;

	private final Handler callback = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			answer = m.obj;
		}
	};

	@Before
	public void setUp() {
		planner = PlannerServer.start();
		// Set before the interface is built, and cleared in tearDown so the address does not
		// outlive this test's server.
		System.setProperty("rejseplanen.url", planner.getBaseUrl());
		rejseplanen = new RejseplanenInterface(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		System.clearProperty("rejseplanen.url");
		planner.stop();
	}

	@Test
	public void suggestionsMatchTheTypedText() {
		rejseplanen.getSuggestions("aalborg", "NT", callback);
		shadowOf(Looper.getMainLooper()).idle();

		RejseplanenSuggestionsResponse response = (RejseplanenSuggestionsResponse) answer;
		assertEquals(RejseplanenInterface.STATUS_OK, response.getReturnCode());
		assertEquals(4, response.getSuggestions().size());
		// The first suggestion is a stop with an id and integer coordinates.
		RejseplanenLocation stop = response.getSuggestions().get(0);
		assertEquals("Aalborg Busterminal", stop.getName());
		assertEquals("851400001", stop.getLocationId());
		assertEquals(9917500, stop.getCoordX());
		assertEquals(57043000, stop.getCoordY());
		// An address has no id: the app goes there by its coordinates.
		assertNull(response.getSuggestions().get(2).getLocationId());
	}

	@Test
	public void travelsToAStopInTheNextZoneAndTheirStartZone() {
		rejseplanen.getTravels(FAKE_X, FAKE_Y, "851400006", callback);
		shadowOf(Looper.getMainLooper()).idle();

		RejseplanenTravelsResponse response = (RejseplanenTravelsResponse) answer;
		assertEquals(RejseplanenInterface.STATUS_OK, response.getReturnCode());
		assertEquals(2, response.getTravels().size());
		RejseplanenTrip trip = response.getTravels().get(0);
		// The trip needs two ticket zones, as the test name says the destination lies in the next
		// zone.
		assertEquals(2, trip.getTicketZones());
		assertEquals("WALK", trip.getSubtrips().get(0).getType());
		RejseplanenSubtrip bus = trip.getFirstSubtripWithTransport();
		assertEquals("Vesterbro", bus.getOriginName());
		assertEquals("Aalborg \u00d8st", bus.getDestinationName());
		// The trip's summary equals the name of its first leg with transport, not of the leading
		// WALK leg.
		assertEquals(bus.getName(), trip.getSummary());

		// The start zone is derived from the trip itself; for this origin it is "1".
		assertEquals("1", rejseplanen.getTransportStartZoneForTrip(trip));
	}

	@Test
	public void aHafasErrorAnswerIsReported() {
		// Origin and destination share their nearest stop: the planner answers H895.
		rejseplanen.getTravels(9921500, 57048000, "851400002", callback);
		shadowOf(Looper.getMainLooper()).idle();

		RejseplanenTravelsResponse response = (RejseplanenTravelsResponse) answer;
		// The error answer comes back as a response with an error code and a fixed message, not as
		// a null object.
		assertEquals(RejseplanenInterface.ERROR_H895_HAFAS, response.getReturnCode());
		assertEquals(RejseplanenInterface.ERROR_HAFAS_MSG, response.getErrorMsg());
	}
}
