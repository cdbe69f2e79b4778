/*
 * Holds a float price and an isClips flag, on top of the common mTicketBaseResponse fields. They
 * read 0 and false until their setters are called.
 */
package com.velrilia.ticketappframework.services.mticket;

public class mTicketGetPriceResponse extends mTicketBaseResponse {
	private float price;
	private boolean isClips;

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public boolean isClips() {
		return isClips;
	}

	public void setClips(boolean isClips) {
		this.isClips = isClips;
	}

	@Override
	public String toString() {
		return "mTicketGetPriceResponse [price=" + price + ", isClips="
				+ isClips + "]";
	}
	
}
