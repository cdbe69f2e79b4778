/*
 * Shows a payment window in an embedded WebView by form-posting payment data to the active payment
 * server and rendering the HTML it returns. loadPaymentWindow posts at once or, when no server URL
 * is known yet, holds the data until pingResult continues or fails. PaymentPostTask runs the post
 * off the UI thread, takes at least one second, copies session cookies into the WebView's cookie
 * store and loads the page with the server URL as base. The page reports back through
 * PaymentCallbackHandler, exposed as the JavaScript object Android or, on 2.3, imitated by
 * injected script whose MyHandler: URLs PaymentWebViewClient intercepts.
 */
package dk.dorvatec.android.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DibsPayment extends LinearLayout implements PaymentServerListener {
	
	private static final String logTag = LogUtils.getTag(DibsPayment.class);

	private WebView webView;
	private PaymentCallbackHandler paymentCallbackHandler;
	private PaymentResultListener resultListener;

	/**
	 * Payment data held while a server lookup runs, posted by pingResult once the lookup succeeds.
	 */
	private PaymentData pendingPaymentData;
	/**
	 * True from the start of a server lookup until pingResult arrives; keeps loadPaymentWindow
	 * from starting a second lookup.
	 */
	private boolean pingInProgress;
	
	/**
	 * Timeouts for the payment window post: up to 15 s to connect, then 30 s of waiting for data.
	 * They are read when each post begins its background work, so a change applies to posts not
	 * yet running.
	 */
	private int loadPaymentWindowConnectionTimeoutMillis = 15000;
	private int loadPaymentWindowSocketTimeoutMillis = 30000;
	
	private boolean legacyAndroid23 = false; // On Android 2.3 the JavaScript callbacks are routed through URLs instead of "addJavascriptInterface()".

	public DibsPayment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DibsPayment(Context context) {
		super(context);
		init(context);
	}
		
	private void init(final Context context) {
		// Create and attach the webview only when not in the layout editor's "edit" mode.
		if (!isInEditMode()) {
			
			// Determine if we're running Android 2.3, because handling is different for 2.3..
			try {
				// A release string such as "2.3.6" sets the legacy flag; if the check throws, the
				// flag stays false and the JavaScript interface path is used.
				if (Build.VERSION.RELEASE.startsWith("2.3")) {
					legacyAndroid23 = true;
				}
			} catch (Exception e) {
				// 2.3 not detected
			}
			
			// Must run before syncCookies calls CookieSyncManager.getInstance(), which needs an
			// existing instance.
			CookieSyncManager.createInstance(context);
			// On 3.x releases such as "3.2" the WebView is a subclass that invalidates itself
			// before every measure pass.
			if (Build.VERSION.RELEASE.startsWith("3.")) {
				
				webView = new WebView(context) {					
					@SuppressWarnings("deprecation")
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						invalidate();
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				};
			} else {
				webView = new WebView(context);
			}
			webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Colour 0 is fully transparent, so the layout's background shows behind the page.
			webView.setBackgroundColor(0);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			addView(webView);

			paymentCallbackHandler = new PaymentCallbackHandler();
			webView.getSettings().setJavaScriptEnabled(true);
			// This client carries the 2.3 callback bridge; on other releases it is replaced just
			// below, so its callbacks run only on 2.3.
			webView.setWebViewClient(new PaymentWebViewClient());
			
			if (!legacyAndroid23) {
				// Exposes the handler to page scripts as window.Android; the page calls its public
				// methods to report load, cancel and accept events.
				webView.addJavascriptInterface(paymentCallbackHandler, "Android");
				
				WebViewClient myWebviewClient = new WebViewClient(){
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					}
				};
				
				webView.setWebViewClient(myWebviewClient);
			}
		}
	}
	
	public int getLoadPaymentWindowConnectionTimeoutMillis() {
		return loadPaymentWindowConnectionTimeoutMillis;
	}

	public void setLoadPaymentWindowConnectionTimeoutMillis(int loadPaymentWindowConnectionTimeoutMillis) {
		this.loadPaymentWindowConnectionTimeoutMillis = loadPaymentWindowConnectionTimeoutMillis;
	}

	public int getLoadPaymentWindowSocketTimeoutMillis() {
		return loadPaymentWindowSocketTimeoutMillis;
	}

	public void setLoadPaymentWindowSocketTimeoutMillis(int loadPaymentWindowSocketTimeoutMillis) {
		this.loadPaymentWindowSocketTimeoutMillis = loadPaymentWindowSocketTimeoutMillis;
	}

	/**
	 * Kept here for load failures and direct cancels, and handed to the callback handler for
	 * events from the page. Set it before loading or cancelling, since those paths call it without
	 * a null check.
	 */
	public void setPaymentResultListener(PaymentResultListener resultListener) {
		this.resultListener = resultListener;
		paymentCallbackHandler.setListener(resultListener);
	}

	/**
	 * Once the page has reported didLoadPaymentWindow, cancelling goes through the page script,
	 * which reports back via the handler; before that the listener is told at once with an empty
	 * parameter map.
	 */
	public void cancelPayment() {
		if (paymentCallbackHandler.isPaymentWindowLoaded()) {
			webView.loadUrl("javascript:DibsPaymentManager.doCancelPayment()");
		} else {
			resultListener.paymentCancelled(new HashMap<String, String>());
		}
	}
	
	/**
	 * Receives the outcome of the server lookup started in loadPaymentWindow. Clearing the flag
	 * first lets a later loadPaymentWindow call start a new lookup or post directly.
	 */
	@Override
	public void pingResult(boolean pingResult) {
		pingInProgress = false;
		if (pingResult) {
			postPaymentData(pendingPaymentData);
		} else {
			resultListener.failedLoadingPaymentWindow();
		}
	}
	
	public void loadPaymentWindow(PaymentData paymentData) {
		// Handle edge-case: Payment server has not been configured yet. We need to ping servers to find one --> Set info about pending payment info and notify PaymentServer to ping servers, which will notify the view about the outcome.
		if (PaymentServer.getActivePaymentServerUrl() == null && !pingInProgress) {
			// Set before the lookup starts, so a repeat call arriving before pingResult takes the
			// pending-data branch instead of starting another lookup.
			pingInProgress = true;
			pendingPaymentData = paymentData;
			PaymentServer.updateActivePaymentServer(this);
		} else if (pingInProgress) {
			// A ping is still running: its result posts the latest payment data
			pendingPaymentData = paymentData;
		} else {
			// Payment server is already configured - post payment data to server straight away
			postPaymentData(paymentData);
		}
	}
	
	/**
	 * Expects an active server URL to exist; it is read here rather than passed in, so the post
	 * goes to whichever server is active now.
	 */
	private void postPaymentData(PaymentData paymentData) {
		// Generate NameValuePairs from config & post to the active payment server (uses UTF-8)
		Map<String, String> paymentWindowData = paymentData.getPaymentWindowData();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(paymentWindowData.size());
		for (Map.Entry<String, String> entry : paymentWindowData.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		URL url = PaymentServer.getActivePaymentServerUrl();
		try {
			HttpPost httpPost = new HttpPost(url.toExternalForm());
			// Form-encodes the pairs in map iteration order, e.g. {a=1, b=x y} becomes the body
			// a=1&b=x+y.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// The task keeps this URL so the returned HTML is loaded against the same server it
			// came from.
			new PaymentPostTask(url).execute(httpPost);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts one request and turns its body into the page shown in the WebView; onPreExecute and
	 * onPostExecute run on the UI thread, doInBackground on a worker thread.
	 */
	private class PaymentPostTask extends AsyncTask<HttpUriRequest, Void, String> {
		private URL url;
		private long requestStartMillis;
		private final long minDelayMillis = 1000;
		
		private PaymentPostTask(URL url) {
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			requestStartMillis = System.currentTimeMillis();
			// Clears WebView session cookies so cookies from an earlier payment session are gone
			// before this post's cookies are copied in.
			CookieManager.getInstance().removeSessionCookie();	
		}
		
		@Override
		protected String doInBackground(HttpUriRequest... request) {
			String retVal = null;
			// A fresh client per post, so its cookie store holds only cookies received from this
			// request.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				applyTimeouts(httpClient);
				HttpResponse response = httpClient.execute(request[0]);
				waitMinDelay();
				syncCookies(httpClient);
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				// Returns the body for 2xx statuses and throws HttpResponseException for status
				// 300 or above; either caught exception leaves retVal null, which onPostExecute
				// reports as a load failure.
				retVal = responseHandler.handleResponse(response);
			} catch (HttpResponseException e) {
			} catch (IOException e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return retVal;
		}
		
		private void waitMinDelay() {
			// E.g. a request that took 300 ms sleeps 700 ms more; one that took 1200 ms gives a
			// negative remainder and no sleep.
			long minDelayRemaining = minDelayMillis - (System.currentTimeMillis() - requestStartMillis);
			if (minDelayRemaining > 0) {
				SystemClock.sleep(minDelayRemaining);
			}
		}
		
		private void applyTimeouts(DefaultHttpClient httpClient) {
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, loadPaymentWindowConnectionTimeoutMillis);
			HttpConnectionParams.setSoTimeout(params, loadPaymentWindowSocketTimeoutMillis);
			httpClient.setParams(params);
		}
		
		private void syncCookies(DefaultHttpClient httpClient) {
			// Sync session cookies between DefaultHttpClient and WebView components since they handle cookies in separate cookie jars.
			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			for (Cookie cookie : cookies) {
				// Only cookies without an expiry date, that is session cookies, are copied.
				if (cookie.getExpiryDate() == null) {
					// E.g. cookie sid=abc for domain h.example becomes "sid=abc;
					// domain=h.example", stored with the domain string as its URL.
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; " + "domain" + "=" + cookie.getDomain();
					CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
					CookieSyncManager.getInstance().sync();
				}
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null means the request threw or returned a non-2xx status, so the listener is told
			// instead of a page being shown.
			if (result == null) {
				resultListener.failedLoadingPaymentWindow();
			} else {
				// The server URL is the base, so relative links and form targets in the returned
				// HTML resolve against the payment server.
				webView.loadDataWithBaseURL(url.toExternalForm(), result, "text/html", "UTF-8", null);
			}
		}
	}
	
	

	/**
	 * Active only on 2.3, where it injects a script-defined Android object and turns its
	 * MyHandler: navigations into PaymentCallbackHandler calls.
	 */
	class PaymentWebViewClient extends WebViewClient {
			
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			if (legacyAndroid23) {
				// Defines window.Android with the method names PaymentCallbackHandler offers, each
				// navigating to a MyHandler: URL carrying its name and parameters. Only the first
				// javascript: is the URL scheme; the later ones parse as statement labels, so the
				// string runs as one script.
				webview.loadUrl("javascript: Android = function(){};" +
								"javascript: Android.didLoadPaymentWindow = function(){ window.location='MyHandler:didLoadPaymentWindow';};" +
								"javascript: Android.didLoadCancelURL = function(){ window.location='MyHandler:didLoadCancelURL';}; " +
								"javascript: Android.paymentCancelled = function(params){ window.location='MyHandler:paymentCancelled:'+params;}; " +
								"javascript: Android.paymentAccepted = function(params){ window.location='MyHandler:paymentAccepted:'+params;}; ");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// E.g. MyHandler:paymentAccepted:a=1&b=2 splits into three parts and calls
			// paymentAccepted with a=1&b=2; MyHandler:didLoadPaymentWindow has two parts and
			// leaves the parameters empty.
			if (legacyAndroid23 && url.contains("MyHandler")) {
				String[] parts = url.split(":");
				String methodName = parts[1];
				String methodParams = "";
				if (parts.length >= 3) {
					// For MyHandler:paymentCancelled:t=1:2 this yields t=1:2, where parts[2] alone
					// would give only t=1.
					methodParams = url.split(methodName + ":")[1]; // Split just on part name, in case parameters also contain ':' in values..
				}
				try {
					if (methodName.equals("didLoadPaymentWindow")) {
						paymentCallbackHandler.didLoadPaymentWindow();
					} else if (methodName.equals("didLoadCancelURL")) {
						paymentCallbackHandler.didLoadCancelURL();
					} else if (methodName.equals("paymentCancelled")) {
						paymentCallbackHandler.paymentCancelled(methodParams);
					} else if (methodName.equals("paymentAccepted")) {
						paymentCallbackHandler.paymentAccepted(methodParams);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			// Returns true only for the "MyHandler:" callback URLs; the WebView follows every other
			// navigation (form posts, links, redirects) itself.
			return legacyAndroid23 && url.contains("MyHandler");
		}
		
	}
}
