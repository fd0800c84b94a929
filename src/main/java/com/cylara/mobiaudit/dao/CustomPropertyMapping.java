/*
 * Read-only holder filled by deserialization; with no setters, its fields change only through
 * parsing.
 */
package com.cylara.mobiaudit.dao;

/**
 * One entry of a survey's "customPropsMapping" list: a custom property the page may edit, sent to
 * the page as it came from the server.
 */
public class CustomPropertyMapping {
	private String propertyId;
	private String propertyName;

	public String getPropertyId() {
		return propertyId;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
