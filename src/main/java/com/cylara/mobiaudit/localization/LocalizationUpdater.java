package com.cylara.mobiaudit.localization;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.surveys.FileStorage;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that downloads remote localizations and stores them on the device. The set of stored
 * locale codes is kept in default preferences as a comma-joined string, and the last update time
 * as a long where 0 means never.
 */
public class LocalizationUpdater {
	/**
	 * Single instance of LocalizationUpdater.
	 */
	private static LocalizationUpdater instance;

	/**
	 * Set of supported (locally stored) localizations.
	 */
	private HashSet<String> supportedLocalizations;

	/**
	 * The time when the remote localizations was last updated. If it is null,
	 * it is considered never updated.
	 */
	private Long lastUpdated;

	/**
	 * Flag that determines if there's any 'update remote localization' task
	 * working.
	 */
	private boolean updating;

	private LocalizationUpdater() {

	}

	/**
	 * Returns single instance of {@link LocalizationUpdater}.
	 * 
	 * @return single instance of {@link LocalizationUpdater}.
	 */
	public static LocalizationUpdater getInstance() {
		if (instance == null) {
			instance = new LocalizationUpdater();
		}
		return instance;
	}

	/**
	 * Saves localization and notifies {@link StringManager} when an existing
	 * one has been updated. The argument JSONObject holds a key-value pair of
	 * 'resource key' and 'translated string' for the specific language.
	 * 
	 * @param localeString
	 *            Locale in string format (e.g. "tr")
	 * @param localization
	 *            Key-value pair (as JSONObject) which holds the
	 *            'resource key' - 'translated string' information of a specific
	 *            language
	 * @throws IOException
	 * @throws JSONException
	 */
	private void saveLocalization(String localeString, JSONObject localization)
			throws IOException, JSONException {

		// Normalize locale string
		localeString = localeString.trim().toLowerCase(Locale.US)
				.replace("-", "_");

		// Create java properties, and copy JSON content to java properties
		Properties properties = new Properties();
		// The whole JSON object is copied into memory before the file is opened. A JSONException
		// therefore leaves any existing file for this locale untouched.
		Iterator<?> keys = localization.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = localization.getString(key);
			properties.setProperty(key, value);
		}

		// Save locale to internal storage
		FileOutputStream fos = FileStorage
				.openLocalizationWriter(localeString);
		// Written as XML so that loadProperties can read it back with loadFromXML. The file is
		// named by the normalized code, e.g. " PT-BR" becomes "pt_br".
		try {
			properties.storeToXML(fos, null);
			fos.flush();
		} finally {
			fos.close();
		}

		// The set and StringManager's strings are read on the UI thread, so they change there.
		final String code = localeString;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Add this locale into supported (locally stored) localizations
				boolean newAdded = supportedLocalizations.add(code);
				// Needs supportedLocalizations already loaded through getSupportedLocalizations, because
				// the add above dereferences it. The set is saved again even when nothing was added.
				saveSupportedLocalizations();

