package com.velrilia.ticketappframework.services.localappdb;

/**
 * A favorite destination as FavoritesInterface stores it.
 */
public class Favorite {

	/**
	 * -1 marks a favorite not yet stored: saveFavorite inserts a new row for it.
	 */
	private int favId = -1;
	private String name;
	private String destinationName;
	/**
	 * null means the destination is given by longitude and latitude.
	 */
	private String destinationId;
	/**
	 * Micro-degrees.
	 */
	private int longitude;
	private int latitude;
	private int sortOrderIdx;
	/**
	 * -1 means unset: saveFavorite stores the current time instead.
	 */
	private long updateTime = -1;

	public int getFavId() {
		return favId;
	}

	public void setFavId(int favId) {
		this.favId = favId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getSortOrderIdx() {
		return sortOrderIdx;
	}

	public void setSortOrderIdx(int sortOrderIdx) {
		this.sortOrderIdx = sortOrderIdx;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		return "Favorite [favId=" + favId + ", name=" + name + ", destinationName=" + destinationName + ", destinationId=" + destinationId + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", sortOrderIdx=" + sortOrderIdx + ", updateTime=" + updateTime + "]";
	}

}
