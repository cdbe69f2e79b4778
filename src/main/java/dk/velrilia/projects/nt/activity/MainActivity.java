/*
 * Runs the ticket purchase screen: it finds the user's position, turns it into one or more origin
 * zones, and starts an order once both a zone and a number of zones are known. Location flows from
 * getCurrentLocation through onLocation and fetchZone to onZonesFound, and catalog lookups answer
 * through onProductCatalog or showConfirmOrderWithThisProduct. The order can also come from deep
 * links, trip extras in onNewIntent, activity results, the zone buttons or the map page. Shared
 * fields tie these paths together: numberOfZonesToBuy (-1 for none), zoneSelected, tripFromZone,
 * readyToOrder, showingOrder and dataFromTrip. All paths end in pushConfirmOrderWithProduct, which
 * starts ConfirmOrderListActivity and resets the order state.
 */
package dk.velrilia.projects.nt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.ticketappframework.services.location.LocationGetter;
import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.zones.Zone;
import com.velrilia.ticketappframework.services.zones.ZoneInterface;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.dataaccess.DBSharedPreferencesHelper;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.interfaces.mticket.GetProductCatalogSorter;
import dk.velrilia.projects.nt.ui.DropdownPanel;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.utils.Assertion;
import dk.velrilia.projects.nt.utils.Tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	private HeaderController header;
	/**
	 * Shows the zone map page inside the panel. selectFromMap attaches the "init" interface and
	 * MyWebClient, which calls back into zone selection.
	 */
	private WebView zoneMap;
	private TextView panelTextView;
	private RelativeLayout mapZonesContainer;
	private LinearLayout multipleZonesContainer;
	private DropdownPanel panel;
	private LinearLayout ticketsView;
	/**
	 * Holds the 2 to 9 zone buttons in the order setupButtons adds them. showOrderView clears the
	 * pressed state of every one.
	 */
	private ArrayList<LinearLayout> buttonsArray;
	private HorizontalScrollView multipleZonesScrollview;
	/**
	 * Assigned from the application in onCreate. The deep-link handler also fetches it itself,
	 * because it runs before that assignment.
	 */
	private LocationGetter location;
	/**
	 * Holds -1 while no count is chosen. It is set by the buttons, the 9 to 26 dialog, a buyzones
	 * link, activity results or trip extras, and reset to -1 in pushConfirmOrderWithProduct.
	 */
	private int numberOfZonesToBuy = -1;
	/**
	 * Empty means no origin zone. onZonesFound clears it on each answer and stores a zero-padded
	 * number when exactly one zone is found. A tapped zone is stored as its raw tag.
	 */
	private String zoneSelected = "";
	/**
	 * Replaced as a whole by each onZonesFound answer. showOrderView reads its size, and
	 * JavaScriptInterface.init sends it to the map page.
	 */
	private ArrayList<Zone> zonesFound = new ArrayList<Zone>();
	/**
	 * Set to true only in onZonesFound. Until then, pressing a zone-count button only records the
	 * count, and onZonesFound starts the order later.
	 */
	private boolean readyToOrder = false;
	/**
	 * Set after an alert is shown, so the focus regained when the alert closes skips the catalog
	 * reload in onWindowFocusChanged.
	 */
	private boolean launchedError = false;
	private long lastTimeTheSearchingForPositionTextWasShown = -1;
	private LinearLayout buttonLayout;
	private TextView textView1;
	private TextView textView2;
	private ProgressBar activityWheel;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private TextView noItemsText;
	/**
	 * Origin zone of a selected trip. When it is not empty, pushConfirmOrderWithProduct sends it
	 * as fromZone instead of zoneSelected.
	 */
	private String tripFromZone = "";
	private int tripNumberOfZonesToBuy = -1;
	private View checkImg;
	private View loadingImg;
	private ZoneInterface zone;
	private DBSharedPreferencesHelper mPrefsDb;
	private RejseplanenInterface rejseplanen;
	private mTicketInterface mTicket;
	private Thread gpsThread;
	/**
	 * Set when an intent carries a productId. While it is non-null, showOrderView skips the zone
	 * check and showConfirmOrder pushes it without a catalog lookup.
	 */
	private mTicketProduct productToShow;
	/**
	 * Guards against starting the order flow twice. Callers set it before scheduling
	 * showOrderView. It is cleared in onResume, in showOrderView when no order can be shown, and
	 * on a failed trip zone lookup.
	 */
	private boolean showingOrder;
	/**
	 * Loads the product catalog while the window has focus. It is interrupted when focus is lost.
	 */
	private Thread workerThread;
	private boolean dataFromTrip = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The deep link is handled before the setup calls and before the services are read from
		// the application. The destination branch therefore fetches location on its own, and the
		// buyzones branch only records a count.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);

		// Log to see when the app is started from a deep link
		Intent intent = getIntent();
		Log.w("MainActivity", "intent=" + intent);
        if (intent != null)
        {
        	Uri uri = intent.getData();
        	Log.w("MainActivity", "uri=" + uri); 
        	Bundle extras = intent.getExtras();
        	Log.w("MainActivity", "extras=" + extras);
        	String type = intent.getType();
        	Log.w("MainActivity", "type=" + type); 
        	
    		// Check if the deep link has data to handle
        	checkAndHandleBuyZonesOrDestinationIntent(uri);
        }
        
		// Views are bound here before any handler can touch them. The panel starts in its
		// searching state and the ticket views start hidden.
		setupMainView();
		setupPanel();
		setupButtons();
		setupHeader();

		mPrefsDb = new DBSharedPreferencesHelper(this);
		// These services are shared through the application object. The handlers below dereference
		// them, so they must be set before onResume posts the first location message.
		mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
		location = ((MobilbilletterApplication) getApplication()).location;
		zone = ((MobilbilletterApplication) getApplication()).zone;
		rejseplanen = ((MobilbilletterApplication)  getApplication()).rejseplanen;
		
		showingOrder = false;
		
		Bundle extra = getIntent().getExtras();
		// An intent flagged "newIntent" is routed through onNewIntent, so its productId or zones
		// extras follow the same path as when the activity is already running.
		if (extra != null)
		{
			if (extra.containsKey("newIntent"))
			{
				onNewIntent(getIntent());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check if we need to make a account and activate the mTicket account an optionally get new cards.
		if (mTicket.getActivationState() == 2) {
			// Activation state 2 opens registration, and state 1 opens it with the reactivate
			// flag. Any other state continues on this screen.
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			startActivity(intent);
		} else if (mTicket.getActivationState() == 1) {
			Intent intent = new Intent(this, MobileRegPart1Activity.class);
			intent.putExtra("reactivate", true);
			startActivity(intent);
		}

		// The yes button of this alert receives okCallback, which opens the system location
		// settings. The no button gets no callback.
		if (!location.isGpsAvailable()) {
			// GPS is deactivated, ask the user to enable it
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.main_loc_deactivated),
					getString(R.string.main_activate_gps_mess), this, getString(R.string.gen_no), null,
					getString(R.string.gen_yes), okCallback);
		}

		if (isReturningFromBackground()) {
			Log.d(getClass().getSimpleName(),"clearLocationCache");
			// Resetting the gps cache
			location.clearLocationCache();
		}

		// Updating the location info
		getCurrentLocation.removeMessages(1);
		// A trip from onNewIntent already supplies its own origin zone, so no location lookup is
		// started while dataFromTrip is set.
		if (!dataFromTrip)
      {
        getCurrentLocation.sendEmptyMessage(1);
      }

		showingOrder = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		launchedError = false;
		// The location retry stops here; onResume starts the lookup again.
		getCurrentLocation.removeMessages(1);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			if (launchedError) {
				launchedError = false;
			} else {
				activityWheel.setVisibility(View.VISIBLE);
        final boolean defaultToAdult = (mPrefsDb.getIntData(DBSharedPreferencesHelper.DB_STD_TICKET_TYPE) != NTConstants.TICKET_TYPE_CHILD) ? true : false; 
				workerThread = new Thread(new Runnable() {
	            public void run() {
				    mTicket.getProductCatalog(true, true, false ,false,new GetProductCatalogSorter(MainActivity.this, -1, false, defaultToAdult), onProductCatalog);
	            }
	        });
	      workerThread.start();
			}
		} else {
			// Losing focus interrupts the loader thread and hides the wheel.
			if (workerThread != null) {
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Only the most recent zone lookup thread is interrupted, because fetchZone overwrites
		// gpsThread on each call.
		if(gpsThread != null) gpsThread.interrupt();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request codes 2 and 3, resultCode carries the zone count. Only positive values are
		// used, so RESULT_CANCELED (0) and RESULT_OK (-1) are ignored. For example, a result of 4
		// sets numberOfZonesToBuy to 4 and calls showOrderView directly, without the showingOrder
		// guard.
		if (requestCode == 2 && resultCode > 0) {
			// The user has selected a destination
			numberOfZonesToBuy = resultCode;
			showOrderView();
		}
		if (requestCode == 3 && resultCode > 0) {
			numberOfZonesToBuy = resultCode;
			showOrderView();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	  
		Log.d(getClass().getSimpleName(), "klipklip - onNewIntent");
		// The intent's data is checked first, so a buyzones link can set the count before the
		// extras below are read.
		checkAndHandleBuyZonesOrDestinationIntent(intent.getData());
		Bundle extra = intent.getExtras();
		
		if (extra != null && extra.containsKey("productId"))
		{
		  Log.d(getClass().getSimpleName(), "klipklip - extra.containsKey(productId)");
		  
			// A product is built from the productId extra alone, with three properties from
			// setupProductProperty. pushConfirmOrderWithProduct later sends the property list's
			// toString as productData.
			productToShow = new mTicketProduct();
			productToShow.setId(extra.getInt("productId"));
			productToShow.setProperties(new ArrayList<>());
			productToShow.getProperties().add(mTicket.setupProductProperty(productToShow.getId()+"", "Antal", "1", "uint", "ConfirmOrderOptionLonely", "1"));
			productToShow.getProperties().add(mTicket.setupProductProperty("-1337", "", "0", "space", "", "1"));
			productToShow.getProperties().add(mTicket.setupProductProperty("-1337", "", "1", "payment", "", "(null)"));
			// With productToShow set, showOrderView reaches pushConfirmOrderWithProduct without
			// any asynchronous step, so ConfirmOrderListActivity has already been started before
			// the optional finish below.
			showOrderView();
			if (extra.getBoolean("finish"))
				finish();
		}
		else if (extra != null && extra.containsKey("zones"))
		{
			Log.d(getClass().getSimpleName(),"extra.containsKey(zones) && extra.containsKey(fromZone)");
			// While dataFromTrip is set, onResume starts no location lookup and onZonesFound
			// starts no order. An empty answer in zoneFound clears it, and so does the order's end
			// in pushConfirmOrderWithProduct.
			dataFromTrip = true;
			tripFromZone = extra.getString("fromZone");
			numberOfZonesToBuy = extra.getInt("zones");
			Log.d(getClass().getSimpleName()," from trip numberOfZonesToBuy: " + numberOfZonesToBuy);
			Log.d(getClass().getSimpleName()," from trip selectedTrip: " + ((MobilbilletterApplication) getApplication()).selectedTrip);
			Log.d(getClass().getSimpleName()," from trip selectedTrip: " + ((MobilbilletterApplication) getApplication()).selectedTrip.getFirstSubtripWithTransport());
			// The start zone lookup answers on the zoneFound handler with a String, which is empty
			// when no zone was found.
			rejseplanen.getTransportStartZone(((MobilbilletterApplication) getApplication()).selectedTrip, zoneFound);
		}
	}
	
	/** Handles deep links that either ask to buy a number of zones or to plan a trip to a destination */
	private void checkAndHandleBuyZonesOrDestinationIntent(Uri uri) {
		// A null URI, or one containing neither "buyzones/" nor "destination/", changes nothing.
		if (uri != null) {
			String uriString = uri.toString();
			if (uriString.contains("buyzones/")) {
				try {
					// The count is everything after "buyzones/". For example, ".../buyzones/5"
					// gives 5, and ".../buyzones/5x" throws NumberFormatException, which is logged
					// and leaves the previous count unchanged.
					numberOfZonesToBuy = Integer.parseInt(uriString.substring(uriString.indexOf("buyzones/") + "buyzones/".length(), uriString.length()));
					// Counts outside 2 to 26 are rejected with an alert and reset to -1. The range
					// matches the 9 to 26 dialog and the 26 limit asserted in showConfirmOrder.
					if (numberOfZonesToBuy < 2 || numberOfZonesToBuy > 26) {
						ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.main_order_problem), getString(R.string.err_invalid_purchase_zone), this);
						numberOfZonesToBuy = -1;
					}
				} catch (NumberFormatException e) {
					Log.e("MainActivity", "", e);
				}
			} else if (uriString.contains("destination/")) {
				try {
					// The destination is given as latitude/longitude
					String destinations = uriString.substring(uriString.indexOf("destination/") + "destination/".length(), uriString.length());
					// Latitude is taken from before the last slash and longitude from after it.
					// Both are scaled to integer millionths of a degree and truncated toward zero.
					// For example, 55.676 becomes 55676000.
					double lat = Double.parseDouble(destinations.substring(0, destinations.lastIndexOf("/")));
					int destCoordY = (int) (1E06 * lat);
					double lon = Double.parseDouble(destinations.substring(destinations.lastIndexOf("/") + 1, destinations.length()));
					int destCoordX = (int) (1E06 * lon);

					location = ((MobilbilletterApplication) getApplication()).location;
					// Starting updates here also feeds onLocation, which runs the normal zone
					// lookup.
					location.startUpdatingWithCallBack(onLocation);
					// With no position known yet there is no origin, as the destination screens warn.
					if (location.getLocation() == null) {
						ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.warn_no_loc_found), this);
						return;
					}
					// The origin is scaled the same way as the destination, so
					// TravelplanListActivity receives four integer coordinates.
					int originCoordX = (int) (location.getLocation().getLongitude() * 1E06);
					int originCoordY = (int) (location.getLocation().getLatitude() * 1E06);

					Intent i = new Intent(this, TravelplanListActivity.class);
					i.putExtra("originCoordX", originCoordX);
					i.putExtra("originCoordY", originCoordY);
					i.putExtra("destCoordX", destCoordX);
					i.putExtra("destCoordY", destCoordY);
					i.putExtra("destName", getResources().getString(R.string.dest_map_dest_name));
					i.putExtra("flowType", 1);
					// Request code 2 returns through onActivityResult, where a positive result is
					// taken as the zone count.
					startActivityForResult(i, 2);
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					// A link without both coordinates, e.g. ".../destination/55.67", plans nothing.
					Log.e("MainActivity", "", e);
				}
			}
		}
	}
	
	Handler zoneFound = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			String response = (String) m.obj;
			
			Log.d(getClass().getSimpleName(), " from trip response: " + response);
			
			// An empty answer means no start zone. The alert is shown and the trip state is
			// dropped, so the next onResume starts a location lookup again.
			if ("".equalsIgnoreCase(response))
			{
				ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.main_order_problem), getString(R.string.err_main_order_fail), MainActivity.this);
				dataFromTrip = false;
				showingOrder = false;
			}
			else
			{
				tripFromZone = response;
				
				// When a zone count is already set, this call itself sets showingOrder and
				// schedules showOrderView. The check below therefore runs only when no count was
				// set.
				setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder(tripFromZone);
				if (readyToOrder && !showingOrder)
				{
					showingOrder = true;
					
					showOrderView();
				}
			}
		}
	};
	
	/** Starts a background thread that looks up the zones for the current location */
	public void fetchZone() {
		// The value returned here is not used. The thread below reads the location again.
		this.location.getLocation();

		// The zone lookup runs off the main thread. Its answer arrives on onZonesFound, a Handler
		// created on the main thread, so the views are updated there.
		gpsThread = new Thread(new Runnable() {
			public void run()
			{
				zone.getZonesFromLocation(location.getLocation(), null, onZonesFound);
			}
		});

		gpsThread.start();
	}
	
	/** Creates all the buttons for the zones the user can select */
	protected void setupZoneButtonsOfZones(ArrayList<Zone> zonesFound) {
		// Old buttons are removed first, so a repeated lookup does not add duplicates.
		multipleZonesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (Zone zone : zonesFound) {
			RelativeLayout zoneBtn = (RelativeLayout) inflater.inflate(R.layout.zone_button, null);
			TextView zoneText = (TextView) zoneBtn.findViewById(R.id.zoneText);
			TextView zoneDescText = (TextView) zoneBtn.findViewById(R.id.zoneDescText);
			
			String modifiedZoneNumber = zone.getZoneNumber();
			// Double zones are shown zero-padded with their name at 18dip. For example, "3/12" is
			// shown as "03/12". Single-digit zones are padded at 26dip, so "7" is shown as "07".
			// Only the first two parts of a split are used.
			if (modifiedZoneNumber.indexOf('/') != -1) {
				// Format the zone
				String[] arr = modifiedZoneNumber.split("/");
				String firstZone = arr[0];
				String secondZone = arr[1];
				if (firstZone.length() == 1) {
					firstZone = "0"+firstZone;
				}
				if (secondZone.length() == 1) {
					secondZone = "0"+secondZone;
				}
				modifiedZoneNumber = firstZone + "/" + secondZone;
				
				zoneDescText.setText(zone.getZoneName());
				zoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,18);
				if (!zoneDescText.getText().toString().equalsIgnoreCase("")) {
					zoneDescText.setVisibility(View.VISIBLE);
				}
			} else if (modifiedZoneNumber.length() == 1) {
				modifiedZoneNumber = "0"+modifiedZoneNumber;
				zoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,26);
			}
			
			zoneText.setText(modifiedZoneNumber);
			// The tag keeps the unpadded zone number, so a tapped zone passes the raw value to
			// setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder.
			zoneBtn.setTag(zone.getZoneNumber());
			zoneBtn.setOnClickListener(onSelectZone);
			multipleZonesContainer.addView(zoneBtn);
		}

	}
	
	/** This method sets the value and rolls up the blinds */
	public void setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder(String zoneNumber) {
		// Sets the zone number and closes the panel, opens the order view if the user has selected how many zones to buy
		zoneSelected = zoneNumber;
		// The panel is closed in both branches. The label is updated only when no count is
		// pending, because a pending count moves on to the order.
		panel.setOpen(false, true);
		
		if (numberOfZonesToBuy != -1)
		{
			// The user has selected how many zones to buy and this should start an order
			showingOrder = true;
			
			// showOrderView is passed by name as a string, here and in the other delayed calls, so
			// renaming that method would leave these calls pointing at nothing.
			Tools.runMethodWithDelay(this, "showOrderView", 400);
		}
		else {
			// The user has just selected a zone from the list
			String modifiedZoneNumber = zoneNumber;
			if (modifiedZoneNumber.indexOf('/') != -1) {
				// Format the zone
				String[] arr = modifiedZoneNumber.split("/");
				String firstZone = arr[0];
				String secondZone = arr[1];
				if (firstZone.length() == 1) {
					firstZone = "0"+firstZone;
				}
				if (secondZone.length() == 1) {
					secondZone = "0"+secondZone;
				}
				modifiedZoneNumber = firstZone + "/" + secondZone;
			} else if (modifiedZoneNumber.length() == 1) {
				modifiedZoneNumber = "0"+modifiedZoneNumber;
			}
			panelTextView.setText(getString(R.string.zones_youhavechosen) + " " + modifiedZoneNumber);
		}
	}
	
	/** These methods are called when the user selects how many zones to buy, numbers between 2-8 */
	public void on2Pressed(View v) {
		// Without location access the press is undone and ignored. Otherwise the count is
		// recorded, and the order starts now only if zones are already known and no order is in
		// progress. If zones are not yet known, onZonesFound starts the order once they arrive.
		// on3Pressed through on8Pressed differ only in the count.
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 2;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on3Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 3;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on4Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 4;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on5Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 5;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on6Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 6;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on7Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 7;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on8Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			numberOfZonesToBuy = 8;
			if (readyToOrder && !showingOrder) {
				showingOrder = true;
				Tools.runMethodWithDelay(this, "showOrderView", 250);
			}
		}
	}
	
	public void on9Pressed(View v) {
		if (location.noAccess) {
			v.setPressed(false);
		} else {
			// Show a dialog asking how many zones to buy, 9-26
			LayoutInflater inflater = getLayoutInflater();
			View customTitle = inflater.inflate(R.layout.choose_zone_dialog_header, null);
			// The item index maps onto these labels, so index 0 gives 9 and index 17 gives 26.
			final CharSequence[] items = {"9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Vælg zone");
			builder.setCustomTitle(customTitle);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	numberOfZonesToBuy = Integer.parseInt((String)items[item]);
			    	if (readyToOrder && !showingOrder) {
			    		showingOrder = true;
			    		Tools.runMethodWithDelay(MainActivity.this, "showOrderView", 250);
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();		
		}
	}
	
	/**
	 * When there is no product and no origin zone, having more than one zone opens the panel. A
	 * tap on a zone then schedules showOrderView again, because the count is still set. When
	 * exactly one zone is found, zoneSelected is already filled, so the error branch is reached
	 * only when no zone was found.
	 */
	public void showOrderView()
	{
		// The user has selected either the number of zones to buy or has selected a zone and we should show him the order view
		for (LinearLayout btn : buttonsArray) {
			btn.setPressed(false);
		}
		
		if (productToShow == null && zoneSelected.equalsIgnoreCase(""))
		{
			// The user has not selected a zone and we need to "make" him scroll the zones and see the location thingys
			if (zonesFound.size() > 1) {
				// Open the panel so the user can pick a zone
				showingOrder = false;
				panel.setOpen(true, true);
			} else {
				ErrorHandler.launchFancyAlertWithoutErrorCode("", getString(R.string.main_no_location), this);
				// Marks the alert, so closing it does not trigger a catalog reload in
				// onWindowFocusChanged.
				launchedError = true;
				showingOrder = false;
			}
		}
		else
		{
			// Launch the confirm order view
			showConfirmOrder(true);
		}
	}
	
	private void showConfirmOrder(boolean animated) {
		Log.d(getClass().getSimpleName(), "klipklip - showConfirmOrder productToShow: " + productToShow + " numberOfZonesToBuy: " + numberOfZonesToBuy);
		
		if (productToShow == null)
		{
			// Getting and sorting the info we have about this order
			Assertion._assert(numberOfZonesToBuy >= 1 && numberOfZonesToBuy <= 26, "Number of zones have to be set before ordering this type of ticket");
      final boolean defaultToAdult = (mPrefsDb.getIntData(DBSharedPreferencesHelper.DB_STD_TICKET_TYPE) != NTConstants.TICKET_TYPE_CHILD) ? true : false; 

			// The catalog is sorted for the chosen count, and its answer goes to
			// showConfirmOrderWithThisProduct, which pushes the first product.
			mTicket.getProductCatalog(true, false, false ,false,new GetProductCatalogSorter(MainActivity.this, numberOfZonesToBuy, false, defaultToAdult), showConfirmOrderWithThisProduct);
		}
		else
		{
			// We already know the product we want to show the user
			pushConfirmOrderWithProduct(productToShow);
		}
	}

	private void pushConfirmOrderWithProduct(mTicketProduct product)
	{
	  Log.d(getClass().getSimpleName(), "pushConfirmOrderWithProduct product: " + product.toString());
		// Set up the confirm order view with a product
		Intent intent = new Intent(MainActivity.this, ConfirmOrderListActivity.class);
		intent.putExtra("productId", product.getId());
		// A trip's origin zone takes precedence. Otherwise zoneSelected is sent, which may be
		// padded from onZonesFound or raw from a tap.
		if (tripFromZone.equalsIgnoreCase(""))
			intent.putExtra("fromZone", zoneSelected);
		else
			intent.putExtra("fromZone", tripFromZone);
		intent.putExtra("numZonesToBuy", numberOfZonesToBuy);
		intent.putExtra("productData", product.getProperties().toString());
		intent.putExtra("productName", mTicket.getProductNameFromCatalog(product.getId()));
		// The screen starts only when the fromZone value is not null. An empty string still
		// passes.
		if (intent.getExtras().get("fromZone") != null)
		{
		  Log.d(getClass().getSimpleName(), "klipklip - intent.getExtras().get(fromZone) != null");
		  startActivity(intent);
		}
		// The order state is reset after every call, whether or not the screen was started, so the
		// next order begins from no count, no trip and no product.
		numberOfZonesToBuy = -1;
		tripFromZone = "";
		dataFromTrip = false;
		productToShow = null;
	}
	
	public void onEnterDestinationClicked(View d) {
		Log.d(getClass().getSimpleName(), "onEnterDestinationClicked - showingOrder: " + showingOrder);
		// While an order is being shown, the destination list is not opened. Its result comes back
		// with request code 2.
		if (!showingOrder) {
			Intent intent = new Intent(this, DestinationListActivity.class);
			intent.putExtra("selectedZone", zoneSelected);
			startActivityForResult(intent, 2);
		}
	}

	/** Opens the map in the panel and loads the zone map */
	public void selectFromMap(View v) {
		// The map page needs JavaScript. MyWebClient intercepts its zone callbacks and calls
		// js.init once the page has loaded.
		panel.setMapOpen(true, true);

		WebSettings webSettings = zoneMap.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		zoneMap.setWebViewClient( new MyWebClient() );

		// Add interface for JS
		zoneMap.addJavascriptInterface(js,"init");

		// Load the zone map page from the assets
		zoneMap.loadUrl("file:///android_asset/google_map_zones.html");
	}

	/**
	 * Everything here starts hidden. onProductCatalog or onLocation makes these views visible
	 * later.
	 */
	public void setupMainView() {
		// Initialize global window variables
		noItemsText 	= (TextView) findViewById(R.id.noItemsText);
		ticketsView		= (LinearLayout) findViewById(R.id.buy_ticket_container_ref);
		buttonLayout 	= (LinearLayout) findViewById(R.id.buy_ticket_unknown_travel_layout);
		textView1		= (TextView) findViewById(R.id.main_zone_title);
		textView2 		= (TextView) findViewById(R.id.buy_ticket_unknown_travel_title);

		// Make everything invisible
		noItemsText.setVisibility(View.GONE);
		ticketsView.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
		textView1.setVisibility(View.GONE);
		textView2.setVisibility(View.GONE);

		// Setup the different animations
		activityWheel = (ProgressBar)findViewById(R.id.progressBar);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	}
	
	public void setupHeader() {
		header = (HeaderController) findViewById(R.id.ticket_header);
		header.setRightButton(getString(R.string.other_tickets), onOtherTicketsListener);
		header.setTitle(getString(R.string.buy_ticket));
		header.setZoneColor(Color.WHITE);
	}
	
	public void setupPanel() {
		panel = (DropdownPanel) findViewById(R.id.topPanel);
		panelTextView = (TextView) findViewById(R.id.panelHandleText);
		multipleZonesScrollview = (HorizontalScrollView) findViewById(R.id.zoneButtonsScrollView);
		checkImg = findViewById(R.id.checkImageView);
		loadingImg = findViewById(R.id.panelProgressBar);
		
		// setOverScrollMode is called through reflection. If it is missing or fails, the scroll
		// view keeps its default overscroll.
		try {
			// Called through reflection so that platforms without this method just keep their
			// default.
			Method setOverScroll = multipleZonesScrollview.getClass().getMethod("setOverScrollMode", int.class);
			if (setOverScroll != null)
				setOverScroll.invoke(multipleZonesScrollview, View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodException e) {
			// Nothing to do
		} catch (InvocationTargetException e) {
			// Nothing to do
		} catch (IllegalAccessException e) {
			// Nothing to do
		}
		multipleZonesContainer = (LinearLayout) findViewById(R.id.zoneButtonsContainer);
		mapZonesContainer = (RelativeLayout) findViewById(R.id.panelMapContent);
		// The panel stays disabled until onZonesFound finds more than one zone.
		panel.setEnabled(false);
		
		zoneMap = (WebView) findViewById(R.id.webView);
		// Fully transparent, so the layout behind shows until the map has drawn.
		zoneMap.setBackgroundColor(Color.TRANSPARENT);
		
		// Set the loading indicator to loading
		checkImg.setVisibility(View.GONE);
		loadingImg.setVisibility(View.VISIBLE);
		panelTextView.setText(getString(R.string.zones_soeger));
	}
	
	/**
	 * Each listener reacts only to ACTION_DOWN and returns true, which consumes the whole gesture.
	 * The pressed state therefore stays set until showOrderView, or the no-access branch in the
	 * onNPressed methods, clears it.
	 */
	public void setupButtons() {
		// Add the touch listener to all the zone buttons
		buttonsArray = new ArrayList<LinearLayout>();

		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_2_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on2Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_3_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on3Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_4_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on4Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_5_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on5Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_6_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on6Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_7_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on7Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_8_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on8Pressed(v);
				}
				return true;
			}
		});
		buttonsArray.add((LinearLayout)findViewById(R.id.buy_ticket_button_9_zones));
		buttonsArray.get(buttonsArray.size()-1).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					on9Pressed(v);
				}
				return true;
			}
		});
	}
	
	/* #############################################################################################
	 * LISTENERS - ALL LISTENERS AND HANDLERS ARE IN THIS ZONE
	 * ---------------------------------------------------------------------------------------- */
	
	Handler okCallback = new Handler() {
		// Passed as the yes callback of the GPS alert in onResume. It opens the system location
		// settings.
		public void handleMessage(Message m) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	};

	Handler getCurrentLocation = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			checkImg.setVisibility(View.GONE);
			loadingImg.setVisibility(View.VISIBLE);
			panelTextView.setText(getString(R.string.zones_soeger));
			location.startUpdatingWithCallBack(onLocation);
		}
	};

  Handler onProductCatalog = new Handler() {
      public void handleMessage(Message m) {
          activityWheel.setVisibility(View.GONE);
          mTicketProductCatalogResponse response = (mTicketProductCatalogResponse) m.obj;
          // Acts only when no zone count is pending and ErrorHandler did not consume the response.
          // Each view is animated only when its visibility actually changes.
          if (numberOfZonesToBuy == -1 && !ErrorHandler.handleMTicketResponse(response, MainActivity.this, ErrorHandler.HANDLE_ONLYAUTH)){
              if (response.getReturnCode() != mTicketInterface.STATUS_OK) {
                  // There is no products for this user
                  noItemsText.setVisibility(View.VISIBLE);
                  noItemsText.setText(getString(R.string.main_no_products));
                  if (ticketsView.getVisibility() == View.VISIBLE) {
                      ticketsView.setVisibility(View.GONE);
                      ticketsView.startAnimation(fadeInAnimation);
                  }
                  if (buttonLayout.getVisibility() == View.VISIBLE) {
                      buttonLayout.setVisibility(View.GONE);
                      buttonLayout.startAnimation(fadeInAnimation);
                  }
                  if (textView1.getVisibility() == View.VISIBLE) {
                      textView1.setVisibility(View.GONE);
                      textView1.startAnimation(fadeInAnimation);
                  }
                  if (textView2.getVisibility() == View.VISIBLE) {
                      textView2.setVisibility(View.GONE);
                      textView2.startAnimation(fadeInAnimation);
                  }
              } else {
                  noItemsText.setVisibility(View.GONE);
                  if (ticketsView.getVisibility() == View.GONE) {
                      ticketsView.setVisibility(View.VISIBLE);
                      ticketsView.startAnimation(fadeInAnimation);
                  }
                  if (buttonLayout.getVisibility() == View.GONE) {
                      buttonLayout.setVisibility(View.VISIBLE);
                      buttonLayout.startAnimation(fadeInAnimation);
                  }
                  if (textView1.getVisibility() == View.GONE) {
                      textView1.setVisibility(View.VISIBLE);
                      textView1.startAnimation(fadeInAnimation);
                  }
                  if (textView2.getVisibility() == View.GONE) {
                      textView2.setVisibility(View.VISIBLE);
                      textView2.startAnimation(fadeInAnimation);
                  }
              }
          }
      }
  };
	
	Handler onLocation = new Handler() {
		public void handleMessage(Message m) {
			// Without access, the ticket views are hidden and message 1 is queued to try again in
			// 10 seconds. onPause drops that message, and onResume before queuing its own.
			if (location.noAccess) {
				// The user was not able to give us a location, show the missing permission message

				if (buttonLayout.getVisibility() == View.VISIBLE)
				{
					ticketsView.startAnimation(fadeOutAnimation);
					buttonLayout.startAnimation(fadeOutAnimation);
					textView1.startAnimation(fadeOutAnimation);
					textView2.startAnimation(fadeOutAnimation);
					noItemsText.startAnimation(fadeInAnimation);
				}
				
				// INVISIBLE is used here rather than GONE, because the other branch tests for
				// INVISIBLE to decide whether to fade the views back in. Views still GONE from
				// setupMainView appear without animation.
				buttonLayout.setVisibility(View.INVISIBLE);
				ticketsView.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				noItemsText.setVisibility(View.VISIBLE);
				noItemsText.setText(getString(R.string.main_no_gps_permission));

				Log.d(getClass().getSimpleName(), "location.noAccess");
				checkImg.setVisibility(View.VISIBLE);
				loadingImg.setVisibility(View.GONE);
				panelTextView.setText(getString(R.string.zones_nozonesfound));
				getCurrentLocation.sendEmptyMessageDelayed(1, 10000); // Try again in 10 seconds
			}
			else {
				if (buttonLayout.getVisibility() == View.INVISIBLE)
				{
					ticketsView.startAnimation(fadeInAnimation);
					buttonLayout.startAnimation(fadeInAnimation);
					textView1.startAnimation(fadeInAnimation);
					textView2.startAnimation(fadeInAnimation);
					noItemsText.startAnimation(fadeOutAnimation);
				}
				
				buttonLayout.setVisibility(View.VISIBLE);
				ticketsView.setVisibility(View.VISIBLE);
				textView1.setVisibility(View.VISIBLE);
				textView2.setVisibility(View.VISIBLE);
				noItemsText.setVisibility(View.INVISIBLE);
				// With access, the ticket views are shown and the zone lookup starts. Its answer
				// arrives on onZonesFound.
				fetchZone();
			}
		}
	};
	
	Handler onZonesFound = new Handler() {
		public void handleMessage(Message m) {

			checkImg.setVisibility(View.VISIBLE);
			loadingImg.setVisibility(View.GONE);
			zoneSelected = "";
			
			zonesFound = (ArrayList<Zone>) m.obj;
			
			// A null answer is treated as an empty list. readyToOrder is still set, so a count
			// chosen later goes straight to showOrderView, which raises the no-location alert.
			if (zonesFound == null) {
				zonesFound = new ArrayList<Zone>();
			}
			
			if (zonesFound.size() <= 0) {
				panelTextView.setText(getString(R.string.zones_nozonesfound));
			}
			
			readyToOrder = true;
			if (zonesFound.size() == 1) {
				// The single zone is stored padded. For example, "4" becomes "04" and "2/11"
				// becomes "02/11".
				zoneSelected = zonesFound.get(0).getZoneNumber();
				if (zoneSelected.indexOf('/') != -1) {
					// Format the zone
					String[] arr = zoneSelected.split("/");
					String firstZone = arr[0];
					String secondZone = arr[1];
					if (firstZone.length() == 1) {
						firstZone = "0"+firstZone;
					}
					if (secondZone.length() == 1) {
						secondZone = "0"+secondZone;
					}
					zoneSelected = firstZone + "/" + secondZone;
				} else if (zoneSelected.length() == 1) {
					zoneSelected = "0"+zoneSelected;
				}
				panelTextView.setText(getString(R.string.zones_onezonesfound) + " " + zoneSelected);
			} else if (zonesFound.size() > 1) {
				panel.setEnabled(true);
				panelTextView.setText(getString(R.string.zones_morezonesfound));
				setupZoneButtonsOfZones(zonesFound);
			}
			
			// A count chosen before zones were known is acted on here. Trip orders are skipped
			// because zoneFound drives them.
			if (numberOfZonesToBuy != -1 && !showingOrder && !dataFromTrip) {
				// We have been waiting for this information to show so we should launch the confirm order view
				showingOrder = true;
				
				Tools.runMethodWithDelay(MainActivity.this, "showOrderView", 400);
			}
		}
	};
	
	OnClickListener onSelectZone = new OnClickListener() {
		public void onClick(View v) {
			setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder((String)v.getTag());
		}
	};
	
	Handler showConfirmOrderWithThisProduct = new Handler() {
		public void handleMessage(Message m) {
		    		    
		    mTicketProductCatalogResponse response = (mTicketProductCatalogResponse) m.obj;
		    
		    // ErrorHandler may consume the response. Otherwise a non-OK code is shown with its
		    // message, and an OK response pushes the first product in the sorted list.
		    if (!ErrorHandler.handleMTicketResponse(response, MainActivity.this, ErrorHandler.HANDLE_ALL)) {
		      if (response.getReturnCode() != mTicketInterface.STATUS_OK) {
		          ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), MainActivity.this);
		          launchedError = true;
		      } else {
		          // A product was found for this order, the first one is shown
		        for (mTicketProduct prod : response.getProducts())Log.d(getClass().getSimpleName(), "prod.productId = " + prod.getId() + " prod.name = " + prod.getName());
		          pushConfirmOrderWithProduct(response.getProducts().get(0));
		      }
		    }
		}
	};
	
	private View.OnClickListener onOtherTicketsListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, OtherTicketsActivity.class);
			// Request code 4 matches neither branch in onActivityResult, so the result of this
			// screen is ignored.
			startActivityForResult(intent, 4);
		}
    };
    
    /**  Inner class declarations */
    
    /** Catches the zone click callbacks from the zone map page */
	final class MyWebClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean wasCallback = false;
			String strUrl = url;
			String callbackString = "callback://zoneClicked?latlng=";
			Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading: " + url);

			if (strUrl.indexOf(callbackString) != -1) {
				strUrl = strUrl.substring(strUrl.indexOf(callbackString)+callbackString.length());
				int index = strUrl.indexOf("&no=");
				String strLatLng = strUrl.substring(0, index);
				String strZoneNo = strUrl.substring("&no=".length()+index);
				if (strZoneNo.indexOf("/") == -1) {
					setSelectedOriginZoneAndRollupBlindsAndMaybeShowOrder(strZoneNo);
				}
				wasCallback = true;
			}
			return wasCallback;
		}
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Zones are pushed only after the page has finished loading, so initWithZones is
			// called on the loaded page.
			js.init();

			view.invokeZoomPicker();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Toast.makeText(MainActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Internal Java Script Interface. Being used to provide an object with methods to be called
	 * from JavaScript.
	 *
	 */
	final class JavaScriptInterface {

		/**
		 * Posts to mHandler, so zoneMap is touched on the thread that created the handler. Single
		 * zones are sent as {"doubleZone":false, "no":"7"}, and double zones also carry a center
		 * and a name. The items are joined with ", " into one array. Latitude, longitude and
		 * accuracy stay -1 when no location is known.
		 */
		public void init() {

			mHandler.post(new Runnable() {
					public void run() {
						String jsSnippet = ""; 
						for (int i = 0; i < zonesFound.size(); i++) {
							Zone zone = zonesFound.get(i);
							String jsonZone = null;
							if (zone.getZoneNumber().indexOf('/') == -1) {
								jsonZone = "{\"doubleZone\":false, \"no\":\""+zone.getZoneNumber()+"\"}";
							} else {
								jsonZone = "{\"center\":[" + zone.getCenter()[0] + "," + zone.getCenter()[1] + "]"+
										", \"doubleZone\":true, \"no\":\""+zone.getZoneNumber()+"\", \"name\":\"" + zone.getZoneName() + "\"}";
							}
							
							if (jsonZone != null) {
								jsSnippet += (jsSnippet.equalsIgnoreCase("") ? "" : ", ") + jsonZone;
							}
						}
						
						Location curLoc = location.getLocation();
						float lat = -1;
						float lng = -1;
						float accuracy = -1;

						if (curLoc != null) {
							lat = (float) curLoc.getLatitude();
							lng = (float) curLoc.getLongitude();
							accuracy = curLoc.getAccuracy();
						}

						// The result is a javascript: URL, for example
						// initWithZones([...],55.6,12.5,20.0);, which loadUrl runs in the page.
						jsSnippet = "javascript:initWithZones([" + jsSnippet + "],"+lat+","+lng+","+accuracy+");";
						Log.d(getClass().getSimpleName(), "jsSnippet: " + jsSnippet);
						
						zoneMap.loadUrl(jsSnippet);
					}
				});
		}

		};

		/**
		 * The same instance is registered with the page and called from onPageFinished.
		 */
		JavaScriptInterface js = new JavaScriptInterface();
		/**
		 * Created when the activity is constructed, so it posts to the main thread's looper.
		 */
		Handler mHandler = new Handler();

}