				// Only a locale that was already stored notifies StringManager. A newly added locale is
				// picked up by StringManager.load() after the whole download succeeds.
				if (!newAdded) {
					Log.d("", "DLM: updated " + code);
					StringManager.getInstance().onRemoteUpdated(code);
				} else {
					Log.d("", "DLM: added " + code);
				}
			}
		});
	}

	/**
	 * Loads supported (locally stored) localizations.
	 */
	private void loadSupportedLocalizations() {
		// The stored form is comma-joined, e.g. "en,pt_br". A missing preference gives an empty
		// set.
		String supReLocs = PreferenceManager.getDefaultSharedPreferences(
				MobiAuditApplication.getAppContext()).getString(
				"PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", null);
		if (supReLocs == null) {
			supportedLocalizations = new HashSet<String>();
		} else {
			supportedLocalizations = new HashSet<String>(Arrays.asList(supReLocs
					.split(",")));
		}
	}

	/**
	 * Saves supported (locally stored) localizations to preferences.
	 */
	private void saveSupportedLocalizations() {
		if (supportedLocalizations != null) {
			// Relies on a non-empty set, because the trailing comma is cut with length() - 1, e.g.
			// "en,de," becomes "en,de". It is only called right after an add.
			StringBuilder sb = new StringBuilder();
			for (Object o : supportedLocalizations.toArray()) {
				sb.append((String) o);
				sb.append(",");
			}
			PreferenceManager
					.getDefaultSharedPreferences(MobiAuditApplication.getAppContext())
					.edit()
					.putString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS",
							sb.substring(0, sb.length() - 1)).commit();
		}
	}

	/**
	 * Saves remote localizations last updated time to preferences.
	 */
	private void saveLastUpdated() {
		// Null means never updated, so nothing is written.
		if (lastUpdated != null) {
			PreferenceManager
					.getDefaultSharedPreferences(MobiAuditApplication.getAppContext())
					.edit()
					.putLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED",
							lastUpdated).commit();
		}
	}

	/**
	 * Returns localization's java property format for given locale code.
	 * 
	 * @param code
	 *            Locale code
	 * @return localization's java property format
	 */
	public Properties loadProperties(String code) {
		// A parse failure is only printed, so the caller may get empty Properties. The stream is
		// closed in either case.
		FileInputStream fis = FileStorage.openLocalizationStream(code);
		Properties properties = new Properties();
		try {
			properties.loadFromXML(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Returns supported (locally stored) localizations.
	 * 
	 * @return supported (locally stored) localizations
	 */
	public HashSet<String> getSupportedLocalizations() {
		if (supportedLocalizations == null) {
			loadSupportedLocalizations();
		}
		return supportedLocalizations;
	}

	/**
	 * Loads remote localizations last updated time from preferences.
	 */
	public void loadLastUpdated() {
		Long lu = PreferenceManager
				.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).getLong(
						"PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", 0);
		// The default 0 stands for never updated. A null lastUpdated skips the 48-hour throttle
		// and downloads from the initial date.
		if (lu == 0) {
			lastUpdated = null;
		} else {
			lastUpdated = lu;
		}
	}

	/**
	 * Triggers task of updating the supported (locally stored) localizations.
	 */
	@SuppressLint("NewApi")
	public void updateLocalizations() {
		// Keeps tasks from overlapping. The flag is cleared in the too-soon branch and in
		// applyResult, on success or failure.
		if (updating) {
			Log.d("", "DLM: already working!");
			return;
		}

		// Set before the throttle check, so the early return must clear it again. 48 hours is 1000
		// * 60 * 60 * 48 = 172,800,000 ms.
		updating = true;

		/*
		 * Return if update occurred less than 2 days ago. Thus, at most 1
		 * update is done in 2 days.
		 */
		if (lastUpdated != null
				&& (new Date().getTime()) - lastUpdated < 1000 * 60 * 60 * 48) {
			Log.d("", "DLM: update is too soon!");
			updating = false;
			return;
		}

		Log.d("", "DLM: starting update task!");
		DownloadTask downloadTask = new DownloadTask();
		// On API 11 and later execute() runs tasks one after another on a serial executor. The
		// thread pool keeps this task from waiting behind others.
		if (Build.VERSION.SDK_INT >= 11) {
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadTask.execute();
		}
	}

	/**
	 * Downloads remote localizations in the background, stores them and
	 * reloads {@link StringManager} on success.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Asks for changes since the last update, or since a fixed initial date. If any single
		 * locale fails, the result is false: locales saved earlier in the loop stay on disk, but
		 * lastUpdated does not advance, so the next run refetches from the same date.
		 */
		protected Boolean downloadLocalizations(Void... urls) {
			HttpFetcher fetcher = new HttpFetcher();
			if (lastUpdated != null) {
				// Bring updated localizations since given date/time
				fetcher.setUrl(AppSettings.localizationsServerUrl + "/app/getGlobalization.asp?version="
						+ StringUtils.urlEncode(DateUtils
								.formatUtc(new Date(lastUpdated))));
			} else {
				// Bring localizations since the initial date
				fetcher.setUrl(AppSettings.localizationsServerUrl + "/app/getGlobalization.asp?version="
						+ StringUtils.urlEncode("2017-03-24 11:05:00"));
			}
			String result = fetcher.getStringWithRetry();
			if (result != null) {
				// Download successful. Parse JSON content.
				Log.d("", "DLM: downloaded successfuly!");
				JSONObject json;
				try {
					json = new JSONObject(result);
					// The response must hold a "globalization" object keyed by locale code, and
					// each value must be an object of resource key to string.
					json = json.getJSONObject("globalization");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					try {
						JSONObject sub = json.getJSONObject(key);
						saveLocalization(key, sub);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				return true;
			} else {
				// Download failed
				return false;
			}
		}

		/**
		 * Runs on the UI thread. The time recorded is the device time when the task finished, not
		 * when the request was made. Reloading StringManager picks up newly added locales.
		 */
		protected void applyResult(Boolean result) {
			if (result) {
				lastUpdated = new Date().getTime();
				saveLastUpdated();
				// Re-load StringManager
				StringManager.getInstance().load();
			}
			updating = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadLocalizations(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			applyResult(result);
		}
	}
}
