/*
 * Writes one location fix as the record "question;lat;lon;acc;time|" and leaves a slot empty for
 * each null value; for example question q1, lat 1.5, lon 2.0, acc null and time 100 give
 * "q1;1.5;2.0;;100|".
 */
package com.cylara.mobiaudit.dao;

public class GeoLocation {
	public String instance;
	public String question;
	public Long time;
	public Integer acc;
	public Float lon;
	public Float lat;

	public String getGeoString() {
		String prep = new String();
		prep = (question == null ? "" : question) + ";";
		if (lat == null || lat.equals("")) {
			prep += ";";
		} else {
			prep += lat + ";";
		}
		if (lon == null || lon.equals("")) {
			prep += ";";
		} else {
			prep += lon + ";";
		}
		if (acc == null || acc.equals("")) {
			prep += ";";
		} else {
			prep += acc + ";";
		}
		prep += (time == null ? "" : time) + "|";
		return prep;
	}
}
