/*
 * Acts only on the first entry of getActiveProfiles. With no active profile nothing is marked, but
 * the app's location updates are still stopped.
 */
package com.cylara.mobiaudit.tracking;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;

import java.util.ArrayList;

/**
 * Location tracking of the lock screen's profile (the first active one). stop() is the lock
 * screen's "stop tracking": it ends the app's location updates and marks the profile's tracking
 * as stopped until it is unlocked again (LockScreen.finishUnlocked clears the mark).
 */
public class GeoTrackingService {

	public static void stop() {
		ArrayList<Profile> active = ProfileManager.getInstance().getActiveProfiles();
		Profile profile = active.isEmpty() ? null : active.get(0);
		// The profiles are saved only when the mark changes, so repeated stops do not rewrite
		// them.
		if (profile != null && !profile.isGeoTrackingIsStoped()) {
			profile.setGeoTrackingIsStoped(true);
			ProfileManager.getInstance().save();
		}
		MobiAuditApplication.getInstance().geoBroker.stop();
	}
}
