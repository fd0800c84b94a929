/*
 * Immutable value object: success and both ids are set once in the constructor and only read back.
 * Nothing checks that the ids are present when success is true.
 */
package com.cylara.mobiaudit.sync;

/** Outcome of creating a survey instance on the server: its new instance id and version id. */
public class SurveyResult {
	private final boolean success;
	private final String instanceId;
	private final String versionId;

	public SurveyResult(boolean success, String instanceId, String versionId) {
		this.success = success;
		this.instanceId = instanceId;
		this.versionId = versionId;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getVersionId() {
		return versionId;
	}
}
