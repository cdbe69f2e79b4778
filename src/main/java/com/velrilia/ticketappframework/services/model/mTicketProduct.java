package com.velrilia.ticketappframework.services.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A product of the catalog. properties holds the order rows the confirm screen shows, one map per
 * row (see GetProductCatalogSorter).
 */
public class mTicketProduct {

	private int id;
	private String name;
	private ArrayList<HashMap<String, String>> properties = new ArrayList<HashMap<String, String>>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<HashMap<String, String>> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<HashMap<String, String>> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "mTicketProduct [id=" + id + ", name=" + name + ", properties=" + properties + "]";
	}

}
