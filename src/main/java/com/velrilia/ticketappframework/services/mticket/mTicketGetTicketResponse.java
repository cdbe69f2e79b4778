/*
 * Holds getTicket's answer: the server's ticket, or the stored one when offline; it stays null
 * when neither is found.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/**
 * The ticket fetched by serial.
 */
public class mTicketGetTicketResponse extends mTicketBaseResponse {

	private Ticket ticket;

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		// errorMsg is left out.
		return "mTicketGetTicketResponse [returnCode=" + getReturnCode() + ", ticket=" + ticket + "]";
	}

}
