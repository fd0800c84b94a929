/*
 * Checks the two ways the app can open. With nothing stored, the launcher finishes itself in
 * favour of the office chooser, and choosing the first office starts it again onto the empty
 * inbox. With an active profile, the lock screen comes first, and only the right password lets it
 * finish with a result that the test hands back to the app. The stub server is started once per
 * class, and AppRun.reset runs both before and after each test, so stored profiles and settings
 * never carry from one test to the next.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	@Before
	@After
	public void clean() {
		AppRun.reset();
	}

	@Test
	public void aFirstStartAsksForTheOfficeThenShowsTheEmptyInboxWithItsAddProfileButton() {
		MobiAudit first = AppRun.<MobiAudit>firstStart().get();
		// it makes way for the chooser, whose choice starts the app anew
		assertTrue(first.isFinishing());
		OfficeChooser chooser = AppRun.<OfficeChooser>next(first).get();
		// Nothing else is queued by the finishing launcher: the chooser is the one activity it
		// hands over to.
		assertEquals(null, shadowOf(first).getNextStartedActivity());
		ListView offices = (ListView) chooser.findViewById(android.R.id.list);
		// A null view with position and id 0 is enough for the list's item listener to take the
		// first office.
		offices.performItemClick(null, 0, 0);
		MobiAudit app = AppRun.<MobiAudit>next(chooser).get();

		assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.cylara.mobiaudit.inbox.InboxSurveysFragment);
		View add = app.findViewById(R.id.button_add_profile);
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.inbox_empty_message).getVisibility());
		// no lock screen, and no chooser again
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withAnActiveProfileTheLockScreenComesFirstAndTheRightPasswordOpensTheInbox() {
		AppRun.addProfile("alice", "secret1");
		MobiAudit app = AppRun.<MobiAudit>launch().get();

		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText("wrong");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// A wrong password leaves the lock screen open and unfinished, so the second try below
		// runs on the same activity.
		assertTrue(!lock.isFinishing());
		((EditText) lock.findViewById(R.id.password)).setText("secret1");
		lock.findViewById(R.id.buttonUnlock).performClick();

		assertTrue(lock.isFinishing());
		// The right password finishes the lock screen with result code 12; that same code is
		// passed to the app as is, after which the app shows a content fragment and keeps running.
		assertEquals(12, shadowOf(lock).getResultCode());
		shadowOf(app).receiveResult(lock.getIntent(), 12, null);
		assertNotNull(app.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertTrue(!app.isFinishing());
	}
}
