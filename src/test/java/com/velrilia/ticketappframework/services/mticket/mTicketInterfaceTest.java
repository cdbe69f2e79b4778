/*
 * Robolectric tests that drive mTicketInterface against a TicketServer and check return codes,
 * activation state and ticket status. startServer gives each test a fresh server and interface,
 * putting the server's address into mticket.base.url before it builds the interface. tearDown
 * clears that property and stops the server. Every call reports to a main-looper Handler that
 * keeps the message object in answer, and await polls for it, so each call is followed by one
 * await before the next call.
 */
package com.velrilia.ticketappframework.services.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velrilia.ticketappframework.services.model.Ticket;

import dk.velrilia.projects.nt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.TicketServer;

/**
 * The rules the ticket jobs rest on, through mTicketInterface against the ticket-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class mTicketInterfaceTest {

	private static final String MSISDN = "20304050";

	private TicketServer server;
	private mTicketInterface mTicket;
	private Object answer;

	/**
	 * Made on the main looper, so its messages are delivered as await idles that looper;
	 * handleMessage keeps only m.obj.
	 */
	private final Handler callback = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			answer = m.obj;
		}
	};

	@Before
	public void setUp() {
		server = startServer();
	}

	@After
	public void tearDown() {
		System.clearProperty("mticket.base.url");
		server.stop();
	}

	@Test
	public void activationAndReactivationWhenTheKeyIsRefused() throws Exception {
		// Starts at 2 before any registration; the fixed token "0000" is answered with 1026, while
		// activate's token from the server gets -1.
		assertEquals(2, mTicket.getActivationState());
		mTicket.registerMsisdn(MSISDN, callback);
		assertEquals(-1, this.<mTicketRegisterResponse>await().getReturnCode());
		mTicket.activateWithToken("0000", callback);
		assertEquals(1026, this.<mTicketActivationResponse>await().getReturnCode());
		activate();
		assertEquals(0, mTicket.getActivationState());
		assertEquals(MSISDN, mTicket.getMsisdn());

		// A new server knows no key: it refuses, and the app asks for a re-activation.
		server.stop();
		// The interface is rebuilt too, so the refusal below comes through a new instance.
		server = startServer();
		mTicket.getNumActiveTickets(callback);
		assertEquals(1005, this.<mTicketNumActiveTicketsResponse>await().getReturnCode());
		assertEquals(1, mTicket.getActivationState());
		activate();
		assertEquals(0, mTicket.getActivationState());
		mTicket.getNumActiveTickets(callback);
		assertEquals(-1, this.<mTicketNumActiveTicketsResponse>await().getReturnCode());
	}

	@Test
	public void theSameOrderJustMadeAnswers9000UnlessBypassed() throws Exception {
		activate();
		mTicket.buyTicket(zoneTicket(-1), callback);
		mTicketBuyTicketResponse bought = await();
		assertEquals(-1, bought.getReturnCode());
		assertEquals(mTicketConstants.TICKETSTATUS_ORDERED, bought.getTicket().getLastStatus());
		// The ticket's callback address points at this test's server.
		assertTrue(bought.getTicket().getProperties().get("Callbackurl").startsWith(server.baseUrl()));

		mTicket.buyTicket(zoneTicket(-1), callback);
		assertEquals(9000, this.<mTicketBuyTicketResponse>await().getReturnCode());

		// Same order a third time; only the bypass flag differs, and that brings back -1.
		Ticket again = zoneTicket(-1);
		again.setBypassDoubleBuyCheck(true);
		mTicket.buyTicket(again, callback);
		assertEquals(-1, this.<mTicketBuyTicketResponse>await().getReturnCode());
	}

	@Test
	public void theNumberIsCheckedBeforeItIsSent() throws Exception {
		// A 6-digit and a 10-digit number get different codes, and the server holds no SMS code
		// for the longer one.
		mTicket.registerMsisdn("203040", callback);
		assertEquals(7002, this.<mTicketRegisterResponse>await().getReturnCode());
		mTicket.registerMsisdn("5520304050", callback);
		assertEquals(7003, this.<mTicketRegisterResponse>await().getReturnCode());
		assertNull(server.lastSmsCode("5520304050"));
	}

	@Test
	public void aRefusedChargeGivesAnErrorTicket() throws Exception {
		activate();
		mTicket.buyTicket(zoneTicket(11), callback);
		mTicketBuyTicketResponse response = await();
		assertEquals(mTicketInterface.STATUS_CHARGE_REFUSED, response.getReturnCode());
		assertEquals(mTicketConstants.TICKETSTATUS_ERROR, response.getTicket().getLastStatus());

		// Asked again by serial, the server still reports the error status.
		mTicket.getTicket(response.getTicket().getSerial(), callback);
		assertEquals(mTicketConstants.TICKETSTATUS_ERROR, this.<mTicketGetTicketResponse>await().getTicket().getLastStatus());
	}

	@Test
	public void aStoredTicketKeepsItsPassengersAndStatus() throws Exception {
		activate();
		Ticket order = zoneTicket(-1);
		// Four entries in all, two more than zoneTicket gives; this needs the mutable list made
		// there.
		order.getProductList().addAll(Arrays.asList("182", "207"));
		mTicket.buyTicket(order, callback);
		Ticket bought = this.<mTicketBuyTicketResponse>await().getTicket();
		assertEquals(1, bought.getNumRetired());

		// Read again as the ticket screen does, now that the zone count is known.
		assertTrue(mTicket.getStoredTicket(bought, bought.getSerial()));
		bought.updateProductList();
		// Sorted because only the contents are compared, not their order.
		Collections.sort(bought.getProductList());
		assertEquals(Arrays.asList("2003", "2003", "2013"), bought.getProductList());

		// Without a connection the stored ticket is answered with its status.
		server.stop();
		mTicket.getTicket(bought.getSerial(), callback);
		assertEquals(mTicketConstants.TICKETSTATUS_ORDERED, this.<mTicketGetTicketResponse>await().getTicket().getLastStatus());
	}

	private TicketServer startServer() {
		TicketServer started = TicketServer.start();
		System.setProperty("mticket.base.url", started.baseUrl());
		mTicket = new mTicketInterface(RuntimeEnvironment.getApplication(), R.raw.mticket_settings);
		return started;
	}

	private void activate() throws Exception {
		mTicket.registerMsisdn(MSISDN, callback);
		await();
		// Uses the code the server last recorded for MSISDN, so registerMsisdn must come first.
		mTicket.activateWithToken(server.lastSmsCode(MSISDN), callback);
		assertEquals(-1, this.<mTicketActivationResponse>await().getReturnCode());
	}

	/** Two adults, 3 zones from zone 1, paid with the given payment type (-1 a new card, 11 invoice). */
	private Ticket zoneTicket(int paymentType) {
		Ticket ticket = new Ticket();
		// Copied into an ArrayList because Arrays.asList is fixed-size and a test adds to the
		// product list.
		ticket.setProductList(new ArrayList<String>(Arrays.asList("157", "157")));
		ticket.setProductId(157);
		ticket.setToBuyFromZone("1");
		ticket.setNumZones(3);
		ticket.setPaymentType(paymentType);
		ticket.setPayment(paymentType == 11 ? 55 : 13);
		return ticket;
	}

	@SuppressWarnings("unchecked")
	private <T> T await() throws InterruptedException {
		// Cleared first so an earlier answer is not returned again. Then up to 500 rounds of a 10
		// ms sleep and a main-looper idle run, about 5 s in all, before answer is returned, null
		// if nothing came.
		answer = null;
		for (int i = 0; answer == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (T) answer;
	}
}
