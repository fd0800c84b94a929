/*
 * Runs the app against the test server's data for one user folder. Each test restores that folder
 * from the repository copy under stubs/server and adds the matching profile. Helpers replay the
 * web pages' bridge calls in the order the pages make them: load and answer for the generation-2
 * page, loadState and answerState for the generation-3 page. close finishes the survey and hands
 * its result to the app, which starts the sync on closing, and AppRun.settle waits for syncs to
 * end. onServer reads and edits the server's survey JSON to play office changes between syncs, and
 * serverFile reads back what the device posted.
 */
package com.cylara.mobiaudit.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.RawDatasetDatabase;
import com.cylara.mobiaudit.gcm.GcmIntentService;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.FileStorage;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.localization.LocalizationUpdater;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** The syncs with the stub server from the app's start, for carol (stubs/server/data/users/carol). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * The server-side user folder that every test reads and rewrites; it is shared by the whole
	 * class.
	 */
	static File carol;
	/**
	 * Created fresh in every test, after AppRun.reset has removed the previous one.
	 */
	Profile profile;

	@BeforeClass
	public static void server() {
		// The user folder lies inside the running server's data folder.
		carol = new File(AppRun.server().dataFolder(), "users/carol");
	}

	/** Carol's data on the server as the repository has it; no profiles or inboxes handed on. */
	@Before
	public void clean() throws Exception {
		// Files are deleted before copying because Files.copy without REPLACE_EXISTING fails on an
		// existing target. Only files are deleted, so the folders stay for the copies.
		AppRun.reset();
		try (Stream<Path> files = Files.walk(carol.toPath())) {
			files.map(Path::toFile).filter(File::isFile).forEach(File::delete);
		}
		Path repo = new File("stubs/server/data/users/carol").toPath();
		try (Stream<Path> files = Files.walk(repo)) {
			// The stream is looped as an Iterable because Files.copy throws a checked IOException,
			// which a forEach lambda could not throw.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				Files.copy(f, carol.toPath().resolve(repo.relativize(f).toString()));
		}
		profile = AppRun.addProfile("carol", "secret3");
	}

	/** No profile, inbox or sync is handed on to the next test (the singletons outlive a test). */
	@After
	public void noProfiles() {
		AppRun.reset();
	}

	static JsonObject onServer(String id) throws Exception {
		// Reads the server's JSON record of a survey as a JsonObject.
		return JsonParser.parseString(new String(Files.readAllBytes(new File(carol, "surveys/" + id + ".json").toPath()))).getAsJsonObject();
	}

	static void onServer(String id, String key, String value) throws Exception {
		JsonObject s = onServer(id);
		// addProperty replaces an existing key, and the value is always written as a JSON string.
		s.addProperty(key, value);
		Files.writeString(new File(carol, "surveys/" + id + ".json").toPath(), s.toString());
	}

	static String serverFile(String name) throws Exception {
		File f = new File(carol, name);
		// Null when the server has no such file, so tests can check that something was never
		// posted.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	static boolean saved(String relPath) {
		// Checks a file relative to the app data path.
		return com.cylara.mobiaudit.util.FileStorage.fileExists(MobiAuditApplication.getAppDataPath() + relPath);
	}

	/** The app started, unlocked with carol's password, and the sync at its start done. */
	static MobiAudit unlocked() {
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText("secret3");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// Returning the lock screen's result lets the app go on to its start-up sync.
		AppRun.returnResult(lock, app);
		// the sync at the start, and the list's load that its end starts
		AppRun.settle();
		return app;
	}

	Inbox inbox() {
		return InboxManager.getInstance().getInbox(profile.getId());
	}

	/** The survey's row in the inbox list. */
	static View row(MobiAudit app, String id) {
		// getView with no recycled view builds a fresh row from the adapter's current item; the
		// method returns null when the survey has no row.
		ListView l = ((InboxSurveysFragment) app.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((Survey) l.getAdapter().getItem(i)).getId().equals(id))
				return l.getAdapter().getView(i, null, l);
		return null;
	}

	/** The survey opened from its row and the start dialog's Start. */
	static SurveyActivity open(MobiAudit app, String id) {
		ListView l = ((InboxSurveysFragment) app.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((Survey) l.getAdapter().getItem(i)).getId().equals(id))
				l.performItemClick(null, i, i);
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG") != null);
		((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG")).getView().findViewById(R.id.buttonStart).performClick();
		// Gives the SurveyActivity that the start dialog launched.
		return AppRun.<SurveyActivity>next(app).get();
	}

	static MobiAuditJSStuff bridge(SurveyActivity a) {
		// The webView field is read by reflection because this class sits in another package than
		// SurveyActivity.
		return (MobiAuditJSStuff) ((ShadowWebView) shadowOf(org.robolectric.util.ReflectionHelpers.<android.webkit.WebView>getField(a, "webView"))).getJavascriptInterface("MobiAudit");
	}

	static Survey survey(SurveyActivity a) {
		// The survey object is exposed to the page under a second interface name,
		// "MobiAuditSurvey".
		return (Survey) shadowOf(org.robolectric.util.ReflectionHelpers.<android.webkit.WebView>getField(a, "webView")).getJavascriptInterface("MobiAuditSurvey");
	}

	/** The pages' readStream: a chunk, then the next while the bridge has more. */
	static String readStream(MobiAuditJSStuff js, Supplier<String> chunk) {
		String text = chunk.get();
		// One has-more flag serves both the proto and the survey stream, so each stream is drained
		// before the next starts.
		while (js.getXMLHasMoreInStream())
			text += chunk.get();
		return text;
	}

	/** www/index.html's load(): the proto and the survey; gives the survey it shows. */
	static String load(SurveyActivity a) {
		MobiAuditJSStuff js = bridge(a);
		readStream(js, js::getProtoXML);
		String xml = readStream(js, js::getSurveyXML);
		js.getStringFromRes("R.string.button_save");
		js.hideLoadingDialog();
		return xml;
	}

	/** www/index.html's save() with q1 answered: the survey file, the answers the sync posts, the warnings, the inbox. */
	static void answer(SurveyActivity a, String text) {
		// The answer is always written into a survey element with id 4001, whatever survey is
		// open.
		String xml = "<survey id=\"4001\"><answer q=\"q1\">" + text + "</answer></survey>";
		bridge(a).setSurveyXML(xml);
		// The answers are URL-encoded as the page sends them; "50% +1" checks that both % and +
		// survive the round trip.
		survey(a).setParsedXML(URLEncoder.encode(xml, StandardCharsets.UTF_8));
		// Zero warnings are reported and the inbox is saved, which makes the answers ready for the
		// sync on closing.
		bridge(a).setWarningsCount("0");
		bridge(a).saveInbox();
	}

	/** www/OSM/OSMinit.html's load(): the proto, then the view state, else the survey file; gives the state it shows. */
	static String loadState(SurveyActivity a) {
		MobiAuditJSStuff js = bridge(a);
		readStream(js, js::getProtoXML);
		String state = js.getViewState();
		// An empty view state means the page falls back to the survey file.
		if (state.isEmpty())
			state = readStream(js, js::getSurveyXML);
		js.getStringFromRes("R.string.button_save");
		js.hideLoadingDialog();
		return state;
	}

	/** www/OSM/OSMinit.html's save() with q1 answered: the view state, the survey marked saved, the inbox. */
	static void answerState(SurveyActivity a, String text) {
		// Generation 3 saves the whole view state, which the server then keeps as the survey's
		// .xml file.
		bridge(a).overwriteViewState("{\"page\":0,\"answers\":{\"q1\":\"" + text + "\"}}");
		survey(a).setSaved(true);
		bridge(a).saveInbox();
	}

	static void close(MobiAudit app, SurveyActivity a) {
		bridge(a).finish();
		// The wait lets the finish complete before its result is handed to the app.
		AppRun.waitFor(() -> a.isFinishing());
		AppRun.returnResult(a, app);
	}

	@Test
	public void theSyncSavesTheInboxWithItsFilesAndFollowsTheServer() throws Exception {
		MobiAudit app = unlocked();
		assertNotNull(inbox().getSurveyById("4001"));
		assertNotNull(row(app, "4002"));
		assertTrue(FileStorage.readSurvey(profile.getId(), "4001").contains(">server</answer>"));
		// The first sync downloads both protos, the survey files, the attachments and their extra
		// files, the logo and the resources.
		assertTrue(saved(profile.getId() + "/Protos/501.txt") && saved(profile.getId() + "/Protos/502.txt"));
		assertTrue(saved(profile.getId() + "/4001/40011.txt") && saved(profile.getId() + "/4001/40011thumb.txt"));
		assertTrue(saved(profile.getId() + "/4001/40012thumb.txt"));
		assertTrue(saved(profile.getId() + "/4001/40013.txt") && saved(profile.getId() + "/4001/40013meta.txt"));
		// The attachment map records 40013 as a video, which matches its downloaded meta file.
		assertEquals("video", AttachmentCache.getInstance().loadAttachmentMap(profile.getId(), "4001").get("40013").getType());
		// Logos are cached under the MD5 hex of their full URL.
		assertTrue(saved("inboxLogos/" + StringUtils.md5Hex(profile.getUrl() + "/logos/acme.png")));
		assertEquals(2, inbox().getResources().size());
		assertTrue(saved(profile.getId() + "/Resources/6B2D8F21-3C4E-4F60-9B0C-1D2E3F4A5B6C.txt"));
		RawDatasetDatabase db = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), profile.getId());
		// The dataset resource is created as a table in the profile's raw dataset database.
		assertTrue(RawDatasetDatabase.tableExists(db.openWritable(), "5A1C7E10-2B3D-4E5F-8A9B-0C1D2E3F4A5B"));
		db.close();

		// the server drops 4002 and changes 4001
		onServer("4002", "serverState", "deleted");
		// A new versionid, together with the new file, makes the next sync download the server's
		// copy.
		onServer("4001", "versionid", "C4001V2");
		Files.writeString(new File(carol, "surveys/4001.xml").toPath(), "<survey id=\"4001\"><answer q=\"q1\">changed</answer></survey>");
		app.startManualSync();
		AppRun.settle();
		assertNull(inbox().getSurveyById("4002"));
		AppRun.waitFor(() -> row(app, "4002") == null);
		assertNull(FileStorage.readSurvey(profile.getId(), "4002"));
		assertTrue(FileStorage.readSurvey(profile.getId(), "4001").contains(">changed</answer>"));

		// a wrong password: the sync ends with its error, shown in the banner
		profile.setPassword("wrong");
		ProfileManager.getInstance().replaceProfile(profile.getId(), profile);
		app.startManualSync();
		AppRun.settle();
		// The profile's error list holds the authentication failure at index 1, and the inbox
		// keeps its surveys.
		SyncError error = SyncManager.getInstance().getSyncErrors().get(profile.getId()).get(1);
		assertEquals("ERROR_AUTHENTIVATION_FAILURE", error.getException().getMessage());
		assertEquals(View.VISIBLE, app.findViewById(R.id.messageSyncErrors).getVisibility());
		assertNotNull(inbox().getSurveyById("4001"));
	}

	@Test
	public void answersTheGeneration2PageSavesReachTheServerAndTheServersShowOnReopening() throws Exception {
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4001");
		assertTrue(load(a).contains(">server</answer>"));
		answer(a, "50% +1");
		close(app, a);
		AppRun.settle();
		assertTrue(serverFile("surveys/4001.xml").contains("<answer q=\"q1\">50% +1</answer>"));

		// The server's copy gets a new version and new answers; after the sync the reopened survey
		// shows the server's answer.
		onServer("4001", "versionid", "C4001V7");
		Files.writeString(new File(carol, "surveys/4001.xml").toPath(), "<survey id=\"4001\"><answer q=\"q1\">office</answer></survey>");
		app.startManualSync();
		AppRun.settle();
		assertTrue(load(open(app, "4001")).contains(">office</answer>"));
	}

	@Test
	public void theViewStateTheGeneration3PageSavesReachesTheServerAndTheServersShowsOnReopening() throws Exception {
		// With acceptance off, the survey opens without being accepted first.
		onServer("4002", "AcceptanceRequired", "0");
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4002");
		// The first state comes from the server's file, with its own spacing, so it is trimmed
		// before comparing.
		assertEquals("{\"page\": 0, \"answers\": {}}", loadState(a).trim());
		answerState(a, "50% +1");
		close(app, a);
		AppRun.settle();
		assertEquals("{\"page\":0,\"answers\":{\"q1\":\"50% +1\"}}", serverFile("surveys/4002.xml"));

		onServer("4002", "versionid", "C4002V7");
		Files.writeString(new File(carol, "surveys/4002.xml").toPath(), "{\"page\":0,\"answers\":{\"q1\":\"office\"}}");
		app.startManualSync();
		AppRun.settle();
		assertEquals("{\"page\":0,\"answers\":{\"q1\":\"office\"}}", loadState(open(app, "4002")));
	}

	@Test
	public void aTemplateStartsAnInstanceThatTheNextSyncCreatesOnTheServer() throws Exception {
		// The template is a copy of 4001 with a new id, the template flag and no attachments, with
		// an empty answer file.
		JsonObject template = onServer("4001");
		template.addProperty("id", "4005");
		template.addProperty("IsTemplate", "1");
		template.remove("attachments");
		Files.writeString(new File(carol, "surveys/4005.json").toPath(), template.toString());
		Files.writeString(new File(carol, "surveys/4005.xml").toPath(), "<survey id=\"4005\"><answer q=\"q1\"></answer></survey>");
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4005");
		Survey instance = survey(a);
		// Opening a template gives a temporary instance that points back to the template and is
		// not a template itself.
		assertTrue(instance.isTemp() && !instance.isTemplate());
		assertEquals("4005", instance.getTempleteSurveyId());
		assertTrue(load(a).contains("<answer q=\"q1\"></answer>"));
		answer(a, "instance");
		close(app, a);
		AppRun.settle();

		// the stub server made 4006 from the template; the device posted its answers there
		assertTrue(onServer("4006").get("rid").getAsString().endsWith(instance.getId()));
		assertEquals("0", onServer("4006").get("IsTemplate").getAsString());
		assertTrue(serverFile("surveys/4006.xml").contains(">instance</answer>"));
		// After the sync the inbox shows the instance as the server id followed by the local id,
		// and the template stays.
		assertEquals("4006 - " + instance.getId(), inbox().getSurveyById(instance.getId()).getIdForInbox());
		assertTrue(inbox().getSurveyById("4005").isTemplate());
		assertNotNull(row(app, instance.getId()));
	}

	@Test
	public void aDeclineOnThePageTakesTheSurveyOffBothInboxesAndARefusedOneKeepsIt() throws Exception {
		// 4002 is moved to generation 2 so load() can read it, and IsNotDecline makes the server
		// refuse its decline.
		onServer("4002", "GenerationVersion", "2");
		onServer("4002", "AcceptanceRequired", "0");
		onServer("4002", "IsNotDecline", "1");
		MobiAudit app = unlocked();
		// www/index.html's decline(), after its load()
		SurveyActivity a = open(app, "4001");
		load(a);
		bridge(a).decline();
		close(app, a);
		AppRun.settle();
		assertEquals("declined", onServer("4001").get("serverState").getAsString());
		assertNull(inbox().getSurveyById("4001"));
		assertNull(row(app, "4001"));
		assertNull(FileStorage.readSurvey(profile.getId(), "4001"));

		SurveyActivity refused = open(app, "4002");
		load(refused);
		bridge(refused).decline();
		close(app, refused);
		AppRun.settle();
		// A refused decline leaves no serverState, and the survey stays in both inboxes.
		assertFalse(onServer("4002").has("serverState"));
		assertNotNull(inbox().getSurveyById("4002"));
		assertNotNull(row(app, "4002"));
	}

	@Test
	public void customPropertiesThePageUpdatesReadBackAndAreKeptByTheSyncThatPostsTheSurvey() throws Exception {
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4001");
		load(a);
		bridge(a).updateCustomProperties("[{\"propertyID\":\"1\",\"value\":\"Evening\"}]");
		bridge(a).getCustomProperties(7, "4001");
		// Reuses the other class's public callback helper; the answer carries the new value, the
		// survey id and the mapped name.
		assertTrue(com.cylara.mobiaudit.survey.SurveyTest.callback(a, 7).contains("\"value\":\"Evening\",\"surveyInstanceID\":\"4001\",\"name\":\"Shift\""));
		answer(a, "device");
		close(app, a);
		AppRun.settle();

		assertTrue(serverFile("surveys/4001.xml").contains(">device</answer>"));
		// The sync that posts the survey keeps the updated value in both custom property lists.
		assertEquals("Evening", inbox().getSurveyById("4001").getInstanceCustomProperties().get(0).getValue());
		assertEquals("Evening", inbox().getSurveyById("4001").getCustomProperties().get(0).getValue());
	}

	@Test
	public void aWrongPasswordFoundWhileTheLockScreenShowsOffersTheChangeOfUser() {
		// The stored password is wrong before the app starts, so any sync fails authentication.
		profile.setPassword("old");
		ProfileManager.getInstance().replaceProfile(profile.getId(), profile);
		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		AppRun.settle();
		// a sync that ends while the lock screen shows
		app.startAutoSync(true);
		AppRun.settle();
		AppRun.waitFor(() -> lock.getSupportFragmentManager().findFragmentByTag("CONFIRM_AUTH_ERROR_CHANGE_USER") != null);
		assertEquals("ERROR_AUTHENTIVATION_FAILURE", SyncManager.getInstance().getSyncErrors().get(profile.getId()).get(1).getException().getMessage());
	}

	@Test
	public void closingASurveyPostsItsAnswersPictureAndHistoryEvents() throws Exception {
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4001");
		MobiAuditJSStuff js = bridge(a);
		// Each call records a history event, and the sync posts all three events with a time of
		// day.
		js.discard();
		js.screenOut();
		js.incrementSuspendCounter();
		answer(a, "device");
		// a picture, kept as the media capture keeps it
		String rel = profile.getId() + "/4001/local1.txt";
		// Writes real PNG bytes as a local attachment file and registers it in the survey's
		// attachment map under the id local1.
		com.cylara.mobiaudit.util.FileStorage.writeBytesSafely(MobiAuditApplication.getAppDataPath() + rel,
				Files.readAllBytes(new File("stubs/server/data/logos/acme.png").toPath()));
		AttachmentImage image = new AttachmentImage();
		image.setId("local1");
		image.setFilename(rel);
		image.setOriginalName("counter.png");
		image.setQid("q1");
		image.setType("image");
		HashMap<String, AttachmentImage> map = AttachmentCache.getInstance().loadAttachmentMap(profile.getId(), "4001");
		map.put("local1", image);
		AttachmentCache.getInstance().saveAttachmentMap(profile.getId(), "4001", map);
		close(app, a);
		AppRun.settle();

		assertTrue(serverFile("surveys/4001.xml").contains(">device</answer>"));
		String events = onServer("4001").get("events").toString();
		assertTrue(events, events.contains("MOBIAUDIT.SUSPEND") && events.contains("SCREENOUT") && events.contains("MOBIAUDIT.DISCARD"));
		assertTrue(events, events.matches(".*\\d\\d:\\d\\d:\\d\\d.*"));
		// the discard deleted the server's picture
		assertEquals(1, onServer("4001").getAsJsonArray("attachments").size());
		String posted = onServer("4001").getAsJsonArray("attachments").get(0).getAsJsonObject().get("AttachmentID").getAsString();
		assertEquals("counter.png", onServer("4001").getAsJsonArray("attachments").get(0).getAsJsonObject().get("FileName").getAsString());
		// After posting, the local id is replaced in the map by the server's AttachmentID.
		assertFalse(AttachmentCache.getInstance().loadAttachmentMap(profile.getId(), "4001").containsKey("local1"));
		assertTrue(AttachmentCache.getInstance().loadAttachmentMap(profile.getId(), "4001").containsKey(posted));
	}

	@Test
	public void savedAnswersOfASurveyTheServerDroppedGoToARecreatedInstance() throws Exception {
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4001");
		answer(a, "device");
		// The server drops the survey while it is open with saved answers.
		onServer("4001", "serverState", "deleted");
		close(app, a);
		AppRun.settle();

		Survey recreated = inbox().getSurveyById("4001");
		// The sync posts the answers to a recreated survey, 4003, whose rid ends with the old id.
		assertEquals("4003", recreated.getServerID());
		assertTrue(serverFile("surveys/4003.xml").contains(">device</answer>"));
		assertTrue(onServer("4003").get("rid").getAsString().endsWith("4001"));
	}

	@Test
	public void aConflictAsksWhichCopyToKeepAndTheLocalOneIsPosted() throws Exception {
		MobiAudit app = unlocked();
		SurveyActivity a = open(app, "4001");
		answer(a, "device");
		// meanwhile the office changes it on the server
		onServer("4001", "versionid", "C4001V9");
		Files.writeString(new File(carol, "surveys/4001.xml").toPath(), "<survey id=\"4001\"><answer q=\"q1\">office</answer></survey>");
		close(app, a);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocal) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocal).performClick();
		AppRun.settle();

		assertTrue(serverFile("surveys/4001.xml").contains(">device</answer>"));
		assertFalse(SyncManager.getInstance().conflictSkipped);
		// Keeping the local copy posts it and takes over the server's new versionid, and the
		// conflict is not recorded as skipped.
		assertEquals(onServer("4001").get("versionid").getAsString(), inbox().getSurveyById("4001").getVersionid());
	}

	@Test
	public void submitAllSendsTheCompletedSurveysAndTheTenthSubmitAsksForARating() throws Exception {
		onServer("4001", "stat", "complete");
		onServer("4002", "stat", "complete");
		onServer("4002", "AcceptanceRequired", "0");
		MobiAudit app = unlocked();
		// Preset to 8 successful submits: the two submits below make 10, and the test then waits
		// for the rating dialog.
		app.getSharedPreferences("rate_us", Context.MODE_PRIVATE).edit().putInt("SUCCESSFUL_SUBMIT_COUNT", 8).commit();
		assertEquals(View.VISIBLE, app.findViewById(R.id.messageSubmitAll).getVisibility());
		app.findViewById(R.id.messageSubmitAllButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("RATE_US_TAG") != null);
		AppRun.settle();

		assertEquals("submitted", onServer("4001").get("serverState").getAsString());
		assertEquals("submitted", onServer("4002").get("serverState").getAsString());
		// Both submitted surveys leave the inbox.
		assertTrue(inbox().getSurveys().isEmpty());
	}

	@Test
	public void submitAllLeavesTheOpenSurveyPendingAndUnsent() throws Exception {
		onServer("4001", "stat", "complete");
		MobiAudit app = unlocked();
		// The active survey is named by the profile id followed by the survey id, and Submit all
		// skips it.
		SyncManager.getInstance().setActiveSurvey(profile.getId() + "4001");
		app.findViewById(R.id.messageSubmitAllButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();

		assertFalse(onServer("4001").has("serverState"));
		assertNotNull(inbox().getSurveyById("4001"));
	}

	@Test
	public void aSecondSyncOrUploadOfTheSurveyBeingSentKeepsItsKey() {
		Survey s = new Survey();
		s.setProfile(profile);
		s.setId("4001");
		// The key set before the runs is checked to be unchanged after each failed sync and
		// upload.
		SyncState.getInstance().setCurrentSurveyKey(s.getKey());
		int[] failed = {0};
		new SurveySyncManager().start(s, new SurveySyncManager.SyncCallback() {
			public void onSyncSucceeded(Survey survey) {}
			public void onSyncFailed() { failed[0]++; }
		});
		AppRun.waitFor(() -> failed[0] == 1);
		assertEquals(s.getKey(), SyncState.getInstance().currentSurveyKey);
		new SurveyUploadManager().start(s, new SurveyUploadManager.UploadCallback() {
			public void onSyncSucceeded(Survey survey) {}
			public void onSyncFailed() { failed[0]++; }
		});
		AppRun.waitFor(() -> failed[0] == 2);
		assertEquals(s.getKey(), SyncState.getInstance().currentSurveyKey);
	}

	@Test
	public void theRowsSubmitAndAcceptReachTheServer() throws Exception {
		onServer("4001", "stat", "complete");
		MobiAudit app = unlocked();
		// The row's own submit button sends the completed survey, and the wait ends when it leaves
		// the inbox.
		row(app, "4001").findViewById(R.id.surveySubmit).performClick();
		AppRun.waitFor(() -> inbox().getSurveyById("4001") == null);
		assertEquals("submitted", onServer("4001").get("serverState").getAsString());

		assertEquals(View.VISIBLE, row(app, "4002").findViewById(R.id.surveyAccept).getVisibility());
		row(app, "4002").findViewById(R.id.surveyAccept).performClick();
		// Accepting clears the acceptance flag, and after the refresh the row hides its accept
		// button.
		AppRun.waitFor(() -> !inbox().getSurveyById("4002").isAcceptanceRequired());
		AppRun.settle();
		assertEquals(View.GONE, row(app, "4002").findViewById(R.id.surveyAccept).getVisibility());
	}

	@Test
	public void theLogIsUploadedAndTheServersVersionMessageShows() throws Exception {
		LogWriter.appendLog(profile.getId(), "0", "TEST", "before the sync");
		JsonObject account = JsonParser.parseString(serverFile("account.json")).getAsJsonObject();
		account.addProperty("versionCheckResult", "update");
		// The message is stored URL-encoded, and the dialog shows it decoded.
		account.addProperty("versionCheckMessage", "Please%20update%20MobiAudit.");
		Files.writeString(new File(carol, "account.json").toPath(), account.toString());
		MobiAudit app = unlocked();

		assertTrue(serverFile("blackbox.log").contains("before the sync"));
		assertEquals(View.VISIBLE, app.findViewById(R.id.messageVersionConflict).getVisibility());
		app.findViewById(R.id.messageVersionConflictButton).performClick();
		assertEquals("Please update MobiAudit.", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void pushRegistersOnTheServerAndAMessagesNotificationOpensTheInbox() throws Exception {
		MobiAudit app = unlocked();
		String token = MobiAudit.getRegistrationId(app);
		// The server records the push token followed by the profile id.
		assertEquals(token + " " + profile.getId(), serverFile("push.txt"));

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("profile_id", profile.getId())
				.putExtra("survey_title", "Shelf audit").putExtra("survey_location", "Mill Lane 4");
		app.sendBroadcast(message);
		AppRun.waitFor(() -> true);
		Intent service = shadowOf(app.getApplication()).getNextStartedService();
		// The broadcast starts the service, which is run by hand here to post the notification.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5321);
		// The notification text joins title and location with " - ".
		assertEquals("Shelf audit - Mill Lane 4", shadowOf(n).getContentText());
		onServer("4002", "serverState", "deleted");
		// Tapping the notification's intent opens the inbox, and the sync it starts removes 4002.
		MobiAudit tapped = Robolectric.buildActivity(MobiAudit.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertTrue(tapped.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InboxSurveysFragment);
		// the tap synced the inbox
		AppRun.settle();
		assertNull(inbox().getSurveyById("4002"));

		// notifications turned off: the next message unregisters the device
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_inbox_notifications", false).commit();
		// With notifications off, handling a message clears the registration id.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		AppRun.waitFor(() -> "".equals(MobiAudit.getRegistrationId(app)));
		// The preference is removed so the profile deletion below runs with the default again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_inbox_notifications").commit();

		// the profile deleted: unregistered on its server
		app.openProfileEditor(profile.getId());
		AppRun.waitFor(() -> true);
		shadowOf(app).clickMenuItem(R.id.menu_delete);
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("confirmDialog") != null);
		((AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("confirmDialog")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the profile removes its push registration from the server.
		AppRun.waitFor(() -> !new File(carol, "push.txt").exists());
	}
	@Test
	public void theLocalizationsAreDownloadedAtMostEvery48HoursAndTheStringsSwitch() throws Exception {
		// The localizations file is shared by all users and sits two folders above the user
		// folder.
		File file = new File(carol.getParentFile().getParentFile(), "localizations.json");
		String served = new String(Files.readAllBytes(file.toPath()));
		AppRun.<MobiAudit>launch();
		LocalizationUpdater updater = LocalizationUpdater.getInstance();
		AppRun.waitFor(() -> updater.getSupportedLocalizations().contains("de"));
		SessionPrefs.getInstance().setLanguageOverride("de");
		try {
			// the strings switch once the download of this start is stored
			AppRun.waitFor(() -> "Ihr Posteingang ist leer.".equals(StringManager.getInstance().getString("R.string.message_inbox_empty")));
			// the server gets French: the next start within 48 hours asks nothing, one two days later gets it
			JsonObject all = JsonParser.parseString(served).getAsJsonObject();
			// The served version is set to now and French is added, so a download would bring
			// "fr".
			all.addProperty("version", DateUtils.formatUtc(new Date()));
			all.getAsJsonObject("globalization").add("fr", JsonParser.parseString("{'ma_string_yes': 'Oui'}"));
			Files.writeString(file.toPath(), all.toString());
			updater.loadLastUpdated();
			updater.updateLocalizations();
			// The pause gives a possible download time to finish before the check that nothing was
			// fetched.
			Thread.sleep(500);
			AppRun.waitFor(() -> true);
			assertFalse(updater.getSupportedLocalizations().contains("fr"));
			PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).edit()
					.putLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
			updater.loadLastUpdated();
			updater.updateLocalizations();
			AppRun.waitFor(() -> updater.getSupportedLocalizations().contains("fr"));
			SessionPrefs.getInstance().setLanguageOverride("fr");
			assertEquals("Oui", StringManager.getInstance().getString("R.string.string_yes"));
		} finally {
			// The served file and the language override are shared, so both are restored even when
			// an assertion fails.
			Files.writeString(file.toPath(), served);
			SessionPrefs.getInstance().setLanguageOverride(null);
		}
	}
}
