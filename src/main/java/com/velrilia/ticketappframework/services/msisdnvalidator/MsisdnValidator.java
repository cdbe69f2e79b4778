/*
 * Checks a phone number string against Danish and/or Swedish format rules and returns an int
 * status code, where STATUS_OK (-1) means it passed. validate reads the rule sets from a bitmask,
 * tries the Danish rules first and returns at once if they pass, then tries the Swedish rules. The
 * per-country methods are public and can also be called on their own.
 */
package com.velrilia.ticketappframework.services.msisdnvalidator;

import android.util.Log;

public class MsisdnValidator {
	
	// Status codes
	public static final int STATUS_OK = -1;
	public static final int NULL_POINTER = 7004;
	public static final int WRONG_LENGTH = 7002;
	public static final int NOT_DANISH_PREFIX = 7003;
	public static final int NOT_NUMERIC = 7001;
	
	// Validation rules masks
    public static final int RULES_NONE = 0;
    public static final int RULES_DK = 2;
    public static final int RULES_SE = 4;

	
	public MsisdnValidator() {		
	}
	
	// Generic validation method, using the given rules bitmask
	public int validate(String msisdn, int rules) {
		int status = 0;		
		// A null input gives NULL_POINTER. Otherwise the result is the status of the last rule set
		// tried. If no recognised bit is set, as with RULES_NONE, no check runs and STATUS_OK is
		// returned. Example: a 9-character numeric string with RULES_DK | RULES_SE fails the
		// Danish rules with WRONG_LENGTH, then passes the Swedish rules, so the result is
		// STATUS_OK.
		if(msisdn == null) {
			return NULL_POINTER;
		}
		else {
			status = STATUS_OK;
			// Validate according to the different rules selected by the bitmask; the first passing rule set wins
			if((rules & RULES_DK) == RULES_DK) {
				status = validateWithDanishRules(msisdn);
				if(status == STATUS_OK) {
					return STATUS_OK;
				}
			}
			if((rules & RULES_SE) == RULES_SE) {
				status = validateWithSwedishRules(msisdn);
				if(status == STATUS_OK) {
					status = STATUS_OK;
				}
			}
		}	
		return status;
	}	
	
	/**
	 * Accepts 8 characters, or 10 characters starting with "45", that Long.parseLong can parse. A
	 * length of 9, or outside 8 to 10, gives WRONG_LENGTH. Spaces only log a warning here, but
	 * they then fail parsing and give NOT_NUMERIC.
	 */
	public int validateWithDanishRules(String msisdn) {
		int status = STATUS_OK;
		if(msisdn.indexOf(" ") != -1) {
			Log.w(this.getClass().getSimpleName(), "Remember to strip the msisdn for spaces before putting it into the validator");		
		}
		if(msisdn.length() > 10 || msisdn.length() < 8 || msisdn.length() == 9) {
			status = WRONG_LENGTH;		
		}
		else {
			try {
				Long.parseLong(msisdn);
			}
			catch (NumberFormatException e) {
				return NOT_NUMERIC;
			}
			if(msisdn.length() == 10) {
				if(!msisdn.substring(0, 2).equalsIgnoreCase("45")) {
					status = NOT_DANISH_PREFIX;
				}
			}
		}
		return status;
	}
	
	/**
	 * Accepts 6 to 14 characters that Long.parseLong can parse, and checks no prefix. Fourteen
	 * digits fit within the long range, so a string of allowed length cannot overflow.
	 */
	public int validateWithSwedishRules(String msisdn) {
		int status = STATUS_OK;
		if(msisdn.indexOf(" ") != -1) {
			Log.w(this.getClass().getSimpleName(), "Remember to strip the msisdn for spaces before putting it into the validator");		
		}
		if(msisdn.length() < 6 || msisdn.length() > 14) {
			status = WRONG_LENGTH;		
		}
		else {
			try {
				Long.parseLong(msisdn);
			}
			catch (NumberFormatException e) {
				status = NOT_NUMERIC;
			}
		}
		return status;
	}
}
