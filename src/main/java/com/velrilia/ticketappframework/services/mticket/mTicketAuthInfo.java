package com.velrilia.ticketappframework.services.mticket;

/**
 * The stored activation: the phone number, the user id and key the server handed out, the
 * server's time offset in seconds, and whether the server still accepts it.
 */
public class mTicketAuthInfo {

	private String msisdn;
	private String userId;
	private String key;
	private long timestampOffset;
	private boolean valid;

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTimestampOffset() {
		return timestampOffset;
	}

	public void setTimestampOffset(long timestampOffset) {
		this.timestampOffset = timestampOffset;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
