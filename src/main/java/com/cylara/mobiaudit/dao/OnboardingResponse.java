/*
 * Gson fills status from the reply; versionAtSync is a public field with no accessor, written and
 * read directly.
 */
package com.cylara.mobiaudit.dao;

/**
 * Reply of Onboarding.asp, filled by Gson: {"status": "versionError" | "versionWarning" |
 * "onboarding" | ...}. Kept in the inbox details; versionAtSync is the app version code when a
 * version status was stored.
 */
public class OnboardingResponse {
	private String status;
	public int versionAtSync;

	public String getStatus() {
		return status;
	}
}
