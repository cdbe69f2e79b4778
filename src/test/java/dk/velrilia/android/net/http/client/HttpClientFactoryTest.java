/*
 * JUnit tests that build clients through HttpClientFactory.getHttpClient and read the resulting
 * connection manager type and HttpParams back. With the default conf the expected values are a
 * 5000 ms connect timeout, a 10000 ms socket timeout, and 30 total connections. The per-route
 * limit is expected to be 30 for the single-host type and 3 for the multi-host type. A null type,
 * or a null type with a null conf, is expected to give the multi-host defaults. The idle-timeout
 * manager is expected only in the one test whose conf enables it.
 */
package dk.velrilia.android.net.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientFactoryTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * The single-threaded type must give a SingleClientConnManager with the default timeouts. No
	 * pool limits are checked for it.
	 */
	@Test
	public void testGetSingleThreadedClient() {
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.SINGLE_THREADED_CLIENT);
		assertTrue(httpClient.getConnectionManager() instanceof SingleClientConnManager);
		
		// The -1 fallback makes a missing parameter read as -1, so an unset timeout fails the
		// equality check instead of passing silently.
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
	}

	@Test
	public void testGetSingleThreadedClientWithCustomConf() {
		HttpClientConf conf = HttpClientConf.getDefaultConfig();
		conf.setConnectionTimeoutMillis(40000);
		conf.setSocketTimeoutMillis(1000);
		
		// Custom timeouts of 40000 and 1000 ms must reach the params unchanged, overriding the
		// 5000/10000 defaults.
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.SINGLE_THREADED_CLIENT, conf);
		assertTrue(httpClient.getConnectionManager() instanceof SingleClientConnManager);
		
		assertEquals(40000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(1000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
	}
	
	/**
	 * Single-host type with defaults: the per-route limit is expected to equal the total, 30 and
	 * 30, so one host may use the whole pool.
	 */
	@Test
	public void testGetMultiThreadedHttpClientSingleHost() {
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_SINGLE_HOST);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		// An arbitrary route is used, so the test expects the per-route limit not to depend on the
		// host.
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(30, maxTotal);
		assertEquals(30, maxForRoute);
		assertNotSame(30, 3);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		// The default conf leaves idle timeouts off, so the plain thread-safe manager is expected
		// and not the idle-timeout subclass.
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	@Test
	public void testGetMultiThreadedHttpClientSingleHostWithCustomConf() {
		HttpClientConf conf = HttpClientConf.getDefaultConfig();
		conf.setConnectionTimeoutMillis(40000);
		conf.setSocketTimeoutMillis(1000);
		conf.setMaxConnections(500);
		// For the single-host type this per-route value of 1 is expected to be overridden, as
		// shown by the assertions below.
		conf.setMaxConnectionsPerRoute(1);
		
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_SINGLE_HOST, conf);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(40000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(1000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(500, maxTotal);
		// With 500 total and 1 requested per route, the single-host client still reports 500 per
		// route: the per-route limit follows the total.
		assertEquals(500, maxForRoute);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	/**
	 * Multi-host type with defaults: 30 connections in total but only 3 per route, spreading the
	 * pool across hosts.
	 */
	@Test
	public void testGetMultiThreadedHttpClientMultiHost() {
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_MULTI_HOST);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(30, maxTotal);
		assertEquals(3, maxForRoute);
		assertNotSame(30, 3);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	@Test
	public void testGetMultiThreadedHttpClientMultiHostWithCustomConf() {
		HttpClientConf conf = HttpClientConf.getDefaultConfig();
		conf.setConnectionTimeoutMillis(40000);
		conf.setSocketTimeoutMillis(1000);
		conf.setMaxConnections(500);
		conf.setMaxConnectionsPerRoute(1);
		
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_MULTI_HOST, conf);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(40000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(1000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(500, maxTotal);
		// Unlike the single-host case, the multi-host type keeps the requested per-route limit: 1
		// here, against a total of 500.
		assertEquals(1, maxForRoute);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	@Test
	public void testGetMultiThreadedHttpClientMultiHostNullClientType() {
		// A null type is expected to behave exactly like MULTI_THREADED_CLIENT_MULTI_HOST with the
		// default conf (30 total, 3 per route).
		HttpClient httpClient = HttpClientFactory.getHttpClient(null);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(30, maxTotal);
		assertEquals(3, maxForRoute);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	@Test
	public void testGetMultiThreadedHttpClientMultiHostNullConf() {
		// A null conf as well as a null type must still yield the full default settings, so the
		// factory is expected to supply a default conf.
		HttpClient httpClient = HttpClientFactory.getHttpClient(null, null);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(30, maxTotal);
		assertEquals(3, maxForRoute);
		
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		assertFalse(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
	}
	
	@Test
	public void testGetMultiThreadedHttpClientMultiHostIdleTimeoutEnable() {
		HttpClientConf conf = HttpClientConf.getDefaultConfig();
		// Both the 500 ms lifetime and the enable flag are set. The test only checks the case
		// where both are present.
		conf.setMaxIdleConnectionTimeoutMillis(500);
		conf.setTimoutIdleConnectionsEnable(true);
		
		HttpClient httpClient = HttpClientFactory.getHttpClient(HttpClientType.MULTI_THREADED_CLIENT_MULTI_HOST, conf);
		assertTrue(httpClient.getConnectionManager() instanceof ThreadSafeClientConnManager);
		
		// Turning on idle timeouts is expected to leave the timeouts and pool limits at their
		// defaults.
		assertEquals(5000, httpClient.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, -1));
		assertEquals(10000, httpClient.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, -1));
		
		int maxTotal =  ConnManagerParams.getMaxTotalConnections(httpClient.getParams());
		int maxForRoute = ConnManagerParams.getMaxConnectionsPerRoute(httpClient.getParams())
				.getMaxForRoute(new HttpRoute(new HttpHost("http://anyroute")));
		
		assertEquals(30, maxTotal);
		assertEquals(3, maxForRoute);
		
		// With idle timeouts enabled, the factory must install the
		// IdleConnectionTimeOutThreadSafeConnManager subclass.
		assertTrue(httpClient.getConnectionManager() instanceof IdleConnectionTimeOutThreadSafeConnManager);
		IdleConnectionTimeOutThreadSafeConnManager connMngr = (IdleConnectionTimeOutThreadSafeConnManager)httpClient.getConnectionManager();
		// 500 is positive, so the manager's constructor keeps it instead of falling back to 15000.
		// The package-private getter is reachable because the test shares the package.
		assertEquals(500, connMngr.getConnectionIdleTimeoutMillis());
	}

}
