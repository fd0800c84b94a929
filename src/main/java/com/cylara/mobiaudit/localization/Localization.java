package com.cylara.mobiaudit.localization;

/**
 * A locale code paired with where its strings come from: LOCAL assets or REMOTE downloaded files.
 */
public class Localization {
	/**
	 * The localization source (local or remote).
	 */
	private LocalizationSource source;

	/**
	 * The localization code (locale).
	 */
	private String code;

	/**
	 * Initiates empty instance.
	 */
	public Localization() {
	}

	/**
	 * Initiates instance.
	 * 
	 * @param source
	 *            localization source (local or remote)
	 * @param code
	 *            localization code (locale)
	 */
	public Localization(LocalizationSource source, String code) {
		setSource(source);
		setCode(code);
	}

	/**
	 * Returns the localization source (local or remote).
	 * 
	 * @return the localization source
	 */
	public LocalizationSource getSource() {
		return source;
	}

	/**
	 * Sets the localization source (local or remote).
	 * 
	 * @param source
	 *            localization source
	 */
	public void setSource(LocalizationSource source) {
		this.source = source;
	}

	/**
	 * Sets the localization code (locale).
	 * 
	 * @param code
	 *            localization code
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the localization code (locale).
	 * 
	 * @return the localization code
	 */
	public String getCode() {
		return code;
	}

	@Override
	public boolean equals(Object another) {
		// Both the source and the code must match. The code must be non-null, so two instances
		// with null codes are never equal.
		if (another != null && another instanceof Localization) {
			Localization anotherLocalization = (Localization) another;
			if (anotherLocalization.getSource() == getSource()) {
				if (getCode() != null
						&& getCode().equals(anotherLocalization.getCode())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Needs a non-null source. No separator is added, e.g. "REMOTEpt_br".
		return getSource().toString() + getCode();
	}

	/**
	 * LocalizationSource holds the localization source values (local or
	 * remote).
	 */
	public enum LocalizationSource {
		/**
		 * The localization source is local (from the strings folder of
		 * assets).
		 */
		LOCAL,
		/**
		 * The localization source is remote (downloaded and stored on the
		 * device).
		 */
		REMOTE
	}
}
