/*
 * Both methods run on the caller's thread and report the outcome as a boolean. upload posts
 * through a new InboxSyncTask whose set and error map are created here and then dropped, so its
 * errors never reach SyncManager. sync adds the completion step only after upload has succeeded.
 */
package com.cylara.mobiaudit.sync;

import android.util.Log;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.InboxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Sends one survey outside a full sync: upload posts its saved answers and attachments the way a
 * sync does; sync also marks it completed on the server.
 */
public class SurveySender {
	private static final String TAG = SurveySender.class.getName();

	public static boolean upload(Survey survey) {
		// only answers saved since the last sync are left to send
		if (!survey.saved)
			return true;
		try {
			// The saved flag is cleared only after a successful post. The inbox is written either
			// way, so the flag on disk matches the one in memory.
			boolean posted = new InboxSyncTask(false, new HashSet<String>(), new HashMap<String, ArrayList<SyncError>>()).postSurvey(survey);
			if (posted)
				survey.saved = false;
			InboxManager.getInstance().saveInbox(survey.getProfile().getId());
			return posted;
		} catch (Exception e) {
			Log.e(TAG, "upload failed: " + survey.getKey(), e);
			return false;
		}
	}

	public static boolean sync(Survey survey) {
		// && short-circuits: sendCompletedSurvey is skipped after a failed upload but still runs
		// when there was nothing to upload.
		return upload(survey) && ServerApi.sendCompletedSurvey(survey);
	}
}
