/*
 * Fixed switches for the zone lookup; the sorted flag makes it add nearby station zones and sort
 * by absolute zone value.
 */
package com.velrilia.ticketappframework.services.zones;

public class ZoneConstants {

	/* ============= Interface Return Options ============== */
	
	/**
	 * Interface return option.
	 */
	public static final boolean ZONEINTERFACE_RETURN_ALL_MULTIZONES	= false;

	
	public static final boolean ZONEINTERFACE_RETURN_SORTED_ZONES_DSB_METHOD	= true;
	
	
}
