package com.velrilia.ticketappframework.services.rejseplanen;

/**
 * A place from the journey planner: a stop (with an id) or an address or map point (id null,
 * found by its coordinates). Coordinates are micro-degrees: x is longitude, y is latitude.
 */
public class RejseplanenLocation {

	private String name;
	private String type;
	private String locationId;
	private int coordX;
	private int coordY;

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

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public int getCoordX() {
		return coordX;
	}

	public void setCoordX(int coordX) {
		this.coordX = coordX;
	}

	public int getCoordY() {
		return coordY;
	}

	public void setCoordY(int coordY) {
		this.coordY = coordY;
	}

	@Override
	public String toString() {
		return "RejseplanenLocation [name=" + name + ", type=" + type
				+ ", locationId=" + locationId + ", coordX=" + coordX
				+ ", coordY=" + coordY + "]";
	}

}
