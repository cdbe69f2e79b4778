package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketHasPasswordResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import dk.dorvatec.android.library.DibsPayment;
import dk.velrilia.projects.nt.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.nt.activity.MainActivity;
import dk.velrilia.projects.nt.activity.SettingsActivity;
import dk.velrilia.projects.nt.activity.StoreCreditCardActivity;
import dk.velrilia.projects.nt.activity.StoredCardsListActivity;
import dk.velrilia.projects.nt.activity.TermsActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Billing;
import stubs.PaymentWindowServer;

/**
 * Jobs 19-22: settings, terms, stored cards and storing a new card, through the real screens
 * against the stand-ins.
 */
public class SettingsJobsTest extends AppTestBase {

	/** Job 19, on a Danish device: English is shown and kept after a new start; the standard ticket type reaches the order; the version shows. */
	@Test
	@Config(qualifiers = "da-rDK")
	public void settingsLanguageStandardTicketAndVersion() {
		activate();
		SettingsActivity settings = start(SettingsActivity.class);
		assertEquals("Indstillinger", title(settings, R.id.settings_header));
		assertFalse(settings.findViewById(R.id.lang_sel_button_dk).isEnabled());
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());

		settings.findViewById(R.id.lang_sel_button_en).performClick();
		settings = startNext(settings);
		assertEquals("Settings", title(settings, R.id.settings_header));
		assertFalse(settings.findViewById(R.id.lang_sel_button_en).isEnabled());

		settings.findViewById(R.id.std_ticket_sel_button_child).performClick();
		assertFalse(settings.findViewById(R.id.std_ticket_sel_button_child).isEnabled());

		MobilbilletterApplication restarted = restart("da-rDK");
		settings = start(SettingsActivity.class);
		assertEquals("Settings", title(settings, R.id.settings_header));
		assertFalse(settings.findViewById(R.id.std_ticket_sel_button_child).isEnabled());
		// The phone turned twice: English still.
		for (String turned : new String[] { "da-rDK-land", "da-rDK-port" }) {
			RuntimeEnvironment.setQualifiers(turned);
			restarted.onConfigurationChanged(new Configuration(restarted.getResources().getConfiguration()));
		}
		assertEquals("Settings", title(start(SettingsActivity.class), R.id.settings_header));

		// The main screen orders the child ticket: 3 zones of the child tickets (181 for 2 zones).
		MainActivity main = start(MainActivity.class);
		idleUntil(() -> main.findViewById(R.id.progressBar) == null || main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		main.on3Pressed(new View(main));
		Intent order = nextStarted(main);
		assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
		// The zone's product, with one child and no adult to start with.
		assertTrue(passengerRow(order.getStringExtra("productData"), 182).contains("defaultValue=1"));
		assertTrue(passengerRow(order.getStringExtra("productData"), 157).contains("defaultValue=0"));
	}

