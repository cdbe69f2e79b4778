/*
 * Holds mutable connection, pool, idle-timeout and port settings for building HTTP clients, each
 * starting at its value from HttpClientFactoryConstants. Instances come only from getDefaultConfig
 * and are then adjusted through setters; the two ports have no setters and stay at 80 and 443.
 * HttpClientFactory reads the settings, and for the single-host multi-threaded type it overwrites
 * maxConnectionsPerRoute with maxConnections on the object it is given, so the caller's config
 * changes as a side effect.
 */
package dk.velrilia.android.net.http.client;

import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_CONNECTION_TIMEOUT_MILLIS;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_HTTPS_PORT;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_HTTP_PORT;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_MAX_CONNECTION_PER_ROUTE;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_MAX_TOTAL_CONNECTIONS;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_SOCKET_TIMEOUT_MILLIS;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFAULT_TIMOUT_IDLE_CONNECTIONS_ENABLE;
import static dk.velrilia.android.net.http.client.HttpClientFactoryConstants.DEFUALT_MAX_CONNECTION_IDLE_TIMEOUT_MILLIS;

public class HttpClientConf {

	/**
	 * Defaults: 5000 ms to establish a connection, then 10000 ms of waiting for data on an open
	 * socket.
	 */
	private int connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
	private int socketTimeoutMillis = DEFAULT_SOCKET_TIMEOUT_MILLIS;
	/**
	 * Pool limits for the multi-threaded clients: 30 connections in total and at most 3 to any one
	 * route by default.
	 */
	private int maxConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
	private int maxConnectionsPerRoute = DEFAULT_MAX_CONNECTION_PER_ROUTE;

	/**
	 * When true, the factory builds an IdleConnectionTimeOutThreadSafeConnManager that is given
	 * maxIdleConnectionTimeoutMillis, 15000 ms by default; when false, a plain
	 * ThreadSafeClientConnManager.
	 */
	private boolean timoutIdleConnectionsEnable = DEFAULT_TIMOUT_IDLE_CONNECTIONS_ENABLE;
	private int maxIdleConnectionTimeoutMillis = DEFUALT_MAX_CONNECTION_IDLE_TIMEOUT_MILLIS;

	private int defaultHttpPort = DEFAULT_HTTP_PORT;
	private int defaultHttpsPort = DEFAULT_HTTPS_PORT;

	/**
	 * Default constructor
	 */
	private HttpClientConf() {
		super();

	}

	public int getDefaultHttpPort() {
		return defaultHttpPort;
	}

	public int getDefaultHttpsPort() {
		return defaultHttpsPort;
	}

	public int getConnectionTimeoutMillis() {
		return connectionTimeoutMillis;
	}

	public void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
		this.connectionTimeoutMillis = connectionTimeoutMillis;
	}

	public int getSocketTimeoutMillis() {
		return socketTimeoutMillis;
	}

	public void setSocketTimeoutMillis(int socketTimeoutMillis) {
		this.socketTimeoutMillis = socketTimeoutMillis;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMaxConnectionsPerRoute() {
		return maxConnectionsPerRoute;
	}

	public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
	}

	public boolean isTimoutIdleConnectionsEnable() {
		return timoutIdleConnectionsEnable;
	}

	public void setTimoutIdleConnectionsEnable(
			boolean timoutIdleConnectionsEnable) {
		this.timoutIdleConnectionsEnable = timoutIdleConnectionsEnable;
	}

	public int getMaxIdleConnectionTimeoutMillis() {
		return maxIdleConnectionTimeoutMillis;
	}

	public void setMaxIdleConnectionTimeoutMillis(int maxIdleConnectionTimeoutMillis) {
		this.maxIdleConnectionTimeoutMillis = maxIdleConnectionTimeoutMillis;
	}

	/**
	 * Creates a HttpClientConf with default values set
	 * 
	 * @return HttpClientConf with default values.
	 */
	public static HttpClientConf getDefaultConfig() {
		// Returns a new instance on every call, so changes made to one config never reach another.
		return new HttpClientConf();
	}

	@Override
	public String toString() {
		StringBuilder retValue = new StringBuilder();
		// For the defaults this produces HttpClientConf ( [connectionTimeoutMillis:
		// 5000][socketTimeoutMillis: 10000]...[defaultHttpsPort: 443] ).
		retValue.append("HttpClientConf ( ")
				.append("[connectionTimeoutMillis: ")
				.append(this.connectionTimeoutMillis).append("]")
				.append("[socketTimeoutMillis: ")
				.append(this.socketTimeoutMillis).append("]")
				.append("[maxConnections: ").append(this.maxConnections)
				.append("]").append("[maxConnectionsPerRoute: ")
				.append(this.maxConnectionsPerRoute).append("]")
				.append("[timoutIdleConnectionsEnable: ")
				.append(this.timoutIdleConnectionsEnable).append("]")
				.append("[maxIdleConnectionTimeoutMillis: ")
				.append(this.maxIdleConnectionTimeoutMillis).append("]")
				.append("[defaultHttpPort: ").append(this.defaultHttpPort)
				.append("]").append("[defaultHttpsPort: ")
				.append(this.defaultHttpsPort).append("]").append(" )");
		return retValue.toString();
	}

}
