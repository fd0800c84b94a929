/*
 * Write-only holder: the fields are set once in the constructor and read back only by
 * serialization, so their names are the JSON keys.
 */
package com.cylara.mobiaudit.dao;

/**
 * A survey's instance custom property as handed to the page (serialized with Gson); the page
 * writes changes back with the same "propertyID" and "value" keys.
 */
public class InboxAPICustomProperty {
	private int propertyID;
	private String value;
	private String surveyInstanceID;
	private String name;

	public InboxAPICustomProperty(int propertyID, String value, String surveyInstanceID, String name) {
		this.propertyID = propertyID;
		this.value = value;
		this.surveyInstanceID = surveyInstanceID;
		this.name = name;
	}
}
