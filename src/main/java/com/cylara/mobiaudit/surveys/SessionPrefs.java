/*
 * Keeps the session's chosen office and an optional language override in the app's default shared
 * preferences, and reloads StringManager whenever either one changes. The constructor restores the
 * office from its stored JSON, while the override is read only when loadLanguageOverride is
 * called. The office list is read once from a bundled JSON asset and then cached.
 */
package com.cylara.mobiaudit.surveys;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.localization.StringManager;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SessionPrefs {

	private static SessionPrefs instance = null;
	private ArrayList<Office> offices;
	private Office office;
	/**
	 * Null means no override is in effect; the constructor leaves it null until
	 * loadLanguageOverride runs.
	 */
	private String languageOverride = null;

	public SessionPrefs() {
		office = null;
		// The office chosen in an earlier session.
		String officeJson = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext())
				.getString("PREF_KEY_OFFICE", null);
		if (officeJson != null) {
			office = new Gson().fromJson(officeJson, Office.class);
		}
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
		PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).edit()
				.putString("PREF_KEY_OFFICE", officeJson).commit();
		// The localized strings are reloaded after the new office has been committed.
		StringManager.getInstance().load();
	}

	public void setLanguageOverride(String languageOverride) {
		if (languageOverride != null) {
			languageOverride = languageOverride.trim();
		}
		// Acts only on a real change. With "fr" stored, " fr " trims to "fr" and nothing is
		// written, and null over null is skipped too, but null over "fr" removes the key.
		if ((languageOverride == null || !languageOverride.equals(this.languageOverride))
				&& (this.languageOverride != null || languageOverride != null)) {
			this.languageOverride = languageOverride;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
			if (languageOverride == null) {
				prefs.edit().remove("PREF_KEY_LNAGUAGE_USER_OVERRIDE").commit();
			} else {
				prefs.edit().putString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", languageOverride).commit();
			}
			StringManager.getInstance().load();
		}
	}

	public void loadLanguageOverride() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
		languageOverride = prefs.getString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", null);
	}

	/**
	 * The offices shipped with the app (assets/offices.json), read on first use.
	 */
	public ArrayList<Office> getOffices() {
		// Cached after the first call. When the read fails, an empty list is cached, so the asset
		// is not read again.
		if (offices == null) {
			try {
				InputStream is = MobiAuditApplication.getAppContext().getAssets().open("offices.json");
				offices = new Gson().fromJson(IOUtils.toString(is, StandardCharsets.UTF_8), new TypeToken<ArrayList<Office>>(){}.getType());
				IOUtils.closeQuietly(is);
			} catch (IOException e) {
				e.printStackTrace();
				offices = new ArrayList<Office>();
			}
		}
		return offices;
	}

	public Office getOffice() {
		return office;
	}

	public String getLanguageOverride() {
		return languageOverride;
	}
}
