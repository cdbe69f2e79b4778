/*
 * Lists possible routes from an origin coordinate to a destination given in the launching Intent,
 * fetched from the shared rejseplanen service each time the window gains focus. onCreate reads the
 * origin, destination and flags from the extras. onWindowFocusChanged picks a request by stop id
 * or by coordinates and runs it on a worker thread. gottenTravels receives the response and either
 * shows an alert or fills a TravelplanListAdapter. The two click methods read the trip from the
 * tag of the view passed to them: a row tap makes it the application's selectedTrip and returns to
 * MainActivity, and an info tap hands it to TravelDetailInfoListActivity through transferTrip.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTravelsResponse;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.TravelplanListAdapter;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;

/**
 * {@link TravelplanListActivity} is the {@link View} where the different travels are displayed.
 */
public class TravelplanListActivity extends BaseListActivity {

	private TravelplanListAdapter adapter;
	private TabController naviTabBar;
	private RejseplanenInterface rejseplanen;
	private mTicketInterface mTicket;
	private View activityWheel;
	private Thread workerThread;

	private int originCoordX;
	private int originCoordY;
	private int destCoordX;
	private int destCoordY;
	private String destId;
	private String destName;
	
	private TextView destText;
	
	/**
	 * launchedError keeps one reload from following the focus loss caused by an error alert, and
	 * is cleared on that skip and in onPause.
	 */
	private boolean fav, launchedError = false;
	private int flowType;
	
	private EditText inputField;
	
	/**
	 * No ErrorHandler pre-check is made here: any return code other than STATUS_OK shows an alert
	 * and sets launchedError.
	 */
	Handler gottenTravels = new Handler() {
		public void handleMessage(Message m) {
			activityWheel.setVisibility(View.GONE);
			RejseplanenTravelsResponse response = (RejseplanenTravelsResponse) m.obj;
			Log.d(getClass().getSimpleName(), "response: " + response.toString());
			if (response.getReturnCode() != RejseplanenInterface.STATUS_OK) {
				ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), getString(R.string.error), response.getErrorMsg(), TravelplanListActivity.this);
				launchedError = true;
			}
			else {
				// Each successful response replaces the list with a new adapter.
				adapter = new TravelplanListAdapter(
						TravelplanListActivity.this, response.getTravels());
				setListAdapter(adapter);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_plan_list_view);
		
		HeaderController headerCon = (HeaderController) findViewById(R.id.travel_plan_list_navigationbar);
        headerCon.setTitle(getString(R.string.trvlplanlst_poss_routes));
        
		activityWheel = findViewById(R.id.progressBar);
		
		rejseplanen = ((MobilbilletterApplication) getApplication()).rejseplanen;
		
		inputField = (EditText) findViewById(R.id.find_edit_text);
		
		destText = (TextView)findViewById(R.id.destText);
		
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;

		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(header, null, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
		
		// Without extras there is no route to plan, so the screen closes before reading them.
		Bundle extras = getIntent().getExtras();
		if(extras == null){
			Log.d(getClass().getSimpleName(), "Closed TravelplanList... no extras where found!!");
			finish();
			return;
		}
		// Missing keys give Bundle defaults: 0 for the coordinates, null for destId and destName,
		// false for fav.
		originCoordX = extras.getInt("originCoordX");
		originCoordY = extras.getInt("originCoordY");
		destCoordX = extras.getInt("destCoordX");
		destCoordY = extras.getInt("destCoordY");
		destId = extras.getString("destId");
		destName = extras.getString("destName");

		Log.e("TravelplanListActivity", "rejseplanen="+rejseplanen);
		Log.e("TravelplanListActivity", "originCoordX="+originCoordX);
		Log.e("TravelplanListActivity", "originCoordY="+originCoordY);
		Log.e("TravelplanListActivity", "destCoordX="+destCoordX);
		Log.e("TravelplanListActivity", "destCoordY="+destCoordY);
		Log.e("TravelplanListActivity", "destId="+destId);
		Log.e("TravelplanListActivity", "destName="+destName);
		 
		
		fav = extras.getBoolean("fav");
		if(fav)
			naviTabBar.setTag("4");
		
		flowType = extras.getInt("flowType");
		
		Log.d(getClass().getSimpleName(), "originCoordX: " + originCoordX + " originCoordY: "
					+ originCoordY + " destCoordX: " + destCoordX + " destCoordY: " + destCoordY);
		Log.d(getClass().getSimpleName(), "destName: " + destName);
		// Concatenating with "" shows the text "null" when no destName was passed.
		destText.setText("" + destName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		launchedError = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		Log.d(getClass().getSimpleName(), "onWindowFocusChanged");
		
		if(hasFocus){
			if(launchedError){
				Log.d(getClass().getSimpleName(), "launchedError");
				launchedError = false;
			}else{
				Log.d(getClass().getSimpleName(), "hasFocus");
				Log.e(getClass().getSimpleName(), "gottenTravels="+gottenTravels);
				activityWheel.setVisibility(View.VISIBLE);
				// A destination stop id selects the request by origin and stop id; without one,
				// the destination coordinates and name are sent instead.
				if(destId != null){
					workerThread = new Thread(new Runnable() {
	
						@Override
						public void run() {
							rejseplanen.getTravels(originCoordX, originCoordY, destId, gottenTravels);
						}
					});
				}else{
					workerThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							rejseplanen.getTravels(originCoordX, originCoordY, destCoordX, destCoordY, destName, gottenTravels);
						}
					});
				}
				
				workerThread.start();
			}
		}else{
			if(workerThread != null){
				// interrupt only flags the thread, so a response already under way can still reach
				// gottenTravels.
				workerThread.interrupt();
			}
			activityWheel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * rowClicks is only counted and written to the log.
	 */
	private int rowClicks = 0;
	/**
	 * The first row tap that carries a trip clears notClicked, so further taps before the screen
	 * closes cannot start MainActivity twice. It is not reset because finish follows right after.
	 */
	private boolean notClicked = true;
	public void onRowClicked(View view) {
		
		Log.d(getClass().getSimpleName(), "onRowClicked "+rowClicks);
		rowClicks++;
		
		RejseplanenTrip trip = (RejseplanenTrip) view.getTag();
		if(trip != null && notClicked){
			
			notClicked = false;
		
			((MobilbilletterApplication) getApplication()).selectedTrip = trip;
			Log.d(getClass().getSimpleName(), "trip != null");
			
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("zones", trip.getTicketZones());
			intent.putExtra("fromZone", "");
			intent.putExtra("newIntent", "");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			// finish removes this list even when CLEAR_TOP finds no MainActivity below it.
			finish();
		}
	}
	
	public void onIButtonClicked(View view) {
		RejseplanenTrip trip = (RejseplanenTrip) view.getTag();
		if(trip != null){
			((MobilbilletterApplication)this.getApplication()).transferTrip = trip;
			Intent intent = new Intent(this, TravelDetailInfoListActivity.class);
			// fav is passed on so the detail screen tags its tab bar the same way.
			intent.putExtra("fav", fav);
			startActivity(intent);
		}
	}
}
