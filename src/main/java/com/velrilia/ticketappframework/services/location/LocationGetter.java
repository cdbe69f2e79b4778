/*
 * Obtains a device position for a caller by registering network and GPS listeners, then polling
 * its own Handler about once a second until a fix is good enough. It signals the end by sending an
 * empty message to the caller's Handler. The listener feeds curLoc and a result count and toggles
 * noAccess. The polling handler reads these and walks through stages that accept progressively
 * worse accuracy and older fixes, before finally taking whatever fix is held. Accepted fixes are
 * stored through FavoritesInterface, and a stored fix the cache reports as usable is taken without
 * requesting updates.
 */
package com.velrilia.ticketappframework.services.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;

import java.util.Date;

public class LocationGetter {
	
	private LocationManager locationManager;
	private FavoritesInterface favorites;
	
	/**
	 * Stage values held in state, where 0 means no request has started; each middle stage loosens
	 * the accuracy and age limits, and LOCATION_LAST_CHANCE takes any fix held.
	 */
	private static final int LOCATION_NOACCESS = -1;
	private static final int LOCATION_UPDATE_STARTED = 1;
	private static final int LOCATION_FINE_ACCURACY_IS_OK = 2;
	private static final int LOCATION_ROUGH_ACCURACY_IS_OK = 3;
	private static final int LOCATION_LAST_CHANCE = 4;
	
	private int state = 0;
	private Location curLoc = null;
	/**
	 * Set by the provider callbacks and by startUpdatingWithCallBack; when true, the next poll
	 * stops updates and notifies the caller at once.
	 */
	public boolean noAccess = false;
	
	/**
	 * numberOfTimesTried counts polls since the last start or stage change;
	 * numberOfResultsReturned counts fixes since the last start, and a stage only advances once at
	 * least one fix has arrived.
	 */
	private int numberOfTimesTried = 0;
	private int numberOfResultsReturned = 0;

	public boolean gotDataFromLocalCache = false;
	
	public LocationGetter(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		favorites = new FavoritesInterface(ctx);
	}
	
