package com.cylara.mobiaudit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.NEWmobiAudit.R;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.localization.LocalizationUpdater;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.util.FileStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Application subclass holding process-wide static state.
 */
public class MobiAuditApplication extends AppSettings {

	private static MobiAuditApplication instance;

	Boolean encrypted = null;
	/**
	 * Returns the application instance.
	 *
	 * @return
	 */
	public static MobiAuditApplication getInstance() {
		return instance;
	}

	public static ArrayList<Survey> surveys;

	protected static Context appContext;

	/**
	 * Returns the Application Context for Utility Classes (DB, Filereader, etc)
	 *
	 * @return
	 */
	public static Context getAppContext() {

		return appContext;
	}
	protected static String contentUri = "";
	protected static String appDataPath = "";
	protected static String deviceIdPath = "";
	private static Long pauseTime;

	public static String getAppDataPath() {
		return appDataPath;
	}
	public static Integer processVersion = null;

	public static Integer getProcessVersion() {
		return processVersion;
	}

	public static void setProcessVersion(Integer pv) {
		MobiAuditApplication.processVersion = pv;
	}

	public static MailboxRow currentMailbox;
	public static Cache<String, Bitmap> imageCache;
	public static Cache<String, Bitmap> thumbnailCache;
	public static boolean statusFlag;
	public static FileWriter logWriter;
	public static SurveyActivity currentSurveyActivity;
	public static int pollIntervalMs = 1000;
	public static int timeoutMs = 3000;
	public static boolean loggingEnabled = false;
	public static boolean autoSyncEnabled = true;
	public static boolean testMode = false;
	private static String userAgent = null;
	private static Integer cachedVersionCode;
	private static String cachedVersionName;
	private static Boolean tourShown;
	public static boolean syncEnabled;

	private static boolean sqlCipherLoaded = false;
	private static String deviceId = null;

	/**
	 * Parses ISO locale string.
	 */
	public static Locale parseLocale(String str) {
		Locale res = null;
		// "en" gives Locale("en"). "es_MX" gives language "es" and country "MX". The character at
		// index 2 is skipped without checking it. Other lengths return null, and a null str
		// throws.
		if (str.length() == 2) {
			res = new Locale(str);
		} else if (str.length() == 5) {
			res = new Locale(str.substring(0, 2), str.substring(3));
		}
		return res;
	}

	// Loads the SQLCipher native libraries once.
	public static synchronized void loadSqlCipherLibs(Context context) {
		// Guarded and synchronized so loadLibs runs at most once per process.
		if (!sqlCipherLoaded) {
			SQLiteDatabase.loadLibs(context);
			sqlCipherLoaded = true;
		}
	}

