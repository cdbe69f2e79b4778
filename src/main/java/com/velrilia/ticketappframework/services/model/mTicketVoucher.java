/*
 * Plain holder of a voucher's expiry value and its initial and remaining token counts, with
 * accessors and a toString that lists all three. All fields are 0 until their setters run, and
 * nothing keeps tokensRemaining within initialTokens.
 */
package com.velrilia.ticketappframework.services.model;

/**
 * Class to hold mTicket Voucher data
 * 
 */
public class mTicketVoucher {

	private long expireDate;
	private int initialTokens;
	private int tokensRemaining;

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	public int getInitialTokens() {
		return initialTokens;
	}

	public void setInitialTokens(int initialTokens) {
		this.initialTokens = initialTokens;
	}

	public int getTokensRemaining() {
		return tokensRemaining;
	}

	public void setTokensRemaining(int tokensRemaining) {
		this.tokensRemaining = tokensRemaining;
	}

	@Override
	public String toString() {
		return "mTicketVoucher [expireDate=" + expireDate + ", initialTokens=" + initialTokens + ", tokensRemaining=" + tokensRemaining + "]";
	}

}
