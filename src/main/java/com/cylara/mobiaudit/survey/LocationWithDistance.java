/*
 * Filled through its setters and then turned into JSON for the page. status and distance stay 0
 * and location stays null until their setters run.
 */
package com.cylara.mobiaudit.survey;

import android.location.Location;

/**
 * What getDistanceFromCurrentLocation hands the page as JSON: status -2 when there is no fix,
 * -1 when the survey has no location, 0 with the distance in metres otherwise; the fix itself
 * with the keys of MobiAuditJSStuff.locationToJSON.
 */
public class LocationWithDistance {

	public static class Position {
		double latitude;
		double longitude;
		float accuracy;
		long timestamp;
	}

	private int status;
	private Position location;
	private double distance;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setLocation(Location l) {
		location = new Position();
		location.latitude = l.getLatitude();
		location.longitude = l.getLongitude();
		location.accuracy = l.getAccuracy();
		// A fix with no time (0) is stamped with the current time, so the page never gets a zero
		// timestamp. l must be non-null.
		location.timestamp = l.getTime() == 0 ? System.currentTimeMillis() : l.getTime();
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
