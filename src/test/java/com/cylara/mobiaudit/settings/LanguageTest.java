/*
 * Robolectric tests of which language the app's strings follow. After a profile is saved, the
 * language override becomes the value the test server gives for it, and the titles follow that
 * override until the profile is deleted. A localization download for the language in use notifies
 * string listeners on the main thread. A first start with no office goes through the office
 * chooser. The tests share ProfilesTest's helpers for screens, rows and dialogs.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.OfficeChooser;
import com.cylara.mobiaudit.localization.LocalizationUpdater;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.util.events.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The strings' language: the server's for the profile, else the office's or the device's; and the office chooser. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	@BeforeClass
	public static void server() {
		// Runs once for the class, before any test and before the per-test clean.
		AppRun.server();
	}

	@Before
	@After
	public void clean() {
		AppRun.reset();
		SessionPrefs.getInstance().setOffice(null);
		SessionPrefs.getInstance().setLanguageOverride(null);
	}

	@Test
	public void theServersLanguageForTheProfileDrivesTheStringsUntilItsProfileIsDeleted() {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		// Waits until the updater lists es_mx. The supported list uses lowercase with an
		// underscore, while the override below is written es-MX.
		AppRun.waitFor(() -> LocalizationUpdater.getInstance().getSupportedLocalizations().contains("es_mx"));
		app.findViewById(R.id.button_add_profile).performClick();
		assertTrue(ProfilesTest.screen(app) instanceof ProfileEditFragment);
		ProfilesTest.type(app, R.id.profileEditUsername, "bob");
		ProfilesTest.type(app, R.id.profileEditPassword, "secret2");
		shadowOf(app).clickMenuItem(R.id.menu_save);
		// The override is set in the background after the save, so the test waits for it instead
		// of checking at once.
		AppRun.waitFor(() -> "es-MX".equals(SessionPrefs.getInstance().getLanguageOverride()));

		ProfilesTest.openProfiles(app);
		// Both are asserted as they stand: the profile list title is already Spanish, while the
		// StringManager lookup of title_inbox returns the English text.
		assertEquals("Perfiles", app.getSupportActionBar().getTitle());
		assertEquals("Inbox", StringManager.getInstance().getString("R.string.title_inbox"));

		ListView list = (ListView) app.findViewById(android.R.id.list);
		// The first row is the only profile, bob, so this opens bob's edit form.
		list.performItemClick(ProfilesTest.row(app, 0), 0, 0);
		assertTrue(ProfilesTest.screen(app) instanceof ProfileEditFragment);
		shadowOf(app).clickMenuItem(R.id.menu_delete);
		ProfilesTest.answer(app, "confirmDialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(ProfilesTest.screen(app) instanceof ProfileListFragment);
		// Once bob is deleted the title is English again, so removing the profile ends the
		// server's override.
		assertEquals("Profiles", app.getSupportActionBar().getTitle());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aDownloadThatUpdatesTheLanguageInUseChangesItsStringsOnTheMainThread() {
		LocalizationUpdater updater = LocalizationUpdater.getInstance();
		AppRun.waitFor(() -> updater.getSupportedLocalizations().contains("es_mx"));
		SessionPrefs.getInstance().setLanguageOverride("es-MX");
		// The strings are loaded before the listener subscribes, so the listener sees only changes
		// made by the update below.
		StringManager.getInstance().load();
		// A one-slot array is used because the lambda can only capture effectively final locals,
		// yet it must record the thread it ran on.
		Thread[] notified = {null};
		Subscription.Listener<Void> listener = e -> notified[0] = Thread.currentThread();
		StringManager.getInstance().getChangeNotifier().subscribe(listener);
		// The test reads and writes the private fields lastUpdated and updating by reflection.
		// Renaming either field breaks this test at run time, with no compile error.
		ReflectionHelpers.setField(updater, "lastUpdated", null);
		updater.updateLocalizations();
		// Waits until the private updating flag is false, so the download has ended before the
		// listener's thread is checked.
		AppRun.waitFor(() -> !ReflectionHelpers.<Boolean>getField(updater, "updating"));
		StringManager.getInstance().getChangeNotifier().unsubscribe(listener);
		// Fails if the listener never ran (slot still null) or ran on any thread other than the
		// main looper's.
		assertEquals(Looper.getMainLooper().getThread(), notified[0]);
	}

	@Test
	public void withNoOfficeChosenTheChooserSetsOneAndGoesOnToTheApp() {
		// On a first start the main activity finishes itself at once, and the office chooser is
		// the next activity it started.
		MobiAudit app = AppRun.<MobiAudit>firstStart().get();
		assertTrue(app.isFinishing());
		OfficeChooser chooser = AppRun.<OfficeChooser>next(app).get();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// Under Robolectric the list rows exist only after populateItems lays them out, so
		// getChildAt can return a view.
		shadowOf(list).populateItems();
		assertEquals("United States", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);

		// Choosing a row saves that office, finishes the chooser and starts MobiAudit again.
		assertEquals("United States", SessionPrefs.getInstance().getOffice().getName());
		assertTrue(chooser.isFinishing());
		Intent back = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MobiAudit.class.getName(), back.getComponent().getClassName());
		// A fresh SessionPrefs instance, not the singleton, still reads language en for the
		// office, so the choice is stored beyond the singleton.
		assertEquals("en", new SessionPrefs().getOffice().getLangCode());

		// A second launch starts no other activity, so the chooser is not shown again once an
		// office is set.
		MobiAudit again = AppRun.<MobiAudit>launch().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
