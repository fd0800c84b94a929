/*
 * Gson-mapped description of a prototype survey (id, version, languages, generation version);
 * Inbox indexes these by ID in getProtoById.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class Proto {
	@SerializedName("ProtoSurveyID")
	public String protoSurveyID;
	@SerializedName("ProtoSurveyVersion")
	public String protoSurveyVersion;
	@SerializedName("Languages")
	public String languages;
	@SerializedName("GenerationVersion")
	private String generationVersion;
	/**
	 * Has no SerializedName, so Gson maps it under its own field name; false unless set.
	 */
	public boolean allowAttachments = false;

	/**
	 * A null value reads back as an empty string, so callers can compare it without a null check.
	 */
	public String getGenerationVersion() {
		return generationVersion == null ? "" : generationVersion;
	}

	public String getLanguages() {
		return languages;
	}

	public String getProtoSurveyID() {
		return protoSurveyID;
	}

	public String getProtoSurveyVersion() {
		return protoSurveyVersion;
	}

	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}

	public void setGenerationVersion(String generationVersion) {
		this.generationVersion = generationVersion;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}

	public void setProtoSurveyID(String protoSurveyID) {
		this.protoSurveyID = protoSurveyID;
	}

	public void setProtoSurveyVersion(String protoSurveyVersion) {
		this.protoSurveyVersion = protoSurveyVersion;
	}
}
