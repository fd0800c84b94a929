/*
 * Holder filled from JSON; toString returns the name, which an ArrayAdapter shows as the spinner
 * text.
 */
package com.cylara.mobiaudit.dao;

/**
 * A named server address offered in the profile URL spinner (assets/urls.json: [{"name", "url"}]).
 */
public class URLListItem {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return name;
	}
}
