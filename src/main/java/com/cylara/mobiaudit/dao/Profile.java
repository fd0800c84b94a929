/*
 * One server account: credentials, url, mspId and mspName, activity and lock state, plus a
 * geo-tracking password and a set of discarded survey ids. Transient fields (cached alias,
 * first-sync flags, cookie store) are skipped when the object is serialized. When isMAJ is set,
 * getUrl and getMspName return empty strings, and so does every display string built from
 * getUrlShort.
 */
package com.cylara.mobiaudit.dao;

import java.util.HashSet;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class Profile {
	public enum LockReason {
		AUTH_ERROR,
		FAILED_ATTEMPTS
	}

	public transient String cachedIdentityAlias;

	public transient boolean isFirstSync = true;
	public transient boolean opposRefreshOnLoad = false;

	private String geoTrackingDBPassword;
	private boolean geoTrackingIsStoped = false;
	private boolean isTour;
	private String identityAlias;
	private HashSet<String> discardedSurvey;
	private boolean encrytedFileFormatV2 = false;
	private boolean MAJLogedOut;
	private transient CookieStore cookieStore;
	private Boolean active; // This flag indicate whether the profile is active(true) or not (false)
	private boolean isMAJ;
	private Boolean wasActive;
	boolean locked;
	LockReason lockReason;
	private String mspName;
	private String url;
	private String password;
	private String username;
	private String id;
	private String mspId;
	private String GCMRegistrationId;

	public Profile() {
		super();
	}

	/**
	 * Copies only username, password, url, active and id. Every other field keeps its default, so
	 * the copy has no geo-tracking password or msp data, and encrytedFileFormatV2 is false.
	 */
	public Profile(Profile profile) {
		this.username = profile.username;
		this.password = profile.password;
		this.url = profile.url;
		this.active = profile.active;
		this.id = profile.id;
	}

	/**
	 * Unlike the four-argument form, this marks the profile active, creates a random geo-tracking
	 * password and sets encrytedFileFormatV2.
	 */
	public Profile(String username, String password, String url) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = true;
		this.initGeoTrackingDBPassword();
		this.setEncrytedFileFormatV2(true);
	}

	/**
	 * Leaves geoTrackingDBPassword null and encrytedFileFormatV2 false; active may be passed as
	 * null.
	 */
	public Profile(String username, String password, String url, Boolean active) {
		super();
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = active;
	}

	/**
	 * The set is created lazily, so getDiscardedSurvey can return null until add or remove runs
	 * once; adding an id that is already present changes nothing.
	 */
	public void discardedAdd(String surveyId) {
		if (discardedSurvey == null) {
			discardedSurvey = new HashSet<String>();
		}
		discardedSurvey.add(surveyId);
	}

	public void discardedRemove(String surveyId) {
		if (discardedSurvey == null) {
			discardedSurvey = new HashSet<String>();
		}
		discardedSurvey.remove(surveyId);
	}

	public Boolean getActive() {
		return active;
	}

	public String getCachedIdentityAlias() {
		return cachedIdentityAlias;
	}

	/**
	 * Created lazily and transient, so cookies last only as long as this object.
	 */
	public CookieStore getCookieStore() {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	public HashSet<String> getDiscardedSurvey() {
		return discardedSurvey;
	}

	public String getGCMRegistrationId() {
		return GCMRegistrationId;
	}

	public String getGeoTrackingDBPassword() {
		return geoTrackingDBPassword;
	}

	public String getId() {
		return id;
	}

	public String getIdentityAlias() {
		return identityAlias;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean getIsTour() {
		return isTour;
	}

	public LockReason getLockReason() {
		return lockReason;
	}

	public String getMspId() {
		return mspId;
	}

	public String getMspName() {
		return isMAJ ? "" : mspName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Username joined to the short url by "@"; the two variants below put the url in parentheses
	 * or after an HTML line break.
	 */
	public String getProfileString() {
		return getUsername() + "@" + getUrlShort();
	}

	public String getProfileStringInbox() {
		return getUsername() + " (" + getUrlShort() + ")";
	}

	public String getProfileStringSync() {
		return getUsername() + "<br/>" + getUrlShort();
	}

	/**
	 * Wraps the username in 16sp font markup, and the short url in a grey 14sp block ending with a
	 * break and a non-breaking space.
	 */
	public String getProfileStringSyncError() {
		return "<font  size='16sp'>" + getUsername() + "</font><br/>" + "<font color='#9F9F9F' size='14sp'>" + getUrlShort() + "<br/>&nbsp;</font>";
	}

	public String getUrl() {
		return isMAJ ? "" : url;
	}

	public String getUrlShort() {
		String s = getUrl();
		if (s.startsWith("https://")) {
			s = s.substring("https://".length());
		} else if (s.startsWith("http://")) {
			s = s.substring("http://".length());
		}
		return s;
	}

	public String getUsername() {
		return username;
	}

	public Boolean getWasActive() {
		return wasActive;
	}

	/**
	 * Overwrites any existing password with a fresh random UUID string.
	 */
	public void initGeoTrackingDBPassword() {
		this.setGeoTrackingDBPassword(UUID.randomUUID().toString());
	}

	public boolean isEncrytedFileFormatV2() {
		return encrytedFileFormatV2;
	}

	public boolean isGeoTrackingIsStoped() {
		return geoTrackingIsStoped;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isMAJ() {
		return isMAJ;
	}

	public boolean isMAJLogedOut() {
		return MAJLogedOut;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setCachedIdentityAlias(String cachedIdentityAlias) {
		this.cachedIdentityAlias = cachedIdentityAlias;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
		this.encrytedFileFormatV2 = encrytedFileFormatV2;
	}

	public void setGCMRegistrationId(String gCMRegistrationId) {
		GCMRegistrationId = gCMRegistrationId;
	}

	public void setGeoTrackingDBPassword(String geoTrackingDBPassword) {
		this.geoTrackingDBPassword = geoTrackingDBPassword;
	}

	public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped) {
		this.geoTrackingIsStoped = geoTrackingIsStoped;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdentityAlias(String identityAlias) {
		this.identityAlias = identityAlias;
	}

	public void setIsTour(Boolean isTour) {
		this.isTour = isTour;
	}

	public void setLockReason(LockReason lockReason) {
		this.lockReason = lockReason;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setMAJ(boolean isMAJ) {
		this.isMAJ = isMAJ;
	}

	public void setMAJLogedOut(boolean isMAJLogedOut) {
		this.MAJLogedOut = isMAJLogedOut;
	}

	public void setMspId(String mspId) {
		this.mspId = mspId;
	}

	public void setMspName(String mspName) {
		this.mspName = mspName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setWasActive(Boolean wasActive) {
		this.wasActive = wasActive;
	}

}
