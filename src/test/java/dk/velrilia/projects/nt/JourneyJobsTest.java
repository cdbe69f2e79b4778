/*
 * Screen tests for journey planning, run on a 1000 dp tall screen so the lists lay out several
 * rows. They start screens through AppTestBase's helpers, type into the search dock, drag the
 * map's pin, tap rows and buttons, and read the intents the screens start to check extras such as
 * destId, coordinates and zone counts. Suggestions and plans arrive asynchronously, so most waits
 * go through idleUntil, while fixed idleFor steps move the clock past timers such as the position
 * tick. Favourites are saved straight through app().favorites before a list screen is started.
 */
package dk.velrilia.projects.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.velrilia.ticketappframework.services.localappdb.Favorite;

import dk.velrilia.projects.nt.activity.ConfirmOrderListActivity;
import dk.velrilia.projects.nt.activity.DestinationListActivity;
import dk.velrilia.projects.nt.activity.DestinationMapActivity;
import dk.velrilia.projects.nt.activity.FavoritesListActivity;
import dk.velrilia.projects.nt.activity.MainActivity;
import dk.velrilia.projects.nt.activity.NewFavoriteListActivity;
import dk.velrilia.projects.nt.activity.TravelDetailInfoListActivity;
import dk.velrilia.projects.nt.activity.TravelplanListActivity;
import dk.velrilia.projects.nt.adapteritems.DestinationItem;
import dk.velrilia.projects.nt.adapteritems.FavoritesListItem;
import dk.velrilia.projects.nt.adapteritems.TravelplanListItem;
import dk.velrilia.projects.nt.views.NonBlockingView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 14-18: destination search, the destination map, travel plans and their details, favourites, new favourite.
 */
@Config(qualifiers = "h1000dp")
public class JourneyJobsTest extends AppTestBase {

