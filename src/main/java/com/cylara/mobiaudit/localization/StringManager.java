package com.cylara.mobiaudit.localization;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.util.events.Notifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

/**
 * Singleton holding the main strings of the chosen language, English fallback strings, and a
 * one-language cache used by getLocalizedString. Subscribers are notified when the main strings
 * are replaced after the first load.
 */
public class StringManager {
	/**
	 * Single instance of StringManager.
	 */
	private static StringManager instance = null;
	/**
	 * Main strings of chosen language -whether be it installed default strings
	 * or downloaded strings
	 */
	private Properties mainStrings;
	/** Fallback strings (English) */
	private Properties fallbackStrings;

	private Localization currentLocalization;

	/** The active strings for specific language overrides */
	private Properties activeStrings;

	/** Keep track of the specific language string */
	private String languageCode;

	/**
	 * Notifies subscribers when the main strings change.
	 */
	private Notifier<Void> changeNotifier = new Notifier<Void>();

	private StringManager() {
	}

	/**
	 * Builds a localization from preferred languages while preferring remote
	 * localization over local localizations.
	 * 
	 * @param localLanguages
	 *            local languages
	 * @param remoteLanguages
	 *            remote languages
	 * @param preferredLanguage
	 *            preferred language
	 * @return built localization
	 */
	private Localization resolveLocalization(HashSet<String> localLanguages,
			HashSet<String> remoteLanguages, String preferredLanguage) {
		// The order is the exact code from remote, then from local, then the first two characters
		// from remote, then from local. For example, "pt-BR" tries "pt_br", then "pt". Remote
		// always wins over local at the same level. Returns null for null input or when nothing
		// matches.
		if (preferredLanguage != null) {
			// Normalize language
			preferredLanguage = preferredLanguage.trim().toLowerCase(Locale.US)
					.replace("-", "_");
			// Try to retrieve full language code from remote
			if (remoteLanguages.contains(preferredLanguage)) {
				return new Localization(Localization.LocalizationSource.REMOTE,
						preferredLanguage);
			}
			// Can't retrieve full language code from remote. Try to retrieve
			// full language code from local
			if (localLanguages.contains(preferredLanguage)) {
				return new Localization(Localization.LocalizationSource.LOCAL,
						preferredLanguage);
			}
			// Fall back to the first two characters (parent language)
			if (preferredLanguage.length() > 2) {
				String preferredShortenedLanguage = preferredLanguage.substring(
						0, 2);
				// Try to retrieve truncated language code from remote
				if (remoteLanguages.contains(preferredShortenedLanguage)) {
					return new Localization(
							Localization.LocalizationSource.REMOTE,
							preferredShortenedLanguage);
				}
				// Can't retrieve shortened language code from remote. Try to
				// retrieve truncated language code from local
				if (localLanguages.contains(preferredShortenedLanguage)) {
					return new Localization(
							Localization.LocalizationSource.LOCAL,
							preferredShortenedLanguage);
				}
			}
		}
		return null;
	}

	/**
	 * Returns single instance of {@link StringManager}.
	 * 
	 * @return single instance of {@link StringManager}.
	 */
	public static StringManager getInstance() {
		if (instance == null) {
			instance = new StringManager();
		}
		return instance;
	}

	/**
	 * Loads and sets the global main localization.
	 * 
	 * @param localization
	 *            main localization
	 */
	private void loadMainLocalization(Localization localization) {
		// No need to change localization if it is the same as current one
		if (localization.equals(currentLocalization)) {
			// This compares false while nothing is loaded yet, so the first call always loads.
			Log.d("", "STM: loadMainLocalization - same as current!");
			return;
		}
		// Apply change to MobiAuditApplication
		MobiAuditApplication.getInstance().setLanguage(localization.getCode());
		// The first load does not notify; only a switch from an already loaded localization does.
		boolean hadLoadedBefore = currentLocalization != null;
		Log.d("", "STM: loadMainLocalization - loading:" + localization);
		// May be null when a local asset is missing. getString then uses the fallback strings.
		mainStrings = loadLocalizationProperties(localization);
		currentLocalization = localization;
		// Notify if there was an active localization
		if (hadLoadedBefore) {
			notifyChanged();
		}
	}

