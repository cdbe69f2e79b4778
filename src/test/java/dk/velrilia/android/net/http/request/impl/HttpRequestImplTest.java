/*
 * Checks that HttpRequestImpl.getRequest, given a user name and password, stores them in the
 * passed DefaultHttpClient's credentials provider for the requested host and port only. The client
 * comes from HttpClientFactory and later requests reuse it, so the test also probes an unrelated
 * host and expects no credentials there.
 */
package dk.velrilia.android.net.http.request.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import dk.velrilia.android.net.http.client.HttpClientFactory;
import dk.velrilia.android.net.http.client.HttpClientType;

import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import stubs.PortalServer;

/**
 * A GET with a user name and password against the portal stand-in, on a client that later
 * requests go through too.
 */
public class HttpRequestImplTest {

	@Test
	public void credentialsStayWithTheRequestedHost() throws Exception {
		PortalServer portal = PortalServer.start();
		try {
			DefaultHttpClient client = (DefaultHttpClient) HttpClientFactory.getHttpClient(HttpClientType.SINGLE_THREADED_CLIENT);
			// The null second argument and UTF-8 charset are passed as is; only the credentials
			// are checked.
			new HttpRequestImpl().getRequest(portal.getVersionUrl(), null, "user", "secret", "UTF-8", client);

			// The scope's host and port are taken from the same URL the request went to.
			URI uri = URI.create(portal.getVersionUrl());
			assertNotNull(client.getCredentialsProvider().getCredentials(new AuthScope(uri.getHost(), uri.getPort())));
			assertNull(client.getCredentialsProvider().getCredentials(new AuthScope("portal.example", 80)));
		} finally {
			portal.stop();
		}
	}
}
