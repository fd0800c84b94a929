/*
 * Header block of the server inbox, reached through Inbox.inboxDetails; its public fields are
 * filled by name, and times, coordinates and version data stay strings.
 */
package com.cylara.mobiaudit.dao;

public class InboxDetails {
	public String email;
	public String lName;
	public String fName;
	public String currentTime;
	public String language;
	public String dateReasonablyPastCriteria;
	public String verliteral;
	public String timeDiff;
	public String versionCheckMessage;
	public String versionCheckResult;
	public String speedKeysVer;
	public String login;
	public String timeZone;
	public String lat;
	public String lon;
	public OnboardingResponse onboarding;
	public int versionAtSync;
}
