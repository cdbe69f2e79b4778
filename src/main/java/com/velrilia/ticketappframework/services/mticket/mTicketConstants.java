/*
 * Holds shared integer constants for ticket status and minimum password length. Each status value
 * is a distinct power of two, from 1 to 128, so several statuses fit as separate bits in one int.
 */
package com.velrilia.ticketappframework.services.mticket;

public class mTicketConstants {	
	public static final int TICKETSTATUS_ORDER_REQUEST_RECIEVED = 1;
	public static final int TICKETSTATUS_CONFIRMATION_NEEDED = 2;
	public static final int TICKETSTATUS_CANCELED = 4;
	public static final int TICKETSTATUS_ORDERED = 8;
	public static final int TICKETSTATUS_ERROR = 16; // bit
	public static final int TICKETSTATUS_DELIVERED = 32; // bit
	public static final int TICKETSTATUS_RETURNED = 64; // bit
	public static final int TICKETSTATUS_USED = 128; // bit
	
	// Minimum password/pin-code length
	public static final int MIN_PASSWORD_CHARLENGTH = 6; 
	
}
