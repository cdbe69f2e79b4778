/*
 * Holds one zone: its polygon as a list of {latitude, longitude} points, a center, the largest
 * center-to-point distance and a zone number. Setting the number also computes one integer from
 * its slash-separated parts, which callers use to sort zones.
 */
package com.velrilia.ticketappframework.services.zones;

import java.util.ArrayList;
import java.util.Arrays;

public class Zone {
	
	/**
	 * getPaths returns this live list, and callers append polygon points to it directly.
	 */
	private ArrayList<double[]> paths = new ArrayList<double[]>();
	private String zoneName;
	private String zoneNumber;
	private double[] center = new double[2];
	private float maxRadius = 0;
	/**
	 * Stays -1 until setZoneNumber is called.
	 */
	private Integer absoluteZoneValue = -1;
	
	public ArrayList<double[]> getPaths() {
		return paths;
	}
	public void setPaths(ArrayList<double[]> paths) {
		this.paths = paths;
	}
	
	public String getZoneNumber() {
		return zoneNumber;
	}
	
	public void setZoneNumber(String zoneNumber) {
		this.zoneNumber = zoneNumber;
		updateAbsoluteZoneValue();
	}
	
	public double[] getCenter() {
		return center;
	}
	public void setCenter(double x, double y) {
		this.center[0] = x;
		this.center[1] = y;
	}
	
	public float getMaxRadius() {
		return maxRadius;
	}
	public void setMaxRadius(float maxRadius) {
		this.maxRadius = maxRadius;
	}
	
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	
	@Override
	public String toString() {
		return "Zone [paths=" + paths + ", zoneNumber=" + zoneNumber
				+ ", zoneName=" + zoneName + ", center="
				+ Arrays.toString(center) + ", maxRadius=" + maxRadius
				+ "]";
	}
	
	private void updateAbsoluteZoneValue(){
		/**
		 *  The zone number has the pattern a/b/c.
		 *  Each part is multiplied by 1000 to the power of its position
		 *  counted from the right, and the results are summed up.
		 */
		
		int res = 0;
		int i;
		int factor;
		// For example "1/2/3" gives 1*1000^2 + 2*1000 + 3 = 1002003; a part that is not an integer
		// makes parseInt throw.
		String[] zones = zoneNumber.split("\\/");
		i = zones.length;
		for (String zone : zones) {
			factor = (int)(Math.pow(1000, i-1));
			res += Integer.parseInt(zone)*factor;
			i--;
		}
		this.absoluteZoneValue = res;
	}
	
	public Integer getAbsoluteZoneValue(){
		return absoluteZoneValue;
	}
}
