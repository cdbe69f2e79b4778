package com.velrilia.ticketappframework.services.zones;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ZoneInterface {

	private JsonNode jsonDataNode;
	private ArrayList<Zone> resultingZones;
	private Location lastLocation;
	static ArrayList<ArrayList<Object>> stationPoints = null;
	
	/**
	 * Create new ZoneInterface Object.
	 * 
	 * @param context		Callers context
	 * @param zone_data		Reference to RawResource containing the json data
	 */
	public ZoneInterface(Context context, int zone_data){
		try { 
			ObjectMapper jsonMapper = new ObjectMapper();
			InputStream istream = context.getResources().openRawResource(zone_data);
			this.jsonDataNode = jsonMapper.readTree(istream);
		} catch (Resources.NotFoundException e) {
			Log.e(getClass().getSimpleName(), "NotFoundException", e);
		} catch (JsonProcessingException e) {
			Log.e(getClass().getSimpleName(), "JsonProcessingException", e);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "IOException", e);
		}	
	}
	
	/**
	 * Compile a list of Zones from current location.
	 * 
	 * @param location			Current Location
	 * @param knownPoints		Station coordinates
	 * @param callback		 	Handler where to send return Object
	 */
	public void getZonesFromLocation(Location location, ArrayList<ArrayList<Object>> knownPoints, Handler callback ){
		
		if (resultingZones!=null && lastLocation!=null){
			if (location.getLatitude()==lastLocation.getLatitude() 
					&& location.getLongitude() == lastLocation.getLongitude()
					&& lastLocation.getAccuracy() <= location.getAccuracy()){
				Message message = callback.obtainMessage();
				message.obj = resultingZones;
				callback.sendMessage(message);
				return;
			}
		} 
		
		lastLocation = location;
		
		// This is the strategy used.
		//	1.	Make a list of zones that are within max possible accuracy.	-- Very wide
		//	2.	Narrow the list down by sampling points around the location, from the accuracy
		//		distance inwards, and checking which zones contain them.
		
		/* List of zones found by the detailed sampling */
		ArrayList<Zone> detailedCheckedZones;
		
		
		/* Compile a list of any multipolygons within the location accuracy max range.
		 * Example:
		 * 	Multipolygon 1, center x, y.
		 *  Multipolygon n, center x, y.
		 *   
		 *   We make a simple search with a very small overhead wrt. computing time before we do a full search.
		 *   
		 *   This test will not add the zone to this set if it is not in range.
		 */
		ArrayList<Zone> intersectingZones = new ArrayList<Zone>();
		ArrayList<Zone> zones = getZonesAsCenterAndBoundsRadius();	
		
		/* Make set */
		for(Zone zoneRow : zones){
			float intersectionDistance = zoneRow.getMaxRadius() + location.getAccuracy();
			Location center = new Location("");
			center.setLatitude(zoneRow.getCenter()[0]);
			center.setLongitude(zoneRow.getCenter()[1]);
			float distance = center.distanceTo(location)/1000.0f;
			if(distance <= intersectionDistance){
				intersectingZones.add(zoneRow);
			}
		}
		
		/* Known station points */
		if (knownPoints == null) {
			stationPoints = new ArrayList<ArrayList<Object>>();
		}else{
			stationPoints = knownPoints; 
		}
		
		/* Build detailed list of polygon sets we might be encapsulated in */
		detailedCheckedZones = getZonesFromZoneSetbasedOnDetailedSamplingWithinRadiusOfLocation(intersectingZones, location);
		
		resultingZones = new ArrayList<Zone>(detailedCheckedZones);
		
		 	if(ZoneConstants.ZONEINTERFACE_RETURN_SORTED_ZONES_DSB_METHOD){
		 		/* Add zones of stations within range */
		 		
		 		Iterator<ArrayList<Object>> stationIterator = stationPoints.iterator();
		 		Zone _zone = null;
		 		while(stationIterator.hasNext()){
		 			ArrayList<Object> item = stationIterator.next();
		 			Location stationLocation = (Location) item.get(0);
		 			float distanceToStation = stationLocation.distanceTo(location);
		 			float in_range_of_station;
		 			
		 			if(location.getAccuracy() < 50 ){
		 				in_range_of_station = 100;
		 			}else if(location.getAccuracy() < 250){
		 				in_range_of_station = 300;
		 			}else if(location.getAccuracy() < 500){
		 				in_range_of_station = 600;
		 			}else{
		 				in_range_of_station = 50;
		 			}
		 			
		 			if(distanceToStation < in_range_of_station){
		 				_zone = new Zone();
		 				_zone.setZoneNumber(item.get(2) + "/" + item.get(3));
		 				_zone.setZoneName(item.get(1)+"");
		 				_zone.setCenter(stationLocation.getLatitude(), stationLocation.getLongitude());
		 				resultingZones.add(_zone);
		 			}
		 		}
		 	
		 	// create a Comparator for comparing Zones by absolute zone value
		 	Comparator<Zone> _comparator = new Comparator<Zone>() {
		 	  @Override
		 	  public int compare(Zone zone1, Zone zone2) {
		 		  Integer value1 = zone1.getAbsoluteZoneValue();
		 		  Integer value2 = zone2.getAbsoluteZoneValue();
		 	    return value1.compareTo(value2);
		 	  }
	
		 	};
		 	
		 	// Sort the list of zones
			Collections.sort(resultingZones, _comparator);
			
		 	}

		Message message = callback.obtainMessage();
		message.obj = resultingZones;
		callback.sendMessage(message);
		
	}
	
	public ArrayList<Object> getStationObject(String stationName, String zone1, String zone2, double lon, double lat){
		Location lnglat =  new Location("");
		lnglat.setLatitude(lat);
		lnglat.setLongitude(lon);
		
		ArrayList<Object> station = new ArrayList<Object>();
		station.add(lnglat);
		station.add(stationName);
		station.add(zone1);
		station.add(zone2);
		return station;
	}

	
	/**
	 * Clean set of zones based on a detailed sampling method from user location
	 * within accuracy of the gps.
	 * 
	 * @param set			Set of zones we want to clean
	 * @param location		Location of user
	 * @return				Resulting list of zones
	 */
	private ArrayList<Zone> getZonesFromZoneSetbasedOnDetailedSamplingWithinRadiusOfLocation(ArrayList<Zone> set,
			Location location){
		/*
		 * Samples points on circles around the location, starting at the accuracy distance
		 * and moving inwards to the location itself, and collects every zone containing a sample.
		 */
		
		/* Values inside the code to tweak */
		int distanceBetweenSamples = 50;
		int angleBetweenSamples = 24;
		
		ArrayList<Zone> smallestSetOfSortedZoneNumber = new ArrayList<Zone>();
		ArrayList<Zone> zoneSet = new ArrayList<Zone>(set);	// Copy set because we manipulate
		double[] coordinatesOfSample;
		
		int initDist = 0;
		if((int)location.getAccuracy() < distanceBetweenSamples){
			initDist = distanceBetweenSamples;	// Start at this distance from location
		}else{
			initDist = (int)location.getAccuracy();
		}
		
		for(int i = 0, dist = initDist; dist > -distanceBetweenSamples; dist-=distanceBetweenSamples){
			if(dist > 0){
				for(i = 0 ; i < 360; i=i+angleBetweenSamples){
					/* Get line sample */
					coordinatesOfSample = getCoordinateFromLatLngDistanceAndBearing(location.getLatitude(), location.getLongitude(),
							dist,((float)i * Math.PI)/180);
					/* Check zones against sample */
					for(Zone zone : zoneSet){
						if(isGivenLatLngWithinZone(zone, coordinatesOfSample[0], coordinatesOfSample[1])){
							smallestSetOfSortedZoneNumber.add(zone);
						}
					}
					
					/* Remove matched zones from the remaining set */
					for(Zone z : smallestSetOfSortedZoneNumber){
						zoneSet.remove(z);
					}
				}
			}else{
				for(Zone zone : zoneSet){
					if(isGivenLatLngWithinZone(zone, location.getLatitude(), location.getLongitude())){
						smallestSetOfSortedZoneNumber.add(zone);
					}
				}
				
				/* Remove matched zones from the remaining set */
				for(Zone z : smallestSetOfSortedZoneNumber){
					zoneSet.remove(z);
				}
			}
		} /* Dist */

		return smallestSetOfSortedZoneNumber;
	}
	
	private double[] getCoordinateFromLatLngDistanceAndBearing(double lat1, double longitude1,
				int distanceInMeters, double angleInRadians ){
		/* Set latitude/longitude to coordinate based on another coordinate distance from and an angle of
		 * direction in which to go.
		 */
		
		double radius = 6372797; //m. Earth radius
		double angDist = (double)distanceInMeters/radius;	//angular distance
		lat1 = (lat1*Math.PI)/180;		//Degrees to radians
		longitude1 = (longitude1*Math.PI)/180;
		
		double lat2 = Math.asin( Math.sin(lat1)*Math.cos(angDist) + 
                Math.cos(lat1)*Math.sin(angDist)*Math.cos(angleInRadians) );
		double long2 = longitude1 + Math.atan2(Math.sin(angleInRadians)*Math.sin(angDist)*Math.cos(lat1),
                        Math.cos(angDist)-Math.sin(lat1)*Math.sin(lat2));
		
		lat2 = (180*(lat2))/Math.PI;		//Radians to degrees
		long2 = (180*(long2))/Math.PI;
		
		return new double[]{lat2,long2};
	}
	
	private boolean isGivenLatLngWithinZone(Zone zone, double lat, double lng) {
		/* Ray casting point-in-polygon test */
		int i = 0;
		int j = 0;
		boolean c = false;
		int nvert = zone.getPaths().size();
		for (i = 0, j = nvert-1; i < nvert; j = i++) {
		    if (
		    		( (zone.getPaths().get(i)[1] < lng) 
		    				&& zone.getPaths().get(j)[1] >= lng ) ||
		         ( (zone.getPaths().get(j)[1] < lng) 
		        		 && zone.getPaths().get(i)[1] >= lng )) {
		    			if (	(zone.getPaths().get(i)[0] 
	    						+ (lng - zone.getPaths().get(i)[1]) / 
		    						(zone.getPaths().get(j)[1] - zone.getPaths().get(i)[1]) * 
		    						(zone.getPaths().get(j)[0] - zone.getPaths().get(i)[0])
		             ) < lat
		             ) {
		    			  if(!c){
		    				  c = true;
		    			  }else{
		    				  c = false;
		    			  }
		           }
		    }
		}
		  
		  return c;
		}

	
	
	/**
	 * Return array filled with Zones with center and max bounding radius.
	 * 
	 * @return ArrayList<Zone> of zones
	 */
	private ArrayList<Zone> getZonesAsCenterAndBoundsRadius(){
		/** 
		 * Builds a zone for every entry in the json data.
		 * Ordering is left to the caller's comparator.
		 **/
		
		
		ArrayList<Zone> _list = new ArrayList<Zone>();
		Iterator<String> iter = this.jsonDataNode.getFieldNames();
		
		while(iter.hasNext()){
			String key = iter.next();			//Iterate over the zone keys
			JsonNode value = this.jsonDataNode.get(key);	// Get the value
			if(value != null){
				JsonNode center = value.get("center");			// Get the center point
				if(center != null){
					int no  = value.get("no").getIntValue();
					JsonNode lls = value.get("lls");	// Get the lls array which contains all coordinates
					if(lls != null){
						Zone z = new Zone();	// Prepare to set data to zone.
						z.setCenter(center.get(0).asDouble(), center.get(1).asDouble());
						for(int i = 0; i<lls.size(); i++){								
							double p[] = new double[]{lls.get(i).get(0).asDouble(),lls.get(i).get(1).asDouble()};
							z.getPaths().add(p);
						 /* 
						  * Zone object fill. 
						  * Calc point ranges from center.
						  */
							Location zoneCenter = new Location("");
							zoneCenter.setLatitude(z.getCenter()[0]);
							zoneCenter.setLongitude(z.getCenter()[1]);
							Location point = new Location("");
							point.setLatitude(lls.get(i).get(0).asDouble());
							point.setLongitude(lls.get(i).get(1).asDouble());
							float radius = zoneCenter.distanceTo(point);
							if( z.getMaxRadius() < radius){	// Keep the largest distance
								z.setMaxRadius(radius);
							}					
						}
						
						/* Set zone number */
						z.setZoneNumber(no+ "");
						
						_list.add(z);
						
					}
					
				}
			}
		}
		
		return _list;
	}
}
