/*
 * Holds a list of RejseplanenTrip journeys on top of the RejseplanenBaseResponse fields.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

public class RejseplanenTravelsResponse extends RejseplanenBaseResponse {

	/**
	 * Starts as an empty list, so getTravels returns null only after setTravels(null). The getter
	 * returns this list itself.
	 */
	private ArrayList<RejseplanenTrip> travels = new ArrayList<RejseplanenTrip>();

	public ArrayList<RejseplanenTrip> getTravels() {
		return travels;
	}

	public void setTravels(ArrayList<RejseplanenTrip> travels) {
		this.travels = travels;
	}

	@Override
	public String toString() {
		return "RejseplanenTravelsResponse [travels=" + travels + "]";
	}

}
