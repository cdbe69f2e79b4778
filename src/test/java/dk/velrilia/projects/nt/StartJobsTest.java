/*
 * Robolectric tests that drive the app's start, registration and main screens through their real
 * activities. Most tests first set up state (an activated number, a location fix, location turned
 * off, a newer portal version), start a screen, run the main looper with idleUntil until an
 * awaited view, dialog or started intent shows up, and then check texts, intent extras or result
 * codes. The private helpers at the end type into the registration forms, press buttons and read
 * texts from a window's views. assertOrder checks the intent the main screen hands to the order
 * screen. All tests share the application from app(), so the steps inside a test follow the order
 * of the flow they drive.
 */
package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import com.velrilia.ticketappframework.services.location.LocationGetter;

import dk.velrilia.projects.nt.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.nt.activity.MainActivity;
import dk.velrilia.projects.nt.activity.MobileRegPart1Activity;
import dk.velrilia.projects.nt.activity.MobileRegPart2Activity;
import dk.velrilia.projects.nt.activity.MobileRegPart3Activity;
import dk.velrilia.projects.nt.activity.NeedUpdateActivity;
import dk.velrilia.projects.nt.activity.SettingsActivity;
import dk.velrilia.projects.nt.activity.SplashScreenActivity;
import dk.velrilia.projects.nt.activity.TravelplanListActivity;

/**
 * Jobs 1-6: start, registration, activation, the zones at the position, the zone count, deep links.
 */
public class StartJobsTest extends AppTestBase {

	@Test
	public void startGoesFromSplashToMainScreenWithTheZone() {
		activate();
		SplashScreenActivity splash = start(SplashScreenActivity.class);
		// peekNextStartedActivity leaves the intent in the queue, unlike getNextStartedActivity,
		// so the splash's forward is still there to be started next.
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = startNext(splash);
		// Once the main screen is running, the panel must read the one-zone message followed by
		// zone 01.
		idleUntil(() -> panelText(main).equals(main.getString(R.string.zones_onezonesfound) + " 01"));
	}

	@Test
	public void splashLeftAndReopenedGoesOnOnce() {
		SplashScreenActivity splash = start(SplashScreenActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		reopen(splash);
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// Ten more seconds give any second forward time to be queued; the null from the second
		// getNextStartedActivity shows that leaving and reopening the splash produced only one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void startWithLocationOffOffersTheSettings() {
		locationOff();
		SplashScreenActivity splash = start(SplashScreenActivity.class);
		idleUntil(() -> splash.getString(R.string.main_activate_gps_mess).equals(alertMessage()));
		// With location off, the positive button of the splash's dialog opens the system's
		// location source settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
	}

	@Test
	public void startWithNewerVersionAtThePortalOpensNeedUpdate() {
		portal.setVersion("2");
		SplashScreenActivity splash = start(SplashScreenActivity.class);
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// With the portal reporting version 2, the splash both opens the update screen and
		// finishes itself.
		assertTrue(startNext(splash) instanceof NeedUpdateActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registerSendsTheCodeAndGoesToStepTwo() {
		String msisdn = freshNumber();
		MobileRegPart1Activity reg1 = register(msisdn);
		idleUntil(() -> shadowOf(reg1).peekNextStartedActivity() != null);
		assertEquals(MobileRegPart2Activity.class.getName(), shadowOf(reg1).getNextStartedActivity().getComponent().getClassName());
		// The code sent to the number by SMS has four characters.
		assertEquals(4, tickets.lastSmsCode(msisdn).length());
	}

	@Test
	public void registerNumberOfWrongLengthShowsTheMessage() {
		// A nine-digit number leads to the wrong-length message.
		MobileRegPart1Activity reg1 = register("123456789");
		idleUntil(() -> reg1.getString(R.string.errWrongLength).equals(alertMessage()));
	}

	@Test
	public void activateRefusesAWrongCodeThenGoesToStepThree() {
		String msisdn = freshNumber();
		MobileRegPart1Activity reg1 = register(msisdn);
		idleUntil(() -> shadowOf(reg1).peekNextStartedActivity() != null);
		MobileRegPart2Activity reg2 = startNext(reg1);
		String code = tickets.lastSmsCode(msisdn);
		// The wrong code differs from the real one only in its first character. For "1234" the
		// first character '1' becomes '2', giving "2234". For "5678" it becomes '1', giving
		// "1678". Either way the length is kept and the code is never the valid one.
		enterCode(reg2, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		idleUntil(() -> reg2.getString(R.string.err1026).equals(alertMessage()));
		enterCode(reg2, code);
		idleUntil(() -> shadowOf(reg2).peekNextStartedActivity() != null);
		MobileRegPart3Activity reg3 = startNext(reg2);
		// Activation state 0 follows a successful activation. The refused-key test waits for state
		// 1 instead.
		assertEquals(0, app().mTicket.getActivationState());

		// The payment button opens settings with the myCards flag, and continue finishes step
		// three with RESULT_FIRST_USER.
		reg3.findViewById(R.id.reg3_button_payment).performClick();
		Intent cards = shadowOf(reg3).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), cards.getComponent().getClassName());
		assertTrue(cards.getBooleanExtra("myCards", false));
		reg3.findViewById(R.id.reg3_button_continue).performClick();
		assertTrue(reg3.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reg3).getResultCode());
	}

	@Test
	public void refusedKeySendsBackToReactivation() throws Exception {
		String msisdn = activate();
		// The number is activated once more elsewhere, so the server refuses the app's key.
		activateElsewhere(msisdn);
		MainActivity main = start(MainActivity.class);
		// The main screen's request with the old key is refused, which moves the activation state
		// to 1.
		idleUntil(() -> app().mTicket.getActivationState() == 1);
		reopen(main);
		// Once the state is 1, reopening the main screen starts registration with the reactivate
		// extra.
		Intent again = shadowOf(main).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("reactivate", false));
		MobileRegPart1Activity reg1 = start(again);
		// In reactivation, step one shows the re-registration status text instead of the
		// first-time one.
		assertEquals(reg1.getString(R.string.rereg1_text_part_status), text(reg1, R.id.reg1_text_part_status));
		((EditText) reg1.findViewById(R.id.reg1_input_phone)).setText(msisdn);
		reg1.findViewById(R.id.reg1_button_continue).performClick();
		idleUntil(() -> shadowOf(reg1).peekNextStartedActivity() != null);
		MobileRegPart2Activity reg2 = startNext(reg1);
		enterCode(reg2, tickets.lastSmsCode(msisdn));
		idleUntil(() -> reg2.isFinishing());
		// Result code 1 is the value of RESULT_FIRST_USER, so re-activation ends step two with the
		// same code that step three returns.
		assertEquals(1, shadowOf(reg2).getResultCode());
		assertEquals(0, app().mTicket.getActivationState());
	}

