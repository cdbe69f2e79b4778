package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import java.util.ArrayList;

/**
 * The products start as an empty list, and setProducts(null) keeps an empty one, so getProducts
 * never returns null.
 */
public class mTicketProductCatalogResponse extends mTicketBaseResponse {

	private ArrayList<mTicketProduct> products = new ArrayList<mTicketProduct>();

	public ArrayList<mTicketProduct> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<mTicketProduct> products) {
		this.products = products != null ? products : new ArrayList<mTicketProduct>();
	}

	@Override
	public String toString() {
		return "mTicketProductCatalogResponse [products=" + products + "]";
	}

}