    /**
     * Every fix from either provider replaces curLoc, so the newest fix is kept whatever its
     * accuracy and the polling stages judge it later.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
			updateToLocation(location);
            // Called when the location has changed. 
            // There are no restrictions on the use of the supplied Location object.         
        } 
        
        public void onStatusChanged(String provider, int status, Bundle extras) {
        	switch (status) { 
        		case LocationProvider.AVAILABLE : { 
        			noAccess = false;
        			break; 
        		} 
        		// Out of service or temporarily unavailable on either provider marks no access;
        		// AVAILABLE and onProviderEnabled clear the flag again.
        		case LocationProvider.OUT_OF_SERVICE : { 
        			waitingForLocation.removeMessages(LOCATION_UPDATE_STARTED);
        			noAccess = true;
        			break; 
        		} 
        		case LocationProvider.TEMPORARILY_UNAVAILABLE: { 
        			waitingForLocation.removeMessages(LOCATION_UPDATE_STARTED);
        			noAccess = true;
        			break; 
        		} 
        	}  
            /*
            -  status = 0   OUT_OF_SERVICE – the provider is out of service
            -  status = 1   TEMPORARILY_UNAVAILABLE – the provider is temporarily unavailable
            -  status = 2   AVAILABLE – the provider is currently available
            */     
        }
        
    	public void onProviderEnabled(String provider) {
	        noAccess = false;
            // Called when the provider is enabled by the user.
    	}
             
        public void onProviderDisabled(String provider) {
        	waitingForLocation.removeMessages(LOCATION_UPDATE_STARTED);
            noAccess = true;
        }
    };
    
    /*****
     * doit bedre her engang
     */
    Handler waitingForLocation = new Handler() {
    	@Override
    	public void handleMessage( Message msg )
    	{
    		// Each poll carries the caller's Handler in obj and passes it on to the next delayed
    		// poll; every exit path sends that Handler an empty message and schedules nothing
    		// further.
    		Handler callback = (Handler) msg.obj;
    		numberOfTimesTried++;
    		if (noAccess) {
    			locationManager.removeUpdates(locationListener);
    			callback.sendEmptyMessage(0);
    		} else if (numberOfTimesTried > 30) {
				// just give up
    			locationManager.removeUpdates(locationListener);
    			// After more than 30 polls since the last counter reset, the search is abandoned
    			// as no access.
    			noAccess = true;
    			state = LOCATION_NOACCESS;
    			callback.sendEmptyMessage(0);
    		} else {
    			
		    	/*
		    	 * phase 1 look for a fine location
		    	 */
		    	if (state == LOCATION_UPDATE_STARTED) {
		    		// Phase 1 accepts a fix under 200 m accuracy and under 10 s old against the
		    		// wall clock; for example, 150 m taken 4 s ago is stored and reported, while
		    		// 250 m is not.
		    		if (numberOfResultsReturned > 0 && curLoc != null) {
		    			/*******************************
		    			 * here I can tweak accuracy /time due to expiration
		    			 */
		    			if (curLoc.getAccuracy() < 200 && ( new Date().getTime() - curLoc.getTime()) < 10000) {
		    				favorites.setLastKnownLocation((float) curLoc.getLongitude(), (float) curLoc.getLatitude(), curLoc.getTime(), (int) curLoc.getAccuracy());
		        			locationManager.removeUpdates(locationListener);
		        			state = LOCATION_LAST_CHANCE;
		        			callback.sendEmptyMessage(0);
		        			return;
		    			}
		    			else {
		    				// On the fourth poll in this stage without a good fix, the counter
		    				// resets and the next stage begins; with no fix at all the stage never
		    				// advances and only the 30-poll limit ends the wait.
		    				if (numberOfTimesTried > 3) {
		    					numberOfTimesTried = 0;
		    					state = LOCATION_FINE_ACCURACY_IS_OK;
		    				}
		    			}
		    		}
		    	}
		    	/*
		    	 * phase 2 look for a rough location
		    	 */
		    	if (state == LOCATION_FINE_ACCURACY_IS_OK) {
		    		// Phase 2 runs in the same poll right after phase 1 gives up, but the counter
		    		// was just reset, so it needs four more polls before advancing.
		    		if (numberOfResultsReturned > 0 && curLoc != null) {
		    			/*******************************
		    			 * here I can tweak accuracy /time due to expiration
		    			 */
		    			if (curLoc.getAccuracy() < 600 && ( new Date().getTime() - curLoc.getTime()) < 30000) {
		    				favorites.setLastKnownLocation((float) curLoc.getLongitude(), (float) curLoc.getLatitude(), curLoc.getTime(), (int) curLoc.getAccuracy());
		        			locationManager.removeUpdates(locationListener);
		        			state = LOCATION_LAST_CHANCE;
		        			callback.sendEmptyMessage(0);
		        			return;
		    			}
		    			else {
		    				if (numberOfTimesTried > 3) {
		    					numberOfTimesTried = 0;
		    					state = LOCATION_ROUGH_ACCURACY_IS_OK;
		    				}
		    			}
		    		}
		    	}
		    	/*
		    	 * phase 3 they could at least triangulate
		    	 */
		    	if (state == LOCATION_ROUGH_ACCURACY_IS_OK) {
		    		// Phase 3 accepts up to 1500 m and 60 s before falling back to the last-chance
		    		// stage.
		    		if (numberOfResultsReturned > 0 && curLoc != null) {
		    			/*******************************
		    			 * here I can tweak accuracy /time due to expiration
		    			 */
		    			if (curLoc.getAccuracy() < 1500 && ( new Date().getTime() - curLoc.getTime()) < 60000) {
		    				favorites.setLastKnownLocation((float) curLoc.getLongitude(), (float) curLoc.getLatitude(), curLoc.getTime(), (int) curLoc.getAccuracy());
		        			locationManager.removeUpdates(locationListener);
		        			state = LOCATION_LAST_CHANCE;
		        			callback.sendEmptyMessage(0);
		        			return;
		    			}
		    			else {
		    				if (numberOfTimesTried > 3) {
		    					numberOfTimesTried = 0;
		    					state = LOCATION_LAST_CHANCE;
		    				}
		    			}
		    		}
		    	}
		    	if (state == LOCATION_LAST_CHANCE) {
		    		// Takes whatever fix is held regardless of accuracy or age; when reached
		    		// straight from the cache, the cached fix is saved again and reported on the
		    		// first poll.
		    		if (curLoc != null) {
		    			favorites.setLastKnownLocation((float) curLoc.getLongitude(), (float) curLoc.getLatitude(), curLoc.getTime(), (int) curLoc.getAccuracy());
	        			locationManager.removeUpdates(locationListener);
	        			callback.sendEmptyMessage(0);
		    		} else {
	        			// With no fix at all, the request ends as no access.
	        			locationManager.removeUpdates(locationListener);
	        			noAccess = true;
	        			state = LOCATION_NOACCESS;
	        			callback.sendEmptyMessage(0);
		    		}
		    	} else {
			        // check again in 1 sec.
			        Message newMsg = waitingForLocation.obtainMessage();
			        newMsg.obj = msg.obj;
			        waitingForLocation.sendMessageDelayed(newMsg, Math.round(1000));
		    	}
	    	}
    	}
    };
    
    public void startUpdatingWithCallBack(Handler callback) {
    	// clear the pending messages of this callback
		waitingForLocation.removeCallbacksAndMessages( callback );
		Message msg = waitingForLocation.obtainMessage();
		msg.obj = callback;
		// Both GPS and network providers must be enabled; otherwise no updates are requested and
		// the first poll, 750 ms later, reports no access.
		if (!isGpsAvailable()) {
			noAccess = true;
			waitingForLocation.sendMessageDelayed( msg, Math.round(750) /* = 0,750 sec. */  );
		} else {
			// A usable cached fix leaves state at last chance, so the first poll saves and reports
			// it without starting updates.
			if (tryFetchFromLocalCache()) {
				noAccess = false;
				numberOfTimesTried = 0;
				waitingForLocation.sendMessageDelayed( msg, Math.round(750) /* = 0,750 sec. */  );
			} else {
				// yes gps is available
				gotDataFromLocalCache = false;
				// A fresh live request resets stage and counters before registering listeners, and
				// polls first after 1 s.
				state = LOCATION_UPDATE_STARTED;
				numberOfTimesTried = 0;
				numberOfResultsReturned = 0;
				noAccess = false;
				startUpdating();
				waitingForLocation.sendMessageDelayed( msg, Math.round(1000) /* = 1 sec. */  );
			}
		}
    }    
    
    /**
     * try to fetch a cached location which has the right validation period and accuracy 
     * @return
     */
    private boolean tryFetchFromLocalCache() {
		// One-element arrays act as out-parameters filled by getLastKnownLocation, whose boolean
		// result, given the current time, decides whether the cache is used.
		float[] lng = new float[1];
		float[] lat = new float[1];
		long[] ts = new long[1];
		int[] acc = new int[1];
    	boolean status;
    	
    	long compareTimestamp = System.currentTimeMillis();
    	status = favorites.getLastKnownLocation(lng, lat, ts, acc, compareTimestamp);
    	if (status) {
    		gotDataFromLocalCache = true;
    		// Only longitude, latitude, time and accuracy are stored, so the rebuilt fix gets a
    		// fixed provider name, zero altitude and a whole-number accuracy.
    		Location tmpLoc = new Location("localStorage");
    		tmpLoc.setAccuracy(acc[0]);
    		tmpLoc.setLongitude(lng[0]);
    		tmpLoc.setLatitude(lat[0]);
    		tmpLoc.setAltitude(0);
    		tmpLoc.setTime(ts[0]);
    		curLoc = tmpLoc;
    		state = LOCATION_LAST_CHANCE;
    		return true;
    	} else {
    		return false;
    	}
    }
    
	public void startUpdating(){
		// Zero minimum time and distance ask both providers for every update they produce.
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		/***
		 * just take the last known position
		 */
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Seeding with GPS's last known fix counts as a result; if it is old, it fails the age
		// limits and only the last-chance stage will take it.
		if (location != null) {
			updateToLocation(location);
		}
	}

	private void updateToLocation(Location location) {
		// Counting fixes lets the polling stages tell no fix yet from a fix that fails the limits.
		numberOfResultsReturned++;
		curLoc = location;
	}

	
	/**
	 * Null until a provider fix or a cached location has been set.
	 */
	public Location getLocation() {
		return curLoc;
	}
	
	public boolean isGpsActive (){
		return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}
	public boolean isNetworkGpsActive (){
		return locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}
	public boolean isGpsAvailable (){
		return isGpsActive () && isNetworkGpsActive ();
	}
	
	/**
	 * Clears the stored fix so the next start cannot take the cached path.
	 */
	public void clearLocationCache() {
		favorites.clearLastKnownLocation();
	}

}
