package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketStoreCreditCardResponse;

import dk.velrilia.projects.nt.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.nt.activity.MobileRegPart1Activity;
import dk.velrilia.projects.nt.activity.PaymentSelectorActivity;
import dk.velrilia.projects.nt.activity.SaveCreditCardActivity;
import dk.velrilia.projects.nt.activity.ShowTicketActivity;
import dk.velrilia.projects.nt.activity.TermsActivity;
import dk.velrilia.projects.nt.adapteritems.ConfirmOrderPropertiesItem;
import dk.velrilia.projects.nt.adapteritems.PaymentSelectorItem;
import dk.velrilia.projects.nt.interfaces.mticket.GetProductCatalogSorter;
import dk.velrilia.projects.nt.ui.TicketView;
import dk.velrilia.projects.nt.utils.TicketCountDown;

import dk.dorvatec.android.library.DibsPayment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.Billing;
import stubs.PaymentWindowServer;

/**
 * Jobs 7-9: confirm an order, buy and show the ticket, pay with a new card.
 */
@Config(qualifiers = "h1000dp")
public class OrderJobsTest extends AppTestBase {

	/** The ticket countdown is one for the whole app; a test leaves no screen to stop it. */
	@After
	public void stopCountdown() {
		TicketCountDown.getInstance().stop();
	}