	// Reads the stored device id, or creates and stores a new one.
	private static synchronized String loadOrCreateDeviceId() {
		// The file holds the UUID string in Base64. A missing or empty file counts as absent, and
		// a new random UUID is written.
		String deviceIdString = FileStorage.readText(deviceIdPath);
		if (deviceIdString != null && !deviceIdString.equals("")) {
			return new String(Base64.decode(deviceIdString, Base64.DEFAULT));
		} else {
			String deviceId = UUID.randomUUID().toString();
			FileStorage.writeBytesSafely(deviceIdPath, Base64.encode(
					deviceId.getBytes(), Base64.DEFAULT));
			return deviceId;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	private void applyLocale(Context ctx, Locale locale) {
		// Updates the application's resources, ctx's resources and the JVM default locale, so
		// lookups and formatting all follow the chosen locale.
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		Locale.setDefault(locale);
		res.updateConfiguration(conf, dm);

		Resources contextRes = ctx.getResources();
		contextRes.updateConfiguration(conf, contextRes.getDisplayMetrics());
	}

	/**
	 * Applies the selected language and reloads strings when the system locale has changed.
	 */
	public void applyLanguage() {
		// A null or empty tag, or one parseLocale rejects, changes nothing.
		if (languageTag != null && !languageTag.equals("")) {
			Context baseContext = getBaseContext();
			Locale locale = parseLocale(languageTag);
			if (locale != null) {
				applyLocale(baseContext, locale);
				String systemLocale = Resources.getSystem().getConfiguration().locale.toString();
				// The first call only records the system locale. Strings are reloaded only when it
				// differs from the previous call.
				if (lastSystemLocale == null) {
					lastSystemLocale = systemLocale;
				} else if (!lastSystemLocale.equals(systemLocale)) {
					lastSystemLocale = systemLocale;
					StringManager.getInstance().load();
				}
			}
		}
	}

	public void setLanguageTag(String languageTag) {
		this.languageTag = languageTag;
	}

	public boolean isEncrypted() {
		if (encrypted == null) {
			Log.e("", "WTF!!!! Should have never happened! But it's OK. ");
			initEncryptionFlag();
		}
		return encrypted;
	}

	public String getTempSurveyAppId() {
		return tempSurveyAppId;
	}

	/**
	 * Sets tour shown value and stores it to preferences.
	 * @param shown
	 */
	public static void setTourShown(boolean shown) {
		tourShown = shown;
		PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).edit().putBoolean("PREFERENCE_TOUR", tourShown.booleanValue()).commit();
	}

	/**
	 * Returns advertising identifier unique for given application developer and given user.
	 *
	 * <p>
	 *     The identifier changes if the user resets the advertising identifier or disables its generation.
	 * <p>
	 * @param context Application context
	 * @return Advertising identifier or <code>null</code> if advertising identifiers not available.
	 */
	public static synchronized String getAdvertisingId(Context context) {
		String id = null;
		// Tried only on API 19+. Any exception yields null, and getDeviceId then falls back to the
		// stored UUID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				id = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	public static synchronized String getDeviceId(Context context) {
		// The advertising id is preferred, then the stored or new UUID. The result is cached after
		// the first call.
		if (deviceId == null) deviceId = getAdvertisingId(context);
		if (deviceId == null) deviceId = loadOrCreateDeviceId();
		return deviceId;
	}

	/**
	 * Returns User Agent which is going to be used by this application.
	 * <p>
	 * The User Agent is built upon the first call from the version code, device data
	 * and the installed WebView version, then it is returned as a cached value.
	 * <p>
	 *
	 * @return Application User Agent to be used in web requests.
	 */
	public static String getUserAgent() {
		// Built once. For example,
		// "ExampleClient/MobiAudit/Android/42/<manufacturer>/<model>/<release>/<fingerprint>/WV<webview
		// version>". "/WV..." is left off when the WebView package isn't installed.
		if (userAgent == null) {
			
			int versionCode = getVersionCode();

			String versionName = null;
			try {
				String packageName = "com.google.android.webview";
				PackageInfo packageInfo = getAppContext().getPackageManager().getPackageInfo(packageName, 0);
				if (packageInfo != null) {
					versionName = packageInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// The slash after the prefix is dropped when the prefix is empty.
			userAgent = "ExampleClient" + ("ExampleClient".equals("") ? "" : "/") + "MobiAudit/Android/" + versionCode
					+ "/" + Build.MANUFACTURER 
					+ "/" + Build.MODEL 
					+ "/" + Build.VERSION.RELEASE
					+ "/" + Build.FINGERPRINT;
					
			if (versionName != null) {
				userAgent = userAgent + "/WV" + versionName;
			}
		}
		
		return userAgent;
	}

	public static int getVersionCode() {
		loadPackageInfo();
		// 0 when the package lookup failed. The version name then stays null.
		return cachedVersionCode;
	}

	public static String getVersionName() {
		loadPackageInfo();
		return cachedVersionName;
	}

	/**
	 * Reads Tour Shown value from shared preferences if the value wasn't requested before.
	 *
	 * @return true if tour has been shown.
	 */
	public static boolean isTourShown() {
		// Read from preferences once, then served from memory. setTourShown updates both.
		if (tourShown == null) {
			tourShown = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).getBoolean("PREFERENCE_TOUR", false);
		}
		return tourShown;
	}

	public static String getContentUri() {
		return contentUri;
	}

	public static boolean isSimulated() {
		return false;
	}

	public static void recordPauseTime() {
		pauseTime = new Date().getTime();
	}

	public static void clearPauseTime() {
		pauseTime = null;
	}

	/**
	 * When the app last left the screen, or null while it is in use.
	 */
	public static Long getPauseTime() {
		return pauseTime;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	private Object lastSystemLocale;
	private String languageTag;

	/**
	 * contentUri stays "" when no matching provider is declared or the lookup fails. If several
	 * match, the last one wins.
	 */
	private void resolveContentProvider() {
		try {
			PackageManager pm = MobiAuditApplication.getAppContext().getPackageManager();
			String pack = MobiAuditApplication.getAppContext().getPackageName();
			Log.d("", "PV: pack - " + pack);
			PackageInfo packageInfo = pm.getPackageInfo(pack, PackageManager.GET_PROVIDERS);
			ProviderInfo[] providerInfos = packageInfo.providers;
			for (ProviderInfo inf : providerInfos) {
				if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(inf.name)) {
					contentUri = "content://" + inf.authority;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both files are copied when either is missing. An existing pair is never overwritten, so
	 * changed assets do not replace it.
	 */
	private void copySkipScripts() throws IOException {
		boolean manifestExists = FileStorage.fileExists(getAppDataPath() + "SkipsAndTriggers2Execute_manifest.js");
		boolean scriptExists = FileStorage.fileExists(getAppDataPath() + "SkipsAndTriggers2Execute.js");
		if (!manifestExists || !scriptExists) {
			InputStream in = getAssets().open("skips/" + "SkipsAndTriggers2Execute_manifest.js");
			FileStorage.writeText(getAppDataPath() + "SkipsAndTriggers2Execute_manifest.js", org.apache.commons.io.IOUtils.toString(in), false);
			in = getAssets().open("skips/" + "SkipsAndTriggers2Execute.js");
			FileStorage.writeText(getAppDataPath() + "SkipsAndTriggers2Execute.js", org.apache.commons.io.IOUtils.toString(in), false);
		}
	}

	/**
	 * Reads Version Code and Version Name of the application if they were not requested yet.
	 */
	private static void loadPackageInfo() {
		// A failed lookup stores 0, so it is not retried.
		if (cachedVersionCode == null) {
			try {
				PackageInfo packageInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
				cachedVersionCode = packageInfo.versionCode;
				cachedVersionName = packageInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
				cachedVersionCode = 0;
			}
		}
	}

	public GeoBroker geoBroker;
	private String tempSurveyAppId;


	/**
	 * Initializes the encryption flag; it is set when no "profiles" file exists yet.
	 */
	private void initEncryptionFlag() {
		// A stored flag always wins. Otherwise encrypted is true only when no "profiles" file
		// exists. Other I/O errors leave it false. The result is committed, so the choice is fixed
		// for the install.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("PREF_ENCRYPTED")) {
			encrypted = prefs.getBoolean("PREF_ENCRYPTED", true);
		} else {
			boolean tmp = false;
			try {
				openFileInput("profiles").close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				tmp = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			prefs.edit().putBoolean("PREF_ENCRYPTED", tmp).commit();
			encrypted = tmp;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first so that anything later in onCreate that calls isEncrypted finds the flag
		// already set.
		initEncryptionFlag();

		applyLanguage();
		appContext = getApplicationContext();
		// appContext and instance must be set before resolveContentProvider and the localization
		// calls, which reach the context through static getters.
		instance = this;
		resolveContentProvider();
		// appDataPath must be set before copySkipScripts, which builds its paths from it.
		appDataPath = "Android/data/" + getPackageName() + "/";
		deviceIdPath = "Android/data/" + getPackageName() + "files/11cb952d76c3";

		SessionPrefs.getInstance().loadLanguageOverride();
		LocalizationUpdater.getInstance().loadLastUpdated();
		StringManager.getInstance().load();
		StringManager.getInstance().loadFallbackStrings();
		LocalizationUpdater.getInstance().updateLocalizations();

		imageCache = CacheBuilder.newBuilder().softValues().<String, Bitmap>build();
		thumbnailCache = CacheBuilder.newBuilder().softValues().<String, Bitmap>build();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Only clears the first-run flag. No other first-run work happens here.
		if (prefs.getBoolean("PREFERENCE_FIRST_RUN", true)) {
			prefs.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
		}

		// Obsolete preference, replaced by a boolean "pref_swipes"
		if (prefs.contains("pref_survey_navigation")) {
			// One-time migration: "swipes" becomes true and any other value becomes false.
			// Removing the old key stops this from running again.
			String tmp = prefs.getString("pref_survey_navigation", "swipes");
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("pref_swipes", "swipes".equals(tmp));
			prefEditor.remove("pref_survey_navigation");
			prefEditor.commit();
		}

		// Kept in a field because SharedPreferences holds listeners weakly. A listener referenced
		// only locally could be garbage-collected and stop firing.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("pref_oo_geofencing".equals(key)) {
					if ("on".equals(sharedPreferences.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))) {
						Intent startGeoFencingIntent = new Intent(getAppContext(), GeoFencingService.class);
						getAppContext().startService(startGeoFencingIntent);
					} else {
						Intent startGeoFencingIntent = new Intent(getAppContext(), GeoFencingService.class);
						stopService(startGeoFencingIntent);
					}
				}
			}
		};

		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		// Generated once per install and persisted. The key must keep its exact spelling or
		// existing installs get a new id.
		tempSurveyAppId = prefs.getString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", null);
		if (tempSurveyAppId == null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			tempSurveyAppId = UUID.randomUUID().toString();
			prefEditor.putString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", tempSurveyAppId);
			prefEditor.commit();
		}

		try {
			copySkipScripts();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Makes ViewConfiguration report that the device has no permanent menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Sets a private framework field by reflection. Any failure, including a missing
			// field, is ignored so startup continues.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		if (geoBroker == null) {
			geoBroker = new GeoBroker(this);
		}

		// Copies logcat output to a timestamped file in external storage, on a thread that loops
		// for the life of the process.
		if (loggingEnabled) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					Process process = null;
					try {
						process = Runtime.getRuntime().exec("logcat");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line = "";
						File tempFile = new File(Environment.getExternalStorageDirectory(), "MobiAuditLog" + (new Date()).toGMTString() + ".txt");
						logWriter = new FileWriter(tempFile, true);

						while (true) {
							line = bufferedReader.readLine();
							if (line != null) {
								line = new Date().toGMTString() + line + "\n";
								logWriter.append(line);
							}
							else {
								Thread.sleep(200);
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						try {
							if (logWriter != null) logWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (process != null) process.destroy();
					}
				}
			}).start();
		}

		// Starts geofencing at launch when the preference is "on". Later changes are handled by
		// the listener above.
		if("on".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))) {
			Intent startGeoFencingIntent = new Intent(getAppContext(), GeoFencingService.class);
			getAppContext().startService(startGeoFencingIntent);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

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