	/** Types into the search dock and picks the suggestion with that name. */
	private static void search(Activity screen, String name) {
		// Opens the search dock; the text is then typed into the separate blinds_edit_text.
		screen.findViewById(R.id.find_edit_text).performClick();
		((EditText) screen.findViewById(R.id.blinds_edit_text)).setText(name);
		ListView suggestions = screen.findViewById(android.R.id.list);
		// The first suggestion is child 1, so the wait asks for more than two children before
		// reading it.
		idleUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 2);
		DestinationItem first = (DestinationItem) suggestions.getChildAt(1);
		assertEquals(name, text(first, R.id.suggestionText));
		suggestions.performItemClick(first, 1, 0);
	}

	/** The plans TravelplanListActivity lists once the planner answered. */
	private static ListView plans(TravelplanListActivity screen) {
		ListView list = screen.getListView();
		// As with suggestions, the first plan is child 1, so more than two children are awaited.
		idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 2);
		return list;
	}

	@Test
	public void searchedDestinationGivesTravelPlans() {
		DestinationListActivity dest = start(DestinationListActivity.class);
		search(dest, "Skalborg");
		assertEquals("Skalborg", text(dest, R.id.find_edit_text));
		View go = dest.findViewById(R.id.continue_button);
		assertTrue(go.isEnabled());
		// A fresh fix just before continuing, so the screen has a position to put in the origin
		// extras.
		waitForPosition();
		go.performClick();
		Intent next = shadowOf(dest).peekNextStartedActivity();
		assertEquals("851400007", next.getStringExtra("destId"));
		// Coordinates travel as int microdegrees: the fake latitude times 1E6, truncated.
		assertEquals((int) (NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE * 1E6), next.getIntExtra("originCoordY", 0));

		TravelplanListActivity travels = startNext(dest);
		assertEquals("Skalborg", text(travels, R.id.destText));
		TravelplanListItem plan = (TravelplanListItem) plans(travels).getChildAt(1);
		// The plan row shows "2 " followed by the ticket_zones text.
		assertEquals("2 " + travels.getString(R.string.ticket_zones), text(plan, R.id.zoneText));
	}

	/**
	 * Zooms the map in on Nytorv (the stand-in map has no gestures: its controller stands in for the user's pan and
	 * pinch) and drags the red pin from its place onto the map's middle. Answers the point under the pin's tip (the
	 * middle of its bottom edge) where it was let go.
	 */
	private static GeoPoint dropPin(DestinationMapActivity screen) {
		MapView map = screen.findViewById(R.id.map);
		map.getController().setCenter(new GeoPoint(57048000, 9921500));
		map.getController().setZoom(15);
		View pin = screen.findViewById(R.id.marker);
		View touchView = screen.findViewById(R.id.touch_view);
		float grabX = pin.getWidth() / 2f, grabY = pin.getHeight() / 2f;
		// Example: a 40 by 60 px pin on a 480 by 800 px map at 0,0 gives grab 20,30 and release
		// 240,400, so the tip is read at pixel 240,430, the pin's bottom middle, 30 px below the
		// finger.
		float upX = map.getWidth() / 2f, upY = map.getHeight() / 2f;
		// The pixels the finger touches: the pin's top-left goes where the finger is let go, less where it was grabbed.
		GeoPoint tip = map.getProjection().fromPixels((int) upX - (int) grabX + pin.getWidth() / 2 - map.getLeft(),
				(int) upY - (int) grabY + pin.getHeight() - map.getTop());
		// The down lands on the pin's middle, the move passes a third of the way across the map,
		// and the up at the map's middle drops the pin.
		touch(touchView, MotionEvent.ACTION_DOWN, pin.getLeft() + grabX, pin.getTop() + grabY);
		touch(touchView, MotionEvent.ACTION_MOVE, map.getWidth() / 3f, map.getHeight() / 3f);
		touch(touchView, MotionEvent.ACTION_UP, upX, upY);
		// Once dropped, the draggable pin view is hidden; the placed point is then read from the
		// touch view's overlays, as a later test does.
		assertEquals(View.GONE, pin.getVisibility());
		return tip;
	}

	/** Asserts that a point lies within a pixel's worth of the expected one, at the map's zoom. */
	private static void assertWithinAPixel(MapView map, GeoPoint expected, int latitudeE6, int longitudeE6) {
		// Points one pixel apart diagonally give the tolerance: the latitude and longitude spanned
		// by one pixel at the current zoom.
		GeoPoint corner = map.getProjection().fromPixels(0, 0), next = map.getProjection().fromPixels(1, 1);
		assertEquals(expected.getLatitudeE6(), latitudeE6, Math.abs(corner.getLatitudeE6() - next.getLatitudeE6()));
		assertEquals(expected.getLongitudeE6(), longitudeE6, Math.abs(next.getLongitudeE6() - corner.getLongitudeE6()));
	}

	private static void touch(View view, int action, float x, float y) {
		// Down and event time 0 and no meta state; idling afterwards runs whatever the touch
		// posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pointOnTheMapGivesTravelPlansOrIsHandedToTheFavourite() {
		DestinationMapActivity map = start(DestinationMapActivity.class);
		View go = map.findViewById(R.id.find_button);
		// The find button stays disabled until a point has been picked.
		assertFalse(go.isEnabled());
		GeoPoint tip = dropPin(map);
		assertTrue(go.isEnabled());
		go.performClick();
		Intent next = shadowOf(map).peekNextStartedActivity();
		// destCoordY carries the latitude and destCoordX the longitude, both in microdegrees like
		// GeoPoint.
		assertWithinAPixel(map.findViewById(R.id.map), tip, next.getIntExtra("destCoordY", 0), next.getIntExtra("destCoordX", 0));
		TravelplanListActivity travels = startNext(map);
		assertEquals(map.getString(R.string.dest_map_dest_name), text(travels, R.id.destText));
		plans(travels);

		NewFavoriteListActivity fav = start(NewFavoriteListActivity.class);
		fav.findViewById(R.id.find_button).performClick();
		// The favourite screen opens the map for a result, so its intent is taken from the
		// for-result queue and started by hand.
		Intent forFav = shadowOf(fav).getNextStartedActivityForResult().intent;
		DestinationMapActivity favMap = start(forFav);
		tip = dropPin(favMap);
		favMap.findViewById(R.id.find_button).performClick();
		assertTrue(favMap.isFinishing());
		assertEquals(1, shadowOf(favMap).getResultCode());
		// The result is handed to the favourite screen here, with the same code and no data
		// intent, since the two screens were started separately.
		shadowOf(fav).receiveResult(forFav, 1, null);
		// The favourite shows the point as "N <lat> E <lon>" in microdegrees, which the pattern
		// splits into its two numbers.
		Matcher handed = Pattern.compile("N (\\d+) E (\\d+)").matcher(text(fav, R.id.find_edit_text));
		assertTrue(handed.matches());
		assertWithinAPixel(favMap.findViewById(R.id.map), tip, Integer.parseInt(handed.group(1)), Integer.parseInt(handed.group(2)));
	}

	/** The placed pin, touched where it is drawn, is lifted to be dragged again. */
	@Test
	public void placedPinIsPickedUpWhereItIsDrawn() {
		DestinationMapActivity map = start(DestinationMapActivity.class);
		dropPin(map);
		NonBlockingView touchView = map.findViewById(R.id.touch_view);
		View pin = map.findViewById(R.id.marker);
		// Pixel of the placed point in the current projection; half a pin height above it lies on
		// the pin's body.
		Point tip = ((MapView) map.findViewById(R.id.map)).getProjection().toPixels(touchView.getOverlays().getSelectedPoint(), null);
		touch(touchView, MotionEvent.ACTION_DOWN, tip.x, tip.y - pin.getHeight() / 2f);
		assertEquals(View.VISIBLE, pin.getVisibility());
		// Lifting the pin clears the chosen point, so the find button is disabled again.
		assertFalse(map.findViewById(R.id.find_button).isEnabled());
	}

	/** The travel plans from the phone's position to Skalborg. */
	private static TravelplanListActivity plansToSkalborg() {
		Intent intent = new Intent(app(), TravelplanListActivity.class);
		// The same microdegree conversion the screens use, so the origin matches the phone's fake
		// location.
		intent.putExtra("originCoordX", (int) (NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LONGITUDE * 1E6));
		intent.putExtra("originCoordY", (int) (NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE * 1E6));
		intent.putExtra("destId", "851400007");
		intent.putExtra("destName", "Skalborg");
		return start(intent);
	}

	@Test
	public void planDetailsListTheLegsAndBuyingOrdersTheTripsZones() {
		// Activation first, so the buying steps past registration can run.
		activate();
		TravelplanListActivity travels = plansToSkalborg();
		View plan = plans(travels).getChildAt(1);
		plan.findViewById(R.id.detailButton).performClick();
		TravelDetailInfoListActivity details = startNext(travels);
		ListView legs = details.getListView();
		// Waits for four rows; children 1 and 2 are the legs checked below.
		idleUntil(() -> legs.getChildCount() == 4);
		assertEquals("Vesterbro", text(legs.getChildAt(1), R.id.dstDescText));
		assertEquals("Vesterbro", text(legs.getChildAt(2), R.id.locDescText));
		assertEquals("Skalborg", text(legs.getChildAt(2), R.id.dstDescText));

		// rbutton starts MainActivity, which then starts the order screen without further input.
		details.findViewById(R.id.rbutton).performClick();
		MainActivity main = startNext(details);
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent order = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmOrderListActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(2, order.getIntExtra("numZonesToBuy", 0));
		// The order covers the trip's 2 zones from zone 1, its start zone.
		assertEquals("1", order.getStringExtra("fromZone"));
		// Back on the main screen after the trip's order, a count picked there orders from the position's zone.
		reopen(main);
		// A down event alone makes this button start an order, here for 3 zones rather than the
		// trip's 2.
		main.findViewById(R.id.buy_ticket_button_3_zones).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("numZonesToBuy", 0));

		// A tap on the legs buys the trip's zones once the finger lifts.
		touch(plan.findViewById(R.id.scrollView), MotionEvent.ACTION_DOWN, 5, 5);
		// The down alone starts nothing.
		assertNull(shadowOf(travels).peekNextStartedActivity());
		touch(plan.findViewById(R.id.scrollView), MotionEvent.ACTION_UP, 5, 5);
		// Only on the up does the plan start MainActivity, with the trip's 2 zones in the zones
		// extra.
		Intent buy = shadowOf(travels).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(2, buy.getIntExtra("zones", 0));

		// Made anew when the phone turns, the details have lost their trip and close.
		plan.findViewById(R.id.detailButton).performClick();
		// Built here rather than with start(), so the controller can recreate the screen as after
		// a rotation.
		ActivityController<TravelDetailInfoListActivity> turned = Robolectric.buildActivity(TravelDetailInfoListActivity.class, shadowOf(travels).getNextStartedActivity()).setup();
		assertTrue(turned.recreate().get().isFinishing());
	}

	/** On a high-density screen a row's spacing is its dips in pixels: 3 dp between a leg's icon and its line. */
	@Test
	@Config(qualifiers = "h1000dp-xhdpi")
	public void rowSpacingFollowsTheScreensDensity() {
		ListView list = plans(plansToSkalborg());
		ViewGroup leg = (ViewGroup) ((ViewGroup) list.getChildAt(1).findViewById(R.id.descLayout)).getChildAt(0);
		// At xhdpi one dp is 2 px, so the 3 dp margin is 6 px.
		assertEquals(6, ((ViewGroup.MarginLayoutParams) leg.getChildAt(1).getLayoutParams()).leftMargin);
	}

	/** On a short screen a plan scrolled away and back shows its leg once. */
	@Test
	public void planScrolledAwayAndBackShowsItsLegOnce() {
		// Adds a 250 dp height to the class's qualifiers for this test, so only part of the list
		// fits.
		RuntimeEnvironment.setQualifiers("+h250dp");
		ListView list = plansToSkalborg().getListView();
		idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
		// Five scrolls of 30 px one way and five back, idling after each so rows leave the screen
		// and are bound again.
		for (int step = -5; step < 5; step++) {
			list.scrollListBy(step < 0 ? 30 : -30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof TravelplanListItem)
				assertEquals(1, ((ViewGroup) list.getChildAt(i).findViewById(R.id.descLayout)).getChildCount());
	}

	private static void save(String name, String stop, String stopId, int place) {
		Favorite favourite = new Favorite();
		favourite.setName(name);
		favourite.setDestinationName(stop);
		favourite.setDestinationId(stopId);
		// The sort index sets the list order: 0, 1 and 2 here give Hjem, Arbejde, Lufthavn.
		favourite.setSortOrderIdx(place);
		assertTrue(app().favorites.saveFavorite(favourite));
	}

	/** The favourites' names as the list shows them, after a layout pass. */
	private static List<String> names(FavoritesListActivity screen) {
		// Idles first so a change just made is laid out; rows that are not favourites are skipped.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof FavoritesListItem)
				names.add(text(list.getChildAt(i), R.id.nameText));
		return names;
	}

	/** Where a view's middle is, in the list's coordinates. */
	private static float[] middle(ListView list, View view) {
		int[] at = new int[2], listAt = new int[2];
		view.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		// Both locations are in window coordinates, so their difference is the view's offset in
		// the list, and half its size is added to reach its middle.
		return new float[] { at[0] - listAt[0] + view.getWidth() / 2f, at[1] - listAt[1] + view.getHeight() / 2f };
	}

	@Test
	public void favouritesGiveTravelPlansAndAreReorderedAndDeletedInEditMode() {
		save("Hjem", "Nytorv", "851400002", 0);
		save("Arbejde", "Skalborg", "851400007", 1);
		save("Lufthavn", "Lufthavnsvej", "851400005", 2);
		FavoritesListActivity favs = start(FavoritesListActivity.class);
		assertEquals(Arrays.asList("Hjem", "Arbejde", "Lufthavn"), names(favs));
		ListView list = favs.getListView();
		waitForPosition();
		// Child 2 is the second favourite, Arbejde, as the destId below shows.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent plans = shadowOf(favs).getNextStartedActivity();
		assertEquals("851400007", plans.getStringExtra("destId"));
		assertTrue(plans.getBooleanExtra("fav", false));

		View edit = favs.findViewById(R.id.rbutton);
		edit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first favourite's arrange handle is dragged onto child 3, the last row, so Hjem
		// moves to the end.
		float[] from = middle(list, list.getChildAt(1).findViewById(R.id.arrangebtn));
		float[] to = middle(list, list.getChildAt(3));
		touch(list, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(list, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(list, MotionEvent.ACTION_UP, to[0], to[1]);
		assertEquals(Arrays.asList("Arbejde", "Lufthavn", "Hjem"), names(favs));
		list.getChildAt(2).findViewById(R.id.deletebtn).performClick();
		// button1, the dialog's positive button, confirms the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
		assertEquals(Arrays.asList("Arbejde", "Hjem"), names(favs));
		edit.performClick();

		// A newly started list shows the new order without the deleted row, so both changes were
		// stored.
		assertEquals(Arrays.asList("Arbejde", "Hjem"), names(start(FavoritesListActivity.class)));
	}

	/** Saves the favourite form and answers the saved message's OK. */
	private static void saveFavourite(NewFavoriteListActivity screen) {
		screen.findViewById(R.id.continue_button).performClick();
		// The saved message must show, and dismissing it through button2 lets the form finish.
		assertEquals(screen.getString(R.string.fav_saved), alertMessage());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void newFavouriteIsSavedAndListedAndEditingChangesIt() {
		FavoritesListActivity favs = start(FavoritesListActivity.class);
		favs.findViewById(R.id.button_continue_2).performClick();
		NewFavoriteListActivity fav = startNext(favs);
		((EditText) fav.findViewById(R.id.name_edit_text)).setText("Hjem");
		search(fav, "Nytorv");
		saveFavourite(fav);
		// The list is paused and resumed after the form closed, so it shows the stored favourites
		// again.
		reopen(favs);
		assertEquals(Arrays.asList("Hjem"), names(favs));
		View row = favs.getListView().getChildAt(1);
		assertEquals("Nytorv", text(row, R.id.locationText));

		favs.findViewById(R.id.rbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		favs.getListView().getChildAt(1).findViewById(R.id.editbtn).performClick();
		NewFavoriteListActivity edit = startNext(favs);
		EditText name = edit.findViewById(R.id.name_edit_text);
		assertEquals("Hjem", name.getText().toString());
		name.setText("Hjemme");
		saveFavourite(edit);
		reopen(favs);
		assertEquals(Arrays.asList("Hjemme"), names(favs));
		assertEquals("Nytorv", text(favs.getListView().getChildAt(1), R.id.locationText));
	}

	@Test
	public void withoutPositionTheWarningShows() {
		locationOff();
		DestinationListActivity dest = start(DestinationListActivity.class);
		search(dest, "Skalborg");
		// Two seconds pass with both providers off, so the screen's position ticks find no fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		dest.findViewById(R.id.continue_button).performClick();
		assertEquals(dest.getString(R.string.warn_no_loc_found), alertMessage());
		// Without a position no plans screen starts.
		assertNull(shadowOf(dest).peekNextStartedActivity());
	}

	/** Text typed just before the screen goes away is looked up when it is back, not while it is away. */
	@Test
	public void suggestionsWaitWhileTheScreenIsAway() {
		for (Class<? extends Activity> type : Arrays.asList(DestinationListActivity.class, NewFavoriteListActivity.class)) {
			// Built by hand rather than with start(), so the controller can pause and resume the
			// screen.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity screen = controller.get();
			screen.findViewById(R.id.find_edit_text).performClick();
			((EditText) screen.findViewById(R.id.blinds_edit_text)).setText("Skalborg");
			controller.pause();
			// Two seconds go past the 800 ms at which a typed query is sent, yet the paused screen
			// shows no suggestions.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ListView suggestions = screen.findViewById(android.R.id.list);
			assertEquals(View.GONE, suggestions.getVisibility());
			controller.resume();
			// After resuming, the same text is looked up and its suggestions show.
			idleUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 2);
		}
	}

	/** Suggestions that come after the search was cancelled leave the list hidden. */
	@Test
	public void lateSuggestionsStayHiddenAfterTheSearchEnds() {
		for (Class<? extends Activity> type : Arrays.asList(DestinationListActivity.class, NewFavoriteListActivity.class)) {
			Activity screen = start(type);
			screen.findViewById(R.id.find_edit_text).performClick();
			((EditText) screen.findViewById(R.id.blinds_edit_text)).setText("Skalborg");
			// Cancel is tapped once the query is sent at 800 ms, before its answer is handled.
			new Handler(Looper.getMainLooper()).postDelayed(() -> screen.findViewById(R.id.cancel_button).performClick(), 800);
			ListView suggestions = screen.findViewById(android.R.id.list);
			// An adapter appears once the late answer is handled, and the list must still be
			// hidden.
			idleUntil(() -> suggestions.getAdapter() != null);
			assertEquals(View.GONE, suggestions.getVisibility());
		}
	}

	/** The phone reports its position anew; the screens take it on LocationGetter's next tick (once a second). */
	private static void waitForPosition() {
		giveFix(NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LATITUDE, NTConstants.MAIN_ALWAYS_USE_FAKE_LOCATION_LONGITUDE);
		// Two seconds cover at least one of the once-a-second ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
