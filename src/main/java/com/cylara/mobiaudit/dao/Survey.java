/*
 * Holds one evaluation assignment as Gson maps it to and from JSON, with @SerializedName pinning
 * server keys and transient fields left out. Methods marked @JavascriptInterface are the ones a
 * WebView page can call, so page scripts read names, dates and flags through them. Flags that
 * arrive as strings count as true only when they equal "1". Several getters unescape HTML or
 * format dates into transient caches that fill on first use. UpdateWithRemoteOnSync merges server
 * data into a local copy and clears those caches, while the timer methods add up active and total
 * milliseconds over start and stop pairs.
 */
package com.cylara.mobiaudit.dao;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class Survey {

	/**
	 * Local identifier; getServerID falls back to it when serverID is null, and wasTemp compares
	 * the two.
	 */
	public String id;
	
	@SerializedName("MystClientName")
	public String clientName;
	
	@SerializedName("MystClientID")
	public String clientID;
	
	public String name;
	
	@SerializedName("protoid")
	public String protoId;
	
	public String location;
	
	@SerializedName("Address")
	public String address;
	
	@SerializedName("Address2")
	public String address2;
	
	@SerializedName("LocationName")
	public String locationName;
	
	public String city;
	
	public String state;
	
	public String zip;
	
	public String country;
	
	/**
	 * When familyId is non-empty, getScriptKey and getScriptTitle use familyId and familyName in
	 * place of protoId and name.
	 */
	@SerializedName("familyID")
	private String familyId;
	
	@SerializedName("familyName")
	private String familyName;
	
	public String dueLocal;
	
	public String dueUtc;

	public String versionid;

	public String spellerr;

	public String icon;
	
	@SerializedName("SKIPPED")
	public String skipped;

	public String filtered;

	@SerializedName("imagecount")
	public int imageCount;

	public String lastSaved;

	public String progress;

	public boolean sync;

	public String work;
	
	public String dueInMinutes;

	private Integer warnings;

	@SerializedName("HEAD_TIMEOUT")
	public String headTimeOut;

	@SerializedName("HEAD_DATE")
	public String headDate;

	@SerializedName("HEAD_TIME")
	public String headTime;

	public String stat;
	
	@SerializedName("Accuracy")
	String accuracy;
	
	@SerializedName("Geography")
	String geography;
	
	@SerializedName("IsNotDecline")
	public String isNotDecline;
	
	public String isReturnedToShopper;

	@SerializedName("IsTemplate")
	public String isTemplateField;

	@SerializedName("GenerationVersion")
	private String generationVersion;
	
	@SerializedName("AllowSendIncomplete")
	public String allowSendIncomplete;
	
	@SerializedName("CertificationRequired")
	public String certificationRequired;
	
	@SerializedName("CertIDsCSV")
	private String certIDsCSV;
	
	@SerializedName("AcceptanceRequired")
	public String acceptanceRequired;
	
	@SerializedName("PlannedDate")
	public String plannedDate;
	
	@SerializedName("LocationLogo")
	private String locationLogo;
	
	@SerializedName("IsClosed")
	private String closed;
	
	@SerializedName("AllowPracticeMode")
	public String allowPracticeMode;

	/**
	 * Boxed, so a value missing from the JSON stays null; the ...IDString getters unbox it and
	 * need a value set.
	 */
	@SerializedName("WorkflowStepID")	
	private Integer workflowStepID;
	
	@SerializedName("EvaluationTypeID")
	private Integer evaluationTypeID;
	
	@SerializedName("customProps")
	private List<CustomProperty> customProperties;
	
	@SerializedName("customPropsMapping")
	private List<CustomPropertyMapping> customPropertyMapping;

	@SerializedName("instanceCustomProps")
	private List<InstanceCustomProperty> instanceCustomProperties;
	
	@SerializedName("InboxVisibility")
	public String inboxVisibility;

	public Date timestamp;

	//Flags
	public boolean submitting = false;

	public boolean saved;

	/**
	 * Gson skips transient fields, so these caches start null after deserialization and are filled
	 * lazily by their getters.
	 */
	private transient String unescapedName = null;
	
	private transient String unescapedLocation = null;
	
	private transient String unescapedLocationLogo = null;

	public String startUtc;

	public String startLocal;
	
	public boolean grayed;
	
	/**
	 * Parsed and formatted date caches plus the parsed location. Only UpdateWithRemoteOnSync
	 * resets them, so setting dueUtc, startUtc, plannedDate or geography directly leaves any value
	 * already cached in place.
	 */
	private transient Date startDateDate;
	private transient String startDateInbox;
	private transient Date dueDate;
	private transient String dueDateInbox;
	private transient Date plannedDateDate;
	private transient String plannedDateInbox;
	private transient LatLng latlng;

	/**
	 * Not serialized, so it must be set with setProfile after loading and before getKey or
	 * deleteSurveyFiles, which both read its id.
	 */
	private transient Profile profile;

	public String parsedXML;

	/**
	 * Changed only through setSuspendCount and incrementSuspendCount.
	 */
	private int suspendCount;

	//False by default
	public boolean shouldSubmitOnCompleted = false;

	@SerializedName("loadPredefinedOnly")
	private boolean loadPredefinedOnly = false; //False by default; it is serialized.

	public boolean allowAttachments = false; //False by default

	@SerializedName("NumberOfRequiredAttachments")
    public String numberOfRequiredAttachments;

	public boolean hasAttachments = false; //The eval is marked as having one or more attachments

	public boolean decline = false;

	/**
	 * Null until set. When it differs from id, wasTemp is true and getIdForInbox shows it in front
	 * of the id.
	 */
	public String serverID;

	public boolean temp = false;

	public boolean practice = false; //is this a practice eval?

	private String templeteSurveyId;

	/**
	 * Date equality is by millisecond, so two adds in the same millisecond leave a single entry.
	 */
	private HashSet<Date> screenOuts = new HashSet<>();

	private HashSet<Date> discards = new HashSet<>();
	
	public String declineReason;

	public boolean drop;
    
    public Long activeTime;
    public Long totalTime;
    /**
     * Start marks in epoch milliseconds for an interval still running. They are transient, so a
     * running interval is not written out and only the totals activeTime and totalTime are kept.
     */
    public transient Long activeTimeStart;
    public transient Long totalTimeStart;

	@JavascriptInterface
	public String getId() {
		return id;
	}

	@JavascriptInterface
	public void setId(String id) {
		this.id = id;
	}

	@JavascriptInterface
	public String getName() {
		return name;
	}

	@JavascriptInterface
	public void setName(String name) {
		this.name = name;
	}

	@JavascriptInterface
	public String getIcon() {
		return icon;
	}

	@JavascriptInterface
	public void setIcon(String icon) {
		this.icon = icon;
	}

	@JavascriptInterface
	public String getState() {
		// unescapeHtml4 returns null for null input, so a missing state comes back as an empty
		// string rather than null.
		String s = StringEscapeUtils.unescapeHtml4(state);
		return s==null ? "" : s;
	}

	@JavascriptInterface
	public String getWork() {
		return work;
	}

	@JavascriptInterface
	public void setWork(String work) {
		this.work = work;
	}

	@JavascriptInterface
	public String getStat() {
		return stat;
	}

	@JavascriptInterface
	public void setStat(String stat) {
		this.stat = stat;
	}

	@JavascriptInterface
	public void setVersionid(String versionid) {
		this.versionid = versionid;
	}

	@JavascriptInterface
	public String getVersionid() {
		return versionid;
	}

	@JavascriptInterface
	public void setSpellerr(String spellerr) {
		this.spellerr = spellerr;
	}

	@JavascriptInterface
	public String getSpellerr() {
		return spellerr;
	}

	@JavascriptInterface
	public void setSkipped(String skipped) {
		this.skipped = skipped;
	}

	@JavascriptInterface
	public String getSkipped() {
		return skipped;
	}

	@JavascriptInterface
	public void setProgress(String progress) {
		this.progress = progress;
	}

	@JavascriptInterface
	public String getProgress() {
		return progress;
	}

	@JavascriptInterface
	public void setHeadDate(String headDate) {
		this.headDate = headDate;
	}

	@JavascriptInterface
	public String getHeadDate() {
		return headDate;
	}

	@JavascriptInterface
	public void setHeadTime(String headTime) {
		this.headTime = headTime;
	}

	@JavascriptInterface
	public String getHeadTime() {
		return headTime;
	}

	@JavascriptInterface
	public void setHeadTimeOut(String headTimeOut) {
		this.headTimeOut = headTimeOut;
	}

	@JavascriptInterface
	public String getHeadTimeOut() {
		return headTimeOut;
	}

	@JavascriptInterface
	public void setLocid(String locId) {
		this.locid = locId;
	}

	@JavascriptInterface
	public String getLocid() {
		return locid;
	}

	public String locid;

	public String getAddress() {
		return StringUtils.unescape(address);
	}

	public String getAddress2() {
		return StringUtils.unescape(address2);
	}

	@JavascriptInterface
	public String getLocationName() {
		return StringUtils.unescape(locationName);
	}

	@JavascriptInterface
	public String getEscapedName() {
		if (unescapedName == null) {
			// getEscapedName and getUnescapedName share this cache and so return the same value.
			unescapedName = StringUtils.unescapeAndEncode(getName());
		}
		return unescapedName;
	}

	@JavascriptInterface
	public String getUnescapedName() {
		if (unescapedName == null) {
			unescapedName = StringUtils.unescapeAndEncode(getName());
		}
		return unescapedName;
	}

	@JavascriptInterface
	public String getUnescapedCity() {
		// getCity has already turned null into "", so the cached value is never null after the
		// first call.
		if (unescapedCity == null) {
			unescapedCity = StringUtils.unescapeAndEncode(getCity());
		}
		return unescapedCity;
	}

	@JavascriptInterface
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@JavascriptInterface
	public String getClientNameUnescaped() {
		return StringUtils.unescape(getClientName());
	}

	@JavascriptInterface
	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	
	@JavascriptInterface
	public String getEscapedLocation() {
		if (unescapedLocation == null) {
			unescapedLocation = StringUtils.unescapeAndEncode(getLocation());
		}
		return unescapedLocation;
	}

	@JavascriptInterface
	public String getParsedXML() {
			return parsedXML;
	}

	@JavascriptInterface
	public void setParsedXML(String xml) {
		parsedXML = xml;
	}

	public String getIdForInbox() {
		// Example: id "T1", serverID "5001" and practice set give "5001 - PRACTICE - T1"; an eval
		// with neither gives just its id.
		return (wasTemp() ? getServerID() + " - " : "") + 
				(isPractice() ? "PRACTICE - " : "") +
				getId();
	}

	public String getKey() {
		// Joins the profile id and eval id with no separator: profile "7" and id "42" give "742".
		// The profile must have been set.
		return getProfile().getId() + getId();
	}

	private String unescapedCity;

	@JavascriptInterface
	public String getDueLocal() {
		return dueLocal;
	}

	@JavascriptInterface
	public void setDueLocal(String dueLocal) {
		this.dueLocal = dueLocal;
	}

	@JavascriptInterface
	public String getDueUtc() {
		return dueUtc;
	}

	@JavascriptInterface
	public void setDueUtc(String dueUtc) {
		this.dueUtc = dueUtc;
	}
	
	public String getIdForLogs() {
		// Shows both ids once a serverID is set, for example "T1 5001".
		return serverID == null ? getId() : getId() + " " + serverID; 
	}
	
	public int getCertIDsCount() {
		// String.split drops trailing empty pieces, so "3,8,12" counts 3 and "3,8," counts 2; null
		// or empty gives 0.
		String IDs = getCertIDsCSV();
		
		if (IDs == null || "".equals(IDs)) {
			return 0;
		} else {
			String[] split = IDs.split(",");
			return split.length;
		}
	}
	
	public String getScriptKey() {
		// A non-empty family id wins: familyId "F9" with protoId "P1" gives "F9", while a null or
		// empty familyId gives "P1".
		return getFamilyID() != null && !"".equals(getFamilyID()) ? getFamilyID() : getProtoId();
	}

	public String getScriptTitle() {
		// Uses the same test as getScriptKey, so key and title always come from the same source.
		return getFamilyID() != null && !"".equals(getFamilyID()) ? getFamilyName() : getName();
	}

	@JavascriptInterface
	public String getProtoId() {
		return protoId;
	}

	@JavascriptInterface
	public void setProtoId(String protoId) {
		this.protoId = protoId;
	}

	@JavascriptInterface
	public String getFamilyID() {
		return familyId;
	}
	
	@JavascriptInterface
	public String getFamilyName() {
		return familyName;
	}
	
	@JavascriptInterface
	public String getFamilyNameUnescaped() {
		return StringUtils.unescape(StringUtils.unescape(getFamilyName())); // double unescape
	}
	
	public void setFamilyID(String familyId) {
		this.familyId = familyId;
	}
	
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	@JavascriptInterface
	public String getDueForInbox() {
		if (dueDateInbox == null) {
			// Unlike the planned and start variants there is no "-" placeholder, so a null result
			// is not kept and formatting runs again on the next call.
			dueDateInbox = DateUtils.formatInbox(getDueUtcDate());
		}
		return dueDateInbox;
	}
	
	@JavascriptInterface
	public String getPlannedForInbox() {
		if (plannedDateInbox == null) {
			plannedDateInbox = DateUtils.formatInbox(getPlannedDate());
			// A null or empty formatted date becomes "-", so the inbox cell is never blank and the
			// cache is filled even when there is no date.
			if (plannedDateInbox == null || "".equals(plannedDateInbox)) plannedDateInbox = "-";
		}

		return plannedDateInbox;		
	}

	@JavascriptInterface
	public String getPlannedDateString() {
		return plannedDate;
	}
	
	@JavascriptInterface
	public String getStartDateForInbox() {
		if (startDateInbox == null) {
			startDateInbox = DateUtils.formatInbox(getStartUtcDate());
			if (startDateInbox == null || "".equals(startDateInbox)) startDateInbox = "-";			
		}

		return startDateInbox;
	}
	
	@JavascriptInterface
	public String getStartUtc() {
		return startUtc;
	}

	public void setStartUtc(String startUtc) {
		this.startUtc = startUtc;
	}
	
	public Date getStartUtcDate() {
		if (startDateDate == null) {
			// Parsed once from startUtc and reused by getStartDateForInbox and isStartDatePassed.
			startDateDate = DateUtils.parseUtc(getStartUtc());
		}
		return startDateDate;		
	}

	public Date getDueUtcDate() {
		if (dueDate == null) {
			dueDate = DateUtils.parseUtc(getDueUtc());
		}
		return dueDate;
	}
	
	public Date getPlannedDate() {
		if (plannedDateDate == null) {
			// Parsed with the planned-date format, not the UTC one used for start and due.
			plannedDateDate = DateUtils.parsePlanned(plannedDate);
		}
		return plannedDateDate;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestampString() {
		return DateUtils.formatUtc(timestamp);
	}

	public Integer getEvaluationTypeID() {
		return evaluationTypeID;
	}
	
	public Integer getWorkflowStepID() {
		return workflowStepID;
	}
	
	public void setEvaluationTypeID(Integer evalTypeID) {
		evaluationTypeID = evalTypeID;
	}

	public void setWorkflowStepID(Integer workflowStepID) {
		this.workflowStepID = workflowStepID;
	}	
	
	@JavascriptInterface
	public String getWorkflowStepIDString() {
		// Integer.toString takes an int, so the field is unboxed and must not be null when this is
		// called.
		return Integer.toString(workflowStepID);
	}

	@JavascriptInterface
	public String getEvaluationTypeIDString() {
		return Integer.toString(evaluationTypeID);
	}	

	public List<CustomProperty> getCustomProperties() {
		return customProperties;
	}

	public List<CustomPropertyMapping> getCustomPropertyMapping() {
		return customPropertyMapping;
	}

	public List<InstanceCustomProperty> getInstanceCustomProperties() {
		return instanceCustomProperties;
	}

	@JavascriptInterface
	public String getCustomPropertiesJSON() {
		// A new Gson serializes the instance properties; a null list gives the JSON text null.
		return (new Gson()).toJson(instanceCustomProperties);
	}
	
	public String getCustomPropertiesString() {
		// Builds one HTML line per property, a bold name and then its value, with " - " for a
		// blank value. It then cuts off the last "<br/>". Color=Red and a blank Size give
		// "<b>Color: </b>Red<br/><b>Size: </b> - ". A null or empty list gives null.
		String cps = null;
		
		if (getCustomProperties() != null) {
			StringBuilder custProps = new StringBuilder();
			for (CustomProperty custProperty : getCustomProperties()) {
				
				if (custProperty.getValue() != null && !custProperty.getValue().trim().equals("")) {
					custProps.append("<b>" + StringUtils.unescape(custProperty.getName()) + ": </b>" + StringUtils.unescape(custProperty.getValue()) + "<br/>");
				} else {
					custProps.append("<b>" + StringUtils.unescape(custProperty.getName()) + ": </b> - <br/>");
				}
			}
			
			cps =  (custProps.length() > 0 ? custProps.substring(0, custProps.length() - "<br/>".length()) : null);
		}
		
		return cps;
	}

	public void setInstanceCustomProperties(List<InstanceCustomProperty> instanceCustomProperties) {
		this.instanceCustomProperties = instanceCustomProperties;
	}
	
	public void setCustomProperties(List<CustomProperty> customProperties) {
		this.customProperties = customProperties;
	}

	public void setCustomPropertyMapping(List<CustomPropertyMapping> customPropertyMapping) {
		this.customPropertyMapping = customPropertyMapping;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void UpdateWithRemoteOnSync(Survey newRemoteEval) {
		// The caches are cleared first so the getters recompute from the new values. The logo
		// cache stays because locationLogo is not copied here.
		unescapedName = null;
		unescapedLocation = null;
		unescapedCity = null;
		startDateDate = null;
		latlng = null;
		dueDateInbox = null;
		dueDate = null;
		startDateInbox = null;
		plannedDateInbox = null;
		plannedDateDate = null;
		 
		
		// Only the fields listed are copied. id, serverID, stat, progress, lastSaved, the local
		// flags, screen-outs, discards and the time totals keep their local values.
		name = newRemoteEval.name;
		location = newRemoteEval.location;
		address = newRemoteEval.address;
		address2 = newRemoteEval.address2;
		locationName = newRemoteEval.locationName;
		state = newRemoteEval.state;
		zip = newRemoteEval.zip;
		city = newRemoteEval.city;
		country = newRemoteEval.country;
		dueLocal = newRemoteEval.dueLocal;
		dueUtc = newRemoteEval.dueUtc;
		isNotDecline = newRemoteEval.isNotDecline;
		certificationRequired = newRemoteEval.certificationRequired;
		acceptanceRequired = newRemoteEval.acceptanceRequired;
		isReturnedToShopper = newRemoteEval.isReturnedToShopper;
		startUtc = newRemoteEval.startUtc;
		plannedDate = newRemoteEval.plannedDate;
		allowPracticeMode = newRemoteEval.allowPracticeMode;
		isTemplateField = newRemoteEval.isTemplateField;
		customProperties = newRemoteEval.customProperties;
		customPropertyMapping = newRemoteEval.customPropertyMapping;
		instanceCustomProperties = newRemoteEval.instanceCustomProperties;
		workflowStepID = newRemoteEval.workflowStepID;
		evaluationTypeID = newRemoteEval.evaluationTypeID;
		allowSendIncomplete = newRemoteEval.allowSendIncomplete;
		geography = newRemoteEval.geography;
		accuracy = newRemoteEval.accuracy;
		closed = newRemoteEval.closed;
		clientName = newRemoteEval.clientName;
		certIDsCSV = newRemoteEval.certIDsCSV;
		inboxVisibility = newRemoteEval.inboxVisibility;
		
		// Family fields go through their setters.
		setFamilyID(newRemoteEval.getFamilyID());
		setFamilyName(newRemoteEval.getFamilyName());
	}

	@JavascriptInterface
	public boolean getSaved() {
		return saved;
	}

	@JavascriptInterface
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	@JavascriptInterface
	public String getLastSaved() {
		return lastSaved;
	}

	@JavascriptInterface
	public void setLastSaved(String lastSaved) {
		this.lastSaved = lastSaved;
	}

	@JavascriptInterface
	public String getZip() {
		String s = StringEscapeUtils.unescapeHtml4(zip);
		return s==null ? "" : s;
	}

	@JavascriptInterface
	public void setZip(String zip) {
		this.zip = zip;
	}

	@JavascriptInterface
	public String getCity() {
		String s = StringEscapeUtils.unescapeHtml4(city);
		return s==null ? "" : s;
	}

	@JavascriptInterface
	public void setCity(String city) {
		this.city = city;
	}

	@JavascriptInterface
	public String getLocation() {
		return location;
	}

	@JavascriptInterface
	public void setLocation(String location) {
		this.location = location;
	}

	@JavascriptInterface
	public boolean getSync() {
		return sync;
	}

	@JavascriptInterface
	public void setSync(boolean sync) {
		this.sync = sync;
	}

	@JavascriptInterface
	public boolean isTemplate() {
		// Only "1" counts; null, "0" or any other text is false.
		return "1".equals(isTemplateField);
	}

	public void setTemplete(boolean isTemplete) {
		// False stores null rather than "0"; isTemplate treats both the same.
		if (isTemplete) {
			isTemplateField = "1";
		} else {
			isTemplateField = null;
		}
	}

	public String getGenerationVersion() {
		return generationVersion == null ? "" : generationVersion;
	}

	public void setGenerationVersion(String generationVersion) {
		this.generationVersion = generationVersion;
	}

	public boolean isStartDatePassed() {
		// Defaults to true. If reading the start date or comparing throws, the trace is printed
		// and true is returned, so the start counts as passed.
		boolean result = true;
		try {
			Date currentDate = new Date();
			Date startDate = getStartUtcDate();
			// compareTo is zero or more when now is at or after the start, for example a start one
			// minute ago.
			result = currentDate.compareTo(startDate) >= 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@JavascriptInterface
	public boolean isAcceptanceRequired() {
		return acceptanceRequired != null && acceptanceRequired.equals("1");
	}

	@JavascriptInterface
	public boolean isCertificationRequired() {
		return certificationRequired != null && certificationRequired.equals("1");
	}

	@JavascriptInterface
	public String getIsReturnedToShopper() {
		return isReturnedToShopper;
	}

	@JavascriptInterface
	public void setIsReturnedToShopper(String isReturnedToShopper) {
		this.isReturnedToShopper = isReturnedToShopper;
	}

	@JavascriptInterface
	public boolean getIsNotDecline() {
		return "1".equals(isNotDecline);
	}

	@JavascriptInterface
	public String getGeography() {
		return geography;
	}

	@JavascriptInterface
	public void setGeography(String geography) {
		this.geography = geography;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	@JavascriptInterface
	public LatLng getLatLng() {
		if (latlng != null) 
			return latlng;
		
		// Compiled on each call until a match fills the cache.
		Pattern geoPattern = Pattern.compile("POINT \\(([-+]?[0-9]+.[0-9]+) ([-+]?[0-9]+.[0-9]+)\\)");
		String geogr = getGeography();
		if (geogr != null) {
			Matcher matcher = geoPattern.matcher(geogr);
			if (matcher.find()) {
				String xStr = matcher.group(1);
				String yStr = matcher.group(2);
				double x = Double.parseDouble(xStr);
				double y = Double.parseDouble(yStr);
				// WKT lists x before y. Group 1 is used as longitude and group 2 as latitude, so
				// "POINT (-73.98 40.75)" becomes LatLng(40.75, -73.98).
				// The result is cached only on a match. A missing or non-matching geography is
				// parsed again on every call.
				latlng = new LatLng(y, x);
			}
		}
		
		return latlng;
	}
	
	public String getCertIDsCSV() {
		return certIDsCSV;
	}

	public void setCertIDsCSV(String certIDsCSV) {
		this.certIDsCSV = certIDsCSV;
	}

	@JavascriptInterface
	public String getAllowSendIncomplete() {
		return allowSendIncomplete;
	}
	
	@JavascriptInterface
	public void setAllowSendIncomplete(String allowSendIncomplete) {
		this.allowSendIncomplete = allowSendIncomplete;
	}
	
	public boolean isComplete() {
		// True for stat exactly "complete", or when allowSendIncomplete is "1" whatever the stat.
		return (getStat() != null && getStat().equals("complete")) || "1".equals(getAllowSendIncomplete());
	}

	public String getInboxVisibility() {
		return inboxVisibility;
	}

	public void setInboxVisibility(String inboxVisibility) {
		this.inboxVisibility = inboxVisibility;
	}

	public boolean isInboxVisibility() {
		// Visible unless the value is exactly "0"; null and any other text count as visible.
		return inboxVisibility == null || !inboxVisibility.equals("0");
	}
	
	public boolean isClosed() {
		return "1".equals(closed);
	}
	
	public String getClosed() {
		return closed;
	}

	public void setClosed(String closed) {
		this.closed = closed;
	}
	
	@JavascriptInterface
	public String getLocationLogo() {
		return locationLogo;
	}
	
	@JavascriptInterface
	public String getLocationLogoUnescaped() {
		if (unescapedLocationLogo == null) {
			unescapedLocationLogo = StringEscapeUtils.unescapeHtml4(locationLogo);
		}

		return unescapedLocationLogo;
	}
	
	@JavascriptInterface
	public void setLocationLogo(String locationLogo) {
		this.locationLogo = locationLogo;
		// Clears the cache so the next getLocationLogoUnescaped reflects the new logo.
		unescapedLocationLogo = null;
	}

	public String getTempleteSurveyId() {
		return templeteSurveyId;
	}

	public void setTempleteSurveyId(String templeteSurveyId) {
		this.templeteSurveyId = templeteSurveyId;
	}

	@JavascriptInterface
	public boolean getGrayed() {
		return grayed;
	}

	@JavascriptInterface
	public void setGrayed(boolean grayed) {
		this.grayed = grayed;
	}

	@JavascriptInterface
	public boolean isTemp() {
		return temp;
	}

	public void setTemp(boolean temp) {
		this.temp = temp;
	}

	public ArrayList<Date> getScreenOuts() {
		// Returns a copy, so callers cannot change the set through it; order follows the HashSet
		// and is not by time.
		return new ArrayList<Date> (screenOuts);
	}

	public void addScreenOut() {
		screenOuts.add(new Date());
	}
	
	public void removeScreenOut(Date date) {
		// Removes only an entry equal to the same millisecond, such as a Date taken from
		// getScreenOuts.
		screenOuts.remove(date);
	}
	
	public ArrayList<Date> getDiscards() {
		return new ArrayList<Date> (discards);
	}

	public void addDiscard() {
		discards.add(new Date());
	}
	
	public void removeDiscard(Date date) {
		discards.remove(date);
	}

	public int getSuspendCount() {
		return suspendCount;
	}

	public void setSuspendCount(int suspendCount) {
		this.suspendCount = suspendCount;
	}

	public void incrementSuspendCount() {
		suspendCount++;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	@JavascriptInterface
	public Integer getWarnings() {
		return warnings;
	}

	@JavascriptInterface
	public void setWarnings(Integer warnings) {
		this.warnings = warnings;
	}

	@JavascriptInterface
	public String getDueInMinutes() {
		return dueInMinutes;
	}

	@JavascriptInterface
	public void setDueInMinutes(String dueInMinutes) {
		this.dueInMinutes = dueInMinutes;
	}

	public boolean isReturnedToShopper() {
		return "1".equals(isReturnedToShopper);
	}

	@JavascriptInterface
	public void setCountry(String country) {
		this.country = country;
	}

	@JavascriptInterface
	public String getCountry() {
		return StringEscapeUtils.unescapeHtml4(country);
	}
	
	public boolean isShouldSubmitOnCompleted() {
		return shouldSubmitOnCompleted;
	}

	public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted) {
		this.shouldSubmitOnCompleted = shouldSubmitOnCompleted;
	}

	public boolean isLoadPredefinedOnly() {
		return loadPredefinedOnly;
	}

	public void setLoadPredefinedOnly(boolean loadPredefinedOnly) {
		this.loadPredefinedOnly = loadPredefinedOnly;
	}

	@JavascriptInterface
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	@JavascriptInterface
	public void setHasAttachments(boolean hasAttachments){
		this.hasAttachments = hasAttachments;
	}

	@JavascriptInterface
	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	@JavascriptInterface
	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}


    @JavascriptInterface
    public String getNumberOfRequiredAttachments(){ return numberOfRequiredAttachments; }

    @JavascriptInterface
    public void setNumberOfRequiredAttachments(String numberOfRequiredAttachments){ this.numberOfRequiredAttachments = numberOfRequiredAttachments; }

	public String getServerID() {
		// Falls back to id, so a local eval without a server id reports its own id.
		return serverID == null ? id : serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public boolean wasTemp() {
		// id "T1" with serverID "5001" gives true; serverID null or "T1" gives false.
		return this.id != null && this.serverID != null && !this.serverID.equals(this.id);
	}

	public void copyWasTempAtributesFrom(Survey serverEval) {
		// Takes serverEval.getServerID(), which is serverEval's own id when its serverID is null.
		this.serverID = serverEval.getServerID();
	}

	public void deleteSurveyFiles() {
		// Removes <appData><profileId>/Surveys/<id>.txt and then the folder
		// <appData><profileId>/<id>; profile must be set.
		FileStorage.deleteFile(MobiAuditApplication.getAppDataPath() + profile.getId() + "/Surveys/" + getId() + ".txt");
		FileStorage.deleteDir(MobiAuditApplication.getAppDataPath() + profile.getId() + "/" + getId());
	}

	@JavascriptInterface
	public boolean isAllowPracticeMode() {
		return "1".equals(allowPracticeMode);
	}

	public boolean isPractice() {
		return practice;
	}

	public void setPractice(boolean practice) {
		this.practice = practice;
	}

	public boolean isDrop() {
		return drop;
	}

	public void setDrop(boolean drop) {
		this.drop = drop;
	}
	
	@JavascriptInterface
	public String getFiltered() {
		return filtered;
	}

	@JavascriptInterface
	public void setFiltered(String filtered) {
		this.filtered = filtered;
	}
	
	@JavascriptInterface
    public void activeTimeStart(){
        // Restarting while running first adds the open interval to the total, so that time is not
        // lost.
        if (activeTimeStart != null) {
            activeTimeStop();
        }
        activeTimeStart = new Date().getTime();
		Log.i("ACTIVE TIME", "ACTIVE TIME: Start!");
    }

	@JavascriptInterface
    public void activeTimeStop() {
        if (activeTimeStart != null) {
            if (activeTime == null) {
                activeTime = 0L;
            }
            long aTime = activeTime;
            // Example: activeTime 5000, start 10000, now 13000 gives 8000. The start mark is then
            // cleared, so a second stop adds nothing.
            activeTime = new Date().getTime() - activeTimeStart + aTime;
            activeTimeStart = null;
        }
		Log.i("ACTIVE TIME", "ACTIVE TIME: Stop! : " + activeTime);
    }

	@JavascriptInterface
    public void totalTimeStart(){
        if (totalTimeStart != null) {
            // Same folding as activeTimeStart, for the total-time timer.
            totalTimeStop();
        }
        totalTimeStart = new Date().getTime();
		Log.i("ACTIVE TIME", "ACTIVE TIME: TT Start!");
    }

	@JavascriptInterface
    public void totalTimeStop() {
        if (totalTimeStart != null) {
            if (totalTime == null) {
                totalTime = 0L;
            }
            long aTime = totalTime;
            // Same arithmetic as activeTimeStop: the elapsed interval is added to the saved total,
            // which starts at 0 when null.
            totalTime = new Date().getTime() - totalTimeStart + aTime;
            totalTimeStart = null;
        }
		Log.i("ACTIVE TIME", "ACTIVE TIME: TT Stop! : " + totalTime);
    }

	@JavascriptInterface
    public Long getActiveTime(){
        // A timer that never ran reports 0 rather than null.
        if (activeTime == null) {
            return 0L;
        } else {
            return activeTime;
        }
    }

	@JavascriptInterface
    public Long getTotalTime(){
        if (totalTime == null) {
            return 0L;
        } else {
            return totalTime;
        }
    }

	@JavascriptInterface
    public void setActiveTime(Long activeTime){
        // Replaces the total only; a running start mark stays, so a later stop still adds its
        // interval to the new value.
        this.activeTime = activeTime;
    }

	@JavascriptInterface
    public void setTotalTime(Long totalTime){
        this.totalTime = totalTime;
    }
}
