/*
 * An implementation takes a list of mTicketProduct and returns the products in the order it
 * chooses.
 */
package com.velrilia.ticketappframework.services.mticket;

import com.velrilia.ticketappframework.services.model.mTicketProduct;

import java.util.ArrayList;

public interface mTicketProductSorter {
	public ArrayList<mTicketProduct> sortProducts(ArrayList<mTicketProduct> products);
}
