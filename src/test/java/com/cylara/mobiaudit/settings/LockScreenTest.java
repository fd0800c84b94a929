/*
 * Robolectric tests of the lock screen that MobiAudit starts when a profile exists. Ten wrong
 * passwords lock the profile, and after that only the server's check unlocks it. A server answer
 * that arrives while the screen is stopped is shown when it returns. Change user removes the
 * profile only when the server is reachable. Stop tracking marks the profile until the next
 * unlock, and a lock during an open survey warns and disables change user. The static helpers find
 * the lock screen the app started, submit a password and confirm a tagged dialog, and each test
 * hands the result back to MobiAudit through AppRun.returnResult.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lock screen from the app's start: local and server unlock, change user, the in-survey warning. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/**
	 * Runs before and after each test, so the es-MX override set by the server unlock in the first
	 * test does not reach later tests.
	 */
	@Before
	@After
	public void clean() {
		AppRun.reset();
		SessionPrefs.getInstance().setLanguageOverride(null);
	}

	/**
	 * Returns the activity that MobiAudit started next, which these tests use as the lock screen.
	 */
	static LockScreen lockOf(MobiAudit app) {
		return AppRun.<LockScreen>next(app).get();
	}

	/**
	 * Fills the password field and clicks unlock. When the unlock goes to the server the answer
	 * comes later, so callers wait on its effect.
	 */
	static void unlockWith(LockScreen lock, String password) {
		((EditText) lock.findViewById(R.id.password)).setText(password);
		lock.findViewById(R.id.buttonUnlock).performClick();
	}

	static void confirm(LockScreen lock, String tag) {
		// Idles the main looper first so that the dialog fragment shown by the preceding click is
		// committed and can be found by its tag; without this, d would be null.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment) lock.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theTenthWrongPasswordLocksTheProfileAndThenOnlyTheServerUnlocksIt() {
		Profile bob = AppRun.addProfile("bob", "secret2");
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = lockOf(app);
		// Nine wrong tries leave the profile unlocked with no error shown, and the tenth locks it,
		// so the limit is exactly ten.
		for (int i = 0; i < 9; i++) {
			unlockWith(lock, "wrong");
		}
		assertFalse(bob.isLocked());
		assertEquals(View.GONE, lock.findViewById(R.id.error_message_container).getVisibility());
		unlockWith(lock, "wrong");
		assertTrue(bob.isLocked());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.error_message_container).getVisibility());

		// the stored password no longer opens it: the server is asked, and refuses a wrong one
		unlockWith(lock, "wrong");
		// The server's refusal shows up as the message_error dialog fragment, and the lock screen
		// stays open.
		AppRun.waitFor(() -> lock.getSupportFragmentManager().findFragmentByTag("message_error") != null);
		assertFalse(lock.isFinishing());
		unlockWith(lock, "secret2");
		// With the right password the server unlocks the profile and the screen finishes.
		AppRun.waitFor(lock::isFinishing);

		assertEquals(12, shadowOf(lock).getResultCode());
		Profile unlocked = ProfileManager.getInstance().getActiveProfiles().get(0);
		assertEquals(bob.getId(), unlocked.getId());
		assertFalse(unlocked.isLocked());
		// The server unlock also sets the language override to es-MX, which clean resets.
		assertEquals("es-MX", SessionPrefs.getInstance().getLanguageOverride());
		// Delivers the lock screen's result to the waiting app, which stays open after a
		// successful unlock.
		AppRun.returnResult(lock, app);
		assertFalse(app.isFinishing());
	}

	@Test
	public void theServersAnswerAfterTheScreenWasLeftShowsWhenItComesBack() {
		// The profile is locked from the start, so the first attempt already goes to the server.
		AppRun.addProfile("bob", "secret2").setLocked(true);
		ActivityController<LockScreen> c = AppRun.next(AppRun.<MobiAudit>launch().get());
		unlockWith(c.get(), "wrong");
		// The screen is stopped with its state saved while the server's answer is pending. The
		// message_error fragment is still added, and after start and resume no loading dialog is
		// left behind.
		c.pause().saveInstanceState(new Bundle()).stop();
		AppRun.waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("message_error") != null);
		c.start().resume();
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING"));
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void changeUserAfterItsConfirmRemovesTheProfileWhenTheServerIsReachableAndOpensTheNewProfileForm() {
		AppRun.addProfile("alice", "secret1");
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = lockOf(app);
		// with the server out of reach the user stays
		String appServer = AppSettings.appServerUrl;
		AppSettings.appServerUrl = "https://127.0.0.1:1";
		try {
			lock.findViewById(R.id.buttonChangeUser).performClick();
			confirm(lock, "CONFIRM CHANGE USER");
			AppRun.waitFor(() -> lock.getSupportFragmentManager().findFragmentByTag("message_error") != null);
		} finally {
			// Restored in finally so that a failed wait cannot leave later tests pointed at the
			// unreachable address.
			AppSettings.appServerUrl = appServer;
		}
		// The failed server call kept the single profile and left the screen open.
		assertEquals(1, ProfileManager.getInstance().getProfileCount());
		assertFalse(lock.isFinishing());

		lock.findViewById(R.id.buttonChangeUser).performClick();
		confirm(lock, "CONFIRM CHANGE USER");
		// The same steps with the real server address remove the profile and finish the screen.
		AppRun.waitFor(lock::isFinishing);

		assertEquals(14, shadowOf(lock).getResultCode());
		assertEquals(0, ProfileManager.getInstance().getProfileCount());
		AppRun.returnResult(lock, app);
		// Back in the app, the new profile form opens with an empty username.
		assertTrue(ProfilesTest.screen(app) instanceof ProfileEditFragment);
		assertEquals("", ((EditText) app.findViewById(R.id.profileEditUsername)).getText().toString());
	}

	@Test
	public void stopTrackingFromTheLockScreenMenuMarksItsProfileAndClosesTheAppTillTheNextUnlock() {
		Profile alice = AppRun.addProfile("alice", "secret1");
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = lockOf(app);
		// The menu item sets its result at once, without a wait. It marks the profile as stopped,
		// and the app finishes when it receives that result.
		shadowOf(lock).clickMenuItem(R.id.menu_stop_tracking);
		assertEquals(15, shadowOf(lock).getResultCode());
		assertTrue(ProfileManager.getInstance().getProfileById(alice.getId()).isGeoTrackingIsStoped());
		AppRun.returnResult(lock, app);
		assertTrue(app.isFinishing());

		LockScreen again = lockOf(AppRun.<MobiAudit>launch().get());
		// A successful unlock clears the stopped flag again.
		unlockWith(again, "secret1");
		assertFalse(ProfileManager.getInstance().getProfileById(alice.getId()).isGeoTrackingIsStoped());
	}

	@Test
	public void afterAPauseDuringASurveyTheLockScreenWarnsAndKeepsTheUser() {
		AppRun.addProfile("alice", "secret1");
		ActivityController<MobiAudit> c = AppRun.launch();
		MobiAudit app = c.get();
		LockScreen lock = lockOf(app);
		unlockWith(lock, "secret1");
		AppRun.returnResult(lock, app);
		// Marks a survey as open while the app is unlocked, before the pause.
		SyncManager.getInstance().setActiveSurvey("survey");

		int timeout = MobiAuditApplication.timeoutMs;
		// The timeout is below zero only for this pause and resume, and the lock screen found next
		// comes from that resume. The finally block restores the timeout for other tests.
		MobiAuditApplication.timeoutMs = -1;
		try {
			c.pause().resume();
		} finally {
			MobiAuditApplication.timeoutMs = timeout;
		}
		LockScreen again = lockOf(app);
		// During a survey the warning shows and change user is disabled, but unlocking with the
		// right password still works.
		assertEquals(View.VISIBLE, again.findViewById(R.id.inSurveyWarning).getVisibility());
		assertFalse(again.findViewById(R.id.buttonChangeUser).isEnabled());
		unlockWith(again, "secret1");
		assertEquals(12, shadowOf(again).getResultCode());
	}
}
