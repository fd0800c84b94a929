/*
 * Builds the settings screen from R.layout.settings and keeps each control in step with the
 * default SharedPreferences. Every control is first set from the stored value (or its default) and
 * only then given a listener that writes each change back with apply(). Geofencing is stored as
 * the strings "on"/"off" and the survey display as "large"/"normal". The two other switches are
 * booleans that default to true. All visible texts come from StringManager rather than directly
 * from Android resources.
 */
package com.cylara.mobiaudit.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.localization.StringManager;

/**
 * The user's settings that the app reads from the default preferences: geofencing ("on"/"off"; the Application's
 * listener starts and stops GeoFencingService), the inbox notifications, swipes between the survey's pages, and
 * the survey display mode that the survey page gets.
 */
public class SettingsFragment extends Fragment implements Titled, MailboxListener {

	private String localize(String key) {
		return StringManager.getInstance().getString(key);
	}

	/** A switch for a boolean preference that is on unless turned off. */
	private void bindSwitch(View root, int id, final String key, String title, final SharedPreferences prefs) {
		SwitchCompat s = (SwitchCompat) root.findViewById(id);
		s.setText(localize(title));
		// The state is set before the listener is attached, so this initial setChecked does not
		// write the stored value back.
		s.setChecked(prefs.getBoolean(key, true));
		s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so later reads see the new value immediately.
				prefs.edit().putBoolean(key, checked).apply();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.settings, container, false);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SwitchCompat geofencing = (SwitchCompat) root.findViewById(R.id.settingsGeofencing);
		geofencing.setText(localize("R.string.settings_geofence"));
		// Any stored value other than "on", including "off" or an unknown string, shows the switch
		// off. With nothing stored, R.string.pref_oo_geofencing_default decides.
		geofencing.setChecked("on".equals(prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default))));
		geofencing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Kept as a string so that it matches the "on" comparison above. The switch only
				// ever writes one of these two values.
				prefs.edit().putString("pref_oo_geofencing", checked ? "on" : "off").apply();
			}
		});
		bindSwitch(root, R.id.settingsInboxNotifications, "pref_inbox_notifications", "R.string.settings_inbox_notifications", prefs);
		bindSwitch(root, R.id.settingsSwipes, "pref_swipes", "R.string.settings_swipes", prefs);

		((TextView) root.findViewById(R.id.settingsSurveyDisplayTitle)).setText(localize("R.string.settings_survey_display"));
		((RadioButton) root.findViewById(R.id.settingsSurveyDisplayNormal)).setText(localize("R.string.settings_survey_display_normal"));
		((RadioButton) root.findViewById(R.id.settingsSurveyDisplayLarge)).setText(localize("R.string.settings_survey_display_large"));
		RadioGroup display = (RadioGroup) root.findViewById(R.id.settingsSurveyDisplay);
		// Only "large" selects the large button; "normal" or any other stored value selects
		// normal.
		display.check("large".equals(prefs.getString("pref_survey_display", getString(R.string.pref_survey_display_default)))
				? R.id.settingsSurveyDisplayLarge : R.id.settingsSurveyDisplayNormal);
		// Attached after check(), so the initial selection is not written back.
		display.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the large button, including none checked, maps to "normal", so
				// the stored value is always one of the two strings.
				prefs.edit().putString("pref_survey_display", checkedId == R.id.settingsSurveyDisplayLarge ? "large" : "normal").apply();
			}
		});
		return root;
	}

	@Override
	public String getTitle() {
		return localize("R.string.title_settings");
	}

	@Override
	public int getNavItemId() {
		return 50;
	}
}
