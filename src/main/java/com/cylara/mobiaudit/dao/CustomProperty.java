/*
 * Plain data holder filled by deserialization; only the value can change after loading, while id
 * and name stay as received.
 */
package com.cylara.mobiaudit.dao;

/**
 * One entry of a survey's "customProps" list (server inbox JSON), saved with the inbox.
 */
public class CustomProperty {
	private String id;
	private String name;
	private String value;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
