/*
 * Plain mutable holder filled by deserialization; all three fields have setters, so id, name and
 * value can change after loading.
 */
package com.cylara.mobiaudit.dao;

/**
 * One entry of a survey's "instanceCustomProps" list: a custom property value of this survey
 * instance. The id is a number in text form.
 */
public class InstanceCustomProperty {
	private String id;
	private String name;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
