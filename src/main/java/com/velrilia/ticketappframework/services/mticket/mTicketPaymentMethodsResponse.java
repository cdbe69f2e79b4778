/*
 * Holds a list of mTicketPayment entries on top of the mTicketBaseResponse fields.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketPayment;

import java.util.ArrayList;

public class mTicketPaymentMethodsResponse extends mTicketBaseResponse {

	/**
	 * Starts as an empty list, so getPayments returns null only after setPayments(null). The
	 * getter hands out this list itself, so callers that change it change the response.
	 */
	private ArrayList<mTicketPayment> payments = new ArrayList<mTicketPayment>();

	public ArrayList<mTicketPayment> getPayments() {
		return payments;
	}

	public void setPayments(ArrayList<mTicketPayment> payments) {
		this.payments = payments;
	}
	
	@Override
	public String toString() {
		return "mTicketPaymentMethodsResponse [payments=" + payments + "]";
	}
	
}