	/**
	 * Loads and returns localization java properties format depending on its
	 * type being local or remote.
	 * 
	 * @param localization
	 *            the localization
	 * @return localization java properties format
	 */
	private Properties loadLocalizationProperties(Localization localization) {
		Log.d("", "LANG: loading " + localization.getSource() + " "
				+ localization.getCode());
		if (localization.getSource() == Localization.LocalizationSource.LOCAL) {
			return loadAssetProperties(localization.getCode());
		} else {
			return loadRemoteProperties(localization.getCode());
		}
	}

	/**
	 * Loads and sets to active localization strings' java properties format.
	 * 
	 * @param locale
	 *            the active localization
	 */
	private void loadActiveStrings(String locale) {
		Localization defaultLocalization = resolveLocalization(
				MobiAuditApplication.enabledLanguages, LocalizationUpdater.getInstance()
						.getSupportedLocalizations(), locale);
		if (defaultLocalization == null) {
			activeStrings = fallbackStrings;
			return;
		}
		// Needs currentLocalization set by a successful load(). The main strings are reused when
		// they are the same localization.
		if (currentLocalization.equals(defaultLocalization)) {
			activeStrings = mainStrings;
		} else {
			activeStrings = loadLocalizationProperties(defaultLocalization);
		}
	}

	/**
	 * Loads and returns the remote localization java properties format for
	 * given locale code.
	 * 
	 * @param code
	 *            locale code
	 * @return the localization java properties format
	 */
	private Properties loadRemoteProperties(String code) {
		return LocalizationUpdater.getInstance().loadProperties(code);

	}

