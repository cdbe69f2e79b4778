package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.Billing;
import stubs.PaymentWindowServer;
import stubs.PlannerServer;
import stubs.PortalServer;
import stubs.TicketServer;

/**
 * Base of the screen tests: the app under Robolectric against the stand-ins in stubs/.
 * <ul>
 * <li>{@link #tickets}, {@link #planner}, {@link #portal}, {@link #paymentWindow}: the stand-in servers, started
 * once per JVM on 127.0.0.1 before the app is created; their addresses are set as the system properties
 * mticket.base.url, rejseplanen.url, portal.terms.url, portal.version.url and payment.server.url.</li>
 * <li>Before each test: billing unpaid, the portal announces version 1.0, location permitted, gps and network on,
 * and a fix (accuracy 20 m, now) at NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_*.</li>
 * <li>{@link #app()}: the MobilbilletterApplication Robolectric created from the manifest.</li>
 * <li>{@link #giveFix(double, double)}: a new fix; {@link #locationOff()}: gps and network off.</li>
 * <li>{@link #freshNumber()}: a phone number (8 digits) not used before in this JVM.</li>
 * <li>{@link #activate()}: registers and activates a fresh phone number through the app's mTicketInterface
 * (the code read from the ticket stand-in), so screens past registration work; answers the number.</li>
 * <li>{@link #activateElsewhere(String)}: the number activated once more, as on another phone.</li>
 * <li>{@link #idleUntil(BooleanSupplier)}: runs the main looper, moving its clock on 100 ms a round, and
 * waits for worker threads until the condition holds; fails after about 10 s.</li>
 * <li>{@link #start(Class)}, {@link #start(Intent)}: creates a screen, resumes it, shows it and gives it the
 * window focus; {@link #startNext(Activity)}: the same with the intent the screen started last;
 * {@link #reopen(Activity)}: pauses and resumes a screen so started, as when the user comes back to it.</li>
 * <li>{@link #alertMessage()}: the message of the alert shown last, or null.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static TicketServer tickets;
	protected static PlannerServer planner;
	protected static PortalServer portal;
	protected static PaymentWindowServer paymentWindow;

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
	private static final AtomicInteger numbers = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);

	/** Runs before Robolectric creates the application, so the app reads the stand-ins' addresses. */
	@BeforeClass
	public static void startStandIns() {
		if (tickets == null) {
			tickets = TicketServer.start();
			planner = PlannerServer.start();
			portal = PortalServer.start();
			paymentWindow = PaymentWindowServer.start();
			System.setProperty("mticket.base.url", tickets.baseUrl());
			System.setProperty("rejseplanen.url", planner.getBaseUrl());
			System.setProperty("portal.terms.url", portal.getTermsUrl());
			System.setProperty("portal.version.url", portal.getVersionUrl());
			System.setProperty("payment.server.url", paymentWindow.getUrl());
		}
	}

	@Before
	public void setUpHost() {
		controllers.clear();
		Billing.setPaid(false);
		portal.setVersion("1.0");
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager location = locationManager();
		location.setLocationEnabled(true);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		giveFix(NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE, NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LONGITUDE);
	}

	protected static MobilbilletterApplication app() {
		return (MobilbilletterApplication) RuntimeEnvironment.getApplication();
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A gps fix with 20 m accuracy, stamped now by the wall clock the app compares it with. */
	protected static void giveFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(new Date().getTime());
		locationManager().simulateLocation(fix);
	}

	protected static void locationOff() {
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	protected static String freshNumber() {
		return String.valueOf(20000000 + numbers.incrementAndGet());
	}

	/** Registers and activates a fresh phone number; answers it. */
	protected static String activate() {
		String msisdn = freshNumber();
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set(msg.obj);
			}
		};
		app().mTicket.registerMsisdn(msisdn, handler);
		idleUntil(() -> answer.get() != null);
		assertEquals("register", -1, ((mTicketBaseResponse) answer.getAndSet(null)).getReturnCode());
		app().mTicket.activateWithToken(tickets.lastSmsCode(msisdn), handler);
		idleUntil(() -> answer.get() != null);
		assertEquals("activate", -1, ((mTicketBaseResponse) answer.get()).getReturnCode());
		return msisdn;
	}

	/** The number registered and activated once more, as on another phone: the server refuses the app's key. */
	protected static void activateElsewhere(String msisdn) throws IOException {
		new URL(tickets.baseUrl() + "/register?msisdn=" + msisdn).openStream().close();
		new URL(tickets.baseUrl() + "/activate?msisdn=" + msisdn + "&token=" + tickets.lastSmsCode(msisdn)).openStream().close();
	}

	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				fail("condition not met within 10 s");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(new Intent(app(), screen));
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
			controller.windowFocusChanged(true);
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	protected static void reopen(Activity screen) {
		controllers.get(screen).pause().resume();
	}

	/** Starts the screen that from started last; fails when it started none. */
	protected static <T extends Activity> T startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		return start(next);
	}

	protected static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert == null || !alert.isShowing())
			return null;
		TextView message = (TextView) alert.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
