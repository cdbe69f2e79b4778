/*
 * Holds one ticket order as plain values: product id, order state, timestamp, start zone and zone
 * count. The constructor takes those five values, and the numeric id is set separately through
 * setId. No value is checked.
 */
package com.velrilia.ticketappframework.services.model;

public class TicketOrder {

	private int productId;
	private TicketOrderState state;
	/**
	 * Boxed Long, so unlike the other numbers it can be null.
	 */
	private Long timestamp;
	private String startZone;
	private int zoneCount;

	/**
	 * Not set by the constructor, so it stays 0 until setId is called.
	 */
	private long id;

	public TicketOrder(int productId, TicketOrderState state, Long timestamp, String startZone, int zoneCount) {
		super();
		this.productId = productId;
		this.state = state;
		this.timestamp = timestamp;
		this.startZone = startZone;
		this.zoneCount = zoneCount;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public TicketOrderState getState() {
		return state;
	}

	public void setState(TicketOrderState state) {
		this.state = state;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getStartZone() {
		return startZone;
	}

	public void setStartZone(String startZone) {
		this.startZone = startZone;
	}

	public int getZoneCount() {
		return zoneCount;
	}

	public void setZoneCount(int zoneCount) {
		this.zoneCount = zoneCount;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
