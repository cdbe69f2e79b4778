/*
 * Holds a single hasDefaultPass flag on top of the mTicketBaseResponse fields. The flag reads
 * false until setHasDefaultPass is called.
 */
package com.velrilia.ticketappframework.services.mticket;

public class mTicketHasPasswordResponse extends mTicketBaseResponse {
	
	private boolean hasDefaultPass;

	public boolean isHasDefaultPass() {
		return hasDefaultPass;
	}

	public void setHasDefaultPass(boolean hasDefaultPass) {
		this.hasDefaultPass = hasDefaultPass;
	}

	@Override
	public String toString() {
		return "mTicketHasPasswordResponse [hasDefaultPass=" + hasDefaultPass
				+ "]";
	}

}