	/** Job 19 opened for the stored cards (registration's last step): the list opens once, not again after a language switch. */
	@Test
	@Config(qualifiers = "da-rDK")
	public void cardsFlagOpensTheListOnce() {
		activate();
		SettingsActivity settings = start(new Intent(app(), SettingsActivity.class).putExtra("myCards", true));
		assertEquals(StoredCardsListActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		settings.findViewById(R.id.lang_sel_button_en).performClick();
		settings = startNext(settings);
		assertEquals("Settings", title(settings, R.id.settings_header));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
	}

	/** Job 19, on a device whose language is none of the Nordic ones: English, at the next start too. */
	@Test
	@Config(qualifiers = "en-rGB")
	public void nonNordicDeviceStartsInEnglish() {
		restart("en-rGB");
		assertEquals("Settings", title(start(SettingsActivity.class), R.id.settings_header));
	}

	/** Job 20: the portal's headers and paragraphs, in order. */
	@Test
	public void termsShowThePortalsText() {
		TermsActivity terms = start(TermsActivity.class);
		LinearLayout container = (LinearLayout) terms.findViewById(R.id.terms_container);
		idleUntil(() -> container.getChildCount() == 8);
		assertEquals("Betingelser for mobilbilletter", ((TextView) container.getChildAt(0)).getText().toString());
		assertEquals("Køb af billet", ((TextView) container.getChildAt(2)).getText().toString());
		assertTrue(((TextView) container.getChildAt(3)).getText().toString().startsWith("Billetten skal være købt, før du stiger på.\nBilletten"));

		// Without an answer from the portal the screen tells so.
		String url = System.getProperty("portal.terms.url");
		System.setProperty("portal.terms.url", url.replace("/terms.xml", "/no-terms.xml"));
		try {
			start(TermsActivity.class);
		} finally {
			System.setProperty("portal.terms.url", url);
		}
		idleUntil(() -> alertMessage() != null);
		assertEquals(app().getString(R.string.err1006), alertMessage());
	}

	/** Job 21: list with images, rename and drag kept, delete after the question, remove all with the password. */
	@Test
	public void storedCardsRenameReorderDeleteAndRemoveAll() throws Exception {
		activate();
		storeCard("DK");
		storeCard("VISA");
		storeCard("MC");
		AtomicReference<Object> changed = new AtomicReference<Object>();
		app().mTicket.changePassword("123456", "", handler(changed));
		idleUntil(() -> changed.get() != null);
		StoredCardsListActivity cards = startCards(3);
		ListView list = cards.getListView();
		assertEquals(R.drawable.carddankort_icon, image(list, 0));
		assertEquals(R.drawable.cardvisa_icon, image(list, 1));
		assertEquals(R.drawable.cardmaster_icon, image(list, 2));

		cards.findViewById(R.id.rbutton).performClick();
		row(list, 0).findViewById(R.id.editbtn).performClick();
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("Arbejde");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drag(list, 0, 2);
		cards.findViewById(R.id.rbutton).performClick();

		cards = startCards(3);
		ListView kept = cards.getListView();
		assertEquals(R.drawable.cardvisa_icon, image(kept, 0));
		assertEquals(R.drawable.cardmaster_icon, image(kept, 1));
		assertEquals("Arbejde", name(kept, 2));
		cards.findViewById(R.id.rbutton).performClick();
		row(kept, 0).findViewById(R.id.deletebtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rows(kept) == 2);

		StoredCardsListActivity two = startCards(2);
		assertEquals(R.drawable.cardmaster_icon, image(two.getListView(), 0));
		two.findViewById(R.id.button_reset_2).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> two.getString(R.string.remove_card_rest_complete).equals(alertMessage()));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, two.findViewById(R.id.noItemsText).getVisibility());
		assertFalse(hasPassword());
		startCards(0);
	}

	/** Job 21: a removal the server refuses (the number activated again on another phone) is not shown as done. */
	@Test
	public void refusedRemovalIsNotShownAsDone() throws Exception {
		String msisdn = activate();
		storeCard("VISA");
		storeCard("MC");
		StoredCardsListActivity cards = startCards(2);
		activateElsewhere(msisdn);
		cards.findViewById(R.id.rbutton).performClick();
		row(cards.getListView(), 0).findViewById(R.id.deletebtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(nextStarted(cards).getBooleanExtra("reactivate", false));

		cards.findViewById(R.id.button_reset_2).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(nextStarted(cards).getBooleanExtra("reactivate", false));
		assertFalse(cards.getString(R.string.remove_card_rest_complete).equals(alertMessage()));
	}

	/**
	 * Job 22: without a password the form sets one first (the repeat must match exactly); the payment window from
	 * the stand-in; a paid pre-authorisation stores the card; with the password set, the next card goes straight
	 * to the payment window.
	 */
	@Test
	public void storeNewCardInThePaymentWindow() throws Exception {
		activate();
		StoreCreditCardActivity store = start(StoreCreditCardActivity.class);
		EditText password = store.findViewById(R.id.password_edit);
		EditText repeat = store.findViewById(R.id.password_repeat_edit);
		idleUntil(() -> password.isShown() && store.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		password.setText("secret1");
		repeat.setText("Secret1");
		InputMethodManager keyboard = (InputMethodManager) store.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(repeat, 0);
		repeat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		store.onContinueClicked(null);
		assertEquals(store.getString(R.string.err_pass_not_repeated_correctly), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		repeat.setText("secret1");
		store.onContinueClicked(null);
		DibsPayment payment = (DibsPayment) store.findViewById(R.id.dibsPayment);
		WebView web = (WebView) payment.getChildAt(0);
		idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String window = shadowOf(web).getLastLoadDataWithBaseURL().data;
		Object android = shadowOf(web).getJavascriptInterface("Android");
		call(android, "didLoadPaymentWindow");
		assertEquals(View.GONE, store.findViewById(R.id.progressBar).getVisibility());

		Billing.setPaid(true);
		String accepted = paymentWindow.pay(window, "4571000000001234");
		call(android, "paymentAccepted", PaymentWindowServer.callArgument(accepted, "paymentAccepted"));
		idleUntil(() -> store.findViewById(R.id.back_button).getVisibility() == View.VISIBLE);
		// The window loses and regains the focus once the card is accepted: the screen stays as it is.
		store.onWindowFocusChanged(false);
		store.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, store.findViewById(R.id.back_button).getVisibility());
		store.findViewById(R.id.back_button).performClick();
		assertTrue(store.isFinishing());

		assertEquals(R.drawable.cardvisa_icon, image(startCards(1).getListView(), 0));
		// With the password set, the next card goes straight to the payment window.
		assertTrue(hasPassword());
		StoreCreditCardActivity next = start(StoreCreditCardActivity.class);
		WebView nextWeb = (WebView) ((DibsPayment) next.findViewById(R.id.dibsPayment)).getChildAt(0);
		idleUntil(() -> shadowOf(nextWeb).getLastLoadDataWithBaseURL() != null);
		assertFalse(next.findViewById(R.id.password_edit).isShown());
	}

	/** Job 22: the server refuses the card's order (the number activated again elsewhere): the error shows, the wheel stops. */
	@Test
	public void refusedStoreCardShowsTheError() throws Exception {
		activateElsewhere(activate());
		StoreCreditCardActivity store = start(StoreCreditCardActivity.class);
		idleUntil(() -> alertMessage() != null);
		assertEquals(View.GONE, store.findViewById(R.id.progressBar).getVisibility());
	}

	/** A new start of the app on the device: a fresh application object on the device's own configuration. */
	private static MobilbilletterApplication restart(String device) {
		RuntimeEnvironment.setQualifiers(device);
		MobilbilletterApplication fresh = new MobilbilletterApplication();
		shadowOf(fresh).callAttach(app().getBaseContext());
		fresh.onCreate();
		return fresh;
	}

	private static String title(Activity screen, int header) {
		return ((TextView) screen.findViewById(header).findViewById(R.id.titleView)).getText().toString();
	}

	private static Intent nextStarted(Activity from) {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The order row of a passenger type in the product data the main screen hands the order screen. */
	private static String passengerRow(String productData, int productId) {
		for (String row : productData.split("\\}")) {
			if (row.matches(".*productId=" + productId + "\\b.*"))
				return row;
		}
		return "";
	}

	/** Stores a card for the user as the payment window does: a storecard order, then its callback. */
	private static void storeCard(String paytype) throws Exception {
		AtomicReference<mTicketStoreCreditCardResponse> answer = new AtomicReference<mTicketStoreCreditCardResponse>();
		app().mTicket.storeCreditCard("123456", handler(answer));
		idleUntil(() -> answer.get() != null);
		HttpURLConnection connection = (HttpURLConnection) new URL(answer.get().getProperties().get("callbackurl")).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("orderid=" + answer.get().getProperties().get("orderid") + "&paytype=" + paytype).getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
	}


	private static boolean hasPassword() {
		AtomicReference<mTicketHasPasswordResponse> answer = new AtomicReference<mTicketHasPasswordResponse>();
		app().mTicket.hasPassword(handler(answer));
		idleUntil(() -> answer.get() != null);
		return !answer.get().isHasDefaultPass();
	}

	@SuppressWarnings("unchecked")
	private static <T> Handler handler(final AtomicReference<T> answer) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (answer != null)
					answer.set((T) msg.obj);
			}
		};
	}

	/** The stored cards screen once it shows count cards (0: the text that there are none). */
	private static StoredCardsListActivity startCards(int count) {
		StoredCardsListActivity cards = start(StoredCardsListActivity.class);
		idleUntil(() -> count == 0 ? cards.findViewById(R.id.noItemsText).getVisibility() == View.VISIBLE : rows(cards.getListView()) == count);
		return cards;
	}

	/** The card rows shown, without the list's header and footer. */
	private static int rows(ListView list) {
		return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() : -1;
	}

	private static View row(ListView list, int card) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(list.getHeaderViewsCount() + card - list.getFirstVisiblePosition());
		assertNotNull(row);
		return row;
	}

	private static int image(ListView list, int card) {
		return shadowOf(((ImageView) row(list, card).findViewById(R.id.cardView)).getDrawable()).getCreatedFromResId();
	}

	private static String name(ListView list, int card) {
		return ((TextView) row(list, card).findViewById(R.id.nameText)).getText().toString();
	}

	/** Takes a card row by its arrange handle and drops it on another row. */
	private static void drag(ListView list, int from, int to) {
		View handle = row(list, from).findViewById(R.id.arrangebtn);
		int[] at = new int[2];
		int[] origin = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		float x = at[0] - origin[0] + handle.getWidth() / 2f;
		float y = at[1] - origin[1] + handle.getHeight() / 2f;
		View target = row(list, to);
		float toY = target.getTop() + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the payment page's "Android" interface as the page's script would. */
	private static void call(Object android, String method, String... query) throws Exception {
		java.lang.reflect.Method m = query.length == 0 ? android.getClass().getMethod(method) : android.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(android, (Object[]) query);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
