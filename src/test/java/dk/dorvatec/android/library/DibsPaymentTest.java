/*
 * Drives DibsPayment, a view whose first child is a WebView, through loading its payment window. A
 * listener appends one tag per callback to events, so a test can check which callbacks fired and
 * in what order. The payment server is chosen through the payment.server.url system property, set
 * before a DibsPayment is built and cleared after every test. Loading runs on worker threads, so
 * load() polls with real sleeps while idling the main looper, stopping once the WebView has page
 * data or any callback fired.
 */
package dk.dorvatec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import stubs.PaymentWindowServer;

/**
 * The payment window loaded from the payment-window stand-in, and the failure when no payment
 * server answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DibsPaymentTest {

	/**
	 * Gets "loaded;", "failed;", "cancelled;" or "accepted;" per callback; an empty builder means
	 * no callback fired.
	 */
	private final StringBuilder events = new StringBuilder();

	private final PaymentResultListener listener = new PaymentResultListener() {
		public void paymentWindowLoaded() {
			events.append("loaded;");
		}

		public void failedLoadingPaymentWindow() {
			events.append("failed;");
		}

		public void paymentCancelled(Map<String, String> responseParams) {
			events.append("cancelled;");
		}

		public void paymentAccepted(Map<String, String> responseParams) {
			events.append("accepted;");
		}

		public void cancelUrlLoaded() {
		}
	};

	@After
	public void tearDown() {
		System.clearProperty("payment.server.url");
	}

	/** Runs the main looper until the window's page or a failure arrives (worker threads, real time). */
	private ShadowWebView load(DibsPayment dp) throws InterruptedException {
		dp.setPaymentResultListener(listener);
		// Order id 5001 and amount 2400 are the values the first test looks for in the posted
		// form.
		dp.loadPaymentWindow(new PurchasePaymentData("90057112", "208", "5001", 2400, PaymentData.PAYMENT_TYPES));
		ShadowWebView webView = shadowOf((WebView) dp.getChildAt(0));
		// At most 200 rounds of 50 ms, about 10 s, ending early on page data or a callback; on
		// timeout the view is still returned and the caller's assertions fail.
		for (int i = 0; i < 200 && webView.getLastLoadDataWithBaseURL() == null && events.length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return webView;
	}

	@Test
	public void postsThePurchaseAndLoadsThePaymentWindow() throws Exception {
		PaymentWindowServer window = PaymentWindowServer.start();
		try {
			System.setProperty("payment.server.url", window.getUrl());
			ShadowWebView webView = load(new DibsPayment(RuntimeEnvironment.getApplication()));

			// The page is loaded as data with the server's URL as its base, so relative links in
			// it resolve against that server.
			assertEquals(window.getUrl(), webView.getLastLoadDataWithBaseURL().baseUrl);
			String page = webView.getLastLoadDataWithBaseURL().data;
			assertTrue(page.contains("name=\"orderid\" value=\"5001\""));
			assertTrue(page.contains("name=\"amount\" value=\"2400\""));
			assertTrue(page.contains("Android.didLoadPaymentWindow()"));
			// A successful load fires no callback during this test.
			assertEquals("", events.toString());
		} finally {
			window.stop();
		}
	}

	@Test
	public void aLoadWhileThePingRunsPostsTheLatestOrder() throws Exception {
		PaymentWindowServer window = PaymentWindowServer.start();
		try {
			System.setProperty("payment.server.url", window.getUrl());
			DibsPayment dp = new DibsPayment(RuntimeEnvironment.getApplication());
			// The ping answers on the main looper, so the load in load() comes while it runs.
			dp.loadPaymentWindow(new PurchasePaymentData("90057112", "208", "5000", 1200, PaymentData.PAYMENT_TYPES));
			// load() sends order 5001 after the first load of 5000, and the page must carry 5001,
			// the later order.
			ShadowWebView webView = load(dp);

			assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("name=\"orderid\" value=\"5001\""));
			assertEquals("", events.toString());
		} finally {
			window.stop();
		}
	}

	@Test
	public void onAndroid23TheWindowFollowsItsOwnNavigation() {
		// The device reports release 2.3.7 for this test, the case in which the client handles the
		// MyHandler: URLs itself.
		ShadowBuild.setVersionRelease("2.3.7");
		DibsPayment dp = new DibsPayment(RuntimeEnvironment.getApplication());
		dp.setPaymentResultListener(listener);
		WebView webView = (WebView) dp.getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A MyHandler: URL is consumed and reported as loaded, while an ordinary https URL is left
		// to the WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, "MyHandler:didLoadPaymentWindow"));
		assertEquals("loaded;", events.toString());
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://payment.example/paymentwindow/auth"));
	}

	@Test
	public void failsToLoadWhenNoPaymentServerAnswers() throws Exception {
		ServerSocket closed = new ServerSocket();
		closed.bind(new InetSocketAddress("127.0.0.1", 0));
		// The property is set while the port is still bound, and the socket is closed next,
		// leaving a URL that refuses connections.
		System.setProperty("payment.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/paymentwindow");
		closed.close();

		load(new DibsPayment(RuntimeEnvironment.getApplication()));

		// Exactly one callback, the failure, and nothing else.
		assertEquals("failed;", events.toString());
	}
}
