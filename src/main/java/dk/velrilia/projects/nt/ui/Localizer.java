package dk.velrilia.projects.nt.ui;

import android.content.Context;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import dk.velrilia.projects.nt.R;

/**
 * Class to localize parts of the application, partly based on pre-defined messages from the mticket enginge, where we only get product ids and so forth.
 */
public class Localizer {

	/**
	 * Create a localized display name for the given payment method
	 * @param payment The mTicketPayment object to describe; for vouchers the info holds the zones left
	 * @return A nicely formatted string (localized)
	 */
	public static String createLocalizedPaymentMethod(Context context, mTicketPayment payment) {
		String paymentString = payment.getName();
		String zones = payment.getInfo();
		
		// Names other than voucher, new credit card container and invoice are returned unchanged
		// as the engine sent them.
		if (paymentString.equalsIgnoreCase("Voucher") || paymentString.equalsIgnoreCase("voucher")) {
			// A negative zone count falls back to the plain voucher label. Info that is not a
			// whole number throws NumberFormatException here.
			if (zones!=null && Integer.parseInt(zones)>=0) {
				// Which string to choose from?
				if (Integer.parseInt(zones)==1) {
					// Only exactly one zone takes the singular wording. Zero still takes the
					// plural one.
					paymentString = context.getString(R.string.voucher_voucher)+" (%1% "+context.getString(R.string.voucher_zones_left_single)+")";
				} else {
					paymentString = context.getString(R.string.voucher_voucher)+" (%1% "+context.getString(R.string.voucher_zones_left_multi)+")";
				}
				// The "%1%" marker is swapped for the raw info text. For example, info "3" gives
				// the voucher label, then " (3 ", then the plural zones-left text and ")".
				paymentString = paymentString.replace("%1%", zones);	
			} else {
				paymentString = context.getString(R.string.voucher_voucher);
			}
		} else if (paymentString.equalsIgnoreCase("new creditcard container") ) {
			paymentString = context.getString(R.string.store_cc_new_card);
		} else if (paymentString.equalsIgnoreCase("invoice") || paymentString.equalsIgnoreCase("Invoice") ) {
			paymentString = context.getString(R.string.store_cc_invoice);
		}
		return paymentString;
	}
	
	/**
	 * Get the localized product name based on the product id.
	 * @return The localized name, if this is not known/supported, the unknown ticket type string is returned.
	 */
	public static String getProductNameFromId(Context context, int productId) {
		// Ids come from the mTicket engine. Adding a product means adding both a case here and a
		// matching ticket_type string resource.
		switch (productId) {
		case 2080:
			return context.getString(R.string.ticket_type_2080);
		case 2060:
			return context.getString(R.string.ticket_type_2060);
		case 2019:
			return context.getString(R.string.ticket_type_2019);
		case 2018:
			return context.getString(R.string.ticket_type_2018);
		case 2017:
			return context.getString(R.string.ticket_type_2017);
		case 2016:
			return context.getString(R.string.ticket_type_2016);
		case 2015:
			return context.getString(R.string.ticket_type_2015);
		case 2014:
			return context.getString(R.string.ticket_type_2014);
		case 2013:
			return context.getString(R.string.ticket_type_2013);
		case 2012:
			return context.getString(R.string.ticket_type_2012);
		case 2011:
			return context.getString(R.string.ticket_type_2011);
			
		case 2001: 
			return context.getString(R.string.ticket_type_2001);
		case 2002: 
			return context.getString(R.string.ticket_type_2002);
		case 2003: 
			return context.getString(R.string.ticket_type_2003);
		case 2004: 
			return context.getString(R.string.ticket_type_2004);
		case 2005: 
			return context.getString(R.string.ticket_type_2005);
		case 2006: 
			return context.getString(R.string.ticket_type_2006);
		case 2007: 
			return context.getString(R.string.ticket_type_2007);
		case 2008: 
			return context.getString(R.string.ticket_type_2008);
		case 2009: 
			return context.getString(R.string.ticket_type_2009);
			
		case 2061: 
			return context.getString(R.string.ticket_type_2061);
		case 2062: 
			return context.getString(R.string.ticket_type_2062);
		case 2063: 
			return context.getString(R.string.ticket_type_2063);
		case 2064: 
			return context.getString(R.string.ticket_type_2064);
		case 2065: 
			return context.getString(R.string.ticket_type_2065);
		case 2066: 
			return context.getString(R.string.ticket_type_2066);
		case 2067: 
			return context.getString(R.string.ticket_type_2067);
		case 2666:
			return context.getString(R.string.ticket_type_2666);
		// Any id not listed maps to the unknown ticket type text, so this method never returns
		// null.
		default:
			return context.getString(R.string.ticket_type_unknown);			
		}
	}
	
	/**
	 * Gets the localized payment name, ex. VISA, based on the mTicket enginge key for the given cardtypes
	 * @param paymentMethodId A cardtype key
	 * @return A string representing the payment method: the card prefix followed by the card name, or the default card string if the key is unknown
	 */
	public static String getLocalizedPaymentName(Context context, int paymentMethodId) {
		String paymentName = "";
		// Keys are mTicket engine card type ids. They are deliberately not in numeric order, and 3
		// through 9 are all mapped.
		switch (paymentMethodId) {
		case 3:
			paymentName = context.getString(R.string.store_cc_dk_card);
			break; 
		case 5:
			paymentName = context.getString(R.string.store_cc_visa_card);
			break;
		case 4:
			paymentName = context.getString(R.string.store_cc_maestro_card);
			break;
		case 9:
			paymentName = context.getString(R.string.store_cc_master_card);
			break;
		case 6:
			paymentName = context.getString(R.string.store_cc_visa_elec_card);
			break;
		case 7:
			paymentName = context.getString(R.string.store_cc_jcb_card);
			break;
		case 8:
			paymentName = context.getString(R.string.store_cc_am_ex_card);	
			break;	
		default:
			// An unknown key returns the default card text on its own, without the prefix that
			// known cards get.
			return context.getString(R.string.store_cc_default_card);
		}
		// For example, key 5 gives the default prefix, a space, then the Visa text.
		return context.getString(R.string.store_cc_default_prefix)+" "+paymentName;
	}
}