	@Test
	public void zonesAtABorderArePickedFromTheButtonsOrTheMap() throws Exception {
		// This fix lies where two zones meet, so two zone buttons appear. The second one reads 03,
		// and tapping it chooses zone 03.
		giveFix(57.05, 9.96);
		activate();
		MainActivity main = start(MainActivity.class);
		LinearLayout buttons = main.findViewById(R.id.zoneButtonsContainer);
		idleUntil(() -> buttons.getChildCount() == 2);
		assertEquals(main.getString(R.string.zones_morezonesfound), panelText(main));
		assertEquals("03", text(buttons.getChildAt(1), R.id.zoneText));
		buttons.getChildAt(1).performClick();
		assertEquals(main.getString(R.string.zones_youhavechosen) + " 03", panelText(main));

		main.findViewById(R.id.select_from_map).performClick();
		WebView map = main.findViewById(R.id.webView);
		assertEquals("file:///android_asset/google_map_zones.html", shadowOf(map).getLastLoadedUrl());
		// Reading the asset confirms that the page really emits the callback scheme, so calling
		// the WebViewClient directly with such a URL matches what the page sends.
		try (InputStream page = main.getAssets().open("google_map_zones.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("callback://zoneClicked?latlng="));
		}
		// Returning true means the app consumed the callback URL; its no=1 parameter sets the
		// chosen zone to 01.
		assertTrue(shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "callback://zoneClicked?latlng=57.05,9.96&no=1"));
		assertEquals(main.getString(R.string.zones_youhavechosen) + " 01", panelText(main));
	}

	@Test
	public void noZoneAtThePositionRefusesTheOrder() {
		// A fix in no zone makes the panel say no zones were found, and an order attempt then
		// brings the no-location message.
		giveFix(56.5, 9.5);
		activate();
		MainActivity main = start(MainActivity.class);
		idleUntil(() -> panelText(main).equals(main.getString(R.string.zones_nozonesfound)));
		press(main, R.id.buy_ticket_button_2_zones);
		idleUntil(() -> main.getString(R.string.main_no_location).equals(alertMessage()));
	}

