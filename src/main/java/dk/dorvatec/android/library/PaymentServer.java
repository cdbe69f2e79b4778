package dk.dorvatec.android.library;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the payment window server: the first of the known servers that answers a ping. The known
 * servers are the setting "payment.server.url" (comma separated addresses), read at each use.
 */
public class PaymentServer {

	private static final String logTag = LogUtils.getTag(PaymentServer.class);

	private static final String PAYMENT_SERVER_URL = "https://payment.example/paymentwindow";
	private static final int PING_TIMEOUT_MILLIS = 5000;

	private static URL activePaymentServerUrl;

	/**
	 * Null until a ping chose a server, or when the chosen one is no longer among the known servers.
	 */
	public static synchronized URL getActivePaymentServerUrl() {
		if (activePaymentServerUrl != null && !getKnownServers().contains(activePaymentServerUrl.toExternalForm())) {
			activePaymentServerUrl = null;
		}
		return activePaymentServerUrl;
	}

	private static synchronized void setActivePaymentServerUrl(URL url) {
		activePaymentServerUrl = url;
	}

	private static List<String> getKnownServers() {
		List<String> servers = new ArrayList<String>();
		for (String server : System.getProperty("payment.server.url", PAYMENT_SERVER_URL).split(",")) {
			if (server.trim().length() > 0) {
				servers.add(server.trim());
			}
		}
		return servers;
	}

	/**
	 * Pings the known servers in order on a worker thread, makes the first that answers the active
	 * one, and tells the listener on the main thread: true, or false when none answers.
	 */
	public static void updateActivePaymentServer(final PaymentServerListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL found = null;
				for (String server : getKnownServers()) {
					try {
						URL url = new URL(server);
						if (ping(url)) {
							found = url;
							break;
						}
					} catch (MalformedURLException e) {
						Log.w(logTag, "Bad payment server address " + server, e);
					}
				}
				if (found != null) {
					setActivePaymentServerUrl(found);
				}
				final boolean result = found != null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.pingResult(result);
					}
				});
			}
		}).start();
	}

	private static boolean ping(URL url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(PING_TIMEOUT_MILLIS);
			connection.setReadTimeout(PING_TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			return status >= 200 && status < 400;
		} catch (IOException e) {
			Log.w(logTag, "Payment server " + url + " did not answer", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
