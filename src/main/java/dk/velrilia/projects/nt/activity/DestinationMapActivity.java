/*
 * Lets the user pick a destination point on a map and then either returns it as a location or
 * starts a travel plan to it. The touch layer is set up with the map, the overlay and the continue
 * button whenever the window gains focus. The overlay then supplies the selected point. In
 * favorite mode, the point is placed on the application object and the screen finishes with result
 * 1. Otherwise, the device's own position from MyLocationOverlay becomes the origin of a travel
 * plan request.
 */
package dk.velrilia.projects.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenLocation;

import dk.velrilia.projects.nt.MobilbilletterApplication;
import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.TabController;
import dk.velrilia.projects.nt.views.MapLocationOverlay;
import dk.velrilia.projects.nt.views.NonBlockingView;

public class DestinationMapActivity extends BaseMapActivity {
	
	private MapView mapView;
	private View marker;
	private MapLocationOverlay overlay;
	private MyLocationOverlay mylocationOverlay;
	private Button continueBtn;
	private NonBlockingView touchView;
	private TabController naviTabBar;

	private View selected_item = null;
	private int offset_x = 0;
	private int offset_y = 0;
	int viewOffsetX = 0;
	int viewOffsetY = 0;
	
	private boolean isUsedForFavorite = false;
	
	private mTicketInterface mTicket;

	private static final int myLocCoordX = 12573411, myLocCoordY = 55710849;

	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every regain of focus, so the touch layer is set up again each time with the
        // current display width and height.
        if (hasFocus)
        {
			touchView.setup(mapView, overlay,
					getWindowManager().getDefaultDisplay().getWidth(),
					getWindowManager().getDefaultDisplay().getHeight(),
					continueBtn);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.destination_map_view);
	    
	    mTicket = ((MobilbilletterApplication) getApplication()).mTicket;
	    

        // Determine what is displayed on this view
        final Bundle extra = getIntent().getExtras();

        // Favorite mode depends only on the key being present, not on its value.
        isUsedForFavorite = ((extra != null) && (extra.containsKey("favorite")));


	    continueBtn = (Button)findViewById(R.id.find_button);
	    // Starts disabled; after this, only the touch layer is handed the button.
	    continueBtn.setEnabled(false);
	    
	    mapView = (MapView)findViewById(R.id.map);
	    mapView.setBuiltInZoomControls(true);

	    // Center the map on the default start point
	    GeoPoint p = new GeoPoint(57083999, 9267000);
	    // GeoPoint takes microdegrees, the same scale as the E6 coordinates used below.
	    mapView.getController().setCenter(p);
	    mapView.getController().setZoom(9);
	    
	    overlay = new MapLocationOverlay(getResources().getDrawable(R.drawable.pinred_image), (ImageView)findViewById(R.id.marker));
	    
	    mylocationOverlay = new MyLocationOverlay(this, mapView);
	    // Location updates begin here and are stopped in onDestroy.
	    mylocationOverlay.enableMyLocation();
	    mapView.getOverlays().add(mylocationOverlay);
	    
	    
	    // Setup touch layer
	    touchView = (NonBlockingView)findViewById(R.id.touch_view);
	    
	    naviTabBar = (TabController)findViewById(R.id.navi_tab_view);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mylocationOverlay.disableMyLocation();
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Request 2 is the travel plan; a positive result code is passed up to this activity's
		// caller and this screen closes.
		if (requestCode == 2 && resultCode > 0) {
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void onContinueClicked(View v) {
		// Check if destination is valid

		GeoPoint selectedLocation = overlay.getSelectedPoint();

		if(selectedLocation == null) {
			ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err_no_dest), this);
			return;
		}
		
		
		if(isUsedForFavorite) {
			

			final RejseplanenLocation loc = new RejseplanenLocation();
			// X holds longitude and Y latitude in microdegrees, the same order used for
			// coordinates in DestinationListActivity.
			loc.setCoordX(selectedLocation.getLongitudeE6());
			loc.setCoordY(selectedLocation.getLatitudeE6());
			
			// Name the location by its coordinates
			loc.setName("N " + selectedLocation.getLatitudeE6() + " E " + selectedLocation.getLongitudeE6());
			
			((MobilbilletterApplication) getApplication()).transferLoc = loc;
			// The caller reads the location from transferLoc; result 1 is a positive code, unlike
			// cancel, which is 0.
			setResult(1);
			finish();
			
		} else {
			Intent intent = new Intent(this, TravelplanListActivity.class);
			
			GeoPoint p = mylocationOverlay.getMyLocation();
			
			// With no position fix yet, the click does nothing and shows no alert.
			if(p != null) {
			
				intent.putExtra("originCoordX", p.getLongitudeE6());
				intent.putExtra("originCoordY", p.getLatitudeE6());
	
				intent.putExtra("destCoordX", selectedLocation.getLongitudeE6());
				intent.putExtra("destCoordY", selectedLocation.getLatitudeE6());
				intent.putExtra("destName", getString(R.string.dest_map_dest_name));	
				
				startActivityForResult(intent, 2);
			}
		}
	}
		
}
