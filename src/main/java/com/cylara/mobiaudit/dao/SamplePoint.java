/*
 * Mutable holder whose count is set from outside. Ordering compares raw ids and, on a tie, the
 * raw, still-escaped location names, both ignoring case.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * A location (sample point) in the grouped inbox, with the number of its open surveys. Sorted by
 * location id, then by location name.
 */
public class SamplePoint implements Comparable<SamplePoint> {
	private String locID;
	private String location;
	private int instances;

	public String getLocID() {
		return locID;
	}

	public void setLocID(String locID) {
		this.locID = locID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocationUnescaped() {
		// Used for display; the sort order uses location as stored.
		return StringUtils.unescapeAndEncode(location);
	}

	public int getInstances() {
		return instances;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	@Override
	public int compareTo(SamplePoint other) {
		// Ids are compared as text, so "10" sorts before "9"; String.valueOf turns a null id into
		// "null".
		int c = String.valueOf(locID).compareToIgnoreCase(String.valueOf(other.locID));
		return c != 0 ? c : String.valueOf(location).compareToIgnoreCase(String.valueOf(other.location));
	}
}
