/*
 * Runs the app under Robolectric and drives the server's web pages. Each test unlocks a stored
 * profile and opens a web screen from the drawer or a profile list. It then calls the page's
 * JavaScript bridge directly, as the page's scripts would, and checks the toolbar, masks, loaded
 * URLs, evaluated JavaScript, started intents and profile sessions. unlocked() must run first
 * because it sets app and profile. screen(), web(), bridge() and view() always read the fragment
 * now in content_frame, so after any step that replaces the screen they must be called again.
 */
package com.cylara.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.certifications.CertificationProfilesFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.settings.ProfileEditFragment;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** The server's web pages in the app (WebFragment) and the bridge their scripts call (WebAppBridge). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Body of the POST that asks the service for the MSP list. The tests only check that the
	 * answer names the profile's alias: raw in a synchronous reply, and percent-escaped (%2d for
	 * the hyphen) in the async callback.
	 */
	private static final String MSP_LIST = "action=maj.aggregator.mobiaudit.msplist.get";
	/**
	 * Both app and profile are set only by unlocked(), so every helper that reads them needs
	 * unlocked() to have run in the same test.
	 */
	private MobiAudit app;
	private Profile profile;

	/**
	 * Runs once before any test of the class; the tests read the server's address from
	 * AppRun.server().url().
	 */
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/** The singletons outlive a test: no profiles, inboxes or running sync are handed on. */
	@Before
	@After
	public void clean() {
		// Because it runs both before and after each test, a test that fails midway still leaves
		// nothing for the next one.
		AppRun.reset();
	}

	/** The app unlocked with the stored profile of the user, in its inbox. */
	private void unlocked(String password) {
		// The profile is stored before launch, and the same password is typed below. So even a
		// password the server rejects still unlocks the app, as the last test relies on.
		profile = AppRun.addProfile("alice", password);
		app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText(password);
		lock.findViewById(R.id.buttonUnlock).performClick();
		// Delivers the lock screen's result, code 12 with no data, to the main activity; the test
		// hands it back itself.
		shadowOf(app).receiveResult(lock.getIntent(), 12, null);
		// the sync that the loaded inbox starts also takes sessions: the pages open after it
		AppRun.waitFor(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
	}

	private void drawer(int item) {
		((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		// The condition is always true. The call is there so the screen switch started by the menu
		// action has taken effect before screen() is read.
		AppRun.waitFor(() -> true);
	}

	private Fragment screen() {
		// Read anew on every call, so after a navigation it gives the new screen, not the one the
		// test began with.
		return app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private WebView web() {
		// Only meaningful while a WebFragment is shown; other screens have no webView.
		return (WebView) screen().getView().findViewById(R.id.webView);
	}

	private WebAppBridge bridge() {
		// The tests call the bridge's methods directly, as the page's scripts would.
		return (WebAppBridge) shadowOf(web()).getJavascriptInterface("MobiAuditJobs");
	}

	/** Waits until the page shown asks its WebView to load a URL, and gives that URL. */
	private String loaded() {
		// The URL check matters because a WebFragment can be shown without loading anything, as
		// when the stored password is wrong and only the error mask appears.
		AppRun.waitFor(() -> screen() instanceof WebFragment && shadowOf(web()).getLastLoadedUrl() != null);
		return shadowOf(web()).getLastLoadedUrl();
	}

	private String sessionOf(Profile p) {
		// Searches the profile's own cookie store, not the WebView's. A null result means the
		// profile holds no session, as after logout or a password change.
		for (Cookie c : p.getCookieStore().getCookies()) {
			if (c.getName().equals("ASPSESSIONID"))
				return c.getValue();
		}
		return null;
	}

	/** The page was loaded with the session that the profile holds. */
	private boolean pageHasSession() {
		// With session abc, the WebView's cookies for the server must be exactly ASPSESSIONID=abc,
		// so any extra cookie for that address makes this false. With no session, the left side is
		// the text ASPSESSIONID=null.
		return ("ASPSESSIONID=" + sessionOf(profile)).equals(CookieManager.getInstance().getCookie(AppRun.server().url()));
	}

	private void openJobBoard() {
		// The job board is the WebFragment most tests work on. Waiting in loaded() makes sure its
		// URL was requested before the bridge is used.
		unlocked("secret1");
		drawer(R.id.nav_job_board);
		loaded();
	}

	private View view(int id) {
		return screen().getView().findViewById(id);
	}

	@Test
	public void myPayListsTheActiveProfilesAndATapOpensThatProfilesPageWithItsSession() {
		unlocked("secret1");
		drawer(R.id.nav_my_pay);
		ListView list = ((CertificationProfilesFragment) screen()).getListView();
		// One row, because alice is the only profile stored.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("alice", ((TextView) row.findViewById(R.id.profileListTitle)).getText().toString());

		shadowOf(list).performItemClick(0);

		assertEquals(AppRun.server().url() + "/document.asp?alias=msp.pay", loaded());
		// Requiring a non-null session first stops pageHasSession from passing on
		// ASPSESSIONID=null.
		assertTrue(sessionOf(profile) != null && pageHasSession());
	}

	@Test
	public void theCertificationsPageReadsTheProfileAndTheApp() throws Exception {
		unlocked("secret1");
		drawer(R.id.nav_certifications);
		shadowOf(((CertificationProfilesFragment) screen()).getListView()).performItemClick(0);
		assertEquals(AppRun.server().url() + "/document.asp?alias=msp.certifications", loaded());
		WebAppBridge b = bridge();

		// Only this app id gets a JSON answer; any other id gives null.
		JSONObject cert = new JSONObject(b.getCertificationIds("EXAMPLE_APP_GUID"));
		assertTrue(cert.has("getInboxCertificationsRequired"));
		assertNull(b.getCertificationIds("another app"));
		JSONArray profiles = new JSONArray(b.getActiveProfiles());
		assertEquals("alice", profiles.getJSONObject(0).getString("username"));
		assertEquals("ANDROID_APP", b.getPlatform());
		assertEquals(AppRun.server().url(), b.getMAJServer());
		assertEquals("en", b.getCurrentAppLanguage());
		// The value the page stores through the bridge comes back as the same string.
		b.setLocationHistory("[1,2]");
		assertEquals("[1,2]", b.getLocationHistory());

		// the page's new password is for a MAJ profile: with none active nothing changes
		b.changePassword("secret9");
		assertEquals("secret1", ProfileManager.getInstance().getProfileById(profile.getId()).getPassword());
		// with one, every active profile takes it and drops its session
		Profile maj = AppRun.addProfile("carol", "secret3");
		// The flag is saved through replaceProfile under the same id, so the manager holds the MAJ
		// profile when the bridge is called again.
		maj.setMAJ(true);
		ProfileManager.getInstance().replaceProfile(maj.getId(), maj);
		b.changePassword("secret9");
		assertEquals("secret9", ProfileManager.getInstance().getProfileById(maj.getId()).getPassword());
		assertEquals("secret9", ProfileManager.getInstance().getProfileById(profile.getId()).getPassword());
		assertNull(sessionOf(profile));
	}

	@Test
	public void backAndCloseAskThePageFirstAndLinksToOtherAddressesOpenOutside() {
		openJobBoard();
		WebAppBridge b = bridge();
		// The close item starts hidden; only the page makes it visible.
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.menu_close).isVisible());
		b.setCloseButtonVisible(true);
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.menu_close).isVisible());
		shadowOf(app).clickMenuItem(R.id.menu_close);
		// Close does not leave the screen; it hands the event to the page's own handler.
		assertEquals("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();", shadowOf(web()).getLastEvaluatedJavascript());

		// True means the app takes the link: an address outside the server opens in another
		// activity through an intent carrying that URI.
		assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://vendor.example/help"));
		assertEquals(Uri.parse("https://vendor.example/help"), shadowOf(app).getNextStartedActivity().getData());
		// False lets a local asset load inside the WebView.
		assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "file:///android_asset/x.html"));

		app.onBackPressed();
		// Back is first offered to the page, and the screen stays until the page answers.
		assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("MAJ_DeviceWrapper._mobileAppBackBtnHandler()"));
		assertTrue(screen() instanceof WebFragment);
		// Kept because once the inbox replaces the screen, web() no longer finds this WebView.
		WebView page = web();
		// The page declining the back press lets the app go back, here to the inbox.
		b.backNotHandled();
		AppRun.waitFor(() -> screen() instanceof InboxSurveysFragment);
		// the page left for the inbox is blank and its bridge gone
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(page).getJavascriptInterface("MobiAuditJobs"));
	}

	@Test
	public void retriesReloadWithANewSessionTheThirdShowsTheErrorAndLogoutEndsTheSession() {
		openJobBoard();
		WebAppBridge b = bridge();
		// Each retry must leave the profile a session different from the one before, and the
		// WebView must carry it before the next retry.
		String first = sessionOf(profile);
		b.retryWithNewSession();
		AppRun.waitFor(() -> !first.equals(sessionOf(profile)) && pageHasSession());
		String second = sessionOf(profile);
		b.retryWithNewSession();
		AppRun.waitFor(() -> !second.equals(sessionOf(profile)) && pageHasSession());
		assertEquals(View.GONE, view(R.id.error_mask).getVisibility());

		// The third retry shows the error mask at once, with the no-connection message.
		b.retryWithNewSession();
		assertEquals(View.VISIBLE, view(R.id.error_mask).getVisibility());
		assertEquals(StringManager.getInstance().getString("ma_message_no_connection"),
				((TextView) view(R.id.error_msg)).getText().toString());
		// The retry button hides the mask and the page is loaded again with a session.
		view(R.id.error_retry).performClick();
		assertEquals(View.GONE, view(R.id.error_mask).getVisibility());
		AppRun.waitFor(this::pageHasSession);

		// The session is read back from ProfileManager, so the stored profile is the one shown to
		// have lost it.
		b.logout();
		AppRun.waitFor(() -> screen() instanceof InboxSurveysFragment);
		assertNull(sessionOf(ProfileManager.getInstance().getProfileById(profile.getId())));
	}

	@Test
	public void thePagesRequestsGoThroughTheAppWithTheSessionAndANewOneAfterA401() {
		openJobBoard();
		WebAppBridge b = bridge();
		// With a full URL, the synchronous call returns the response body as a string.
		assertTrue(b.httpRequestPOST(AppRun.server().url() + "/mystservices/service.asp", MSP_LIST).contains("ALIAS-ALICE"));
		// The error-handler page gives an empty string.
		assertEquals("", b.httpRequestPOST("/open/errorHandler.asp", "x=1"));

		// The async call returns an id at once. The answer comes later as
		// httpRequestCallBack('id', ...) evaluated in the page, with the body escaped.
		String id = b.httpRequestPOSTAsync("/mystservices/service.asp", MSP_LIST);
		// String.valueOf turns a null, from no script evaluated yet, into the text null, so
		// startsWith cannot throw.
		AppRun.waitFor(() -> String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()).startsWith("httpRequestCallBack('" + id + "'"));
		assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("ALIAS%2dALICE"));

		// the session is gone: the server answers 401, the app gets a new session and asks again
		b.testKillSession();
		// No leading slash here: paths with and without it both reach the service.
		String again = b.httpRequestPOSTAsync("mystservices/service.asp", MSP_LIST);
		AppRun.waitFor(() -> shadowOf(web()).getLastEvaluatedJavascript().startsWith("httpRequestCallBack('" + again + "'"));
		assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("ALIAS%2dALICE"));
		assertTrue(sessionOf(profile) != null);
	}

	@Test
	public void aRequestTheServerRefusesShowsTheConnectionError() {
		openJobBoard();
		// A page the server lacks gives an empty answer and the error mask, not an exception.
		assertEquals("", bridge().httpRequestPOST(AppRun.server().url() + "/no/such/page.asp", "x=1"));
		assertEquals(View.VISIBLE, view(R.id.error_mask).getVisibility());
	}

	@Test
	public void thePageSetsTheToolbarTheDrawerAndItsPanels() {
		openJobBoard();
		WebAppBridge b = bridge();
		ActionBar bar = app.getSupportActionBar();
		b.setHeaderTitle("Open jobs");
		// The page's title goes to the toolbar's subtitle.
		assertEquals("Open jobs", bar.getSubtitle());
		b.setHeaderLogoVisible(false);
		assertNull(app.getToolbar().getLogo());
		b.setBackVisible(true);
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		b.setNavigationVisible(false);
		// Hiding navigation locks the start-side drawer closed.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) app.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		b.setHeaderVisible(false);
		assertFalse(bar.isShowing());

		// The loading mask is up from the start until the page hides it.
		assertEquals(View.VISIBLE, view(R.id.loading_mask).getVisibility());
		b.hideLoading();
		assertEquals(View.GONE, view(R.id.loading_mask).getVisibility());
		b.showLoading();
		assertEquals(View.VISIBLE, view(R.id.loading_mask).getVisibility());
		b.showNetworkError();
		assertEquals(View.VISIBLE, view(R.id.error_mask).getVisibility());
	}

	@Test
	public void thePageMovesBetweenItsPagesAndTheAppsScreens() {
		openJobBoard();
		WebAppBridge b = bridge();
		String page = AppRun.server().url() + "/document.asp?alias=maj.jobs";
		// Loads in the same WebView rather than opening a new screen.
		b.openInWebView(page);
		assertEquals(page, shadowOf(web()).getLastLoadedUrl());
		b.setPopupCloseURL(page + "&closed=1");
		// popupClose loads the URL stored just before.
		b.popupClose();
		assertEquals(page + "&closed=1", shadowOf(web()).getLastLoadedUrl());
		b.openInBrowser("https://vendor.example/");
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		b.syncMSPs();
		assertTrue(SyncManager.getInstance().syncing);
		// The wait keeps this sync from running into the next steps.
		AppRun.waitFor(() -> !SyncManager.getInstance().syncing);

		// each of these leaves the page for another screen: the next call comes from a page shown anew
		b.goJobBoard();
		assertTrue(loaded().endsWith("alias=maj.jobboard"));
		// bridge() is fetched again because goJobBoard showed a new page with its own bridge.
		bridge().syncOnMyJobs();
		bridge().goInbox();
		AppRun.waitFor(() -> screen() instanceof InboxSurveysFragment);
		assertFalse(app.syncPending);
		drawer(R.id.nav_job_board);
		loaded();
		bridge().goLogin();
		AppRun.waitFor(() -> screen() instanceof ProfileEditFragment);
		drawer(R.id.nav_job_board);
		loaded();
		// createProfileSuccess starts a sync and then returns to the inbox.
		bridge().createProfileSuccess();
		assertTrue(SyncManager.getInstance().syncing);
		AppRun.waitFor(() -> screen() instanceof InboxSurveysFragment);
	}

	@Test
	public void aFileInputOffersTheSourcesAndHandsTheChosenFileOrNullToThePage() {
		// Each pair is an action with its MIME type, or null where the intent has none. One
		// activity is registered per pair so the chooser has a source to offer.
		String[][] sources = {{MediaStore.ACTION_IMAGE_CAPTURE, null}, {MediaStore.ACTION_VIDEO_CAPTURE, null},
				{Intent.ACTION_PICK, "image/*"}, {Intent.ACTION_PICK, "vnd.android.cursor.dir/audio"},
				{MediaStore.Audio.Media.RECORD_SOUND_ACTION, null}};
		for (String[] s : sources) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "media.app";
			// The name joins action and type so each pair has its own activity; a null type adds
			// the text null.
			info.activityInfo.name = "media.app.Source" + s[0] + s[1];
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(s[0]).setType(s[1]), info);
		}
		openJobBoard();
		AtomicReference<Uri[]> chosen = new AtomicReference<>();

		// True means the app takes the file input, and chosen::set receives what the page is
		// given.
		assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), chosen::set, null));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The chooser wraps a GET_CONTENT intent and offers the registered sources as initial
		// intents. Each source is matched by action plus type, with a null type written as null on
		// both sides.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		Set<String> actions = new HashSet<>();
		for (Parcelable o : offered) {
			actions.add(((Intent) o).getAction() + " " + ((Intent) o).getType());
		}
		for (String[] s : sources) {
			assertTrue(actions.contains(s[0] + " " + s[1]));
		}
		Uri file = Uri.parse("content://media.app/files/7");
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		// The chosen file comes back as the first element of the array.
		assertEquals(file, chosen.get()[0]);

		shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), chosen::set, null);
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A cancel still calls back, with null, replacing the earlier array.
		assertNull(chosen.get());
	}

	@Test
	public void aWrongStoredPasswordShowsTheErrorInsteadOfThePage() {
		// Stores and types a password the lock screen accepts but the server does not.
		unlocked("not-her-password");
		drawer(R.id.nav_job_board);
		AppRun.waitFor(() -> screen() instanceof WebFragment && view(R.id.error_mask).getVisibility() == View.VISIBLE);
		assertEquals(StringManager.getInstance().getString("ma_sync_wrong_password"),
				((TextView) view(R.id.error_msg)).getText().toString());
		// No URL was ever requested, so the page never loads without a session.
		assertNull(shadowOf(web()).getLastLoadedUrl());
	}
}
