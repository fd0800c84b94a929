/*
 * Tests the location features a survey page reaches through its JavaScript bridges, with a survey
 * opened from a stored inbox. The first test drives fixes through OpportunitiesTest.fix and reads
 * the current position, the distance to the survey's geography, and the geo locations kept with
 * the inbox. The other tests drive the accurate-fix dialog through getAccurateLocationFix(callback
 * id, accuracy, timeout seconds). They check the callback code it reports for a good enough fix, a
 * timeout and a missing GPS feature, and that the dialog keeps its settings across activity
 * recreation.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.opportunities.OpportunitiesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The survey page's location group (Geo bridge, getLocation, distance, geo locations, the accurate fix), a survey open from the inbox. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/**
	 * Auto sync is a static flag shared across tests, so it is switched off before each test and
	 * restored after it, together with an AppRun reset.
	 */
	@Before
	public void noAutoSync() {
		AppRun.reset();
		MobiAuditApplication.autoSyncEnabled = false;
	}

	@After
	public void autoSync() {
		AppRun.reset();
		MobiAuditApplication.autoSyncEnabled = true;
	}

	/**
	 * Stores an inbox holding survey s1 through SurveyTest's helper, then opens s1 from that inbox
	 * and returns the running activity.
	 */
	static SurveyActivity open() {
		SurveyTest.storeInbox("2", "s1");
		return SurveyTest.openFromInbox("s1", false).get();
	}

	@Test
	public void thePageGetsTheFixItsDistanceAndKeepsItsGeoLocations() {
		SurveyActivity a = open();
		MobiAuditJSStuff js = SurveyTest.bridge(a);
		// Before any fix exists the distance reply carries status -2. After a fix but with no
		// survey geography it carries -1, and only with both does it carry a distance.
		assertTrue(js.getDistanceFromCurrentLocation().contains("\"status\":-2"));
		OpportunitiesTest.fix(38.95, -77.05, 12);

		GeoBroker geo = (GeoBroker) shadowOf(a.webView).getJavascriptInterface("Geo");
		geo.getCurrentLocation();
		// The Geo bridge answers by loading a javascript: URL that calls geo.gotCurrentPosition
		// with latitude and longitude first, so the wait matches the fed fix.
		AppRun.waitFor(() -> shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript:geo.gotCurrentPosition(38.95,-77.05, "));
		assertTrue(js.getLocation(), js.getLocation().contains("38.95"));
		assertTrue(js.getDistanceFromCurrentLocation().contains("\"status\":-1"));
		// The geography is WKT with longitude first, so the survey point is latitude 38.89,
		// longitude -77.009. From the fix, 0.06 degrees of latitude is about 6.67 km, and 0.041
		// degrees of longitude at latitude 38.9 is about 3.55 km. That gives sqrt(44.5 + 12.6),
		// about 7.556 km, hence the 7556 metres.
		a.survey.setGeography("POINT (-77.0090 38.8900)");
		String d = js.getDistanceFromCurrentLocation();
		assertTrue(d, d.contains("\"distance\":7556."));

		// The geo locations set through the bridge are read back on their own and also inside the
		// inbox JSON, so they are stored with the inbox.
		js.setGeoLocations("[{\"instance\":\"s1\",\"question\":\"q1\",\"time\":1,\"acc\":12,\"lon\":-77.05,\"lat\":38.95}]");
		assertTrue(js.getGeoLocationsJSON().contains("\"question\":\"q1\""));
		assertTrue(js.getInboxJSON().contains("\"question\":\"q1\""));
	}

	@Test
	public void theAccurateFixDialogClosesWhenTheAccuracyIsReachedOrTheTimeRunsOut() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		SurveyActivity a = open();
		MobiAuditJSStuff js = SurveyTest.bridge(a);
		// The request asks for callback 7, accuracy 20 and a timeout of 30. A fix with accuracy 80
		// is worse than 20 and leaves the dialog up. A fix of 15 meets the target, so callback 7
		// runs with 2 and the dialog is removed.
		js.getAccurateLocationFix(7, 20, 30);
		AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("LocationFixDialog") != null);
		OpportunitiesTest.fix(38.95, -77.05, 80);
		assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LocationFixDialog")).isAdded());
		OpportunitiesTest.fix(38.95, -77.05, 15);
		String got = SurveyTest.callback(a, 7);
		assertTrue(got, got.startsWith("RM.CallbackRegistry.execute(7, 2,"));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("LocationFixDialog"));

		js.getAccurateLocationFix(8, 5, 30);
		AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("LocationFixDialog") != null);
		// Idling the main looper for 31 seconds passes the 30-second timeout with no fix
		// delivered, so callback 8 runs with 3.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
		assertTrue(SurveyTest.callback(a, 8).startsWith("RM.CallbackRegistry.execute(8, 3"));

		// With the GPS feature reported absent, the request is answered at once with 4, with no
		// wait or fix needed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
		js.getAccurateLocationFix(9, 5, 30);
		assertTrue(SurveyTest.callback(a, 9).startsWith("RM.CallbackRegistry.execute(9, 4"));
	}

	@Test
	public void theAccurateFixDialogKeepsItsAccuracyAndTimeoutWhenTheActivityIsRecreated() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		SurveyTest.storeInbox("2", "s1");
		ActivityController<SurveyActivity> c = SurveyTest.openFromInbox("s1", false);
		SurveyTest.bridge(c.get()).getAccurateLocationFix(7, 20, 30);
		AppRun.waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("LocationFixDialog") != null);
		// recreate destroys and rebuilds the activity, and the checks below require that the
		// fragment manager's restored dialog still holds accuracy 20 and timeout 30.
		c.recreate();
		AppRun.waitFor(() -> true);
		GetAccurateLocationFixDialog dialog = (GetAccurateLocationFixDialog) c.get().getSupportFragmentManager().findFragmentByTag("LocationFixDialog");
		assertTrue(dialog != null && dialog.isAdded());
		assertEquals(20f, dialog.getAccuracy(), 0);
		assertEquals(30, dialog.getTimeoutSeonds());
	}
}
