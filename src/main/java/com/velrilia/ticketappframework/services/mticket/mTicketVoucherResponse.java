/*
 * Holds a list of mTicketVoucher entries on top of the mTicketBaseResponse fields.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketVoucher;

import java.util.ArrayList;

public class mTicketVoucherResponse extends mTicketBaseResponse {
	/**
	 * Starts as an empty list, so getVouchers returns null only after setVouchers(null). The
	 * getter returns this list itself, not a copy.
	 */
	private ArrayList<mTicketVoucher> vouchers = new ArrayList<mTicketVoucher>();

	public ArrayList<mTicketVoucher> getVouchers() {
		return vouchers;
	}

	public void setVouchers(ArrayList<mTicketVoucher> vouchers) {
		this.vouchers = vouchers;
	}

	@Override
	public String toString() {
		return "mTicketVoucherResponse [vouchers=" + vouchers + "]";
	}

}
