/*
 * Read-only holder filled from JSON. toString returns the name, so the object can go straight into
 * an ArrayAdapter-backed list or spinner and show its name.
 */
package com.cylara.mobiaudit.dao;

/**
 * An office the user can work for (assets/offices.json). Its language and country pick the
 * localization; image names the flag drawable "flag_" + image.
 */
public class Office {
	private String name;
	private String image;
	private String langCode;
	private String countryCode;

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getLangCode() {
		return langCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public String toString() {
		return name;
	}
}