	/**
	 * Loads and returns the local localization java properties format for given
	 * locale code.
	 * 
	 * @param code
	 *            locale code
	 * @return the localization java properties format
	 */
	private Properties loadAssetProperties(String code) {
		// Returns null on an IO failure such as a missing asset, whereas the remote path returns
		// empty Properties.
		Properties properties = new Properties();
		AssetManager assetManager = MobiAuditApplication.getAppContext().getAssets();
		try {
			// For example, "strings/strings_pt_br.xml".
			InputStream inputStream = assetManager.open("strings/strings_"
					+ code + ".xml");
			properties.loadFromXML(inputStream);
			inputStream.close();
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		return properties;
	}

	/**
	 * Reload strings of currently set main locale.
	 */
	private void reloadMainStrings() {
		mainStrings = loadLocalizationProperties(currentLocalization);
		notifyChanged();
	}

	/**
	 * Notify all listeners of subject that its state has changed.
	 */
	private void notifyChanged() {
		changeNotifier.post(null);
	}

	/**
	 * Get the localized string matching the argument reference if there is any
	 * main locale or default strings loaded.
	 * 
	 * @param ref
	 *            the string reference (key)
	 * @return localized string matching the argument reference or reference
	 *         itself if no loaded strings found
	 */
	public String getString(String ref) {
		// Convert Android to java reference
		if (ref != null && ref.startsWith("R.string.")) {
			// For example, "R.string.title" becomes "title", then "ma_title". A ref that already
			// starts with "ma_" is kept as is.
			ref = ref.substring("R.string.".length());
		}
		if (ref != null && !ref.startsWith("ma_")) {
			ref = "ma_" + ref;
		}

		// Check for main strings
		if (mainStrings != null || fallbackStrings != null) {
			// Return fallback strings (English) if there is no main locale
			if (mainStrings == null) {
				// A key missing from the strings returns the ref itself, prefix included.
				return fallbackStrings.getProperty(ref, ref);
			}
			// There are main strings
			String foundString = mainStrings.getProperty(ref, null);
			if (foundString == null) {
				// There are not any strings returned, return string from
				// fallback strings (English)
				Log.d("", "LANG: missing in lits,returning defauld: " + ref);
				return fallbackStrings.getProperty(ref, ref);
			} else {
				return foundString;
			}
		}
		return ref;
	}

	/**
	 * Returns the localized string for given reference and locale code pair.
	 * 
	 * @param ref
	 *            the reference
	 * @param localeCode
	 *            locale code
	 * @return localized string from given reference and locale code pair
	 */
	public String getLocalizedString(String ref, String localeCode) {

		// Following code to load the specific language strings
		localeCode = localeCode.trim().toLowerCase(Locale.US);
		// Active strings are reloaded only when the code differs from the last one, after trimming
		// and lowercasing, so "EN " and "en" share the cache. The ref is looked up unprefixed;
		// only the getString fallback adds "ma_".
		if (languageCode == null || !languageCode.equals(localeCode)) {
			loadActiveStrings(localeCode);
			languageCode = localeCode;
		}
		String localizedString = activeStrings.getProperty(ref, null);
		if (localizedString == null) {
			return getString(ref);
		}
		return localizedString;
	}

	/**
	 * Loads the main localization from the language override, the office
	 * language, the system language or English, whichever resolves first.
	 */
	public void load() {
		// Tries the override, then the office language_country, then the system language, then
		// "en". If none resolves, the current strings stay as they are.
		Log.d("", "LANG: StringManager Load called");
		// Localizations holders
		HashSet<String> local = MobiAuditApplication.enabledLanguages;
		HashSet<String> remote = LocalizationUpdater.getInstance().getSupportedLocalizations();
		Localization defaultLocalization = null;

		// Check for language override
		String languageOverrideCode = SessionPrefs.getInstance()
				.getLanguageOverride();

		defaultLocalization = resolveLocalization(local, remote,
				languageOverrideCode);
		if (defaultLocalization != null) {
			// Language override has been successful. Load this as main
			// localization.
			loadMainLocalization(defaultLocalization);
			return;
		}
		// The office code is built like "pt_BR". Resolution normalizes it and can fall back to
		// "pt".
		Office office = SessionPrefs.getInstance().getOffice();
		if (office != null) {
			// Check for office language
			String officeLanguage = office.getLangCode() + "_"
					+ office.getCountryCode();
			defaultLocalization = resolveLocalization(local, remote,
					officeLanguage);
			if (defaultLocalization != null) {
				// Office language resolved. Load this as main localization.
				loadMainLocalization(defaultLocalization);
				return;
			}
		}

		// Check for system locale
		Locale systemLocale = Resources.getSystem().getConfiguration().locale;
		// Only the language part is used, with no country.
		String appLang = systemLocale.getLanguage();
		defaultLocalization = resolveLocalization(local, remote, appLang);
		if (defaultLocalization != null) {
			// App language resolved. Load this as main localization.
			loadMainLocalization(defaultLocalization);
			return;
		} else {
			defaultLocalization = resolveLocalization(local, remote,
					"en");
			if (defaultLocalization != null) {
				// Default language resolved. Load this as
				// main localization.
				loadMainLocalization(defaultLocalization);
				return;
			}
		}
	}

	/**
	 * {@link LocalizationUpdater} calls this to notify StringManager that a
	 * remote localization has been updated.
	 * 
	 * @param localeCode
	 *            locale code
	 */
	public void onRemoteUpdated(String localeCode) {
		// Only a remote localization equal to the current one triggers a reload. A local current
		// localization with the same code is left alone.
		Localization currentLocal = currentLocalization;
		Localization updatedRemote = new Localization(
				Localization.LocalizationSource.REMOTE, localeCode);
		if (updatedRemote.equals(currentLocal)) {
			// The current localization has been updated. The main strings
			// should be reloaded.
			reloadMainStrings();
		}
	}

	/**
	 * Loads default strings (English).
	 */
	public void loadFallbackStrings() {
		// Null if the English asset cannot be opened.
		fallbackStrings = loadAssetProperties("en");
	}

	/**
	 * Returns current localization.
	 * 
	 * @return current localization
	 */
	public Localization getCurrentLocalization() {
		return currentLocalization;
	}

	public com.cylara.mobiaudit.util.events.Subscription getChangeNotifier() {
		return changeNotifier.getSubscription();
	}
}
