/*
 * Checks that PortalInterface.getTerms fetches the terms over HTTP and hands them to a Handler as
 * the Message's obj, parsed into a DOM Document. Each test posts to a Handler on the main looper
 * and then idles that looper under Robolectric, so the callback has stored its answer before the
 * assertions read it. The second test points at a port nobody listens on and expects a null
 * answer.
 */
package com.velrilia.ticketappframework.services.onlinedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import stubs.PortalServer;

/**
 * The terms read from the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PortalInterfaceTest {

	private Object answer;

	@Test
	public void readsTheTerms() {
		PortalServer portal = PortalServer.start();
		try {
			new PortalInterface().getTerms(portal.getTermsUrl(), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					answer = m.obj;
				}
			});
			// The handler only runs when the main looper is idled, so the assertions must come
			// after this call.
			shadowOf(Looper.getMainLooper()).idle();

			Document terms = (Document) answer;
			assertEquals("Betingelser for mobilbilletter", terms.getElementsByTagName("LargeHeader").item(0).getTextContent());
			assertEquals(4, terms.getElementsByTagName("Paragraph").getLength());
		} finally {
			portal.stop();
		}
	}

	@Test
	public void noTermsWhenThePortalDoesNotAnswer() throws Exception {
		ServerSocket closed = new ServerSocket();
		closed.bind(new InetSocketAddress("127.0.0.1", 0));
		// Binding to port 0 lets the system pick a free port, and closing it at once leaves a port
		// that refuses connections.
		closed.close();
		// A non-null marker is set first, so assertNull proves the handler ran and delivered null
		// rather than never running.
		answer = "none";
		new PortalInterface().getTerms("http://127.0.0.1:" + closed.getLocalPort() + "/terms.xml", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				answer = m.obj;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(answer);
	}
}
