/*
 * Drives the opportunities screens against the stub server: a map with clustered markers, the list
 * behind a cluster tap, the summary web page, the apply activity, and the geofencing service with
 * its notification. unlocked() stores a profile, launches and unlocks the app, and keeps the
 * ActivityController in a static field so tests can pause, stop and restart it. Helpers move
 * through the drawer, wait for OpportunityManager to finish its loads, project a LatLng to screen
 * pixels for taps, and feed GPS fixes through the shadow LocationManager. clean() resets the
 * singletons and the map fragment's static camera and map type before and after every test.
 */
package com.cylara.mobiaudit.opportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.GeoUtils;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

/** The opportunities (map, list, summary, applying) from the app's start, with alice's opportunities on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OpportunitiesTest {
	static final LatLng COFFEE = new LatLng(38.89, -77.009);
	static final LatLng DINER = new LatLng(39.7817, -89.6501);

	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/** The singletons and statics outlive a test: each starts as a new process would. */
	@Before
	@After
	public void clean() throws Exception {
		AppRun.reset();
		OpportunityManager.resetInstance();
		// Marking the geofencing prompt as already shown keeps it off the map in every test except
		// the one that sets it back to false.
		MobiAuditApplication.geofencingDialogShown = true;
		// The map fragment's static fields are reached by reflection with setAccessible: the
		// camera goes back to null and the map type to -1.
		for (String f : new String[] {"lastCameraPosition", "lastMapType"}) {
			Field field = OpportunitiesMapFragment.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, f.equals("lastMapType") ? (Object) (-1) : null);
		}
	}

	/**
	 * Set by each unlocked() call, which replaces the previous controller; tests use it to pause,
	 * stop, restart and resume the app around another activity.
	 */
	static ActivityController<MobiAudit> controller;

	/** alice's profile stored, the app started and unlocked. */
	static MobiAudit unlocked() {
		AppRun.addProfile("alice", "secret1");
		controller = AppRun.<MobiAudit>launch();
		MobiAudit app = controller.get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText("secret1");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// The lock screen's result is handed back by hand; unlike InboxTest, nothing waits here
		// for the start sync.
		AppRun.returnResult(lock, app);
		return app;
	}

	/** A GPS fix as LocationManager reports it, a few seconds after the last (the app asks for one every 3 s). */
	public static void fix(double lat, double lng, float accuracy) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Both clock stamps are set because a Location without a time and an elapsed-realtime
		// stamp counts as incomplete on current Android.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The main looper's clock is advanced 4 seconds before the fix is delivered, so it arrives
		// a few seconds after the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		shadowOf(lm).simulateLocation(l);
		AppRun.waitFor(() -> true);
	}

	static void drawer(MobiAudit app, int item) {
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		AppRun.waitFor(() -> true);
	}

	static Fragment screen(MobiAudit app) {
		return app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The map from the drawer, its opportunities loaded. */
	static OpportunitiesMapFragment map(MobiAudit app) {
		drawer(app, R.id.nav_opportunities_map);
		// The map counts as ready once OpportunityManager has no running tasks and the map reports
		// a camera position; only then is the fragment returned.
		AppRun.waitFor(() -> !OpportunityManager.getInstance().hasRunningTasks() && mapOf(app).getMap().getCameraPosition() != null);
		return (OpportunitiesMapFragment) screen(app);
	}

	static SupportMapFragment mapOf(MobiAudit app) {
		return (SupportMapFragment) screen(app).getChildFragmentManager().findFragmentById(R.id.map_container);
	}

	/** A tap on the map where the position shows; true when a marker took it. */
	static boolean tap(MobiAudit app, LatLng at) {
		AppRun.waitFor(() -> true);
		View v = mapOf(app).getView();
		// The point is projected with the map's current camera, so a tap aims at where the
		// position shows now, not where it showed when the test began.
		Point p = mapOf(app).getMap().getProjection().toScreenLocation(at);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A down and an up at the same time and place make a click; true comes back only when the
		// screen changed to the opportunities list.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
		AppRun.waitFor(() -> true);
		return screen(app) instanceof OpportunitiesFragment;
	}

	/** The list of the coffee shop's marker group, from the map. */
	static ListView list(MobiAudit app) {
		map(app);
		// The tap is retried until a marker takes it, because markers may still be appearing when
		// the map first reports ready.
		AppRun.waitFor(() -> tap(app, COFFEE));
		return ((OpportunitiesFragment) screen(app)).getListView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theMapShowsTheOpportunitiesNearTheCameraInClustersAndReloadsFarAway() {
		MobiAudit app = unlocked();
		OpportunitiesMapFragment map = map(app);
		GoogleMap gm = mapOf(app).getMap();
		// the fallback camera (no fix, nothing saved): Washington at zoom 11.4, the two shops one cluster, Baltimore's
		// hotel and the job without a place (no marker) loaded too
		assertEquals(38.88972, gm.getCameraPosition().target.latitude, 1e-4);
		assertEquals(View.GONE, map.getView().findViewById(R.id.zoomin).getVisibility());
		// The first load holds four rows, counting the one with no place, which gets no marker.
		assertEquals(4, OpportunityManager.getInstance().getAllRows().size());
		AppRun.waitFor(() -> tap(app, COFFEE));
		// The current rows are those of the tapped cluster: the two shops.
		assertEquals(2, OpportunityManager.getInstance().getCurrentRows().size());

		app.onBackPressed();
		// the map shown again from the back stack has one map fragment, not the old one beside a new one
		AppRun.waitFor(() -> screen(app) instanceof OpportunitiesMapFragment);
		assertEquals(1, screen(app).getChildFragmentManager().getFragments().size());
		map = map(app);
		// zoomed out: the hint, no markers
		gm = mapOf(app).getMap();
		// At zoom 9 markers are not shown: the zoom-in hint appears and a tap at the same spot
		// opens nothing.
		gm.moveCamera(CameraUpdateFactory.newLatLngZoom(COFFEE, 9));
		AppRun.waitFor(() -> true);
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.zoomin).getVisibility());
		assertTrue(!tap(app, COFFEE));
		// more than 75 miles away and zoomed in: the diner is loaded, the loading item shows meanwhile
		gm.moveCamera(CameraUpdateFactory.newLatLngZoom(DINER, 12));
		// The loading indicator is the action view of a toolbar menu item.
		View loading = app.getToolbar().getMenu().findItem(R.id.menu_oppos_loading).getActionView();
		// Running just one main looper task runs the camera change and shows the loading item
		// before the far load can finish.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, loading.getVisibility());
		// After the far load the manager holds two rows, so the new area's rows replace the four
		// loaded before instead of adding to them.
		AppRun.waitFor(() -> OpportunityManager.getInstance().getAllRows().size() == 2 && !OpportunityManager.getInstance().hasRunningTasks());
		assertEquals(View.GONE, loading.getVisibility());
		AppRun.waitFor(() -> tap(app, DINER));
		assertEquals("Diner visit", OpportunityManager.getInstance().getCurrentRows().get(0).getTitle());
	}

	@Test
	public void theCameraAndTheSatelliteMapTypeAreKept() {
		MobiAudit app = unlocked();
		map(app);
		shadowOf(app).clickMenuItem(R.id.menu_toggle_satellite);
		// The satellite toggle switches the map to the hybrid type, and a second toggle brings
		// back the normal type.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(app).getMap().getMapType());
		mapOf(app).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(DINER, 12));
		AppRun.waitFor(() -> !OpportunityManager.getInstance().hasRunningTasks());
		drawer(app, R.id.nav_inbox);
		// Leaving the map writes the camera target to the GEO_LOCATION_PREFERENCES_FILE
		// preferences as a float under LAT, hence the float cast in the comparison.
		assertEquals((float) DINER.latitude, app.getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", 0).getFloat("LAT", 0), 1e-4);

		map(app);
		// Opened again from the drawer, the map gets back both the hybrid type and the last camera
		// position.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(app).getMap().getMapType());
		assertEquals(DINER.longitude, mapOf(app).getMap().getCameraPosition().target.longitude, 1e-4);
		shadowOf(app).clickMenuItem(R.id.menu_toggle_satellite);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapOf(app).getMap().getMapType());
	}

	@Test
	public void theMapsPromptTurnsGeofencingOnAndTheServiceStarts() {
		MobiAuditApplication.geofencingDialogShown = false;
		MobiAudit app = unlocked();
		map(app);
		DialogFragment prompt = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("geofencingDialog");
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		// Accepting the prompt stores "on" in the default preferences and starts
		// GeoFencingService.
		assertEquals("on", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_oo_geofencing", null));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GeoFencingService.class.getName(), started.getComponent().getClassName());

		// once per process
		drawer(app, R.id.nav_inbox);
		// With the setting turned off first, the prompt's absence on the next map cannot be put
		// down to geofencing already being on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
		map(app);
		assertEquals(null, app.getSupportFragmentManager().findFragmentByTag("geofencingDialog"));
	}

	@Test
	public void theListShowsEachOpportunityWithItsDistanceFromTheFixAndLogoAndATapOpensTheSummary() {
		MobiAudit app = unlocked();
		LatLng here = new LatLng(38.95, -77.05);
		// The fix is given before the list is opened, so each row's distance is measured from it.
		fix(here.latitude, here.longitude, 10);
		ListView list = list(app);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		MailboxRow coffee = (MailboxRow) list.getAdapter().getItem(0);
		assertEquals("Coffee shop visit", text(row, R.id.title));
		assertEquals("Bean There", text(row, R.id.surveyName));
		assertEquals("Washington", text(row, R.id.location));
		// The expected distance comes from GeoUtils.distanceBetween, formatted with the default
		// locale to two decimals, the same way the row text is built.
		assertTrue(text(row, R.id.distance), text(row, R.id.distance).endsWith(
				String.format(Locale.getDefault(), " %1$.2f (mi)", GeoUtils.distanceBetween(here, COFFEE))));
		assertTrue(text(row, R.id.pay).endsWith(" 25.00 USD"));
		assertTrue(text(row, R.id.duedate).endsWith(" " + DateUtils.formatDate(DateUtils.parseDate("2027-01-20"))));
		assertTrue(text(row, R.id.profile).startsWith("alice ("));
		// the logo, downloaded with GetThumbnail.asp, replaces the placeholder
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		// The placeholder is drawn with CENTER scaling, so any other scale type means the
		// downloaded logo has replaced it.
		AppRun.waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.locationLogo)).getScaleType() != ImageView.ScaleType.CENTER);

		row.performClick();
		AppRun.waitFor(() -> screen(app) instanceof OpportunitySummaryFragment);
		// Tapping a row stores its MailboxRow in MobiAuditApplication.currentMailbox before the
		// summary screen opens.
		assertEquals(coffee, MobiAuditApplication.currentMailbox);
	}

	@Test
	public void theSummaryPageGetsTheSummaryAndASuccessfulApplyMarksTheRowAndSyncs() {
		MobiAudit app = unlocked();
		assertTrue(summary(app, list(app)).contains("<Title>Coffee shop visit</Title>"));
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		// The last progress object is kept, so a later sync can be told apart even if it has
		// already finished when checked.
		Object synced = SyncManager.getInstance().getLastProgress();
		screen(app).getView().findViewById(R.id.buttonApply).performClick();
		// Peeking leaves the started intent queued, so AppRun.next can still bring up the
		// ApplyActivity from it.
		Intent apply = shadowOf(app).peekNextStartedActivityForResult().intent;
		assertEquals("9001", apply.getStringExtra("EXTRAKEY_INSTANCE_ID"));
		ApplyActivity applying = AppRun.<ApplyActivity>next(app).get();
		// The app is paused and stopped while ApplyActivity is in front, as Android would do with
		// the activity behind it.
		controller.pause().stop();
		AppRun.waitFor(() -> shadowOf(applying.webView).getJavascriptInterface("MobiAuditApply") != null);
		((ApplyActivityJSStuff) shadowOf(applying.webView).getJavascriptInterface("MobiAuditApply")).success();
		assertTrue(applying.isFinishing());
		// The result goes back to the app by hand before it is restarted and resumed, the order
		// Android uses when returning to an activity.
		shadowOf(app).receiveResult(apply, shadowOf(applying).getResultCode(), shadowOf(applying).getResultIntent());
		controller.restart().resume();
		AppRun.waitFor(() -> screen(app) instanceof OpportunitiesFragment);
		assertTrue(MobiAuditApplication.currentMailbox.getApplyed());
		// A successful apply starts a sync: either one is still running or a new progress object
		// has replaced the saved one.
		assertTrue(SyncManager.getInstance().syncing || SyncManager.getInstance().getLastProgress() != synced);
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		// the summary made way for the list it was opened from: Back goes to the map
		app.onBackPressed();
		AppRun.waitFor(() -> screen(app) instanceof OpportunitiesMapFragment);
	}

	@Test
	public void applyingLoadsTheServersPageWithTheAliasAndEndsWithThePagesResult() throws Exception {
		MobiAudit app = unlocked();
		Profile alice = ProfileManager.getInstance().getActiveProfiles().get(0);
		ApplyActivity applying = apply(app, alice);
		// The page URL is built from the profile's server URL, the instance id from the intent and
		// the profile's identity alias.
		assertEquals(alice.getUrl() + "/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=9002&IdentityAlias=ALIAS-ALICE",
				shadowOf(applying.webView).getLastLoadedUrl());
		// links within the profile's server stay in the page, others open outside
		WebViewClient client = shadowOf(applying.webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(applying.webView, alice.getUrl() + "/mobiaudit/terms.asp"));
		assertTrue(client.shouldOverrideUrlLoading(applying.webView, "https://vendor.example/"));
		// The outside link is handed on as a new activity whose data is that URI.
		assertEquals(Uri.parse("https://vendor.example/"), shadowOf(applying).getNextStartedActivity().getData());
		ApplyActivityJSStuff page = (ApplyActivityJSStuff) shadowOf(applying.webView).getJavascriptInterface("MobiAuditApply");
		page.close();
		// close() ends with RESULT_OK and no result intent, whereas fail() below returns an intent
		// with EXTRAKEY_SUCCESS false.
		assertEquals(Activity.RESULT_OK, shadowOf(applying).getResultCode());
		assertEquals(null, shadowOf(applying).getResultIntent());

		applying = apply(app, alice);
		((ApplyActivityJSStuff) shadowOf(applying.webView).getJavascriptInterface("MobiAuditApply")).fail();
		assertEquals(false, shadowOf(applying).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));
		// a failure with a message, called from the page's script thread: the message, then the result
		ApplyActivity failing = apply(app, alice);
		// The bridge is called from a thread of its own, as a page's script call would be; the
		// message dialog is then shown on the main thread, hence the wait after join.
		Thread script = new Thread(() -> ((ApplyActivityJSStuff) shadowOf(failing.webView).getJavascriptInterface("MobiAuditApply")).fail("{\"message\":\"Closed\"}"));
		script.start();
		script.join();
		// ProgressDialog is itself an AlertDialog, so the loading spinner must be ruled out to
		// find the message dialog.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Dismissing the message is what finishes the activity with its failure result.
		AppRun.waitFor(failing::isFinishing);
		assertEquals(false, shadowOf(failing).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));

		// a download goes to the download manager, a video to the player
		applying = apply(app, alice);
		shadowOf(applying.webView).getDownloadListener().onDownloadStart(alice.getUrl() + "/files/terms.pdf", "", "", "application/pdf", 10);
		// A PDF download is queued with the system download manager, counted by its shadow, while
		// the video below starts the player activity instead.
		assertEquals(1, shadowOf((DownloadManager) applying.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		shadowOf(applying.webView).getDownloadListener().onDownloadStart(alice.getUrl() + "/files/intro.mp4", "", "", "video/mp4", 10);
		assertEquals(VideoPlayerActivity.class.getName(),
				shadowOf(applying).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void geofencingNotifiesTheNearestOpportunityAndItsTapOpensTheMapThere() throws Exception {
		MobiAudit app = unlocked();
		map(app);
		drawer(app, R.id.nav_inbox);
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("pref_oo_geofencing", "on").commit();
		// Turning the preference on started the service; its intent is used to build and start a
		// real service instance.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		GeoFencingService service =
				Robolectric.buildService(GeoFencingService.class, start).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		AppRun.waitFor(() -> true);

		fix(38.895, -77.01, 20);
		// The fix is close to the coffee shop, so the service posts its notification under id
		// 12352, the id watched below.
		AppRun.waitFor(() -> shadowOf(nm).getNotification(12352) != null);
		Notification found = shadowOf(nm).getNotification(12352);
		// the service's own notification keeps its plain intent
		assertTrue(!shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().hasExtra("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123"));
		assertTrue(shadowOf(found).getContentText().toString().startsWith("Bean There"));
		// dismissed, then far away: cancelled
		found.deleteIntent.send();
		AppRun.waitFor(() -> GeoFencingService.notificationDeleted);
		// 25 s later (the service checks at most that often; its clock is the system's)
		Field checked = service.getClass().getDeclaredField("lastCheckTime");
		checked.setAccessible(true);
		// The service's last check time is moved back 26 seconds by reflection, and the looper
		// clock advanced by the same, so the next fix is past the 25-second limit on both clocks.
		checked.set(service, System.currentTimeMillis() - 26000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		// Far from every opportunity, the fix makes the service cancel the notification.
		fix(39.1, -77.5, 20);
		assertEquals(null, shadowOf(nm).getNotification(12352));

		// the tap opens the map at the opportunity
		Intent tap = shadowOf(found.contentIntent).getSavedIntent();
		// The notification's tap intent, given to a fresh MobiAudit, opens the map centred on the
		// opportunity at zoom 14.
		MobiAudit opened = Robolectric.buildActivity(MobiAudit.class, tap).setup().get();
		AppRun.waitFor(() -> screen(opened) instanceof OpportunitiesMapFragment && mapOf(opened).getMap().getCameraPosition().zoom == 14);
		assertEquals(COFFEE.longitude, mapOf(opened).getMap().getCameraPosition().target.longitude, 1e-3);

		// the setting turned off stops the service
		prefs.edit().putString("pref_oo_geofencing", "off").commit();
		// Turning the setting off stops the same service component that was started.
		assertEquals(start.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
	}

	@Test
	public void aSummaryThatFailedToLoadIsFetchedAgainWhenTheOpportunityIsReopened() throws Exception {
		MobiAudit app = unlocked();
		ListView list = list(app);
		File data = new File(AppRun.server().dataFolder(), "opportunities.json");
		File away = new File(data.getPath() + ".away");
		// Moving the stub server's data file aside makes the summary fetch fail; the finally block
		// puts it back even when the assertion fails.
		assertTrue(data.renameTo(away));
		try {
			// A failed load leaves the summary string null.
			assertEquals(null, summary(app, list));
		} finally {
			assertTrue(away.renameTo(data));
		}
		app.onBackPressed();
		AppRun.waitFor(() -> screen(app) instanceof OpportunitiesFragment);
		list = ((OpportunitiesFragment) screen(app)).getListView();
		// Reopening the opportunity from the list fetches the summary again instead of keeping the
		// failed result.
		assertTrue(summary(app, list).contains("<Title>Coffee shop visit</Title>"));
	}

	/** The summary page of the list's first row, as it has it once the app calls summaryLoaded(). */
	static String summary(MobiAudit app, ListView list) {
		list.getAdapter().getView(0, null, list).performClick();
		AppRun.waitFor(() -> screen(app) instanceof OpportunitySummaryFragment && screen(app).getView() != null);
		WebView page = screen(app).getView().findViewById(R.id.webView);
		// The summary page is a bundled asset; its data reaches it only through the JavaScript
		// bridge named "MobiAudit".
		assertEquals("file:///android_asset/www/opportunities/oppsSummary.html", shadowOf(page).getLastLoadedUrl());
		OppsSummaryJSStuff bridge = (OppsSummaryJSStuff) shadowOf(page).getJavascriptInterface("MobiAudit");
		// the page's script calls come from a thread of their own
		Thread script = new Thread(bridge::getSummaryXML);
		script.start();
		try {
			// Joining waits for the script thread, and an interrupt while waiting is turned into
			// an assertion failure.
			script.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The app tells the page its data is ready by loading a javascript: URL, so that last
		// loaded URL marks when the summary string can be read.
		AppRun.waitFor(() -> "javascript:summaryLoaded()".equals(shadowOf(page).getLastLoadedUrl()));
		return bridge.getTheSummaryString();
	}

	static ApplyActivity apply(MobiAudit app, Profile p) {
		// The intent carries the fixed instance id 9002 and the given profile's id, the two extras
		// ApplyActivity is started with here.
		Intent i = new Intent(app, ApplyActivity.class).putExtra("EXTRAKEY_INSTANCE_ID", "9002").putExtra("EXTRAKEY_PROFILE_ID", p.getId());
		ApplyActivity a = Robolectric.buildActivity(ApplyActivity.class, i).setup().get();
		// The activity is returned only once its web view has started loading a page, so callers
		// can read the URL and the bridge straight away.
		AppRun.waitFor(() -> shadowOf(a.webView).getLastLoadedUrl() != null);
		return a;
	}
}
