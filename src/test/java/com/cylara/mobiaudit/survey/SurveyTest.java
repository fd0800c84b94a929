/*
 * Drives SurveyActivity under Robolectric from the app's own start, with the JavaScript bridge
 * called directly as the web page would call it. storeInbox seeds a profile's inbox, survey files,
 * encrypted proto and resources, and sets the static profile. openFromInbox unlocks the app, taps
 * the survey's row and the start dialog, and sets the static app. Each test then calls
 * MobiAuditJSStuff methods and checks what was persisted, reading it back through stored() and
 * FileStorage. Asynchronous bridge calls answer through evaluated scripts of the form
 * RM.CallbackRegistry.execute(id,...), which callback() waits for and decodes. The @Before/@After
 * pair flips the static autoSyncEnabled flag and resets AppRun, because that static state and the
 * singletons outlive a single test.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.DatasetColumn;
import com.cylara.mobiaudit.database.RawDatasetDatabase;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.surveys.FileStorage;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.SessionLogger;
import com.cylara.mobiaudit.util.CipherFileIo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every test needs the Android framework shadows, because the bridge, the dialogs and the WebView
 * all run inside a real activity lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
	/**
	 * Stored encrypted as proto 501's file, so getProtoXML must return exactly this string;
	 * editing it changes the equality check in the first test.
	 */
	static final String PROTO = "<proto id=\"501\"><question id=\"q1\" type=\"text\">Was the entrance clean?</question></proto>";
	/**
	 * The resource id that readCSVResource, dbLoadCSV and viewResource look up; its file is
	 * stores.csv under the app data path.
	 */
	static final String CSV_GUID = "6B2D8F21-3C4E-4F60-9B0C-1D2E3F4A5B6C";
	/**
	 * Also the table name inside RawDatasetDatabase; every SQL statement quotes it because it
	 * contains hyphens.
	 */
	static final String DATASET_GUID = "5A1C7E10-2B3D-4E5F-8A9B-0C1D2E3F4A5B";
	/**
	 * Set by openFromInbox and later used as the activity that receives results handed back from
	 * the survey.
	 */
	static MobiAudit app;
	/**
	 * Set by storeInbox; stored() reads its id, so stored() only works after storeInbox has run in
	 * the same test.
	 */
	static Profile profile;

	@BeforeClass
	public static void server() {
		// The test server is started once for the whole class, not once per test.
		AppRun.server();
	}

	/** The stored surveys aren't on the server: no automatic sync replaces them while the survey runs. */
	@Before
	public void noAutoSync() {
		MobiAuditApplication.autoSyncEnabled = false;
	}

	@After
	public void autoSync() {
		// AppRun is reset before the flag is restored, so nothing from this test's profiles or
		// inboxes reaches the next test.
		AppRun.reset();
		MobiAuditApplication.autoSyncEnabled = true;
	}

	/** Stores alice's inbox with the surveys (proto 501, custom properties, a CSV and a dataset resource) and their files, as the sync stores them. */
	static void storeInbox(String generation, String... ids) {
		// The chained assignment also sets the static profile, so the other helpers and the tests
		// can reach the profile created here.
		Profile p = profile = AppRun.addProfile("alice", "secret1");
		Gson gson = new Gson();
		Inbox inbox = new Inbox();
		for (String id : ids) {
			// Gson accepts the single-quoted JSON here. The caller's generation picks the page:
			// "2" loads www/index.html and "3" loads the OSM page, as the tests check.
			Survey s = gson.fromJson("{'id':'" + id + "','protoid':'501','name':'Store visit " + id + "','GenerationVersion':'"
					+ generation + "','allowPracticeMode':'1','startUtc':'2026-12-01 08:00:00'}", Survey.class);
			s.setProfile(p);
			// ArrayList copies make growable lists, whereas Arrays.asList alone is fixed-size and
			// would reject adds. The empty instance list on the next lines must likewise accept
			// the entry updateCustomProperties adds.
			s.setCustomProperties(new ArrayList<>(Arrays.asList(gson.fromJson("{'id':'1','value':'Morning'}", CustomProperty.class))));
			s.setCustomPropertyMapping(new ArrayList<>(Arrays.asList(gson.fromJson("{'propertyId':'1','propertyName':'Shift'}", CustomPropertyMapping.class))));
			s.setInstanceCustomProperties(new ArrayList<InstanceCustomProperty>());
			inbox.surveys.add(s);
			// Every survey starts with q1 answered "no", which later tests use to tell whether the
			// file was overwritten.
			FileStorage.writeSurvey(p.getId(), id, "<survey id=\"" + id + "\"><answer q=\"q1\">no</answer></survey>");
		}
		// These details are what getShopperName, getShopperEmail, getShopperLogin and
		// getReasonablyPastDateCriteria read back.
		inbox.inboxDetails = gson.fromJson("{'email':'alice@example.com','fName':'Alice','lName':'Auditor','login':'alice','dateReasonablyPastCriteria':'30'}",
				com.cylara.mobiaudit.dao.InboxDetails.class);
		inbox.addResource(gson.fromJson("{'guid':'" + CSV_GUID + "','contentType':'text/csv','filename':'" + MobiAuditApplication.getAppDataPath() + "stores.csv'}", Resource.class));
		Resource dataset = gson.fromJson("{'guid':'" + DATASET_GUID + "','contentType':'dataset'}", Resource.class);
		// Three typed columns; rawDatasetGetColumns later returns their names in this order.
		dataset.setColumns(new ArrayList<>(Arrays.asList(new DatasetColumn(1, "RecordID", "int"), new DatasetColumn(2, "Store", "text"), new DatasetColumn(3, "City", "text"))));
		inbox.addResource(dataset);
		inbox.setDbPassResources("alice-resources");
		InboxManager im = InboxManager.getInstance();
		im.inboxes.put(p.getId(), inbox);
		im.loaded = true;
		im.saveInbox(p.getId());
		RawDatasetDatabase db = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), p.getId());
		// The dataset's table must exist before the survey opens; the database is closed so the
		// app can open its own connection.
		RawDatasetDatabase.createTable(db.openWritable(), DATASET_GUID, dataset.getColumns());
		db.close();
		InboxManager.reset();
		// a fresh install keeps its files encrypted, as the sync downloads them
		assertTrue(MobiAuditApplication.getInstance().isEncrypted());
		// The proto lives at Protos/<protoid>.txt under the profile's folder, and is encrypted
		// with CipherFileIo to match the encrypted install asserted above.
		com.cylara.mobiaudit.util.FileStorage.writeBytesSafely(MobiAuditApplication.getAppDataPath() + p.getId() + "/Protos/501.txt", CipherFileIo.encrypt(PROTO));
		// Three rows with zero-based column 2 holding the region. A filter of {"2":"North"} keeps
		// rows 1 and 3, and {"2":"South"} keeps only row 2.
		com.cylara.mobiaudit.util.FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "stores.csv",
				"Corner Shop,Springfield,North\nHarbour Market,Capital City,South\nDaily Bread,Shelbyville,North\n", false);
	}

	/** From the app's start: unlocks, taps the survey's row in the inbox and the start dialog's Start, or Practice and OK. */
	static ActivityController<SurveyActivity> openFromInbox(String id, boolean practice) {
		app = AppRun.<MobiAudit>launch().get();
		// The launch starts the lock screen first; it is built from the intent that the app
		// started.
		LockScreen lock = started(app, LockScreen.class);
		((EditText) lock.findViewById(R.id.password)).setText("secret1");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// Hands the lock screen's result, code 12, back to the app, as finishing the lock screen
		// would.
		shadowOf(app).receiveResult(lock.getIntent(), 12, null);
		// The inbox list is read only after the manager has finished loading, or the adapter could
		// still be empty.
		AppRun.waitFor(() -> !InboxManager.getInstance().loading);
		InboxSurveysFragment inbox = (InboxSurveysFragment) app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListView list = inbox.getListView();
		AppRun.waitFor(() -> list.getAdapter().getCount() > 0);
		// Every row whose survey id matches is clicked; ids are unique, so exactly one click
		// happens.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Survey) list.getAdapter().getItem(i)).getId().equals(id))
				list.performItemClick(null, i, i);
		AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG") != null);
		DialogFragment dlg = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
		dlg.getView().findViewById(practice ? R.id.buttonPractice : R.id.buttonStart).performClick();
		// Practice asks for a second confirmation, a separate DialogFragment whose positive button
		// starts the copy.
		if (practice) {
			AppRun.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("CONFIRM_PRACTICE") != null);
			DialogFragment confirm = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("CONFIRM_PRACTICE");
			((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The returned controller has already run create, start and resume, so tests can still
		// pause and resume the activity.
		return Robolectric.buildActivity(SurveyActivity.class, startedIntent(app, SurveyActivity.class)).setup();
	}

	/** The intent of the next activity of that class that `from` started, once it has started one. */
	static Intent startedIntent(android.app.Activity from, Class<?> cls) {
		Intent i;
		// Pops started intents until one targets cls and drops the others. Each pass first waits
		// until some activity has been started.
		do {
			AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
			i = shadowOf(from).getNextStartedActivity();
		} while (!i.getComponent().getClassName().equals(cls.getName()));
		return i;
	}

	static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> cls) {
		// Builds the activity from the intent that `from` started and runs it through setup.
		return Robolectric.buildActivity(cls, startedIntent(from, cls)).setup().get();
	}

	static MobiAuditJSStuff bridge(SurveyActivity a) {
		// The page reaches the bridge through the name "MobiAudit" on the activity's WebView, so
		// the test takes the same object from the shadow.
		return (MobiAuditJSStuff) ((ShadowWebView) shadowOf(a.webView)).getJavascriptInterface("MobiAudit");
	}

	static String lastScript(SurveyActivity a) {
		// Null until the activity has evaluated any script.
		return shadowOf(a.webView).getLastEvaluatedJavascript();
	}

	/** Waits for the page's async callback, and gives its decoded arguments. */
	public static String callback(SurveyActivity a, int id) throws Exception {
		// The prefix ends in a comma, so waiting for callback 1 never matches execute(10,...).
		AppRun.waitFor(() -> lastScript(a) != null && lastScript(a).startsWith("RM.CallbackRegistry.execute(" + id + ","));
		// URLDecoder turns '+' into a space, so pluses are escaped first. For example, "a+b"
		// decodes to "a+b", not "a b".
		return URLDecoder.decode(lastScript(a).replace("+", "%2B"), "UTF-8");
	}

	static Survey stored(String id) {
		// Resetting and reloading reads the inbox from storage, so the checks see what was
		// persisted and not an in-memory copy.
		InboxManager.reset();
		InboxManager.getInstance().ensureLoaded();
		Inbox inbox = InboxManager.getInstance().getInbox(profile.getId());
		return inbox.getSurveyById(id);
	}

	@Test
	public void thePageReadsTheSurveyAndProtoAndSavesTheAnswers() {
		storeInbox("2", "s1");
		StringBuilder note = new StringBuilder();
		// Roughly 600000 characters of notes make the survey longer than one chunk of the bridge's
		// stream.
		while (note.length() < 600000)
			note.append("note ");
		String big = "<survey id=\"s1\"><answer q=\"q1\">no</answer><note>" + note + "</note></survey>";
		FileStorage.writeSurvey(profile.getId(), "s1", big);
		SurveyActivity a = openFromInbox("s1", false).get();

		assertEquals("file:///android_asset/www/index.html", shadowOf(a.webView).getLastLoadedUrl());
		MobiAuditJSStuff js = bridge(a);
		assertEquals(PROTO, js.getProtoXML());
		// The proto was read completely, so the has-more flag is false before the survey stream
		// starts.
		assertFalse(js.getXMLHasMoreInStream());
		String xml = js.getSurveyXML();
		// The first chunk is shorter than the whole file; the loop below joins the rest while the
		// flag stays true.
		assertTrue(xml.length() < big.length());
		while (js.getXMLHasMoreInStream())
			xml += js.getSurveyXML();
		assertEquals(big, xml);
		// Replays the page's load sequence, which ends with a string lookup and hiding the loading
		// dialog.
		js.getStringFromRes("R.string.button_save");
		js.hideLoadingDialog();
		js.setSurveyXML("<survey id=\"s1\"><answer q=\"q1\">yes</answer></survey>");
		// The parsed answers are handed over URL-encoded, as the page sends them.
		a.survey.setParsedXML("%3Csurvey%20id%3D%22s1%22%3E%3Canswer%20q%3D%22q1%22%3Eyes%3C%2Fanswer%3E%3C%2Fsurvey%3E");
		// The warnings arrive as a string, and stored() later reads them back as the Integer 2.
		js.setWarningsCount("2");
		js.saveInbox();
		js.finish();
		AppRun.waitFor(() -> a.isFinishing());

		assertTrue(FileStorage.readSurvey(profile.getId(), "s1").contains(">yes</answer>"));
		assertEquals(Integer.valueOf(2), stored("s1").getWarnings());
	}

	@Test
	public void anEmptyProtoReadsAsEmptyAndTheSurveyStillReads() {
		storeInbox("2", "s1");
		// Overwrites the proto with an encrypted empty string before the survey opens.
		com.cylara.mobiaudit.util.FileStorage.writeBytesSafely(MobiAuditApplication.getAppDataPath() + profile.getId() + "/Protos/501.txt", CipherFileIo.encrypt(""));
		MobiAuditJSStuff js = bridge(openFromInbox("s1", false).get());

		assertEquals("", js.getProtoXML());
		assertFalse(js.getXMLHasMoreInStream());
		assertTrue(js.getSurveyXML().contains(">no</answer>"));
	}

	@Test
	public void aGeneration3SurveyKeepsItsViewStateAndItsStateInTheInbox() {
		storeInbox("3", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();
		MobiAuditJSStuff js = bridge(a);

		// Generation 3 loads the OSM page instead of index.html.
		assertEquals("file:///android_asset/www/OSM/OSMinit.html", shadowOf(a.webView).getLastLoadedUrl());
		assertEquals("", js.getViewState());
		// appendViewState joins the pieces in order, and overwriteViewState replaces the whole
		// state.
		js.appendViewState("{\"q1\":");
		js.appendViewState("\"yes\"}");
		assertEquals("{\"q1\":\"yes\"}", js.getViewState());
		js.overwriteViewState("{\"q1\":\"no\"}");
		assertEquals("{\"q1\":\"no\"}", js.getViewState());
		js.incrementSuspendCounter();
		js.setShouldSubmitOnCompleted(true);
		// Property 2 has no mapping. Only property 1's new value is checked, together with the
		// instance property named after its mapping, "Shift".
		js.updateCustomProperties("[{\"propertyID\":\"1\",\"value\":\"Evening\"},{\"propertyID\":\"2\",\"value\":\"x\"}]");
		js.setGeoLocations("[{\"question\":\"q1\",\"lat\":39.78,\"lon\":-89.65,\"acc\":5}]");
		assertTrue(js.getGeoLocationsJSON().contains("\"lat\":39.78"));
		js.setLoadPredefinedOnly(true);
		assertTrue(js.isLoadPredefinedOnly());
		// finish persists the suspend count, the flags, the custom properties and the geolocations
		// that stored() reads back below.
		js.finish();

		Survey s = stored("s1");
		assertEquals(1, s.getSuspendCount());
		assertTrue(s.isLoadPredefinedOnly());
		assertTrue(s.isShouldSubmitOnCompleted());
		assertEquals("Evening", s.getCustomProperties().get(0).getValue());
		assertEquals("Shift", s.getInstanceCustomProperties().get(0).getName());
		assertEquals(1, InboxManager.getInstance().getGeoLocations(profile.getId(), "s1").size());
	}

	@Test
	public void practiceRunsOnACopyThatEndsWith3455AndLeavesTheSurveyAsItWas() {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", true).get();
		assertEquals("true", bridge(a).isInPracticeMode());
		// The practice copy has an id of its own, which is checked to differ from "s1".
		String copy = a.survey.getId();
		assertTrue(copy, a.survey.isPractice() && !"s1".equals(copy));
		assertTrue(bridge(a).getSurveyXML().contains(">no</answer>"));
		bridge(a).setSurveyXML("<survey id=\"s1\"><answer q=\"q1\">yes</answer></survey>");

		bridge(a).finish();
		AppRun.waitFor(() -> a.isFinishing());
		// Practice ends with result code 3455; handing that result to the app is what removes the
		// copy from the inbox and storage.
		assertEquals(3455, shadowOf(a).getResultCode());
		AppRun.returnResult(a, app);

		assertNull(stored(copy));
		assertNull(FileStorage.readSurvey(profile.getId(), copy));
		assertFalse(stored("s1").isPractice());
		// The answer written during practice never reaches the original, whose file still holds
		// "no".
		assertTrue(FileStorage.readSurvey(profile.getId(), "s1").contains(">no</answer>"));
	}

	@Test
	public void discardWipesTheAnswersAndCountsADiscard() {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();
		// Puts work on the survey so the discard has something to clear.
		a.survey.setWork("1");

		bridge(a).discard();
		bridge(a).finish();
		AppRun.waitFor(() -> a.isFinishing());

		Survey s = stored("s1");
		assertNull(s.getWork());
		assertEquals(Integer.valueOf(0), s.getWarnings());
		assertEquals(1, s.getDiscards().size());
		// Discard also empties the custom property's value, besides clearing the work and warnings
		// and recording one discard.
		assertEquals("", s.getCustomProperties().get(0).getValue());
	}

	@Test
	public void screenOutCountsAScreenOutAndNoDiscard() {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();

		bridge(a).screenOut();
		bridge(a).finish();
		AppRun.waitFor(() -> a.isFinishing());

		Survey s = stored("s1");
		assertEquals(1, s.getScreenOuts().size());
		assertEquals(0, s.getDiscards().size());
	}

	@Test
	public void declineEndsWith3452() {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();

		bridge(a).decline();
		bridge(a).finish();
		AppRun.waitFor(() -> a.isFinishing());

		assertEquals(3452, shadowOf(a).getResultCode());
		// The result intent carries the declined survey's id under EXTRAKEY_SURVEY_ID.
		assertEquals("s1", shadowOf(a).getResultIntent().getStringExtra("EXTRAKEY_SURVEY_ID"));
	}

	@Test
	public void openSurveyEndsWith4466AndTheInboxOpensTheOtherSurveyWithItsParameter() {
		storeInbox("2", "s1", "s2");
		SurveyActivity a = openFromInbox("s1", false).get();

		// openSurvey finishes this survey with code 4466; once the app receives that result it
		// starts SurveyActivity again for s2 with the parameter.
		bridge(a).openSurvey("s2", "visit=2", false);
		AppRun.waitFor(() -> a.isFinishing());
		assertEquals(4466, shadowOf(a).getResultCode());
		AppRun.returnResult(a, app);

		AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		SurveyActivity b = started(app, SurveyActivity.class);
		assertEquals("s2", bridge(b).getSurveyId());
		assertEquals("visit=2", bridge(b).getSurveyParameter());
	}

	@Test
	public void theTextBoxReturnsItsTextToThePage() {
		storeInbox("2", "s1");
		ActivityController<SurveyActivity> c = openFromInbox("s1", false);
		SurveyActivity a = c.get();

		// Rule type 4 gives signed decimal number input, and doneString and hintString relabel the
		// button and the hint.
		bridge(a).textBox("1.5", "<b>Amount</b>", "setAmount('%s')", "{\"ruleType\":4,\"doneString\":\"Ready\",\"hintString\":\"Amount\"}");
		TextBoxActivity t = AppRun.<TextBoxActivity>next(a).get();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, t.editText.getInputType());
		assertEquals("Ready", ((Button) t.findViewById(R.id.buttonDone)).getText().toString());
		assertEquals("Amount", t.editText.getHint().toString());
		// The surrounding spaces are trimmed: " 2.75 " comes back as "2.75".
		t.editText.setText(" 2.75 ");
		t.findViewById(R.id.buttonDone).performClick();
		AppRun.returnResult(t, a);
		// The callback's %s is replaced by a call that fetches the value from the bridge, not by
		// the value itself.
		assertEquals("setAmount(MobiAudit.getCommentReturnValue())", lastScript(a));
		assertEquals("2.75", bridge(a).getCommentReturnValue());

		// The survey is paused and resumed before the second box opens.
		c.pause().resume();
		// Called with empty labels, the box keeps its translated defaults and gets signed integer
		// input without the decimal flag.
		bridge(a).textBoxAtC(0, 0, 100, 20, 10, 1, "", "Count", 6, "setCount('%s')", "", "");
		TextBoxActivity t2 = AppRun.<TextBoxActivity>next(a).get();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, t2.editText.getInputType());
		// without labels of its own the box keeps the translated ones
		assertEquals("Done", ((Button) t2.findViewById(R.id.buttonDone)).getText().toString());
		// a box that ends cancelled, with no result, leaves the survey open
		shadowOf(a).receiveResult(t2.getIntent(), android.app.Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
		// the app lock quit from the text box (14) closes the survey with 14
		shadowOf(a).receiveResult(t2.getIntent(), 14, null);
		assertTrue(a.isFinishing());
		assertEquals(14, shadowOf(a).getResultCode());
	}

	@Test
	public void pickersDialogsAndDeviceHooksAnswerThePage() {
		storeInbox("2", "s1");
		ActivityController<SurveyActivity> c = openFromInbox("s1", false);
		SurveyActivity a = c.get();
		MobiAuditJSStuff js = bridge(a);

		js.showDatePicker("setDate(%d,%d,%d)", 2026, 11, 24);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.waitFor(() -> "setDate(888888,0,0)".equals(lastScript(a)));
		js.showDatePicker("setDate(%d,%d,%d)", 2026, 11, 24);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		AppRun.waitFor(() -> "setDate(999999,0,0)".equals(lastScript(a)));
		js.showTimePicker("setTime(%d,%d)", 9, 30);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> "setTime(9,30)".equals(lastScript(a)));

		js.confirmThreeOptions("{\"title\":\"Leave?\",\"message\":\"Save first\",\"positive\":\"Yes\",\"neutral\":\"Later\",\"negative\":\"No\",\"callback\":\"answer\"}");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.waitFor(() -> "answer(\"neutral\")".equals(lastScript(a)));
		js.setAlertTitle("Note");
		boolean[] confirmed = new boolean[1];
		// The JsResult records whether the alert was confirmed; the wait below passes only when
		// the alert's negative button still confirms it.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, "", "Hello", result);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.waitFor(() -> confirmed[0]);

		js.showLoadingDialog("Wait");
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog loading = ShadowDialog.getLatestDialog();
		js.hideLoadingDialog();
		// The loading dialog is captured before it is hidden, because a later dialog would replace
		// getLatestDialog.
		AppRun.waitFor(() -> !loading.isShowing());

		js.setOnSwipeLeftCallback("next()");
		// The swipe callback is stored in the page through unescape of its URL-encoded form, so
		// "next()" becomes "next%28%29".
		AppRun.waitFor(() -> "swipes.onSwipeLeft=unescape(\"next%28%29\")".equals(lastScript(a)));
		js.setBackButtonPressedCallback("back()");
		a.onBackPressed();
		// Back evaluates its callback as given, while the orientation callback gets a
		// "javascript:" prefix.
		assertEquals("back()", lastScript(a));
		js.setOrientationChangeCallback("turned()");
		a.onConfigurationChanged(new Configuration());
		assertEquals("javascript:turned()", lastScript(a));
		js.setOnVolumeKeyCallback("javascript:volume()");
		// The volume key is consumed (onKeyDown returns true), and its callback is loaded as a
		// URL, not evaluated.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("javascript:volume()", shadowOf(a.webView).getLastLoadedUrl());
	}

	@Test
	public void csvResourcesAndDatasetsAreReadLoadedAndQueried() throws Exception {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();
		MobiAuditJSStuff js = bridge(a);

		// The filter keeps rows whose column 2 equals North, so the two North rows come back in
		// file order.
		assertEquals("[[\"Corner Shop\",\"Springfield\",\"North\"],[\"Daily Bread\",\"Shelbyville\",\"North\"]]", js.readCSVResource(CSV_GUID, "{\"2\":\"North\"}"));
		assertEquals("ok", js.dbLoadCSV(CSV_GUID, "{\"2\":\"South\"}", "stores"));
		// Only the South row was loaded into the table "stores", and its first column is named
		// ROW0.
		assertEquals("[[\"Harbour Market\"]]", js.dbExec("select ROW0 from stores"));
		assertTrue(js.viewResource(CSV_GUID));
		// viewResource starts a viewer activity whose intent carries the CSV's content type.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("text/csv", view.getType());

		js.rawDatasetGetColumns(1, DATASET_GUID);
		assertTrue(callback(a, 1).contains("true,unescape('[\"RecordID\",\"Store\",\"City\"]')"));
		js.rawDatasetInsert(2, DATASET_GUID, "[{\"Store\":\"Corner Shop\",\"City\":\"Springfield\"},{\"Store\":\"Daily Bread\",\"City\":\"Shelbyville\"}]");
		assertTrue(callback(a, 2).contains("true,unescape('true')"));
		// Conditions are expression trees: here Store == "Corner Shop", which matches one row.
		String corner = "{\"type\":\"BinaryExpression\",\"operator\":\"==\",\"left\":{\"type\":\"Identifier\",\"name\":\"Store\"},\"right\":{\"type\":\"Literal\",\"value\":\"Corner Shop\"}}";
		js.rawDatasetUpdate(3, DATASET_GUID, corner, "{\"City\":\"Capital City\"}");
		// Update and delete report the number of rows they touched, 1 here.
		assertTrue(callback(a, 3).endsWith("true, 1)"));
		js.rawDatasetSelect(4, DATASET_GUID, corner, "Store");
		assertTrue(callback(a, 4).contains("\"City\":\"Capital City\""));
		js.rawDatasetDelete(5, DATASET_GUID, corner);
		assertTrue(callback(a, 5).endsWith("true, 1)"));
		js.rawDatasetSelect(6, DATASET_GUID, "", "");
		String left = callback(a, 6);
		assertTrue(left.contains("Daily Bread") && !left.contains("Corner Shop"));
		js.rawDatasetTestInsert(7, "{\"Store\":\"Test\",\"City\":\"Test\"}", 10);
		assertTrue(callback(a, 7).startsWith("RM.CallbackRegistry.execute(7,true,"));
		js.rawDatasetSelect(8, "no-such-guid", "", "");
		// An unknown guid fails the callback with the exception text, not by throwing out of the
		// bridge.
		assertTrue(callback(a, 8).contains(",false,unescape('java.lang.Exception: No such resource."));
	}

	@Test
	public void aVersion1DatasetFileIsUpgradedAndItsRowsKeepTheirStatus() {
		Profile p = AppRun.addProfile("alice", "secret1");
		Inbox inbox = new Inbox();
		inbox.setDbPassResources("alice-resources");
		InboxManager.getInstance().inboxes.put(p.getId(), inbox);
		java.io.File file = MobiAuditApplication.getAppContext().getDatabasePath(p.getId() + "rawDatasets");
		file.getParentFile().mkdirs();
		// the file as version 1 left it, with Android's own metadata table beside the dataset
		android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
		// Version 1 kept the row status in a column named status; the row is stored with status
		// "U".
		v1.execSQL("CREATE TABLE \"" + DATASET_GUID + "\" (RecordID, Store, status)");
		v1.execSQL("INSERT INTO \"" + DATASET_GUID + "\" VALUES (1, 'Corner Shop', 'U')");
		// Sets the schema version the helper finds when it opens the file.
		v1.setVersion(1);
		v1.close();

		android.database.Cursor c = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), p.getId()).openWritable()
				.rawQuery("SELECT mobiauditDatasetStatus FROM \"" + DATASET_GUID + "\"", null);
		assertTrue(c.moveToFirst());
		assertEquals("U", c.getString(0));
		c.close();
	}

	@Test
	public void thePageReadsTheInboxProfileAndAppInformation() throws Exception {
		storeInbox("2", "s1");
		SurveyActivity a = openFromInbox("s1", false).get();
		MobiAuditJSStuff js = bridge(a);

		js.getSurveys(1);
		assertTrue(callback(a, 1).contains("\"id\":\"s1\""));
		js.getCustomProperties(2, "s1");
		// Custom properties come back asynchronously, through callback id 2.
		assertTrue(callback(a, 2).startsWith("RM.CallbackRegistry.execute(2,true,"));
		assertTrue(js.getCustomPropertiesMapping().contains("\"propertyName\":\"Shift\""));
		assertTrue(js.getInboxDetails().contains("\"login\":\"alice\""));
		assertTrue(js.getInboxJSON().contains("\"id\":\"s1\""));
		assertEquals("Alice Auditor", js.getShopperName());
		assertEquals("alice@example.com", js.getShopperEmail());
		assertEquals("alice", js.getShopperLogin());
		assertEquals("alice", js.getUsername());
		assertEquals("30", js.getReasonablyPastDateCriteria());
		assertEquals("true", js.isStartDatePassed());
		assertFalse(js.getStartUtcAsLocalString().isEmpty());
		assertEquals("false", js.isInPracticeMode());
		assertEquals(profile.getId(), js.getProfileId());
		assertEquals("501", js.getProtoId());
		assertEquals("s1", js.getSurveyId());
		assertEquals("OK", js.getStringFromRes("R.string.button_ok"));
		assertEquals("OK", js.getStringInLang("R.string.button_ok", "en"));
		// No language override is set, so the user's language reads as empty.
		assertEquals("", js.getUsersLanguage());
		assertEquals("swipes", js.getSurveyNavigationMode());
		assertFalse(js.getSurveyDisplayMode().isEmpty());
		assertEquals(MobiAuditApplication.getAppDataPath(), js.getAppDir());
		assertFalse(js.getApplicationUID().isEmpty());
		assertTrue(js.getContentProviderURL().startsWith("content://"));
		assertFalse(js.getUserAgent().isEmpty());
		assertEquals(35, js.getSDKInt());
	}

	@Test
	public void sessionActionsAreFlushedToTheSessionFileAndBlackBoxLinesToTheLog() {
		storeInbox("2", "s1");
		// The static flag is set inside try/finally so it never stays on for later tests.
		MobiAuditApplication.sessionRecordingEnabled = true;
		try {
			SurveyActivity a = openFromInbox("s1", false).get();
			MobiAuditJSStuff js = bridge(a);
			js.putSessionAction("Q", "q1");
			js.saveSessionData();
			js.writeToBlackBox("NOTE", "page note");

			String session = SessionLogger.readSessionFile(profile.getId(), "s1");
			// The session file separates fields with the ASCII unit and record separators around
			// the question id.
			assertTrue(session.contains("\u001fq1\u001e") && session.contains("A0"));
			// writeToBlackBox appends to the profile's log file, which LogWriter reads back.
			assertTrue(LogWriter.readLog(profile.getId()).contains("page note"));
		} finally {
			MobiAuditApplication.sessionRecordingEnabled = false;
		}
	}
}
