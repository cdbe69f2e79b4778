package dk.velrilia.android.net.http.client;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Factory to construct various HttpClients, wrapping the creation of the client connection manager.
 */
public final class HttpClientFactory {

	/**
	 * Static methods only; never instantiated.
	 */
	private HttpClientFactory() {
		super();
	}
	
	/**
	 * Get HttpClient of the given type with the default configuration.
	 * 
	 * @param clientType
	 * @return 
	 */
	public static HttpClient getHttpClient(HttpClientType clientType) {
		// Uses a fresh default config on each call.
		return getHttpClient(clientType, HttpClientConf.getDefaultConfig());
	}
	
	/**
	 * Get HttpClient based on given HttpClientType
	 * 
	 * @param clientType the HttpClientType to construct.
	 * @return a new instance of the given HttpClient according to given parameters
	 */
	public static HttpClient getHttpClient(HttpClientType clientType, HttpClientConf httpClientConf) {
		HttpClient retValue;
		// A null config means all defaults.
		if (httpClientConf == null){
			httpClientConf = HttpClientConf.getDefaultConfig();
		}
		
		// A null type falls back to DEFAULT_HTTPCLIENT_TYPE. That constant is non-null, so this
		// recurses only once.
		if (clientType == null) {
			retValue = getHttpClient(HttpClientFactoryConstants.DEFAULT_HTTPCLIENT_TYPE, httpClientConf);
		}
		else {
			switch (clientType) {
			
			case SINGLE_THREADED_CLIENT:
				retValue = getSingleThreadedClient(httpClientConf);
				break;
				
			case MULTI_THREADED_CLIENT_SINGLE_HOST:
				// This writes into the caller's config. With defaults, 30 total and 3 per route
				// become 30 and 30, and that value stays for any later client built from the same
				// config.
				httpClientConf.setMaxConnectionsPerRoute(httpClientConf.getMaxConnections());
				retValue = getMultiThreadedHttpClientSingleHost(httpClientConf);
				break;
			
			case MULTI_THREADED_CLIENT_MULTI_HOST:
				retValue = getMultiThreadedHttpClientMultiHost(httpClientConf);
				break;
				
			default:
				// Reached only by an enum constant with no case above.
				throw new UnsupportedOperationException("Unknown clientType: " + clientType.getClass().getSimpleName());
			}
		}
		return retValue;
	}
	
	/**
	 * Creates a singleThreaded HttpClient based on given httpClientConf.
	 * 
	 * @param httpClientConf to apply on HttpClient
	 * @return a HttpClient based on given httpClientConf
	 */
	private static HttpClient getSingleThreadedClient(HttpClientConf httpClientConf) {				
		// Uses DefaultHttpClient's own connection manager. Only the two timeouts from the config
		// apply; pool limits and idle timeout do not.
		HttpParams params = setTimeOutHttpParams(httpClientConf);		
		return new DefaultHttpClient(params);
	}
	
	/**
	 * 
	 * A multi threaded HttpClient for a single host scenario.
	 * 
	 * This implementation is the same as {@link #getMultiThreadedClient};
	 * the caller sets MaxConnectionPerRoute = MaxConnections, 
	 * meaning a single route can use connections from the whole pool.
	 * 
	 * @param httpClientConf the specification to apply on client 
	 * @return the HttpClient according to the HttpClientConf
	 */
	private static HttpClient getMultiThreadedHttpClientSingleHost(HttpClientConf httpClientConf) {				
		// Same as getMultiThreadedHttpClientMultiHost; MaxConnectionsPerRoute has already been set to MaxConnections by the caller.
		return getMultiThreadedClient(httpClientConf);	
	}
	
	/**
	 * 
	 * A multi threaded HttpClient for multiple host scenario.
	 *
	 * Connections per route are limited to maxConnectionsPerRoute specified in HttpClientConf.
	 * 
	 * @return the HttpClient according to the HttpClientConf
	 */	
	private static HttpClient getMultiThreadedHttpClientMultiHost(HttpClientConf httpClientConf) {						
		return getMultiThreadedClient(httpClientConf);
	}
	
	/**
	 * 
	 * Creates the multi threaded client.
	 * 
	 * @return multi threaded client, according to the HttpClientConf specification.
	 * @param httpClientConf to apply
	 */
	private static HttpClient getMultiThreadedClient(HttpClientConf httpClientConf) {
		// The pool limits are written to both the manager's params and the client's params, with
		// the same values.
		ClientConnectionManager ccm = getThreadSafeClientConnManager(httpClientConf);
		HttpParams params = setTimeOutHttpParams(httpClientConf);
		// total number of connection objects in the pool 
		ConnManagerParams.setMaxTotalConnections(params, httpClientConf.getMaxConnections());		
		// With defaults: at most 30 pooled connections, 3 to any one route.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(httpClientConf.getMaxConnectionsPerRoute());		
		// number of connection objects in the pool PER route 
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		return new DefaultHttpClient(ccm, params);
	}
	
	/**
	 * Based on given HttpClientConf create a ThreadSafeClientConnManager.
	 *
	 * @param httpClientConf to apply
	 * @return ClientConnectionManager which will handle connection pooling.  
	 */
	private static ClientConnectionManager getThreadSafeClientConnManager(HttpClientConf httpClientConf){
		HttpParams ccmParams = setTimeOutHttpParams(httpClientConf);
		// total number of connection objects in the pool 
		ConnManagerParams.setMaxTotalConnections(ccmParams, httpClientConf.getMaxConnections());		
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(httpClientConf.getMaxConnectionsPerRoute());		
		// number of connection objects in the pool PER route 
		ConnManagerParams.setMaxConnectionsPerRoute(ccmParams, connPerRoute);
		
		ThreadSafeClientConnManager ccm;
		// The idle-timeout manager is built only when enabled and receives
		// maxIdleConnectionTimeoutMillis.
		if (httpClientConf.isTimoutIdleConnectionsEnable()) {
			ccm = new IdleConnectionTimeOutThreadSafeConnManager(ccmParams, 
					getHttpSchemeRegistry(httpClientConf), 
					httpClientConf.getMaxIdleConnectionTimeoutMillis() );
		} else {
			ccm = new ThreadSafeClientConnManager(ccmParams, getHttpSchemeRegistry(httpClientConf));
		}
		return ccm;
	}
	
	/**
	 * Set Timeout of connection as well as max waiting for response from server.
	 * 
	 * @param httpClientConf to apply.
	 */
	private static HttpParams setTimeOutHttpParams(HttpClientConf httpClientConf) {
		// New params on every call, so manager and client never share one params object.
		HttpParams params = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, httpClientConf.getConnectionTimeoutMillis());
		//Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, httpClientConf.getSocketTimeoutMillis());
		return params;
	}

	/**
	 * 
	 * @param httpClientConf to apply.
	 * @return SchemeRegistry of registered protocols. 
	 */
	private static SchemeRegistry getHttpSchemeRegistry(HttpClientConf httpClientConf){
		// These ports are used for URLs that give none; with defaults they are 80 and 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 
				PlainSocketFactory.getSocketFactory(), 
				httpClientConf.getDefaultHttpPort()));
		schemeRegistry.register(new Scheme("https", 
				SSLSocketFactory.getSocketFactory(), 
				httpClientConf.getDefaultHttpsPort()));
		return schemeRegistry;
	}
	
}
