/*
 * Gson-mapped inbox holding surveys, prototype surveys, resources and header details, keyed by the
 * server's field names. Each lookup helper builds a new map or set from the lists on every call,
 * so results do not follow later list changes, and repeated lookups rescan the lists. removeSurvey
 * also saves the inbox and updates SurveyListManager.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.SurveyListManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Inbox {
	//Server properties
	@SerializedName("GetInboxReponse")
	public InboxDetails inboxDetails = new InboxDetails();
	@SerializedName("suvey")
	public ArrayList<Survey> surveys = new ArrayList<Survey>();
	public ArrayList<Proto> protos = new ArrayList<Proto>();
	@SerializedName("resources")
	private ArrayList<Resource> resources = new ArrayList<Resource>();
	@SerializedName("dbPassResources")
	private String dbPassResources;

	/**
	 * Gson uses this no-argument constructor, so a parsed inbox that lacks the dbPassResources key
	 * keeps this random UUID; a new inbox always starts with one.
	 */
	public Inbox() {
		dbPassResources = UUID.randomUUID().toString();
	}

	public void addResource(Resource res) {
		resources.add(res);
	}

	public String getDbPassResources() {
		return dbPassResources;
	}

	public InboxDetails getInboxDetails() {
		return inboxDetails;
	}

	/**
	 * When two protos share an ID the later one wins; protos is null-checked because the list
	 * setter or parsed data can leave it null.
	 */
	public HashMap<String, Proto> getProtoById() {
		HashMap<String, Proto> protosById = new HashMap<String, Proto>();
		if (protos != null) {
			for (Proto proto : protos) {
				protosById.put(proto.getProtoSurveyID(), proto);
			}
		}
		return protosById;
	}

	/**
	 * Unlike getProtoById, this skips null entries.
	 */
	public Set<String> getProtoIds() {
		Set<String> protosIds = new HashSet<String>();
		if (protos != null) {
			for (Proto proto : protos) {
				if (proto != null) {
					protosIds.add(proto.getProtoSurveyID());
				}
			}
		}
		return protosIds;
	}

	public ArrayList<Proto> getProtos() {
		return protos;
	}

	/**
	 * Linear scan that returns the first resource whose guid matches, or null when none does.
	 */
	public Resource getResource(String resGuid) {
		Resource foundRes = null;
		for (Resource res : resources) {
			if (res.getGuid().equals(resGuid)) {
				foundRes = res;
				break;
			}
		}
		return foundRes;
	}

	public ArrayList<Resource> getResources() {
		return resources;
	}

	public HashSet<String> getResourcesKeys() {
		HashSet<String> keys = new HashSet<String>();
		for (Resource res : resources) {
			keys.add(res.getGuid());
		}
		return keys;
	}

	/**
	 * Maps each guid to its whole Resource; when a guid repeats, the last one is kept.
	 */
	public HashMap<String, Resource> getResourcesKeysWithDate() {
		HashMap<String, Resource> keys = new HashMap<String, Resource>();
		for (Resource res : resources) {
			keys.put(res.getGuid(), res);
		}
		return keys;
	}

	/**
	 * Builds the full id map for a single lookup, so each call costs one pass over surveys.
	 */
	public Survey getSurveyById(String surveyId) {
		return getSurveysById().get(surveyId);
	}

	public Set<String> getSurveyIds() {
		Set<String> surveyIds = new HashSet<String>();
		if (surveys != null) {
			for (Survey survey : surveys) {
				if (survey != null) {
					surveyIds.add(survey.getId());
				}
			}
		}
		return surveyIds;
	}

	public Set<String> getSurveyServerIds() {
		Set<String> surveyServerIds = new HashSet<String>();
		if (surveys != null) {
			for (Survey survey : surveys) {
				if (survey != null) {
					surveyServerIds.add(survey.getServerID());
				}
			}
		}
		return surveyServerIds;
	}

	public ArrayList<Survey> getSurveys() {
		return surveys;
	}

	public HashMap<String, Survey> getSurveysById() {
		HashMap<String, Survey> surveysById = new HashMap<String, Survey>();
		if (surveys != null) {
			for (Survey survey : surveys) {
				surveysById.put(survey.getId(), survey);
			}
		}
		return surveysById;
	}

	public HashMap<String, Survey> getSurveysByServerSurveyId() {
		HashMap<String, Survey> surveysByServerId = new HashMap<String, Survey>();
		if (surveys != null) {
			for (Survey survey : surveys) {
				surveysByServerId.put(survey.getServerID(), survey);
			}
		}
		return surveysByServerId;
	}

	public void removeResource(Resource res) {
		resources.remove(res);
	}

	/**
	 * The order matters: the survey leaves the list before saveInbox, so the saved inbox no longer
	 * holds it; the survey list manager then drops it and redraws. The survey's profile must be
	 * set.
	 */
	public void removeSurvey(Survey derivedSurvey) {
		surveys.remove(derivedSurvey);
		InboxManager.getInstance().saveInbox(derivedSurvey.getProfile().getId());
		SurveyListManager.getInstance().removeSurvey(derivedSurvey);
		SurveyListManager.getInstance().updateView();
	}

	public void setDbPassResources(String dbPassResources) {
		this.dbPassResources = dbPassResources;
	}

	public void setInboxDetails(InboxDetails inboxDetails) {
		this.inboxDetails = inboxDetails;
	}

	public void setProtos(ArrayList<Proto> protos) {
		this.protos = protos;
	}

	/**
	 * HashMap iteration order is unspecified, so the resulting list order is arbitrary.
	 */
	public void setProtos(HashMap<String, Proto> protosById) {
		this.protos = new ArrayList<Proto>(protosById.values());
	}

	public void setSurveys(ArrayList<Survey> surveys) {
		this.surveys = surveys;
	}

	/**
	 * Same unordered copy as setProtos(HashMap).
	 */
	public void setSurveys(HashMap<String, Survey> surveysById) {
		this.surveys = new ArrayList<Survey>(surveysById.values());
	}
}