	@Test
	public void aNewSearchReplacesTheOldAndTakesTheStoredFixAfterLocationWasOff() {
		AtomicInteger answers = new AtomicInteger();
		Handler counted = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				answers.incrementAndGet();
			}
		};
		LocationGetter location = app().location;
		// Two searches are started back to back. After three more idle seconds exactly one answer
		// has arrived, so the second search replaced the first.
		location.startUpdatingWithCallBack(counted);
		location.startUpdatingWithCallBack(counted);
		idleUntil(() -> answers.get() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, answers.get());

		locationOff();
		location.startUpdatingWithCallBack(counted);
		// With location off, the search still answers, and noAccess is set.
		idleUntil(() -> answers.get() == 2);
		assertTrue(location.noAccess);
		ShadowLocationManager providers = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Once both providers are enabled, a new search answers again and clears noAccess.
		location.startUpdatingWithCallBack(counted);
		idleUntil(() -> answers.get() == 3);
		assertFalse(location.noAccess);
	}

	@Test
	public void countButtonsOpenTheOrderForThatManyZones() {
		activate();
		MainActivity main = start(MainActivity.class);
		idleUntil(() -> panelText(main).endsWith(" 01"));
		press(main, R.id.buy_ticket_button_3_zones);
		// From zone 01, the 3-zone button orders product 157 for 3 zones.
		assertOrder(main, 157, 3);

		reopen(main);
		press(main, R.id.buy_ticket_button_9_zones);
		// The 9-zone button opens a choice list; item index 3 leads to product 166 for 12 zones.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertOrder(main, 166, 12);
	}

	@Test
	public void deepLinkBuysZonesOrPlansToADestination() {
		activate();
		MainActivity main = start(link("mobilbilletter://buyzones/4"));
		// A buyzones link with 4 opens the order for product 158 and 4 zones directly, while 99
		// zones is refused with the invalid-zone message.
		assertOrder(main, 158, 4);

		MainActivity refused = start(link("mobilbilletter://buyzones/99"));
		assertEquals(refused.getString(R.string.err_invalid_purchase_zone), alertMessage());

		MainActivity trip = start(link("mobilbilletter://destination/57.0525/9.98"));
		Intent plans = shadowOf(trip).getNextStartedActivity();
		assertEquals(TravelplanListActivity.class.getName(), plans.getComponent().getClassName());
		// Coordinates are passed as integer microdegrees: 57.0525 × 1E6 = 57052500, and 9.98 gives
		// 9980000. The origin is the fake location constant scaled the same way and truncated by
		// the int cast.
		assertEquals(57052500, plans.getIntExtra("destCoordY", 0));
		assertEquals(9980000, plans.getIntExtra("destCoordX", 0));
		assertEquals((int) (NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE * 1E06), plans.getIntExtra("originCoordY", 0));

		MainActivity halfLink = start(link("mobilbilletter://destination/57.0525"));
		// A destination link with only a latitude starts nothing.
		assertNull(shadowOf(halfLink).getNextStartedActivity());
	}

	@Test
	public void destinationLinkWithoutAPositionWarns() {
		activate();
		locationOff();
		MainActivity trip = start(link("mobilbilletter://destination/57.0525/9.98"));
		// Without a position, no trip plan starts; the first shown dialog carries the no-location
		// warning instead.
		assertNull(shadowOf(trip).getNextStartedActivity());
		TextView warning = ShadowDialog.getShownDialogs().get(0).findViewById(android.R.id.message);
		assertEquals(trip.getString(R.string.warn_no_loc_found), warning.getText().toString());
	}

	@Test
	public void withoutLocationTheMainScreenRetriesOnlyWhileShown() {
		activate();
		locationOff();
		// setup runs the screen through create, start and resume, so the missing-permission text
		// appears while it is shown.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView message = main.get().findViewById(R.id.noItemsText);
		idleUntil(() -> message.getText().toString().equals(main.get().getString(R.string.main_no_gps_permission)));
		main.pause();
		message.setText("");
		// After pause, the cleared text stays empty through 30 idle seconds, so no retry writes to
		// it; after resume a retry fills it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("", message.getText().toString());
		main.resume();
		idleUntil(() -> message.getText().length() > 0);
	}

	/**
	 * Only fills in the number and presses continue; callers do their own waiting for the next
	 * screen or the message.
	 */
	private static MobileRegPart1Activity register(String msisdn) {
		MobileRegPart1Activity reg1 = start(MobileRegPart1Activity.class);
		((EditText) reg1.findViewById(R.id.reg1_input_phone)).setText(msisdn);
		reg1.findViewById(R.id.reg1_button_continue).performClick();
		return reg1;
	}

	private static void enterCode(MobileRegPart2Activity reg2, String code) {
		((EditText) reg2.findViewById(R.id.reg2_input_otp)).setText(code);
		reg2.findViewById(R.id.reg2_button_continue).performClick();
	}

	private static void press(Activity screen, int button) {
		// Sends only an ACTION_DOWN at (0, 0) with zero times. The order tests show these buttons
		// act on the down event alone.
		screen.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static void assertOrder(MainActivity main, int productId, int zones) {
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Taking the intent off the queue lets a later assertOrder on the same screen see the
		// following order.
		Intent order = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(productId, order.getIntExtra("productId", 0));
		assertEquals(zones, order.getIntExtra("numZonesToBuy", 0));
		// Every caller starts with zone 01 as the current zone, so the from-zone is fixed here.
		assertEquals("01", order.getStringExtra("fromZone"));
	}

	private static Intent link(String uri) {
		// The explicit component together with ACTION_VIEW and the URI delivers the deep link
		// straight to MainActivity, without resolving the scheme.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), app(), MainActivity.class);
	}

	private static String panelText(MainActivity main) {
		// Looks up the panel text from the decor view, so the search covers the whole window
		// rather than a single layout.
		return text(main.getWindow().getDecorView(), R.id.panelHandleText);
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

}