	/** The order screen for zones from zone 1, opened as the main screen opens it, once its price shows. */
	private static ConfirmOrderListActivity order(int zones) {
		final AtomicReference<mTicketProductCatalogResponse> catalog = new AtomicReference<mTicketProductCatalogResponse>();
		app().mTicket.getProductCatalog(true, false, false, false, new GetProductCatalogSorter(app(), zones, false, true), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				catalog.set((mTicketProductCatalogResponse) msg.obj);
			}
		});
		idleUntil(() -> catalog.get() != null);
		mTicketProduct product = catalog.get().getProducts().get(0);
		Intent intent = new Intent(app(), ConfirmOrderListActivity.class);
		intent.putExtra("productId", product.getId());
		intent.putExtra("fromZone", "1");
		intent.putExtra("numZonesToBuy", zones);
		intent.putExtra("productData", product.getProperties().toString());
		intent.putExtra("productName", app().mTicket.getProductNameFromCatalog(product.getId()));
		ConfirmOrderListActivity order = start(intent);
		idleUntil(() -> ((TextView) order.findViewById(R.id.priceView)).getText().length() > 0);
		return order;
	}

	/** Waits until the order shows the price in kroner, as the stand-in computed it. */
	private static void priceShows(ConfirmOrderListActivity order, double kroner) {
		String text = " " + new DecimalFormat("#,###,###,##0.00").format(kroner) + " " + order.getString(R.string.ticket_currency);
		TextView price = order.findViewById(R.id.priceView);
		try {
			idleUntil(() -> price.getText().toString().equals(text));
		} catch (AssertionError e) {
			assertEquals(text, price.getText().toString());
		}
	}

	/** Opens the payment selector from the order and picks the option at the list position. */
	private static void pickPayment(ConfirmOrderListActivity order, int position) {
		order.findViewById(R.id.paymentItem).performClick();
		PaymentSelectorActivity selector = startNext(order);
		ListView options = selector.getListView();
		idleUntil(() -> options.getChildCount() > position);
		options.performItemClick(options.getChildAt(position), position, position);
		assertTrue(selector.isFinishing());
		shadowOf(order).receiveResult(new Intent(order, PaymentSelectorActivity.class), 1, null);
	}

	/** Stores a card for the user as the payment window does when it has taken it. */
	private static void storeCard() throws IOException {
		final AtomicReference<mTicketStoreCreditCardResponse> answer = new AtomicReference<mTicketStoreCreditCardResponse>();
		app().mTicket.storeCreditCard("secret1", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set((mTicketStoreCreditCardResponse) msg.obj);
			}
		});
		idleUntil(() -> answer.get() != null);
		new URL(tickets.baseUrl() + "/callback?orderid=" + answer.get().getProperties().get("orderid")).openStream().close();
	}

	/** Accepts the terms and buys once the price allows it. */
	private static void acceptAndBuy(ConfirmOrderListActivity order) {
		Button buy = order.findViewById(R.id.button_continue);
		order.findViewById(R.id.checkBox).performClick();
		idleUntil(buy::isEnabled);
		buy.performClick();
	}

	/** Buys with the payment shown: the screen that shows the ticket. */
	private static ShowTicketActivity buy(ConfirmOrderListActivity order) {
		acceptAndBuy(order);
		assertTrue(order.isFinishing());
		return startNext(order);
	}

	/** Continues to the payment window: its page once loaded. */
	private static String openPaymentWindow(SaveCreditCardActivity save) {
		save.findViewById(R.id.continue_button).performClick();
		ShadowWebView window = shadowOf((WebView) ((DibsPayment) save.findViewById(R.id.dibsPayment)).getChildAt(0));
		idleUntil(() -> window.getLastLoadDataWithBaseURL() != null);
		pageCalls(save, "didLoadPaymentWindow", null);
		return window.getLastLoadDataWithBaseURL().data;
	}

	/** Calls the payment window's "Android" interface as the page's script does. */
	private static void pageCalls(SaveCreditCardActivity save, String method, String argument) {
		try {
			Object android = shadowOf((WebView) ((DibsPayment) save.findViewById(R.id.dibsPayment)).getChildAt(0)).getJavascriptInterface("Android");
			Method call = argument == null ? android.getClass().getMethod(method) : android.getClass().getMethod(method, String.class);
			call.setAccessible(true);
			if (argument == null)
				call.invoke(android);
			else
				call.invoke(android, argument);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idleUntil(() -> true);
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmAnOrder() {
		activate();
		ConfirmOrderListActivity order = order(3);
		ListView rows = order.getListView();
		ConfirmOrderPropertiesItem adults = (ConfirmOrderPropertiesItem) rows.getChildAt(1);
		ConfirmOrderPropertiesItem children = (ConfirmOrderPropertiesItem) rows.getChildAt(2);
		Button buy = order.findViewById(R.id.button_continue);
		priceShows(order, 36);
		assertEquals(1, adults.getAmount());

		adults.findViewById(R.id.plus).performClick();
		priceShows(order, 72);
		assertEquals(2, adults.getAmount());
		// Quick taps: an adult less, a child more, night (the adult's night ticket, the child's stays).
		adults.findViewById(R.id.minus).performClick();
		children.findViewById(R.id.plus).performClick();
		order.findViewById(R.id.checkBox1).performClick();
		priceShows(order, 90);
		assertEquals(1, children.getAmount());

		// The selector offers the invoice, a space, and a new card: the new card is picked.
		pickPayment(order, 3);
		TextView payment = order.findViewById(R.id.paymentText);
		assertEquals(order.getString(R.string.store_cc_new_card), payment.getText().toString());
		priceShows(order, 90);

		order.findViewById(R.id.terms).performClick();
		assertEquals(TermsActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
		assertFalse(buy.isEnabled());
		acceptAndBuy(order);
		assertEquals(SaveCreditCardActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyAndShowTheTicket() throws IOException {
		String msisdn = activate();
		storeCard();
		Billing.setPaid(true);
		ShowTicketActivity show = buy(order(3));
		View ticket = show.findViewById(R.id.ticket_view);
		View header = show.findViewById(R.id.ticket_header);
		idleUntil(() -> ticket.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, show.findViewById(R.id.work_overlay).getVisibility());
		assertTrue(text(ticket, R.id.ticket_front_zone_count).contains(" 3 "));
		assertEquals("01", text(ticket, R.id.ticket_front_from_zone_text));
		assertEquals("1 " + show.getString(R.string.ticket_product_adult), text(ticket, R.id.ticket_front_type_text));
		// Time left: 3 zones for an adult are valid 6300 s.
		idleUntil(() -> text(header, R.id.titleView).startsWith("01:4"));

		header.findViewById(R.id.rbutton).performClick();
		idleUntil(() -> ticket.findViewById(R.id.ticket_back_msisdn).isShown());
		assertFalse(ticket.findViewById(R.id.ticket_front_zone_count).isShown());
		assertTrue(text(ticket, R.id.ticket_back_msisdn).endsWith(msisdn));
		assertEquals(show.getString(R.string.ticket_see_frontside), text(header, R.id.rbutton));

		// The same order at once: the double-buy question, and yes buys it.
		ShowTicketActivity again = buy(order(3));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(again.getString(R.string.confirm_recent_ticket_order_warning), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View second = again.findViewById(R.id.ticket_view);
		idleUntil(() -> second.getVisibility() == View.VISIBLE);
		assertFalse(text(second, R.id.ticket_back_control_code).equals(text(ticket, R.id.ticket_back_control_code)));
	}

	/** Shows a ticket with these passengers as ShowTicketActivity does: the passenger text on its front. */
	private static String passengers(TicketView view, int adults, int children, int seniors) throws IOException {
		Ticket ticket = new Ticket();
		ticket.setProductId(159);
		ticket.setJsonProperties("{\"multiple.ticket.parameter\":\"&adults=" + adults + "&children=" + children + "&bicycles=0&seniors=" + seniors + "\"}");
		view.showTicket(ticket);
		return text(view, R.id.ticket_front_type_text);
	}

	/** Seniors beside adults or children are named too; with all three kinds the short form is used. */
	@Test
	public void ticketNamesEveryKindOfPassenger() throws IOException {
		// With no ticket to buy or show the screen closes at once; its ticket view is there all the same.
		ShowTicketActivity show = start(ShowTicketActivity.class);
		TicketView view = show.findViewById(R.id.ticket_view);
		assertEquals("1 " + show.getString(R.string.ticket_product_adult) + " 1 " + show.getString(R.string.ticket_product_retired), passengers(view, 1, 0, 1));
		assertEquals("2 " + show.getString(R.string.ticket_product_children) + " 2 " + show.getString(R.string.ticket_product_retired_more), passengers(view, 0, 2, 2));
		assertEquals("1 V 1 B 1 P", passengers(view, 1, 1, 1));
	}

	/** The ticket view, taken off the screen and put back, shows a zone ticket after another ticket: its passengers on the back too. */
	@Test
	public void ticketViewShowsAZoneTicketAfterAnotherTicketAndAMove() throws IOException {
		ShowTicketActivity show = start(ShowTicketActivity.class);
		TicketView view = show.findViewById(R.id.ticket_view);
		Ticket other = new Ticket();
		other.setProductId(2060);
		other.setJsonProperties("{}");
		view.showTicket(other);
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		parent.addView(view);
		assertEquals("1 " + show.getString(R.string.ticket_product_adult), passengers(view, 1, 0, 0));
		assertEquals(View.VISIBLE, view.findViewById(R.id.ticket_back_type_text).getVisibility());
	}

	/** More payment methods than a short screen holds, scrolled to the end and back: only the new card's row has space above it. */
	@Test
	public void scrolledPaymentRowsKeepTheirSpacing() throws IOException {
		activate();
		storeCard();
		storeCard();
		storeCard();
		ConfirmOrderListActivity order = order(3);
		order.findViewById(R.id.paymentItem).performClick();
		RuntimeEnvironment.setQualifiers("+h160dp");
		ListView options = ((PaymentSelectorActivity) startNext(order)).getListView();
		idleUntil(() -> options.getChildCount() > 1);
		for (int step = -12; step < 6; step++) {
			options.scrollListBy(step < 0 ? 30 : -30);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < options.getChildCount(); i++)
				if (options.getChildAt(i) instanceof PaymentSelectorItem && ((PaymentSelectorItem) options.getChildAt(i)).getItem().getType() != -1)
					assertEquals(0, options.getChildAt(i).getPaddingTop());
		}
	}

	/** Billing refuses the charge: the refusal message shows, and the screen stops there. */
	@Test
	public void refusedPurchaseShowsTheMessage() throws IOException {
		activate();
		storeCard();
		ShowTicketActivity show = buy(order(3));
		idleUntil(() -> alertMessage() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(mTicketInterface.STATUS_CHARGE_REFUSED + " "));
		reopen(show);
		assertEquals(View.GONE, show.findViewById(R.id.ticket_view).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.work_overlay).getVisibility());
		assertFalse(show.isFinishing());
	}

	/**
	 * Orders with a new card, saved with a new password, the payment window stand-in takes it; cancelled, it goes
	 * back to the order.
	 */
	@Test
	public void payWithANewCard() throws IOException {
		activate();
		ConfirmOrderListActivity order = order(3);
		pickPayment(order, 3);
		acceptAndBuy(order);
		SaveCreditCardActivity save = startNext(order);
		save.findViewById(R.id.checkBox).performClick();
		// No password yet: the fields to set one show. Enter in the repeat field hides the keyboard;
		// a repeat that differs in case only is refused.
		EditText password = save.findViewById(R.id.password_edit);
		EditText repeat = save.findViewById(R.id.password_repeat_edit);
		idleUntil(() -> password.getVisibility() == View.VISIBLE && repeat.getVisibility() == View.VISIBLE);
		password.setText("secret1");
		repeat.setText("Secret1");
		InputMethodManager keyboard = (InputMethodManager) save.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(repeat, 0);
		repeat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		save.findViewById(R.id.continue_button).performClick();
		assertEquals(save.getString(R.string.err_pass_not_repeated_correctly), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		repeat.setText("secret1");
		String page = openPaymentWindow(save);
		assertEquals(View.GONE, save.findViewById(R.id.viewContainer).getVisibility());
		assertEquals(View.GONE, save.findViewById(R.id.progressBar).getVisibility());

		Billing.setPaid(true);
		pageCalls(save, "paymentAccepted", PaymentWindowServer.callArgument(paymentWindow.pay(page, "4571000000000001"), "paymentAccepted"));
		assertTrue(save.isFinishing());
		ShowTicketActivity show = startNext(save);
		View ticket = show.findViewById(R.id.ticket_view);
		idleUntil(() -> ticket.getVisibility() == View.VISIBLE);
		assertTrue(text(ticket, R.id.ticket_front_zone_count).contains(" 3 "));

		// The card was saved: the next order offers it first. Cancelled in the window, the order is back.
		order = order(4);
		assertTrue(text(order.getListView(), R.id.paymentText).contains("Visa"));
		pickPayment(order, 4);
		acceptAndBuy(order);
		save = startNext(order);
		// The password is set now: saving asks for none.
		save.findViewById(R.id.checkBox).performClick();
		View info = save.findViewById(R.id.extraInfoText);
		idleUntil(() -> info.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, save.findViewById(R.id.password_edit).getVisibility());
		page = openPaymentWindow(save);
		pageCalls(save, "paymentCancelled", PaymentWindowServer.callArgument(page, "paymentCancelled"));
		assertTrue(save.isFinishing());
		assertEquals(null, shadowOf(save).getNextStartedActivity());
		assertFalse(order.isFinishing());
	}

	/** The number was activated on another phone: a passenger more asks for a new activation. */
	@Test
	public void refusedPaymentRefreshAsksForActivation() throws IOException {
		String msisdn = activate();
		ConfirmOrderListActivity order = order(3);
		activateElsewhere(msisdn);
		order.getListView().getChildAt(1).findViewById(R.id.plus).performClick();
		idleUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
		assertEquals(MobileRegPart1Activity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
	}

	/** Recreated (turned, or restored), the payment selector goes back to the order. */
	@Test
	public void recreatedPaymentSelectorGoesBackToTheOrder() {
		activate();
		ConfirmOrderListActivity order = order(3);
		order.findViewById(R.id.paymentItem).performClick();
		ActivityController<PaymentSelectorActivity> selector = Robolectric.buildActivity(PaymentSelectorActivity.class, shadowOf(order).getNextStartedActivity()).setup();
		assertFalse(selector.get().isFinishing());
		selector.recreate();
		assertTrue(selector.get().isFinishing());
	}

	/** The app's one countdown serves the ticket screen while it shows, and lets it go once it is left. */
	@Test
	public void theCountdownLetsGoOfALeftTicketScreen() throws Exception {
		activate();
		storeCard();
		Billing.setPaid(true);
		ConfirmOrderListActivity order = order(3);
		acceptAndBuy(order);
		ActivityController<ShowTicketActivity> show = Robolectric.buildActivity(ShowTicketActivity.class, shadowOf(order).getNextStartedActivity()).setup();
		View header = show.get().findViewById(R.id.ticket_header);
		idleUntil(() -> text(header, R.id.titleView).startsWith("01:"));
		show.pause().resume();
		String shown = text(header, R.id.titleView);
		idleUntil(() -> !text(header, R.id.titleView).equals(shown));

		show.pause().stop().destroy();
		Field listener = TicketCountDown.class.getDeclaredField("countdownListener");
		listener.setAccessible(true);
		assertNull(listener.get(TicketCountDown.getInstance()));
	}
}
