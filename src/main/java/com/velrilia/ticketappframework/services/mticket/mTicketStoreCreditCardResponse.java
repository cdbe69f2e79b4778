package com.velrilia.ticketappframework.services.mticket;

import java.util.HashMap;

/**
 * The payment window's fields for storing a card: merchant, orderid, getUrl and callbackurl.
 */
public class mTicketStoreCreditCardResponse extends mTicketBaseResponse {

	private HashMap<String, String> properties = new HashMap<String, String>();

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "mTicketStoreCreditCardResponse [properties=" + properties + "]";
	}

}
