/*
 * Mutable holder whose count and first survey are set from outside. name has no plain getter, only
 * the unescaped form used for display and sorting.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * A script (survey family, or proto survey) in the grouped inbox, with the number of its open
 * surveys and the first of them in inbox order. Sorted by name.
 */
public class Script implements Comparable<Script> {
	private String id;
	private String name;
	private int instances;
	private Survey firstInstance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameUnescaped() {
		return StringUtils.unescapeAndEncode(name);
	}

	public int getInstances() {
		return instances;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	public Survey getFirstInstance() {
		return firstInstance;
	}

	public void setFirstInstance(Survey firstInstance) {
		this.firstInstance = firstInstance;
	}

	/**
	 * A script with a single survey that is not a template is shown as that survey.
	 */
	public boolean isWithOneInstanceThatIsNotTemplate() {
		// Example: 1 instance whose first survey is not a template gives true; 2 instances, or a
		// null first survey, give false.
		return instances == 1 && firstInstance != null && !firstInstance.isTemplate();
	}

	@Override
	public int compareTo(Script other) {
		// Compares unescaped names ignoring case; String.valueOf guards against a null result.
		return String.valueOf(getNameUnescaped()).compareToIgnoreCase(String.valueOf(other.getNameUnescaped()));
	}
}
