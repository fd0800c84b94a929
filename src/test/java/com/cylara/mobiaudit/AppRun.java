/*
 * Test helpers that put the app's static state back in order between tests and drive activities
 * the way Android would. server() has to run before the Application starts, and reset() before
 * each test. launch, firstStart and next build activities from the manifest or from the intents
 * recorded by Robolectric, and returnResult carries a result back to the starter. settle and
 * waitFor run the main looper in a loop while background threads finish, so assertions see the
 * work they handed back.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app as Android does under Robolectric: the Application from the manifest (Robolectric makes it before
 * each test), then the launcher activity that the manifest names; and the stub audit server on this machine.
 */
public final class AppRun {
	/**
	 * One server for the whole JVM, shared by every test class.
	 */
	private static StubServer server;

	private AppRun() {
	}

	/**
	 * The stub server (started once for the JVM, on a copy of stubs/server/data), trusted by this JVM, with the
	 * app's fixed server addresses pointed at it. Call it from @BeforeClass, before the Application starts.
	 */
	public static StubServer server() {
		// Started only once; later calls reuse it but still set the addresses below.
		if (server == null) {
			try {
				server = new StubServer(new File("stubs/server/data")).start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			server.trustInThisJvm();
		}
		// Set on every call, so an Application made after a previous test still points at this
		// server.
		System.setProperty("mobiaudit.server", server.url());
		AppSettings.pointServersAt(server.url());
		return server;
	}

	/** Stores an active profile of the stub server's user, as the profile screens would. */
	public static Profile addProfile(String user, String password) {
		// Goes through server() so the profile's URL matches the running stub server.
		Profile p = new Profile(user, password, server().url(), true);
		p.setId(UUID.randomUUID().toString());
		ProfileManager.getInstance().addProfile(p);
		return p;
	}

	/**
	 * The app's singletons outlive a test (one JVM runs them all): waits for a running sync and removes the
	 * profiles, inboxes, inbox filters and open survey a test left. Call it from @Before (and @After).
	 */
	public static void reset() {
		// a sync ends within its test while that test's main looper runs; one whose end was posted to an earlier
		// test's looper never reports it
		long end = System.currentTimeMillis() + 10000;
		// waitFor(() -> true) runs the main looper once, letting a sync's posted end run; after 10
		// s of this the flag is forced off anyway.
		while (SyncManager.getInstance().syncing && System.currentTimeMillis() < end) {
			waitFor(() -> true);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		SyncManager.getInstance().syncing = false;
		// Queued work left by an earlier test would otherwise run in the next one.
		SyncManager.getInstance().pendingQueue.clear();
		// the same for the localization download that the Application starts
		Object updater = com.cylara.mobiaudit.localization.LocalizationUpdater.getInstance();
		long stop = System.currentTimeMillis() + 10000;
		// The field is private, hence the reflection; the same 10-second limit applies, and the
		// flag is cleared regardless afterwards.
		while (org.robolectric.util.ReflectionHelpers.<Boolean>getField(updater, "updating") && System.currentTimeMillis() < stop) {
			waitFor(() -> true);
		}
		org.robolectric.util.ReflectionHelpers.setField(updater, "updating", false);
		ProfileManager pm = ProfileManager.getInstance();
		// Iterates over a copy, because removeProfile changes the list being looped over.
		for (Profile p : new ArrayList<Profile>(pm.getProfiles())) {
			pm.removeProfile(p.getId());
		}
		InboxManager.reset();
		SurveyListManager.getInstance().getFilters().clear();
		SyncManager.getInstance().setActiveSurvey(null);
		// the app's singletons outlive a test in this JVM: their next use makes them anew, as a new process would
		for (Class<?> c : new Class<?>[] {SyncManager.class, com.cylara.mobiaudit.sync.SyncState.class, InboxManager.class,
				SurveyListManager.class, SessionPrefs.class}) {
			// Nulling each "instance" field makes the next getInstance build a fresh object.
			org.robolectric.util.ReflectionHelpers.setStaticField(c, "instance", null);
		}
		// the inbox list is static too: a row left from an earlier test holds a profile whose inbox isn't loaded
		org.robolectric.util.ReflectionHelpers.setStaticField(SurveyListManager.class, "visibleSurveys", new ArrayList<Survey>());
	}

	/**
	 * Waits until the app's background work is done: no AsyncTask runs (the loads of the inboxes and of the inbox
	 * list, the syncs) and the main looper has run what they handed back, on two checks in a row.
	 */
	public static void settle() {
		// A one-element array, because the lambda cannot reassign a local variable.
		int[] quietChecks = {0};
		waitFor(() -> {
			boolean quiet = asyncTasksIdle() && shadowOf(Looper.getMainLooper()).isIdle();
			quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
			// Any busy check resets the count, so work that starts between two looper runs is
			// still awaited.
			return quietChecks[0] > 1;
		});
	}

	/**
	 * True when each AsyncTask thread waits in its pool for work. The pool's own counts miss a task that a thread
	 * has been handed and not yet started, however long a loaded machine keeps it so: its stack shows it busy.
	 */
	private static boolean asyncTasksIdle() {
		// Only threads named "AsyncTask #" are checked; other threads never count as busy.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (!thread.getKey().getName().startsWith("AsyncTask #"))
				continue;
			boolean waiting = false;
			for (StackTraceElement frame : thread.getValue())
				waiting |= frame.getClassName().equals(java.util.concurrent.ThreadPoolExecutor.class.getName())
						&& frame.getMethodName().equals("getTask");
			if (!waiting)
				return false;
		}
		return true;
	}

	/**
	 * Starts the launcher (firstStart()) on a device whose office was chosen at an earlier start: the first office
	 * listed, unless the test chose one.
	 */
	public static <T extends Activity> ActivityController<T> launch() {
		// Without a saved office, getOffices() has to hold at least one entry, or get(0) throws.
		if (SessionPrefs.getInstance().getOffice() == null)
			SessionPrefs.getInstance().setOffice(SessionPrefs.getInstance().getOffices().get(0));
		return firstStart();
	}

	/** Starts the activity that the manifest gives as the launcher, with the intent Android sends it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> firstStart() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			// The launcher class is loaded by the name in the launch intent, so the test follows
			// whatever the manifest declares.
			Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(launcher, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that `from` started last, with its intent, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, as a launch would.
			return Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands an activity's result back to the one that started it for that result. */
	public static void returnResult(Activity from, Activity to) {
		// If `to` started an activity for a result, that intent is paired with the result;
		// otherwise from's own intent is used.
		Intent started = shadowOf(to).peekNextStartedActivityForResult() != null
				? shadowOf(to).getNextStartedActivityForResult().intent : from.getIntent();
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Runs the main looper and waits (up to 30 s) for background work until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// idle() runs everything already posted to the main looper before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives background threads time to progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
