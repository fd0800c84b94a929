/*
 * Root object of the stored inbox. Gson writes and reads the two fields under their field names,
 * so renaming one breaks reading files already stored. Geo-locations are keyed per survey, each
 * key holding that survey's list.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored form of one profile's inbox (<data path><profileId>data.txt, written with Gson): the
 * inbox as last received and updated on the device, and the geo-locations recorded per survey.
 * The page gets the same shape from getInboxJSON.
 */
public class InboxFile {
	private Inbox inboxJSONLocal;
	private HashMap<String, ArrayList<GeoLocation>> geoLocations;

	public Inbox getInboxJSONLocal() {
		return inboxJSONLocal;
	}

	public void setInboxJSONLocal(Inbox inboxJSONLocal) {
		this.inboxJSONLocal = inboxJSONLocal;
	}

	public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
		return geoLocations;
	}

	public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) {
		this.geoLocations = geoLocations;
	}
}
