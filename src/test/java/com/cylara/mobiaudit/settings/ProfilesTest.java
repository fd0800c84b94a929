/*
 * Robolectric tests of profile management driven through the app's UI: adding a profile from the
 * empty inbox, the profile list and its active switch, the drawer's checked item, editing and
 * deleting, and the demo tour. The static helpers are also used by LanguageTest and
 * LockScreenTest. They idle the main looper before reading the content frame or a tagged dialog,
 * so pending fragment transactions are applied first. unlocked launches the app past the lock
 * screen and returns only once no sync is running. Profile syncs run in the background against the
 * test server, so tests wait on inboxes, files or the syncing flag instead of asserting at once.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Adding, listing, switching, editing and deleting profiles, and the demo tour, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/** The singletons outlive a test: no profiles, inboxes, open survey or running sync are handed on. */
	@Before
	@After
	public void clean() {
		AppRun.reset();
	}

	/**
	 * Idles first so that a click's fragment transaction is committed, then returns whatever
	 * fragment fills the content frame; callers check its type.
	 */
	static Object screen(MobiAudit app) {
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String text(MobiAudit app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	static void type(MobiAudit app, int id, String text) {
		((EditText) app.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no fragment carries the tag, which tests use to assert that a dialog was
	 * not shown.
	 */
	static DialogFragment shown(MobiAudit app, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) app.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Clicks a button of the dialog shown under the tag. */
	static void answer(MobiAudit app, String tag, int button) {
		((AlertDialog) shown(app, tag).getDialog()).getButton(button).performClick();
		// Idles again so that whatever the click started, such as a screen change or a delete, has
		// run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Launches the app, unlocks with the password and returns the lock screen's result to the app.
	 * It then waits until no sync is running, so each test starts idle.
	 */
	static MobiAudit unlocked(String password) {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText(password);
		lock.findViewById(R.id.buttonUnlock).performClick();
		AppRun.returnResult(lock, app);
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		return app;
	}

	static void openProfiles(MobiAudit app) {
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profiles, 0);
		assertTrue(screen(app) instanceof ProfileListFragment);
	}

	/**
	 * Rows exist only after populateItems, so each lookup calls it before taking the child at the
	 * position.
	 */
	static View row(MobiAudit app, int position) {
		ListView list = (ListView) app.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * False both when the profile has no inbox and when its inbox has no surveys.
	 */
	static boolean hasSurveys(Profile p) {
		return InboxManager.getInstance().getInbox(p.getId()) != null
				&& !InboxManager.getInstance().getInbox(p.getId()).getSurveys().isEmpty();
	}

	@Test
	public void addProfileFromTheEmptyInboxSavesAnActiveProfileOnTheFixedServerAndSyncsIt() {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		app.findViewById(R.id.button_add_profile).performClick();
		assertTrue(screen(app) instanceof ProfileEditFragment);
		EditText url = (EditText) app.findViewById(R.id.profileURL);
		// The URL field shows the test server's address and cannot be edited, and a new profile
		// offers no delete.
		assertEquals(AppRun.server().url(), url.getText().toString());
		assertFalse(url.isEnabled());
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.menu_delete).isVisible());

		type(app, R.id.profileEditUsername, "alice");
		shadowOf(app).clickMenuItem(R.id.menu_save);
		// A save without a password stores no profile and shows the dialog fragment tagged dialog
		// instead.
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
		assertNotNull(shown(app, "dialog"));
		type(app, R.id.profileEditPassword, "secret1");
		shadowOf(app).clickMenuItem(R.id.menu_save);

		assertTrue(screen(app) instanceof ProfileListFragment);
		Profile p = ProfileManager.getInstance().getProfile(0);
		assertEquals("alice", p.getUsername());
		assertEquals(AppRun.server().url(), p.getUrl());
		assertTrue(p.getActive());
		assertNotNull(p.getId());
		// The new profile syncs in the background, so the test passes once its inbox has surveys.
		AppRun.waitFor(() -> hasSurveys(p));
	}

	@Test
	public void theListShowsEachProfileAndItsSwitchDeactivatesOneUnlessASyncRuns() {
		Profile alice = AppRun.addProfile("alice", "secret1");
		Profile bob = AppRun.addProfile("bob", "secret2");
		MobiAudit app = unlocked("secret1");
		// Waits for bob's inbox so that the later check, that deactivating bob removes his inbox,
		// has an inbox to remove.
		AppRun.waitFor(() -> hasSurveys(bob));
		openProfiles(app);
		assertEquals("alice", ((TextView) row(app, 0).findViewById(R.id.profileListTitle)).getText().toString());
		assertEquals("bob", ((TextView) row(app, 1).findViewById(R.id.profileListTitle)).getText().toString());

		// The syncing flag is set directly around the click. While it is true, the switch only
		// shows SYNCING_WARNING, and bob stays active and checked.
		SyncManager.getInstance().syncing = true;
		row(app, 1).findViewById(R.id.status_switch).performClick();
		SyncManager.getInstance().syncing = false;
		assertNotNull(shown(app, "SYNCING_WARNING"));
		assertTrue(bob.getActive());
		assertTrue(((SwitchCompat) row(app, 1).findViewById(R.id.status_switch)).isChecked());

		// With no sync running, the same click deactivates bob and drops his inbox, while alice
		// stays active.
		row(app, 1).findViewById(R.id.status_switch).performClick();
		assertFalse(ProfileManager.getInstance().getProfileById(bob.getId()).getActive());
		assertNull(InboxManager.getInstance().getInbox(bob.getId()));
		assertTrue(ProfileManager.getInstance().getProfileById(alice.getId()).getActive());
	}

	@Test
	public void theDrawerMarksTheProfilesTheCertificationsAndMyPayApart() {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		NavigationView nav = (NavigationView) app.findViewById(R.id.nav_view);
		// For each drawer item the screen is idled, and that item must then be the drawer's
		// checked one.
		for (int item : new int[] {R.id.nav_profiles, R.id.nav_certifications, R.id.nav_my_pay}) {
			nav.getMenu().performIdentifierAction(item, 0);
			screen(app);
			assertEquals(item, nav.getCheckedItem().getItemId());
		}
	}

	@Test
	public void editingKeepsTheIdActiveFlagAndGeoPasswordAndDeletingRemovesTheProfileAfterItsConfirm() {
		Profile alice = AppRun.addProfile("alice", "secret1");
		// Kept so the test can show that an edit preserves the geo-tracking password set when the
		// profile was created.
		String geoPassword = alice.getGeoTrackingDBPassword();
		MobiAudit app = unlocked("secret1");
		openProfiles(app);
		ListView list = (ListView) app.findViewById(android.R.id.list);
		list.performItemClick(row(app, 0), 0, 0);
		assertTrue(screen(app) instanceof ProfileEditFragment);
		assertEquals("alice", text(app, R.id.profileEditUsername));
		assertEquals("secret1", text(app, R.id.profileEditPassword));

		// a cancelled delete, then save: the profile is saved, not deleted
		shadowOf(app).clickMenuItem(R.id.menu_delete);
		answer(app, "confirmDialog", AlertDialog.BUTTON_NEGATIVE);
		type(app, R.id.profileEditPassword, "secret9");
		shadowOf(app).clickMenuItem(R.id.menu_save);
		assertTrue(screen(app) instanceof ProfileListFragment);
		Profile saved = ProfileManager.getInstance().getProfileById(alice.getId());
		assertEquals("secret9", saved.getPassword());
		assertTrue(saved.getActive());
		assertEquals(geoPassword, saved.getGeoTrackingDBPassword());
		// Waits for the sync that the save starts before the profile is edited again.
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);

		// back to the server's password: the sync registers the push messages again
		((ListView) app.findViewById(android.R.id.list)).performItemClick(row(app, 0), 0, 0);
		assertTrue(screen(app) instanceof ProfileEditFragment);
		type(app, R.id.profileEditPassword, "secret1");
		shadowOf(app).clickMenuItem(R.id.menu_save);
		// The test server keeps a push.txt per user in its data folder. It appears after the
		// re-sync and is gone once the profile is deleted.
		File push = new File(AppRun.server().dataFolder(), "users/alice/push.txt");
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing && push.exists());

		// Set just before the delete, then expected to be the empty string afterwards, so deleting
		// the profile clears the override.
		SessionPrefs.getInstance().setLanguageOverride("de");
		((ListView) app.findViewById(android.R.id.list)).performItemClick(row(app, 0), 0, 0);
		assertTrue(screen(app) instanceof ProfileEditFragment);
		shadowOf(app).clickMenuItem(R.id.menu_delete);
		answer(app, "confirmDialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen(app) instanceof ProfileListFragment);
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
		assertEquals("", SessionPrefs.getInstance().getLanguageOverride());
		AppRun.waitFor(() -> !push.exists());
	}

	@Test
	public void theTourAddsTheDemoProfileSyncsItAndBlocksProfileChanges() {
		Profile alice = AppRun.addProfile("alice", "secret1");
		MobiAudit app = unlocked("secret1");
		// The tour deactivates alice and adds an active profile for demouser.
		app.findViewById(R.id.button_demo_tour).performClick();

		assertTrue(MobiAuditApplication.isTourMode());
		assertFalse(ProfileManager.getInstance().getProfileById(alice.getId()).getActive());
		Profile tour = ProfileManager.getInstance().getActiveProfiles().get(0);
		assertEquals("demouser", tour.getUsername());
		AppRun.waitFor(() -> hasSurveys(tour));

		openProfiles(app);
		// In tour mode the first row's switch is disabled. Deleting the second row shows the
		// dialog tagged dialog instead of confirmDialog, and both profiles remain.
		assertFalse(row(app, 0).findViewById(R.id.status_switch).isEnabled());
		ListView list = (ListView) app.findViewById(android.R.id.list);
		list.performItemClick(row(app, 1), 1, 1);
		assertTrue(screen(app) instanceof ProfileEditFragment);
		shadowOf(app).clickMenuItem(R.id.menu_delete);
		assertNull(shown(app, "confirmDialog"));
		assertNotNull(shown(app, "dialog"));
		assertEquals(2, ProfileManager.getInstance().getProfileCount());

		// the opportunities map loads nothing and says why
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_opportunities_map, 0);
		screen(app);
		assertEquals(View.VISIBLE, app.findViewById(R.id.oo_tour_mode_message).getVisibility());
	}

	@Test
	public void removingTheTourProfilesRemovesEachAndRestoresTheOthers() {
		Profile alice = AppRun.addProfile("alice", "secret1");
		Profile bob = AppRun.addProfile("bob", "secret2");
		ProfileManager pm = ProfileManager.getInstance();
		// bob is switched off before the tour is added. Removing the tour profiles must bring back
		// only the profiles that were active: alice returns active and bob stays inactive.
		pm.toggleActive(bob.getId());
		pm.addTourProfile();

		pm.removeTourProfiles();
		// A count of 2 means only the tour profile was removed.
		assertEquals(2, pm.getProfileCount());
		assertTrue(pm.getProfileById(alice.getId()).getActive());
		assertFalse(pm.getProfileById(bob.getId()).getActive());
		assertFalse(MobiAuditApplication.isTourMode());
	}
}
