/*
 * Plain data holder. Only rows starts initialized, as an empty list; geoPoint, screenPoint and key
 * stay null and waitingForImage stays false until callers set them.
 */
package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Rows that share one marker on the map: their mean position and its point on the screen.
 */
public class MarkerGroup {

	public ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>();
	public LatLng geoPoint;
	public Point screenPoint;
	/**
	 * Key of the logo shown by a one-row group (profile id + logo URL).
	 */
	public String key;
	public boolean waitingForImage;
}
