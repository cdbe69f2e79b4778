/*
 * Holds the data for one leg of a journey: a name, a type, a note, a detail URL, and the name,
 * type, time and date text for both origin and destination. Every field is a String that starts
 * null and is set through its setter. Nothing is parsed or checked, so times and dates stay in
 * whatever text form the caller stores.
 */
package com.velrilia.ticketappframework.services.rejseplanen;

public class RejseplanenSubtrip {

	private String name;
	/**
	 * RejseplanenTrip compares this value case-insensitively with WALK, so it must be set to
	 * non-null before getFirstSubtripWithTransport reaches this leg.
	 */
	private String type;
	private String note;
	private String detailUrl;
	private String originName;
	private String originType;
	/**
	 * Time and date are stored as separate raw strings, and nothing here combines them into one
	 * point in time.
	 */
	private String originTimeString;
	private String originDateString;
	private String destinationName;
	private String destinationType;
	private String destinationTimeString;
	private String destinationDateString;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public String getOriginType() {
		return originType;
	}

	public void setOriginType(String originType) {
		this.originType = originType;
	}

	public String getOriginTimeString() {
		return originTimeString;
	}

	public void setOriginTimeString(String originTimeString) {
		this.originTimeString = originTimeString;
	}

	public String getOriginDateString() {
		return originDateString;
	}

	public void setOriginDateString(String originDateString) {
		this.originDateString = originDateString;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getDestinationTimeString() {
		return destinationTimeString;
	}

	public void setDestinationTimeString(String destinationTimeString) {
		this.destinationTimeString = destinationTimeString;
	}

	public String getDestinationDateString() {
		return destinationDateString;
	}

	public void setDestinationDateString(String destinationDateString) {
		this.destinationDateString = destinationDateString;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	/**
	 * Prints every field in declaration order, with unset fields shown as "null".
	 */
	@Override
	public String toString() {
		return "RejseplanenSubtrip [name=" + name + ", type=" + type
				+ ", note=" + note + ", detailUrl=" + detailUrl
				+ ", originName=" + originName + ", originType=" + originType
				+ ", originTimeString=" + originTimeString
				+ ", originDateString=" + originDateString
				+ ", destinationName=" + destinationName
				+ ", destinationType=" + destinationType
				+ ", destinationTimeString=" + destinationTimeString
				+ ", destinationDateString=" + destinationDateString + "]";
	}

}
