package com.cylara.mobiaudit.surveys;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.ArrayList;

/**
 * Lazily created holder for session choices (office, language override), mirrored into the default
 * shared preferences.
 */
public class SessionPrefs {

	private static SessionPrefs instance = null;
	private ArrayList<Office> offices;
	private Office office;
	private String languageOverride = null;

	public SessionPrefs() {
		office = null;
	}

	public static SessionPrefs getInstance() {
		if (instance == null) {
			instance = new SessionPrefs();
		}
		return instance;
	}

	public void setOffice(Office office) {
		this.office = office;
		Gson gson = new Gson();
		String officeJson = gson.toJson(office);
		// commit() writes synchronously, so the stored office is in place before StringManager
		// reloads.
		PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getContext()).edit()
				.putString("PREF_KEY_OFFICE", officeJson).commit();
		StringManager.getInstance().load();
	}

	public void setLanguageOverride(String languageOverride) {
		if (languageOverride != null) {
			languageOverride = languageOverride.trim();
		}
		// Stores and reloads strings only when the trimmed value changes. Two nulls, or an equal
		// value, leave everything untouched; a null value removes the key.
		if ((languageOverride == null || !languageOverride.equals(this.languageOverride))
				&& (this.languageOverride != null || languageOverride != null)) {
			this.languageOverride = languageOverride;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getContext());
			if (languageOverride == null) {
				prefs.edit().remove("PREF_KEY_LNAGUAGE_USER_OVERRIDE").commit();
			} else {
				prefs.edit().putString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", languageOverride).commit();
			}
			StringManager.getInstance().load();
		}
	}

	public void loadLanguageOverride() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getContext());
		// Only reads the stored value into memory; strings are not reloaded here.
		languageOverride = prefs.getString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", null);
	}

	public ArrayList<Office> getOffices() {
		return offices;
	}

	public Office getOffice() {
		return office;
	}

	public String getLanguageOverride() {
		return languageOverride;
	}
}
