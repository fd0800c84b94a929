package com.cylara.mobiaudit;

import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.Arrays;
import java.util.HashSet;

public class MobiAuditApplication extends AppSettings {

	/**
	 * Both sets hold only "en", so English is the only listed language.
	 */
	public static final HashSet<String> supportedLanguages2 = new HashSet<String>(Arrays.asList("en"));
	public static final HashSet<String> enabledLanguages = new HashSet<String>(Arrays.asList("en"));

	/** Screen size in pixels, read at start (images are requested at this size). */
	public static int screenWidth;
	public static int screenHeight;
	/** Set while a survey session is recorded (the survey screen then follows the device's rotation). */
	public static boolean sessionRecordingEnabled = false;
	/** Set once the map has offered to turn geofencing on in this process. */
	public static boolean geofencingDialogShown = false;
	/** Push notifications are registered with the server during sync. */
	public static boolean notificationsEnabled = true;
	/** The user's answer to a sync conflict (R.id.buttonLocal / R.id.buttonServer), null while none. */
	private static Integer conflictResolution;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/** True for a debuggable build: web pages may then be inspected. */
	public static boolean isDebugMode() {
		return (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** True while the demo tour runs, that is while an active profile is a tour profile. */
	public static boolean isTourMode() {
		for (Profile p : ProfileManager.getInstance().getActiveProfiles()) {
			if (Boolean.TRUE.equals(p.getIsTour()))
				return true;
		}
		return false;
	}

	public static Integer getConflictResolution() {
		return conflictResolution;
	}

	public static void setConflictResolution(Integer resolution) {
		conflictResolution = resolution;
	}

	public static boolean hasLanguageOverride() {
		String lang = SessionPrefs.getInstance().getLanguageOverride();
		return lang != null && !"".equals(lang);
	}

	/** Switches the app's locale to the language code (StringManager calls it on a load). */
	public void setLanguage(String code) {
		setLanguageTag(code);
		applyLanguage();
	}

	/** Reloads the strings after the language override changed; the load applies the locale. */
	public void updateLanguage() {
		StringManager.getInstance().load();
	}
}
