package dk.velrilia.android.net.http.client;

/**
 * Starting values for every new HttpClientConf; changing one here changes all configs made
 * afterwards.
 */
public interface HttpClientFactoryConstants {
	
	//DEFAULT SETTINGS - CAN BE ALTERED USING HttpClientConf...
	
	int DEFAULT_HTTP_PORT = 80;
	int DEFAULT_HTTPS_PORT = 443;
	
	/**
	 * 5 s to connect, 10 s waiting for data.
	 */
	int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;
	int DEFAULT_SOCKET_TIMEOUT_MILLIS = 10000;
	/** Max number of connections in total */
	int DEFAULT_MAX_TOTAL_CONNECTIONS = 30;
	/** Max number of connections PER ROUTE */
	int DEFAULT_MAX_CONNECTION_PER_ROUTE = 3;

	// timeOut idle connections (connection that are inactive in pool for specified time)
	boolean DEFAULT_TIMOUT_IDLE_CONNECTIONS_ENABLE = false;
	/** idle timeout in millis */
	int DEFUALT_MAX_CONNECTION_IDLE_TIMEOUT_MILLIS = 15000;
		
	/**
	 * Default httpClientType to use.
	 */
	HttpClientType DEFAULT_HTTPCLIENT_TYPE = HttpClientType.MULTI_THREADED_CLIENT_MULTI_HOST;	
}
