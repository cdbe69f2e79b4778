/*
 * Response carrying a list of tickets, read and replaced through its getter and setter.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.Ticket;

import java.util.ArrayList;

/**
 * Tickets start as an empty list.
 */
public class mTicketTicketsResponse extends mTicketBaseResponse {

	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Stores the argument as is, so after setTickets(null) getTickets returns null.
	 */
	public void setTickets(ArrayList<Ticket> tickets) {
		this.tickets = tickets;
	}

	@Override
	public String toString() {
		return "mTicketTicketsResponse [tickets=" + tickets + "]";
	}

}
