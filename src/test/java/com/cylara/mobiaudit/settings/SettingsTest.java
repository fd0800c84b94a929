/*
 * Checks that the settings screen opened from the navigation drawer changes what the app does. The
 * test opens the screen through the drawer menu and waits for the settings fragment to fill the
 * content frame. It then toggles the geofencing switch and checks that the geofencing service is
 * started and then stopped. Finally it turns inbox notifications off, delivers a push message for
 * the active profile, and checks that no notification is posted.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.gcm.GcmIntentService;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen from the drawer: the preferences it writes are the ones the app reacts to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Both annotations sit on one method, so AppRun.reset runs before each test and again after
	 * it, and no profile or app state carries over into the next test.
	 */
	@Before
	@After
	public void clean() {
		AppRun.reset();
	}

	@Test
	public void theDrawersSettingsTurnGeofencingOffAndOnAndKeepPushedMessagesQuiet() {
		Profile carol = AppRun.addProfile("carol", "secret3");
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		// The drawer action swaps the content frame asynchronously, so the fragment's view is read
		// only once the settings fragment occupies the frame.
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		assertEquals("Settings", app.getSupportActionBar().getTitle());
		View screen = app.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();

		SwitchCompat geofencing = (SwitchCompat) screen.findViewById(R.id.settingsGeofencing);
		assertEquals("Nearby opportunities", geofencing.getText().toString());
		// Geofencing starts off, so the first tap turns it on and starts the service, and the
		// second tap turns it off and stops it.
		assertFalse(geofencing.isChecked());
		geofencing.performClick();
		AppRun.waitFor(() -> true);
		assertEquals(GeoFencingService.class.getName(), shadowOf(app.getApplication()).getNextStartedService().getComponent().getClassName());
		geofencing.performClick();
		AppRun.waitFor(() -> true);
		assertEquals(GeoFencingService.class.getName(), shadowOf(app.getApplication()).getNextStoppedService().getComponent().getClassName());

		// inbox notifications off: a message for the active profile posts none
		screen.findViewById(R.id.settingsInboxNotifications).performClick();
		// The broadcast carries the push receive action with the active profile's id. The receiver
		// only queues a started service, which Robolectric records without running, so the test
		// builds that service from the queued intent and runs handleIntent itself.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("profile_id", carol.getId())
				.putExtra("survey_title", "Shelf audit").putExtra("survey_location", "Mill Lane 4"));
		AppRun.waitFor(() -> true);
		Intent service = shadowOf(app.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
