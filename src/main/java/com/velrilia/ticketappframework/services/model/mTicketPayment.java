package com.velrilia.ticketappframework.services.model;

/**
 * A payment method. Type 3-9 is a stored card (see Localizer), 10 a voucher (info holds the
 * zones left), 11 invoice, and below 0 a new card in the payment window.
 */
public class mTicketPayment {

	private int id;
	private int type;
	private int ordering;
	private String name;
	private String info;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return "mTicketPayment [id=" + id + ", type=" + type + ", ordering=" + ordering + ", name=" + name + ", info=" + info + "]";
	}

}
