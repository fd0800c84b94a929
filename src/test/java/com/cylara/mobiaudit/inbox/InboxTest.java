/*
 * Drives the inbox screens of the running app against the stub server. Stored inboxes are built
 * from JSON by survey() and store(), which write them through InboxManager and then reset it, so
 * the launched app reads them from storage as on a real start. unlocked() takes the app past the
 * lock screen and lets the sync at its start finish. Small helpers find the current content
 * fragment, its list, fresh row views and dialogs by tag, and give the main looper a pass through
 * AppRun.waitFor after each action. AppRun.reset runs before and after each test, so profiles,
 * files and singletons do not carry across.
 */
package com.cylara.mobiaudit.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.ErrorDialogFragment;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.EmptySupportedSwipeRefreshLayout;
import com.cylara.mobiaudit.settings.ProfileEditFragment;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The inbox screens from the app's start, with inboxes stored as InboxManager stores them. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	@Before
	@After
	public void clean() {
		AppRun.reset();
	}

	/** A survey as the server sends it, the given fields over plain defaults. */
	static JsonObject survey(String id, String... fields) {
		// The defaults are written first and the given fields after them; addProperty replaces an
		// existing key, so a field overrides its default. For example survey("1", "stat",
		// "complete") keeps name "Visit 1" and location "Street 1" but has stat "complete".
		JsonObject s = new JsonObject();
		String[] defaults = {"id", id, "protoid", "501", "name", "Visit " + id, "location", "Street " + id,
				"city", "Springfield", "locid", "L" + id, "MystClientName", "Acme", "MystClientID", "77", "stat", "new"};
		for (String[] kv : new String[][] {defaults, fields}) {
			// Arguments are read as key, value pairs; an odd count makes kv[i + 1] run past the
			// array and throw.
			for (int i = 0; i < kv.length; i += 2) {
				s.addProperty(kv[i], kv[i + 1]);
			}
		}
		return s;
	}

	/** An active profile (unknown to the server: its syncs fail) with its inbox stored as InboxManager stores it. */
	static Profile store(String user, JsonObject... surveys) {
		// Every profile stored here gets the same password, pw1, which unlocked() types into the
		// lock screen.
		Profile p = AppRun.addProfile(user, "pw1");
		JsonArray list = new JsonArray();
		for (JsonObject s : surveys) {
			list.add(s);
		}
		JsonObject json = new JsonObject();
		// Gson skips JSON keys that match no field of Inbox, so this key must be the one Inbox
		// reads or the stored inbox comes out empty.
		json.add("suvey", list);
		InboxManager im = InboxManager.getInstance();
		// The inbox goes into the in-memory map under the profile's id, and loaded is set before
		// saveInbox writes it.
		im.inboxes.put(p.getId(), new Gson().fromJson(json, Inbox.class));
		im.loaded = true;
		im.saveInbox(p.getId());
		// Resetting the singleton after the save means the launched app gets its inbox from what
		// was written, not from this map.
		InboxManager.reset();
		return p;
	}

	/** The app started and unlocked, its inbox loaded and the sync at its start done. */
	static MobiAudit unlocked(ActivityController<MobiAudit> c) {
		MobiAudit app = c.get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText("pw1");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// The lock screen's result has to be handed back explicitly; settle then lets the inbox
		// load and the start sync run to its end.
		AppRun.returnResult(lock, app);
		AppRun.settle();
		return app;
	}

	static ListView list(MobiAudit app) {
		// The cast throws ClassCastException when the content frame holds a screen that is not a
		// ListFragment.
		return ((ListFragment) screen(app)).getListView();
	}

	static Fragment screen(MobiAudit app) {
		return app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static View row(MobiAudit app, int position) {
		ListView l = list(app);
		// Passing no convertView builds a fresh row each time, so a row fetched after a change
		// shows the adapter's current data, not a view left on screen.
		return l.getAdapter().getView(position, null, l);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int shown(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	static void drawer(MobiAudit app, int item) {
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		// The condition is always true: only the main looper work that waitFor does on its way is
		// wanted, so the drawer's fragment change has run when this returns.
		AppRun.waitFor(() -> true);
	}

	static DialogFragment dialog(MobiAudit app, String tag) {
		// Dialog fragments are added by a fragment transaction, so the tag is polled for; the cast
		// throws if the tag names a fragment that is no dialog.
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) app.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void tap(MobiAudit app, int position) {
		// The freshly built row stands in for the clicked view, and the position doubles as the
		// item id.
		list(app).performItemClick(row(app, position), position, position);
		AppRun.waitFor(() -> true);
	}

	@Test
	public void theListShowsEachSurveyWithItsDateIconsPropertiesAndLogo() throws Exception {
		// Survey 1 is overdue, saved, has two warnings, a logo path and one custom property;
		// survey 2 is due far ahead; survey 3 has no due date.
		JsonObject overdueSurvey = survey("1", "dueUtc", "2020-01-15 17:00:00", "saved", "true", "warnings", "2",
				"LocationLogo", "/logos/acme.png");
		overdueSurvey.add("customProps", new Gson().fromJson("[{\"id\": \"1\", \"name\": \"Shift\", \"value\": \"Morning\"}]", JsonArray.class));
		Profile p = store("tester", overdueSurvey, survey("2", "dueUtc", "2099-01-15 17:00:00"), survey("3"));
		// the logo as the sync stores it
		File logo = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath()
				+ "inboxLogos/" + StringUtils.md5Hex(p.getUrl() + "/logos/acme.png"));
		// The logo file is named by the MD5 hex of the profile URL joined with the logo path,
		// under the app data folder on external storage; copying the stub server's image there
		// lets the row show it from disk.
		FileUtils.copyFile(new File("stubs/server/data/logos/acme.png"), logo);
		MobiAudit app = unlocked(AppRun.launch());

		// One row per stored survey, and here they keep their stored order, so row 0 is survey 1.
		assertEquals(3, list(app).getCount());
		View overdue = row(app, 0);
		assertEquals("Visit 1", text(overdue, R.id.surveyTitle));
		assertEquals("Street 1", text(overdue, R.id.surveyLocation));
		// An overdue due date is drawn in the accent colour, while a future one, checked on row 1,
		// uses the inbox title colour.
		assertEquals(app.getResources().getColor(R.color.color_accent), ((TextView) overdue.findViewById(R.id.surveyDueDate)).getCurrentTextColor());
		assertEquals(View.VISIBLE, shown(overdue, R.id.surveySaved));
		assertEquals(View.VISIBLE, shown(overdue, R.id.surveyWarningsIcon));
		assertEquals(View.GONE, shown(overdue, R.id.surveySynced));
		assertTrue(text(overdue, R.id.customProperties).contains("Morning"));
		// The profile line stays hidden while only one profile is active.
		assertEquals(View.GONE, shown(overdue, R.id.surveyProfile));
		assertTrue(((ImageView) overdue.findViewById(R.id.locationLogo)).getDrawable() instanceof BitmapDrawable);
		View due = row(app, 1);
		assertEquals(app.getResources().getColor(R.color.inbox_title), ((TextView) due.findViewById(R.id.surveyDueDate)).getCurrentTextColor());
		assertEquals(View.GONE, shown(due, R.id.surveySaved));
		assertEquals(View.GONE, shown(due, R.id.customProperties));
		// a recycled row keeps no due date of its last survey
		ListView l = list(app);
		// Survey 3 has no dueUtc, so building its row from the overdue row as convertView must
		// leave the date text empty.
		assertEquals("", text(l.getAdapter().getView(2, overdue, l), R.id.surveyDueDate));
		NavigationView nav = app.findViewById(R.id.nav_view);
		// The drawer's inbox item ends with the survey count in parentheses: three stored surveys
		// give "(3)".
		assertTrue(nav.getMenu().findItem(R.id.nav_inbox).getTitle().toString().endsWith("(3)"));
	}

	@Test
	public void theProfileLineShowsWhileSeveralProfilesAreActive() {
		store("tester", survey("1"));
		// Two active profiles with one survey each: the inbox merges them into two rows and shows
		// which profile each row belongs to.
		store("other", survey("2"));
		MobiAudit app = unlocked(AppRun.launch());
		assertEquals(2, list(app).getCount());
		assertEquals(View.VISIBLE, shown(row(app, 0), R.id.surveyProfile));

		drawer(app, R.id.nav_profiles);
		ListView profiles = ((ProfileListFragment) screen(app)).getListView();
		((SwitchCompat) profiles.getAdapter().getView(0, null, profiles).findViewById(R.id.status_switch)).setChecked(false);
		drawer(app, R.id.nav_inbox);
		AppRun.settle();
		assertEquals(1, list(app).getCount());
		assertEquals(View.GONE, shown(row(app, 0), R.id.surveyProfile));
	}

	@Test
	public void submitAndAcceptReachTheServerAndTheRowShowsTheSubmitting() {
		// Survey 1 is complete, so it can be submitted; survey 2 needs acceptance.
		store("tester", survey("1", "stat", "complete"), survey("2", "AcceptanceRequired", "1"));
		MobiAudit app = unlocked(AppRun.launch());
		View done = row(app, 0);
		// A completed survey offers Submit and no Accept; the acceptance survey below shows the
		// reverse.
		assertEquals(View.GONE, shown(done, R.id.surveyAccept));
		done.findViewById(R.id.surveySubmit).performClick();
		// The submitting flag is set as soon as Submit is clicked, before the server answers, and
		// the row is rebuilt from it: progress shown, Submit hidden.
		assertTrue(SurveyListManager.getInstance().getSurvey(0).submitting);
		assertEquals(View.VISIBLE, shown(row(app, 0), R.id.submittingProgress));
		assertEquals(View.GONE, shown(row(app, 0), R.id.surveySubmit));
		// Waiting for the "message" dialog waits for the server's answer; dismissing it lets the
		// check on the flag run after the submit has ended.
		dialog(app, "message").dismiss();
		// the server refuses this user: the submit ends and the message tells
		assertFalse(SurveyListManager.getInstance().getSurvey(0).submitting);

		View accept = row(app, 1);
		assertEquals(View.GONE, shown(accept, R.id.surveySubmit));
		accept.findViewById(R.id.surveyAccept).performClick();
		// Accept also goes to the server, and its refusal shows the same message dialog.
		assertTrue(dialog(app, "message").isAdded());
	}

	@Test
	public void theSyncItemAndThePullStartASync() {
		store("tester", survey("1"));
		MobiAudit app = unlocked(AppRun.launch());
		assertFalse(SyncManager.getInstance().syncing);
		// The toolbar's sync item starts the sync within the click, so the flag is already set on
		// the next line.
		shadowOf(app).clickMenuItem(R.id.menu_sync);
		assertTrue(SyncManager.getInstance().syncing);
		SwipeRefreshLayout swipe = app.findViewById(R.id.swipe_refresh);
		// Both the sync and the spinner must be over before the pull, so the next check sees
		// isRefreshing turn from false to true.
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing && !swipe.isRefreshing());

		long t = SystemClock.uptimeMillis();
		// A drag down the middle of the layout from y 10 to 640 in 60-pixel steps over 700 ms is
		// well past the distance that arms a refresh, so the release starts one.
		int x = swipe.getWidth() / 2;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 640; y += 60) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
		assertTrue(swipe.isRefreshing());
		// the spinner's move to its place ends in a draw (none under Robolectric), which calls the listener
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		assertTrue(SyncManager.getInstance().syncing);
	}

	@Test
	public void theEmptyInboxOpensTheProfileScreens() {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		// With no profile at all, the empty inbox explains why and offers only the add button; the
		// edit button stays hidden.
		assertEquals("There is no profile on this device yet. Add a profile to receive surveys.", text(app.getWindow().getDecorView(), R.id.inbox_empty_message));
		assertEquals(View.GONE, app.findViewById(R.id.button_edit_profiles).getVisibility());
		app.findViewById(R.id.button_add_profile).performClick();
		AppRun.waitFor(() -> screen(app) instanceof ProfileEditFragment);

		// The profile is added straight through ProfileManager rather than through the edit
		// screen; reopening the inbox then swaps the add button for the edit one.
		ProfileManager.getInstance().addProfile(new Profile("tester", "pw1", "https://127.0.0.1", false));
		drawer(app, R.id.nav_inbox);
		assertEquals(View.GONE, app.findViewById(R.id.button_add_profile).getVisibility());
		app.findViewById(R.id.button_edit_profiles).performClick();
		AppRun.waitFor(() -> screen(app) instanceof ProfileListFragment);
	}

	@Test
	public void theBannersShowTheSyncErrorsOfferSubmittingAllAndResolveTheVersionConflict() {
		store("tester", survey("1", "stat", "complete"), survey("2", "stat", "complete"));
		MobiAudit app = unlocked(AppRun.launch());
		// the sync at the start failed: this user is unknown to the server
		assertEquals(View.VISIBLE, app.findViewById(R.id.messageSyncErrors).getVisibility());
		app.findViewById(R.id.messageSyncErrorsButton).performClick();
		// The errors button opens the errors dialog under the tag "ErrorsDialog"; it is fetched a
		// second time to dismiss it.
		assertTrue(dialog(app, "ErrorsDialog") instanceof ErrorDialogFragment);
		dialog(app, "ErrorsDialog").dismiss();

		View submitAll = app.findViewById(R.id.messageSubmitAll);
		assertEquals(View.VISIBLE, submitAll.getVisibility());
		app.findViewById(R.id.messageSubmitAllButton).performClick();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// The offer counts the completed surveys: both stored surveys are complete, so it asks
		// about 2.
		assertEquals("Submit all 2 completed surveys now?", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the server refuses this user's surveys
		dialog(app, "message").dismiss();
		// The hide button removes the submit-all banner without submitting anything.
		app.findViewById(R.id.messageSubmitAllButtonHide).performClick();
		assertEquals(View.GONE, submitAll.getVisibility());

		// the server says the app is out of date (as the sync hands it on)
		app.showVersionCheckResult("update", "Please update MobiAudit.");
		// The conflict banner shows after posted work runs, so it is polled for rather than
		// checked at once.
		AppRun.waitFor(() -> app.findViewById(R.id.messageVersionConflict).getVisibility() == View.VISIBLE);
		app.findViewById(R.id.messageVersionConflictButton).performClick();
		AlertDialog resolve = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please update MobiAudit.", ((TextView) resolve.findViewById(android.R.id.message)).getText().toString());
		// The positive button of the resolve dialog sends the user to the store page for this
		// app's package, started as the next activity.
		resolve.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void theSyncErrorsDialogRestoredInANewProcessClosesInsteadOfCrashing() {
		store("tester", survey("1"));
		ActivityController<MobiAudit> c = AppRun.launch();
		unlocked(c).findViewById(R.id.messageSyncErrorsButton).performClick();
		dialog(c.get(), "ErrorsDialog");
		// a new process starts with the static fields empty
		ErrorDialogFragment.errorsByCategory = null;
		// recreate destroys the activity and builds it again from its saved state, which restores
		// the dialog fragment; with the static errors cleared, the restored dialog must remove
		// itself instead of using them.
		MobiAudit again = c.recreate().get();
		AppRun.waitFor(() -> true);
		assertNull(again.getSupportFragmentManager().findFragmentByTag("ErrorsDialog"));
	}

	@Test
	public void theFilterNarrowsTheListByItsSectionsKeepsItOverARestartAndClears() {
		store("tester", survey("1", "city", "Springfield", "location", "Main Street"),
				survey("2", "city", "Springfield", "location", "Harbour Road"), survey("3", "city", "Capital City"));
		ActivityController<MobiAudit> c = AppRun.launch();
		MobiAudit app = unlocked(c);
		// badgeCountView only exists once the toolbar menu has been built, so it is polled for
		// before its parent is used.
		AppRun.waitFor(() -> app.badgeCountView != null);
		((View) app.badgeCountView.getParent()).findViewById(R.id.buttonFilters).performClick();
		AppRun.waitFor(() -> screen(app) instanceof com.cylara.mobiaudit.FilterFragment);
		ListView filters = ((com.cylara.mobiaudit.FilterFragment) screen(app)).getListView();
		// 2 cities, 3 locations and 3 names, each section sorted
		assertEquals(8, filters.getAdapter().getCount());
		// Each section is sorted: cities give Capital City then Springfield at 0 and 1, and
		// locations give Harbour Road, Main Street and Street 3 at 2, 3 and 4.
		View springfield = filters.getAdapter().getView(1, null, filters);
		assertEquals("Springfield", text(springfield, R.id.filterItemText));
		filters.performItemClick(springfield, 1, 1);
		// Position 3 is Main Street; with Springfield and Main Street chosen, only survey 1
		// matches both.
		filters.performItemClick(filters.getAdapter().getView(3, null, filters), 3, 3);
		shadowOf(app).clickMenuItem(R.id.menu_apply);
		AppRun.settle();
		assertEquals(1, list(app).getCount());
		assertEquals("Main Street", ((Survey) list(app).getAdapter().getItem(0)).getLocation());
		// The badge counts the chosen filter items, two here, not the surveys left in the list.
		AppRun.waitFor(() -> app.badgeCountView != null && "2".equals(app.badgeCountView.getText().toString()));

		// After the activity is recreated, the filter is still applied: the badge still reads 2
		// and the list still has one row.
		MobiAudit again = c.recreate().get();
		AppRun.waitFor(() -> again.badgeCountView != null && again.badgeCountView.getVisibility() == View.VISIBLE);
		assertEquals("2", again.badgeCountView.getText().toString());
		assertEquals(1, list(again).getCount());

		((View) again.badgeCountView.getParent()).findViewById(R.id.buttonFilters).performClick();
		AppRun.waitFor(() -> screen(again) instanceof com.cylara.mobiaudit.FilterFragment);
		// Back from the filter screen returns to the survey list and leaves the filter as it was.
		again.onBackPressed();
		AppRun.waitFor(() -> screen(again) instanceof InboxSurveysFragment);
		((View) again.badgeCountView.getParent()).findViewById(R.id.buttonFilters).performClick();
		AppRun.waitFor(() -> screen(again) instanceof com.cylara.mobiaudit.FilterFragment);
		// Clear drops every chosen item: all three surveys come back and the badge is hidden.
		shadowOf(again).clickMenuItem(R.id.menu_clear);
		AppRun.settle();
		assertEquals(3, list(again).getCount());
		AppRun.waitFor(() -> again.badgeCountView.getVisibility() == View.GONE);
	}

	@Test
	public void aTapOpensTheStartDialogWhoseStartAndPracticeStartTheSurvey() {
		// Survey 3 is a template whose start lies ahead; the list puts it first, so survey 1 is at
		// position 1 and survey 2, which allows practice, at 2.
		Profile p = store("tester", survey("1"), survey("2", "AllowPracticeMode", "1"),
				survey("3", "IsTemplate", "1", "startUtc", "2099-01-01 08:00:00"));
		MobiAudit app = unlocked(AppRun.launch());
		tap(app, 1);
		View start = dialog(app, "START_SURVEY_DIALOG").getView();
		// The location line joins locid and location with " - ".
		assertEquals("L1 - Street 1", text(start, R.id.surveyLocation));
		// A survey without practice mode keeps the practice button's space but hides it, INVISIBLE
		// rather than GONE.
		assertEquals(View.INVISIBLE, shown(start, R.id.buttonPractice));
		start.findViewById(R.id.buttonStart).performClick();
		Intent survey = shadowOf(app).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("1", survey.getStringExtra("EXTRAKEY_SURVEY_ID"));
		assertFalse(survey.getBooleanExtra("EXTRAKEY_PRACTICE", true));
		// The survey activity's result, 14, is handed back by hand, and settle lets the inbox
		// refresh before the next tap.
		shadowOf(app).receiveResult(survey, 14, null);
		AppRun.settle();

		tap(app, 2);
		dialog(app, "START_SURVEY_DIALOG").getView().findViewById(R.id.buttonPractice).performClick();
		((AlertDialog) dialog(app, "CONFIRM_PRACTICE").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		Intent practice = shadowOf(app).getNextStartedActivity();
		// a copy of the survey, in the inbox
		Survey copy = InboxManager.getInstance().getInbox(p.getId()).getSurveyById(practice.getStringExtra("EXTRAKEY_SURVEY_ID"));
		// Practice runs on a copy with a new id, added to the same profile's inbox, and the
		// original survey 2 stays as it was.
		assertTrue(copy.isPractice() && !"2".equals(copy.getId()));
		assertTrue(practice.getBooleanExtra("EXTRAKEY_PRACTICE", false));
		shadowOf(app).receiveResult(practice, 3455, null);
		AppRun.settle();

		// the template comes first in the list; its start date is still to come
		tap(app, 0);
		View future = dialog(app, "START_SURVEY_DIALOG").getView();
		// While the start date lies ahead the start button is disabled, and a separate dialog
		// about the future date is added as well.
		assertFalse(future.findViewById(R.id.buttonStart).isEnabled());
		assertTrue(dialog(app, "SURVEY_START_DATE_FUTURE").isAdded());
		future.findViewById(R.id.buttonCancel).performClick();
		// Cancel closes the start dialog; it leaves the fragment manager through a transaction,
		// hence the wait.
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG") == null);
	}

	@Test
	public void aSurveyThatNeedsACertificationShowsTheWarningInsteadOfTheDialog() {
		store("tester", survey("1", "CertificationRequired", "1"));
		MobiAudit app = unlocked(AppRun.launch());
		tap(app, 0);
		// Only the certification warning is shown; the start dialog is never added.
		assertTrue(dialog(app, "SURVEY_CERTIFICATION_WARNING").isAdded());
		assertNull(app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG"));
	}

	@Test
	public void theClientsLevelsNarrowTheInboxWithBreadcrumbsAndBackGoesUp() {
		// Four surveys belong to one client at two locations, with survey 3 on another protoid,
		// and survey 5 to another client, so each level below has two entries.
		store("tester", survey("1", "locid", "L1", "location", "Main Street"),
				survey("2", "locid", "L1", "location", "Main Street"),
				survey("3", "locid", "L1", "location", "Main Street", "protoid", "502"),
				survey("4", "locid", "L2", "location", "Harbour Road"),
				survey("5", "MystClientName", "Globex", "MystClientID", "78"));
		MobiAudit app = unlocked(AppRun.launch());
		NavigationView nav = app.findViewById(R.id.nav_view);
		shadowOf(app).clickMenuItem(R.id.menu_projects);
		AppRun.waitFor(() -> screen(app) instanceof InboxProjectsFragment);
		// The projects screen lists the two clients, and no breadcrumbs show at the top level.
		assertEquals(2, list(app).getCount());
		assertEquals("Acme", text(row(app, 0), R.id.projectTitle));
		assertEquals(View.GONE, app.findViewById(R.id.breadcrumbs_area).getVisibility());
		// The drawer's inbox count follows the level being shown, two entries here rather than
		// five surveys.
		AppRun.waitFor(() -> nav.getMenu().findItem(R.id.nav_inbox).getTitle().toString().endsWith("(2)"));

		tap(app, 0);
		// Within the first client, the two locations L1 and L2 are listed, and the breadcrumb
		// names the client.
		assertEquals(2, list(app).getCount());
		assertEquals("Acme", text(app.getWindow().getDecorView(), R.id.breadcrumbs_text1));
		assertEquals("L1", text(row(app, 0), R.id.projectTitle));
		tap(app, 0);
		// Within L1 there are two groups, split by protoid 501 and 502.
		assertEquals(2, list(app).getCount());
		assertEquals(View.VISIBLE, app.findViewById(R.id.breadcrumbs_sep1).getVisibility());
		tap(app, 0);
		// The protoid 501 group holds surveys 1 and 2.
		assertEquals(2, list(app).getCount());
		assertEquals("Visit 1", text(app.getWindow().getDecorView(), R.id.breadcrumbs_text3));
		AppRun.waitFor(() -> nav.getMenu().findItem(R.id.nav_inbox).getTitle().toString().endsWith("(2)"));

		// Each Back goes up one level and hides the breadcrumb of the level left.
		app.onBackPressed();
		AppRun.waitFor(() -> app.findViewById(R.id.breadcrumbs_text3).getVisibility() == View.GONE);
		assertEquals(2, list(app).getCount());
		app.onBackPressed();
		app.onBackPressed();
		AppRun.waitFor(() -> list(app).getCount() == 2 && app.findViewById(R.id.breadcrumbs_area).getVisibility() == View.GONE);
		app.onBackPressed();
		// The fourth Back leaves the projects screen for the plain survey list, which after
		// settling shows all five surveys again.
		AppRun.waitFor(() -> screen(app) instanceof InboxSurveysFragment);
		AppRun.settle();
		assertEquals(5, list(app).getCount());
	}

	@Test
	public void thePullIsAllowedWithoutAList() {
		EmptySupportedSwipeRefreshLayout pull = new EmptySupportedSwipeRefreshLayout(RuntimeEnvironment.getApplication());
		pull.addView(new View(RuntimeEnvironment.getApplication()));
		pull.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// With a plain View as its only child and nothing scrolled, canChildScrollUp is false, so
		// the pull may start even without a list.
		assertFalse(pull.canChildScrollUp());
	}
}
