package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.model.Ticket;
import com.velrilia.ticketappframework.services.mticket.mTicketBuyTicketResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketStorage;

import dk.velrilia.projects.nt.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.nt.activity.DestinationMapActivity;
import dk.velrilia.projects.nt.activity.MainActivity;
import dk.velrilia.projects.nt.activity.OtherTicketsActivity;
import dk.velrilia.projects.nt.activity.SettingsActivity;
import dk.velrilia.projects.nt.activity.ShowTicketActivity;
import dk.velrilia.projects.nt.activity.TicketHistoryListActivity;
import dk.velrilia.projects.nt.activity.VoucherListActivity;
import dk.velrilia.projects.nt.adapteritems.OtherTicketsListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Billing;

/**
 * Jobs 10-13: other tickets, ticket history, the tab bar counts, vouchers.
 */
@Config(qualifiers = "h1000dp")
public class TicketListJobsTest extends AppTestBase {

	/** Buys one product by invoice through the app's mTicketInterface; answers the server's ticket. */
	private static Ticket buy(String productId) {
		// Builds an invoice order for a single product from zone "1". The double-buy check is
		// bypassed, and ticketHistoryListsAndOpensTickets buys 2060 twice in a row.
		Ticket ticket = new Ticket();
		ticket.setProductList(new ArrayList<String>(Arrays.asList(productId)));
		ticket.setPaymentType(11);
		ticket.setPayment(Ticket.TICKETPAYMENT_INVOICE);
		ticket.setToBuyFromZone("1");
		ticket.setBypassDoubleBuyCheck(true);
		// The handler sets the reference on the main looper, and the test waits in idleUntil until
		// it is non-null. The AtomicReference carries the answer from the handler to the waiting
		// lambda.
		final AtomicReference<mTicketBuyTicketResponse> answer = new AtomicReference<mTicketBuyTicketResponse>();
		app().mTicket.buyTicket(ticket, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set((mTicketBuyTicketResponse) msg.obj);
			}
		});
		idleUntil(() -> answer.get() != null);
		// Returns the ticket from the server's answer, not the one sent, so getSerial and getEnd
		// hold the values the app stores.
		return answer.get().getTicket();
	}

	/** Stores the catalog, as the main screen does when it shows. */
	private static void fetchCatalog() {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		app().mTicket.getProductCatalog(true, true, false, false, null, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set(msg.obj);
			}
		});
		idleUntil(() -> answer.get() != null);
		// Any return code other than -1 fails the test here, before a later buy or screen reads
		// the stored catalog.
		assertEquals(-1, ((mTicketProductCatalogResponse) answer.get()).getReturnCode());
	}

	/**
	 * Throws if the view with that id is missing or is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource the row's lamp ImageView was built from, for comparison with
	 * R.drawable.lampgreen_icon or lampred_icon.
	 */
	private static int lamp(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.lamp)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Takes the next started intent off the shadow's queue, so a second call sees the next start.
	 * If nothing was started, this throws a NullPointerException.
	 */
	private static String startedScreen(android.app.Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void otherTicketsListInfoAndOrder() {
		activate();
		OtherTicketsActivity screen = start(OtherTicketsActivity.class);
		ListView list = screen.getListView();
		// More than three rows means the product rows have loaded, not only fixed rows.
		idleUntil(() -> list.getChildCount() > 3);
		OtherTicketsListItem bike = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows that are not OtherTicketsListItem are skipped; if no row is named Cykelbillet,
			// bike stays null and the next line throws.
			if (list.getChildAt(i) instanceof OtherTicketsListItem && text(list.getChildAt(i), R.id.otherticket_name).equals("Cykelbillet"))
				bike = (OtherTicketsListItem) list.getChildAt(i);
		}
		assertEquals(2060, bike.getItem().getId());

		bike.findViewById(R.id.product_info_button).performClick();
		idleUntil(() -> alertMessage() != null);
		assertEquals("Billet til en cykel i bus og tog, gyldig resten af døgnet i alle zoner.", alertMessage());
		assertEquals("Cykelbillet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The child index serves as both the adapter position and the id. This holds only while
		// the list is unscrolled, which the h1000dp screen keeps.
		int position = list.indexOfChild(bike);
		list.performItemClick(bike, position, position);
		// Tapping the product leads to MainActivity, which starts the order screen with productId
		// 2060 (0 would mean the extra is missing).
		MainActivity main = startNext(screen);
		Intent order = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(2060, order.getIntExtra("productId", 0));
	}

	@Test
	public void ticketHistoryListsAndOpensTickets() {
		activate();
		TicketHistoryListActivity empty = start(TicketHistoryListActivity.class);
		TextView noItems = empty.findViewById(R.id.noItemsText);
		// Before any buy, the history shows only its empty text.
		idleUntil(() -> noItems.getVisibility() == View.VISIBLE);

		fetchCatalog();
		// This first buy happens while Billing is still unpaid; the second one, after setPaid, is
		// paid.
		buy("2060");
		Billing.setPaid(true);
		Ticket paid = buy("2060");
		TicketHistoryListActivity history = start(TicketHistoryListActivity.class);
		ListView list = history.getListView();
		// The two bought tickets appear as rows 1 and 2; the active, paid ticket comes first with
		// a green lamp, and the unpaid one has a red lamp.
		idleUntil(() -> list.getChildCount() == 4);
		View active = list.getChildAt(1);
		View refused = list.getChildAt(2);
		assertEquals("Cykelbillet", text(active, R.id.typeText));
		// getEnd is in seconds, so it is multiplied by 1000 to milliseconds and formatted as HH:mm
		// in the default time zone.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(paid.getEnd() * 1000L)), text(active, R.id.timeText));
		assertEquals(R.drawable.lampgreen_icon, lamp(active));
		assertEquals(R.drawable.lampred_icon, lamp(refused));

		// Opening the row also sets buyTicketContext to that ticket, which the serial check
		// confirms.
		list.performItemClick(active, 1, 1);
		assertEquals(ShowTicketActivity.class.getName(), startedScreen(history));
		assertEquals(paid.getSerial(), app().buyTicketContext.getSerial());
	}

	@Test
	public void tabBarCountsAndOpensScreens() {
		activate();
		Billing.setPaid(true);
		// Paid buys of product 12035 (the voucher, with 40 zones in the counts below) and of
		// ticket 2060. The tabs show one ticket and 40 zones.
		buy("12035");
		Ticket active = buy("2060");
		VoucherListActivity vouchers = start(VoucherListActivity.class);
		TextView tickets = vouchers.findViewById(R.id.navi_tab_button_2_circel);
		TextView zones = vouchers.findViewById(R.id.navi_tab_button_3_circel);
		idleUntil(() -> tickets.getVisibility() == View.VISIBLE && zones.getVisibility() == View.VISIBLE);
		assertEquals("1", tickets.getText().toString());
		assertEquals("40", zones.getText().toString());

		// Coming back to the app opens the active ticket, through the ticket history.
		TicketHistoryListActivity history = startNext(vouchers);
		assertEquals(ShowTicketActivity.class.getName(), startedScreen(history));
		assertEquals(active.getSerial(), app().buyTicketContext.getSerial());

		// The tab responds to a bare ACTION_DOWN touch at (0, 0) rather than to performClick.
		history.findViewById(R.id.navi_tab_button_3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(VoucherListActivity.class.getName(), startedScreen(history));
	}

	/** Coming back to a plain, a list or a map screen with the active ticket known and a count due opens it once. */
	@Test
	public void comingBackOpensTheKnownActiveTicketOnce() {
		activate();
		Billing.setPaid(true);
		buy("2060");
		for (Class<? extends Activity> type : Arrays.asList(SettingsActivity.class, VoucherListActivity.class, DestinationMapActivity.class)) {
			Activity screen = start(type);
			// Waits until the app knows the active ticket from the screen's first count.
			idleUntil(() -> app().activeTicket != null);
			while (shadowOf(screen).getNextStartedActivity() != null);
			Ticket known = app().activeTicket;
			// The last count was fetched more than 30 s ago.
			app().lastUpdateTimestamp -= 31000;
			reopen(screen);
			// A new activeTicket object means the count was fetched again after reopening.
			idleUntil(() -> app().activeTicket != known);
			int opened = 0;
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;)
				if (next.getComponent().getClassName().equals(TicketHistoryListActivity.class.getName()))
					opened++;
			// Exactly one ticket history start per screen type; the type's name labels a failure.
			assertEquals(type.getSimpleName(), 1, opened);
		}
	}

	@Test
	public void vouchersListInfoAndBuy() {
		activate();
		VoucherListActivity vouchers = start(VoucherListActivity.class);
		TextView noItems = vouchers.findViewById(R.id.noItemsText);
		// With no vouchers bought, the list shows its empty text.
		idleUntil(() -> noItems.getVisibility() == View.VISIBLE);

		vouchers.findViewById(R.id.infoview).performClick();
		idleUntil(() -> alertMessage() != null);
		assertTrue(alertMessage(), alertMessage().startsWith("Et klippekort med 40 zoner."));

		// Buy: the main screen (under the tabs) opens the order for a voucher, paid by invoice.
		vouchers.findViewById(R.id.button_continue_2).performClick();
		// The voucher screen's intent is handed to a freshly set-up MainActivity through
		// newIntent, as the main screen under the tabs would receive it.
		Intent buy = shadowOf(vouchers).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.newIntent(buy);
		ConfirmOrderListActivity order = startNext(main.get());
		// A non-empty price means the order has loaded; ticking the checkbox then enables
		// continue.
		idleUntil(() -> ((TextView) order.findViewById(R.id.priceView)).getText().length() > 0);
		order.findViewById(R.id.checkBox).performClick();
		idleUntil(order.findViewById(R.id.button_continue)::isEnabled);
		// Paid is set only now, so only the voucher purchase is charged as paid.
		Billing.setPaid(true);
		order.findViewById(R.id.button_continue).performClick();

		VoucherListActivity bought = startNext(order);
		ListView list = bought.getListView();
		idleUntil(() -> list.getChildCount() == 3);
		// Expiry is one year ahead: 365 * 86400000L = 31,536,000,000 ms. The L keeps this from
		// overflowing int, whose maximum is about 2.1 billion.
		String expiry = new SimpleDateFormat("dd.MM.yy").format(new Date(System.currentTimeMillis() + 365 * 86400000L));
		assertEquals(expiry, text(list.getChildAt(1), R.id.dateText));
		// A new voucher shows its full 40 zones as both balance and amount.
		assertEquals("40", text(list.getChildAt(1), R.id.balanceText));
		assertEquals("40", text(list.getChildAt(1), R.id.amountText));
		assertEquals(R.drawable.lampgreen_icon, lamp(list.getChildAt(1)));
	}

	/** The vouchers the list loaded are stored, and the stored catalog stays (as a restarted app reads it). */
	@Test
	public void loadedVouchersAreStoredBesideTheCatalog() {
		activate();
		fetchCatalog();
		Billing.setPaid(true);
		buy("12035");
		VoucherListActivity vouchers = start(VoucherListActivity.class);
		ListView list = vouchers.getListView();
		idleUntil(() -> list.getChildCount() == 3);
		StringBuffer stored = new StringBuffer();
		// Storage fills the buffer and returns true when vouchers are stored.
		assertTrue(new mTicketStorage(app()).getStoredVoucherJSON(stored));
		assertTrue(stored.toString(), stored.toString().contains("\"tokensRemaining\":40"));
		// A fresh mTicketInterface still finds product 2060's name after the voucher list has
		// stored its vouchers.
		assertEquals("Cykelbillet", new mTicketInterface(app(), R.raw.mticket_settings).getProductNameFromCatalog(2060));
	}

	/** A product named on two lines: its info has the name as its title, on one line. */
	@Test
	public void productInfoTitledByANameOnTwoLines() {
		activate();
		// The stored name "24-timers-\nbillet voksen" must appear as the title "24-timers-billet
		// voksen", with the line break dropped and no space added.
		new mTicketStorage(app()).storeProductDescription(2062, "24-timers-\nbillet voksen", "Gyldig i 24 timer.", System.currentTimeMillis() / 1000, "");
		OtherTicketsActivity screen = start(OtherTicketsActivity.class);
		ListView list = screen.getListView();
		idleUntil(() -> list.getChildCount() > 3);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof OtherTicketsListItem && ((OtherTicketsListItem) list.getChildAt(i)).getItem().getId() == 2062)
				list.getChildAt(i).findViewById(R.id.product_info_button).performClick();
		}
		idleUntil(() -> alertMessage() != null);
		assertEquals("24-timers-billet voksen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** One voucher fits the screen: the buy button below the list shows, not the one at the list's end. */
	@Test
	@Config(qualifiers = "h400dp")
	public void aVoucherListThatFitsKeepsTheButtonBelowIt() {
		activate();
		Billing.setPaid(true);
		buy("12035");
		VoucherListActivity vouchers = start(VoucherListActivity.class);
		ListView list = vouchers.getListView();
		// Three rows hold the one voucher at row 1, as in vouchersListInfoAndBuy.
		idleUntil(() -> list.getChildCount() == 3);
		assertEquals(View.VISIBLE, vouchers.findViewById(R.id.button_continue_2).getVisibility());
		assertEquals(View.GONE, vouchers.findViewById(R.id.button_continue_1).getVisibility());
	}
}
