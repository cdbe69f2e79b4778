/*
 * Holds one journey as an ordered list of legs, plus three zone counts and a summary text.
 * getFirstSubtripWithTransport scans the legs in list order.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

public class RejseplanenTrip {

	private ArrayList<RejseplanenSubtrip> subtrips = new ArrayList<RejseplanenSubtrip>();
	/**
	 * The three zone counts read 0 until their setters are called.
	 */
	private int ticketZones;
	private int cutCardZones;
	private int periodCardZones;
	private String summary;

	public ArrayList<RejseplanenSubtrip> getSubtrips() {
		return subtrips;
	}

	public void setSubtrips(ArrayList<RejseplanenSubtrip> subtrips) {
		this.subtrips = subtrips;
	}

	public int getTicketZones() {
		return ticketZones;
	}

	public void setTicketZones(int ticketZones) {
		this.ticketZones = ticketZones;
	}

	public int getCutCardZones() {
		return cutCardZones;
	}

	public void setCutCardZones(int cutCardZones) {
		this.cutCardZones = cutCardZones;
	}

	public int getPeriodCardZones() {
		return periodCardZones;
	}

	public void setPeriodCardZones(int periodCardZones) {
		this.periodCardZones = periodCardZones;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String toString() {
		return "RejseplanenTrip [subtrips=" + subtrips + ", ticketZones="
				+ ticketZones + ", cutCardZones=" + cutCardZones
				+ ", periodCardZones=" + periodCardZones + ", summary="
				+ summary + "]";
	}

	/**
	 * Returns the first leg whose type is not WALK, in any letter case. It returns null when the
	 * list is empty or every leg is a walk. Example: types WALK, BUS, TRAIN give the BUS leg. Each
	 * leg scanned up to the match must have a non-null type.
	 */
	public RejseplanenSubtrip getFirstSubtripWithTransport() {
		RejseplanenSubtrip result = null;

		for (RejseplanenSubtrip tripy : subtrips) {
			if (!tripy.getType().equalsIgnoreCase("WALK")) {
				result = tripy;
				break;
			}
		}

		return result;
	}

}
