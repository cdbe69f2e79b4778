package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

/**
 * The number of active tickets and the latest active one (null when there is none).
 */
public class mTicketNumActiveTicketsResponse extends mTicketBaseResponse {

	private int numTickets;
	private Ticket ticket;

	public int getNumTickets() {
		return numTickets;
	}

	public void setNumTickets(int numTickets) {
		this.numTickets = numTickets;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		return "mTicketNumActiveTicketsResponse [numTickets=" + numTickets + ", ticket=" + ticket + "]";
	}

}
