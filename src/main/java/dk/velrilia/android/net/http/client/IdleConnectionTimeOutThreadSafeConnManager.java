/*
 * A thread-safe pooled connection manager that gives every released connection the same idle
 * lifetime, whatever the caller passes, and sweeps expired pooled connections each time a
 * connection is requested. The timeout is fixed at construction and kept positive. It is then used
 * in two steps: releaseConnection stamps each returned connection with it, and the next
 * requestConnection closes pooled connections whose stamped time has run out.
 */
package dk.velrilia.android.net.http.client;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

class IdleConnectionTimeOutThreadSafeConnManager extends ThreadSafeClientConnManager {
	/**
	 * Used by the two-argument constructor, and as the fallback when a non-positive timeout is
	 * given.
	 */
	public static final long DEFAULT_IDLE_TIMEOUT_MILLIS = 15000L;
	
	/**
	 * Always positive once the constructor has run; it replaces the timeout argument of every
	 * releaseConnection call.
	 */
	private long connectionIdleTimeoutMillis;
	
	IdleConnectionTimeOutThreadSafeConnManager(final HttpParams params, final SchemeRegistry schemeRegistry) {
		this(params, schemeRegistry, DEFAULT_IDLE_TIMEOUT_MILLIS);
	}
	
	public IdleConnectionTimeOutThreadSafeConnManager(final HttpParams params, final SchemeRegistry schemeRegistry, long connectionIdleTimeoutMillis) {
		super(params, schemeRegistry);
		
		// Zero or negative input falls back to the default, so -5 or 0 gives 15000.
		if(connectionIdleTimeoutMillis > 0) {
			this.connectionIdleTimeoutMillis = connectionIdleTimeoutMillis;
		} else {
			this.connectionIdleTimeoutMillis = DEFAULT_IDLE_TIMEOUT_MILLIS;
		}
	}
	
	@Override
	public ClientConnectionRequest requestConnection(HttpRoute route, Object state) {
		// The request is obtained first; the sweep below then closes pooled connections idle past
		// the lifetime set in releaseConnection.
		ClientConnectionRequest clientConnRequest = super.requestConnection(route, state);
		
		//close pooled connections whose idle timeout has expired
		super.closeExpiredConnections();
		
		return clientConnRequest;
	}
	
	@Override
	public void releaseConnection(ManagedClientConnection managedClientConn, long timeout, TimeUnit timeUnit) {
		// The timeout and timeUnit arguments are ignored: a release asking for 60 seconds still
		// keeps the connection for connectionIdleTimeoutMillis, 15000 ms by default.
		super.releaseConnection(managedClientConn, connectionIdleTimeoutMillis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Package-private so that same-package code such as the factory test can read back the value
	 * the factory configured.
	 */
	long getConnectionIdleTimeoutMillis() {
		return connectionIdleTimeoutMillis;
	}
}
