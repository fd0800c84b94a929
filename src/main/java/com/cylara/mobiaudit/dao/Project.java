/*
 * Plain mutable holder whose counts are set from outside; the natural order uses the unescaped
 * name, so escaped and plain names sort alike.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * A client in the grouped inbox: its surveys counted, and the number of distinct sample points.
 * Sorted by name.
 */
public class Project implements Comparable<Project> {
	private String id;
	private String name;
	private boolean closed;
	private int instanceCount;
	private int samplePoints;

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

	/**
	 * Computed on every call. compareTo calls it for both sides, so sorting n projects unescapes
	 * about 2·n·log n names.
	 */
	public String getNameUnescaped() {
		return StringUtils.unescapeAndEncode(name);
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getInstanceCount() {
		return instanceCount;
	}

	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}

	public int getSamplePoints() {
		return samplePoints;
	}

	public void setSamplePoints(int samplePoints) {
		this.samplePoints = samplePoints;
	}

	@Override
	public int compareTo(Project other) {
		// String.valueOf guards against a null result: it becomes the text "null", which then
		// compares, ignoring case, like any other name.
		return String.valueOf(getNameUnescaped()).compareToIgnoreCase(String.valueOf(other.getNameUnescaped()));
	}
}
