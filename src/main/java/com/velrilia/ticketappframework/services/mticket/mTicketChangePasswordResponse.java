/*
 * Holds whether a password change went through, on top of the mTicketBaseResponse fields. The flag
 * reads false until setWentThrough is called.
 */
package com.velrilia.ticketappframework.services.mticket;

public class mTicketChangePasswordResponse extends mTicketBaseResponse {
	
	private boolean wentThrough;

	public boolean wentThrough() {
		return wentThrough;
	}

	public void setWentThrough(boolean wentThrough) {
		this.wentThrough = wentThrough;
	}

	@Override
	public String toString() {
		return "mTicketChangePasswordResponse [wentThrough=" + wentThrough
				+ "]";
	}

}
