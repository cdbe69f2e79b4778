/*
 * Holds buyTicket's answer: the given ticket, or the server's one whenever its answer carries one,
 * even with a failure code.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/**
 * The bought ticket.
 */
public class mTicketBuyTicketResponse extends mTicketBaseResponse {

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
		return "mTicketBuyTicketResponse [returnCode=" + getReturnCode() + ", ticket=" + ticket + "]";
	}

}
