/*
 * Shows the legs of one trip chosen on the previous screen and offers to buy a ticket for it. The
 * trip arrives through the application's transferTrip field instead of the Intent; onCreate builds
 * the list from its subtrips. The header's right button stores the trip as the application's
 * selectedTrip and brings MainActivity forward with the trip's ticket zones.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenTrip;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.adapters.TravelDetailInfoListAdapter;
import dk.velrilia.projects.nt.ui.HeaderController;
import dk.velrilia.projects.nt.ui.TabController;

/**
 * {@link TravelDetailInfoListActivity} is the {@link View} to the details of the selected trip.
 */
public class TravelDetailInfoListActivity extends BaseListActivity {
    
	private TravelDetailInfoListAdapter adapter;
	private RejseplanenTrip trip;
	private TabController naviTabBar;
	private mTicketInterface mTicket;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_detail_info_list_view);
        
        HeaderController headerCon = (HeaderController) findViewById(R.id.travel_detail_info_list_navigationbar);
        headerCon.setTitle(getString(R.string.trvlplanlst_details));
        // The listener is a field initialised at construction, so it already exists when onCreate
        // wires the button.
        headerCon.setRightButton(getString(R.string.kob), onRightBtnPressed);
        
        // The trip is taken from the application and the field is cleared, so it is used once. A
        // screen made anew without it (after a rotation) has nothing to show and closes at once.
        trip  = ((MobilbilletterApplication)getApplication()).transferTrip;
        ((MobilbilletterApplication)getApplication()).transferTrip = null;
        if(trip == null) {
        	finish();
        	return;
        }
        
        ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addHeaderView(header, null, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.space_header, lv, false);
		lv.addFooterView(footer, null, false);
		
		naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
		
		Bundle bundle = this.getIntent().getExtras();
		// When the caller passes fav as true the tab bar gets the tag "4", as
		// TravelplanListActivity does for the same flag.
		if(bundle.getBoolean("fav"))
			naviTabBar.setTag("4");
		
		mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
		
		adapter = new TravelDetailInfoListAdapter(this, trip.getSubtrips());
		
        setListAdapter(adapter);
    }
    
    View.OnClickListener onRightBtnPressed = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(getClass().getSimpleName(), "onRightBtnPressed!!");
			// The button is wired before the null check in onCreate, so this guard covers a screen
			// that is closing without a trip.
			if(trip != null){
					((MobilbilletterApplication)TravelDetailInfoListActivity.this.getApplication()).selectedTrip = trip;
					Log.d(getClass().getSimpleName(), "trip != null");
					
					
					// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is
					// brought to the front and the activities above it, this one included, are
					// finished. fromZone and newIntent are sent as empty strings.
					Intent intent = new Intent(TravelDetailInfoListActivity.this, MainActivity.class);
					intent.putExtra("zones", trip.getTicketZones());
					intent.putExtra("fromZone", "");
					intent.putExtra("newIntent", "");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
			}
		}
	};
}
