/*
 * Tests the media features a survey page reaches through its MobiAudit bridge. These are picked,
 * captured and recorded attachments; background audio recording split into segments; video
 * playback; barcode scanning; and file serving through the app's content provider. survey() builds
 * the common state: a stored inbox holding survey m1, the app launched and unlocked, and a
 * SurveyActivity built from the intent the app starts. Each test calls a bridge method, plays the
 * part of the activity or app that answers (chooser result, recorder, scanner, video player),
 * feeds its result back with receiveResult, and then checks the last script evaluated in the
 * WebView. It also checks the attachment map that AttachmentCache keeps per profile and survey.
 * MediaProvider takes the place of the system media provider, so camera output addresses resolve
 * to real files.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppRun;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Each test builds its own survey through survey(), and the class-wide server from AppRun answers
 * any network calls the app makes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	/**
	 * survey() switches the static auto-sync flag off, so it is switched back on after each test,
	 * following an AppRun reset.
	 */
	@After
	public void autoSync() {
		AppRun.reset();
		MobiAuditApplication.autoSyncEnabled = true;
	}

	/**
	 * alice's inbox with survey m1 (server id 9001) stored as InboxManager stores it; the app started (with no
	 * automatic sync, which would drop a survey the server doesn't list) and unlocked; the survey started as the
	 * start dialog starts it.
	 */
	static ActivityController<SurveyActivity> survey() {
		MobiAuditApplication.autoSyncEnabled = false;
		Profile p = AppRun.addProfile("alice", "secret1");
		Survey s = new Survey();
		s.id = "m1";
		s.serverID = "9001";
		s.protoId = "501";
		s.name = "Media visit";
		Inbox inbox = new Inbox();
		inbox.surveys.add(s);
		InboxManager im = InboxManager.getInstance();
		im.inboxes.put(p.getId(), inbox);
		im.loaded = true;
		// Saving the inbox and then resetting InboxManager drops the in-memory copy, so the
		// launched app must load m1 back from storage.
		im.saveInbox(p.getId());
		InboxManager.reset();

		MobiAudit app = AppRun.<MobiAudit>launch().get();
		LockScreen lock = AppRun.<LockScreen>next(app).get();
		((EditText) lock.findViewById(R.id.password)).setText("secret1");
		lock.findViewById(R.id.buttonUnlock).performClick();
		// returnResult hands the lock screen's result back to the app. The wait then holds until
		// the profile's inbox is loaded and no load is still running, because startSurvey needs m1
		// from it.
		AppRun.returnResult(lock, app);
		AppRun.waitFor(() -> InboxManager.getInstance().getInbox(p.getId()) != null && !InboxManager.getInstance().loading);
		// startSurvey only issues an intent. The survey activity is built from that intent, and
		// setup takes it through create, start and resume.
		app.startSurvey(InboxManager.getInstance().getInbox(p.getId()).getSurveyById("m1"), false, null);
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(SurveyActivity.class, started).setup();
	}

	static MobiAuditJSStuff bridge(SurveyActivity sa) {
		return (MobiAuditJSStuff) shadowOf(sa.webView).getJavascriptInterface("MobiAudit");
	}

	static String lastScript(SurveyActivity sa) {
		return shadowOf(sa.webView).getLastEvaluatedJavascript();
	}

	/**
	 * Reads the attachment map for the activity's profile and survey, keyed by attachment id.
	 * Deleted entries stay in it, flagged.
	 */
	static HashMap<String, AttachmentImage> attachments(SurveyActivity sa) {
		return AttachmentCache.getInstance().loadAttachmentMap(sa.profileId, sa.surveyId);
	}

	/** The attachment file of the data folder, relative path as the cache stores it. */
	static File stored(String relative) {
		// The cache stores paths relative to the app data path, so a relative name r maps to
		// external storage, then getAppDataPath(), then r.
		return new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + relative);
	}

	/**
	 * MediaStore's provider as Android uses it for an app below target 30: it turns a camera's file:// output into a
	 * content:// address of that file (scan_file), through which the camera writes.
	 */
	public static class MediaProvider extends android.content.ContentProvider {
		final java.util.List<File> files = new java.util.ArrayList<>();

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			files.add(new File(arg));
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Reverses the numbering: .../file/1 opens files.get(0). The mode string is turned
			// into open flags, so a "w" open lets the camera write the file.
			return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Not used by these tests; the remaining provider methods return null or 0.
		 */
		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Creates missing parent folders. The try-with-resources closes the stream before the file is
	 * returned, so later readers see every byte.
	 */
	static File write(File f, byte[] bytes) throws Exception {
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(bytes);
		}
		return f;
	}

	/** A small picture, as a gallery holds it. */
	static File picture(String name) throws Exception {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			// An empty 40 by 30 bitmap compressed as PNG at quality 100 gives bytes that decode as
			// a real picture.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f;
	}

	/** Taps a row of the attachment-type dialog that captureImage opened; returns the chooser it starts. */
	static Intent choose(SurveyActivity sa, int row) {
		// The attachment-type dialog is shown asynchronously, so the row is clicked only once the
		// dialog and its view exist. The chooser it starts is read from the activity's
		// started-for-result queue.
		AppRun.waitFor(() -> sa.mediaChooserDialog != null && sa.mediaChooserDialog.getView() != null);
		sa.mediaChooserDialog.getView().findViewById(row).performClick();
		return shadowOf(sa).getNextStartedActivityForResult().intent;
	}

	/** What the recorder writes to the file it was given, while recording. */
	static void feedRecorder(byte[] sound) throws Exception {
		// Robolectric's MediaRecorder writes nothing, so the bytes are written to the output path
		// the recorder was given. This needs a running recording, because the recorder is read by
		// reflection from SurveyActivity's static audioRecorder.
		java.lang.reflect.Field f = SurveyAudioRecorder.class.getDeclaredField("recorder");
		f.setAccessible(true);
		MediaRecorder r = (MediaRecorder) f.get(SurveyActivity.audioRecorder);
		write(new File(shadowOf(r).getOutputPath()), sound);
	}

	@Test
	public void aGalleryPictureIsAttachedWithThumbnailAndMetadataAndCanBeDeleted() throws Exception {
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		// The success template receives the attachment id and type, the fail template a message,
		// and Q7 is the question the attachment belongs to.
		js.captureImage("win('%s','%s')", "fail('%s')", "Q7");
		Intent chooser = choose(sa, R.id.imageLayout);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(sa).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("shop.png"))));

		String id = attachments(sa).keySet().iterator().next();
		assertEquals("win('" + id + "','image')", lastScript(sa));
		AttachmentImage a = attachments(sa).get(id);
		assertEquals("Q7", a.getQid());
		assertEquals("shop.png", a.getOriginalName());
		assertEquals("image", a.getType());
		assertTrue(stored(a.getFilename()).length() > 0);
		assertTrue(new File(js.getImageThumb(id)).length() > 0);
		// The metadata file's name comes from the attachment file name with ".txt" replaced by
		// "meta.txt", so x.txt gives xmeta.txt. Parsing it checks that it holds JSON.
		new JSONObject(FileStorage.readText(MobiAuditApplication.getAppDataPath() + a.getFilename().replace(".txt", "meta.txt")));
		assertTrue(js.getAttachmentKeysJSON().contains(id));
		assertTrue(sa.survey.hasAttachments);

		// Deleting keeps the entry in the map and only flags it. hasAttachments is cleared because
		// the survey has no live attachment left.
		js.deleteImage(id);
		assertTrue(attachments(sa).get(id).isDeleted());
		assertFalse(sa.survey.hasAttachments);
	}

	@Test
	public void aNamedPictureFindsItsFreeNameBesideAnAttachmentWithoutExtension() throws Exception {
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		js.captureImage("win('%s','%s')", "fail('%s')", "Q7");
		// The first picture has no extension. The second goes through a name template in which
		// %ORIGINALFILENAME% is replaced by the picked file's name, so shop.png becomes
		// Q7_shop.png. The TreeSet sorts the names for a stable comparison.
		shadowOf(sa).receiveResult(choose(sa, R.id.imageLayout), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("receipt"))));
		js.captureAttachmentWithName("win('%s','%s')", "fail('%s')", "Q7", "Q7_%ORIGINALFILENAME%");
		shadowOf(sa).receiveResult(choose(sa, R.id.imageLayout), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("shop.png"))));

		assertTrue(lastScript(sa), lastScript(sa).startsWith("win('"));
		java.util.TreeSet<String> names = new java.util.TreeSet<>();
		for (AttachmentImage a : attachments(sa).values())
			names.add(a.getOriginalName());
		assertEquals("[Q7_shop.png, receipt]", names.toString());
	}

	@Test
	public void aChosenItemThatIsNoPictureIsReportedAsAFailureOnly() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		SurveyActivity sa = survey().get();
		bridge(sa).captureImage("win('%s','%s')", "fail('%s')", "Q7");
		Intent chooser = choose(sa, R.id.imageLayout);
		// as on a device, a file that is no picture doesn't decode
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		media.files.add(write(new File(sa.getCacheDir(), "notes.txt"), "no picture".getBytes()));
		Intent chosen = new Intent();
		// The pick arrives as ClipData rather than as the result's data, and its address numbers
		// the notes file just added. The app therefore reads it through the provider's openFile.
		chosen.setClipData(android.content.ClipData.newRawUri("", Uri.parse("content://media/external/file/" + media.files.size())));
		shadowOf(sa).receiveResult(chooser, Activity.RESULT_OK, chosen);
		// settle lets the background handling finish before the fail script and the empty map are
		// checked.
		AppRun.settle();

		assertEquals("fail('failed comressing')", lastScript(sa));
		assertTrue(attachments(sa).isEmpty());
	}

	@Test
	public void aCancelledChooserGoesToTheFailCallback() throws Exception {
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		js.captureImage("win('%s','%s')", "fail('%s')", "Q7");
		shadowOf(sa).receiveResult(choose(sa, R.id.imageLayout), Activity.RESULT_CANCELED, null);
		assertEquals("fail('user cancel')", lastScript(sa));
		assertTrue(attachments(sa).isEmpty());
	}

	@Test
	public void aCameraVideoIsAttachedUnderTheNameTemplateAndListedForTheServer() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		js.captureAttachmentWithName("win('%s','%s')", "fail('%s')", "Q8", "Q8_%ORIGINALFILENAME%");
		Intent chooser = choose(sa, R.id.videoLayout);
		// The chooser offers the camera's capture intent as its first initial intent, and its
		// EXTRA_OUTPUT is the address MediaProvider.call handed out.
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writing through the content resolver reaches the registered file through openFile. The
		// eight bytes written make the stored file and its metadata size both 8.
		try (OutputStream os = sa.getContentResolver().openOutputStream(out)) {
			os.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		}
		// The result carries no data, so the app must take the video from the output address it
		// chose itself.
		shadowOf(sa).receiveResult(chooser, Activity.RESULT_OK, null);

		String id = attachments(sa).keySet().iterator().next();
		assertEquals("win('" + id + "','image')", lastScript(sa));
		AttachmentImage a = attachments(sa).get(id);
		assertEquals("video", a.getType());
		// The expected name is the registered file's name without .mp4 behind the Q8_ prefix, with
		// .mp4 added back: a camera file VID_1.mp4 gives Q8_VID_1.mp4.
		String bare = media.files.get(0).getName().replace(".mp4", "");
		assertEquals("Q8_" + bare + ".mp4", a.getOriginalName());
		assertEquals(8, stored(a.getFilename()).length());
		assertEquals("8", new JSONObject(FileStorage.readText(MobiAuditApplication.getAppDataPath() + a.getFilename().replace(".txt", "meta.txt"))).getString("size"));

		// getAttachments takes callback 5 and the survey's server id 9001, and answers
		// asynchronously with URL-encoded JSON inside unescape('...').
		js.getAttachments(5, "9001");
		AppRun.waitFor(() -> lastScript(sa).startsWith("RM.CallbackRegistry.execute(5"));
		String script = lastScript(sa);
		assertTrue(script, script.startsWith("RM.CallbackRegistry.execute(5,true,unescape('"));
		// The JSON sits between the first "('" (the one after unescape) and the last "')", and is
		// URL-decoded before parsing.
		JSONArray list = new JSONArray(URLDecoder.decode(script.substring(script.indexOf("('") + 2, script.lastIndexOf("')")), "UTF-8"));
		assertEquals(1, list.length());
		assertEquals(id, list.getJSONObject(0).getString("AttachmentID"));
	}
	@Test
	public void aCameraVideoThatReturnsToTheRecreatedSurveyWithNoDataIsAttached() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ActivityController<SurveyActivity> c = survey();
		bridge(c.get()).captureImage("win('%s','%s')", "fail('%s')", "Q8");
		Intent chooser = choose(c.get(), R.id.videoLayout);
		// The camera's output is written straight to the file the provider registered, before the
		// survey is recreated, as a camera would write while the survey is in the background.
		write(media.files.get(0), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// After recreation the new activity still has to know the output file chosen before,
		// because the result comes back as an empty Intent.
		SurveyActivity sa = c.recreate().get();
		shadowOf(sa).receiveResult(chooser, Activity.RESULT_OK, new Intent());

		String id = attachments(sa).keySet().iterator().next();
		assertEquals("win('" + id + "','image')", lastScript(sa));
		assertEquals(8, stored(attachments(sa).get(id).getFilename()).length());
	}

	@Test
	public void theInAppRecorderLetsTheMicrophoneGoWhenItsScreenIsClosed() {
		// The recorder field is read by reflection after the start tap, so its state can be
		// checked once the screen has gone through pause, stop and destroy.
		ActivityController<AudioHandler> c = Robolectric.buildActivity(AudioHandler.class).setup();
		c.get().findViewById(R.id.audioStart).performClick();
		MediaRecorder r = org.robolectric.util.ReflectionHelpers.getField(c.get(), "recorder");
		c.pause().stop().destroy();
		assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
	}

	@Test
	public void theInAppRecorderRecordsAndPlaysBackItsSoundIsAttachedAndPlaysOnThePage() throws Exception {
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		js.captureImage("win('%s','%s')", "fail('%s')", "Q9");
		Intent chooser = choose(sa, R.id.audioLayout);
		Intent record = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ResolveInfo recorder = sa.getPackageManager().resolveActivity(record, 0);
		assertEquals(AudioHandler.class.getName(), recorder.activityInfo.name);
		// The record intent resolves inside the app to AudioHandler. It is built with an explicit
		// class name so the activity receives the same extras, including the output address.
		AudioHandler rec = Robolectric.buildActivity(AudioHandler.class, new Intent(record).setClassName(sa, recorder.activityInfo.name)).setup().get();
		File out = new File(((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// ShadowMediaPlayer can prepare only a path it has media info for. A 1500 ms length lets
		// the 2-second idle play the preview to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		rec.findViewById(R.id.audioStart).performClick();
		// The first tap starts recording, the bytes are written while it runs, and the second tap
		// stops it, so 300 bytes must reach the attachment.
		write(out, new byte[300]);
		rec.findViewById(R.id.audioStart).performClick();
		rec.findViewById(R.id.audioPreview).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		rec.findViewById(R.id.audioDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		// The recorder's length extra must reappear as the duration in the attachment's audio
		// metadata.
		String length = shadowOf(rec).getResultIntent().getCharSequenceExtra("length").toString();
		shadowOf(sa).receiveResult(chooser, Activity.RESULT_OK, shadowOf(rec).getResultIntent());

		String id = attachments(sa).keySet().iterator().next();
		assertEquals("win('" + id + "','audio')", lastScript(sa));
		AttachmentImage a = attachments(sa).get(id);
		assertEquals("audio", a.getType());
		assertEquals("Q9", a.getQid());
		assertEquals(300, stored(a.getFilename()).length());
		JSONObject meta = new JSONObject(js.getAudioMeta(id));
		assertEquals("300", meta.getString("size"));
		assertEquals(length, meta.getString("duration"));

		js.stopAudio();
		// Any player still open is stopped first. The stored file gets its own 1000 ms media info,
		// and idling 2 seconds passes its end, so the page is told with playComplete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored(a.getFilename()).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		js.playAudio(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("javascript:playComplete();", shadowOf(sa.webView).getLastLoadedUrl());
	}

	@Test
	public void theSilentRecordingIsSavedInSegmentsOnPauseAndFromTheTextBox() throws Exception {
		ActivityController<SurveyActivity> c = survey();
		SurveyActivity sa = c.get();
		MobiAuditJSStuff js = bridge(sa);
		// A second start is refused while a recording is running.
		assertTrue(js.startAudioRecording("Store"));
		assertFalse(js.startAudioRecording("Store"));
		feedRecorder(new byte[100]);
		// Pausing closes the first segment of 100 bytes as Store.mp4, and resuming starts a new
		// one that takes the 50 bytes. By the time the text box has been paused, that segment is
		// saved as Store_1.mp4, and the _1 suffix keeps it apart from the first.
		c.pause();
		c.resume();
		feedRecorder(new byte[50]);
		js.textBox("", "Note", "got('%s')", "{}");
		AppRun.waitFor(() -> true);
		// The text box is built from the intent the survey started for a result, and pausing it
		// finishes it.
		ActivityController<TextBoxActivity> box = Robolectric.buildActivity(TextBoxActivity.class, shadowOf(sa).getNextStartedActivityForResult().intent).setup();
		box.pause();
		assertTrue(box.get().isFinishing());

		HashMap<String, String> sizes = new HashMap<>();
		for (AttachmentImage a : attachments(sa).values()) {
			assertEquals("audio", a.getType());
			// Silent segments belong to no question, so their qid is empty.
			assertEquals("", a.getQid());
			assertTrue(a.isSilentAudioRecording());
			sizes.put(a.getOriginalName(), new JSONObject(FileStorage.readText(MobiAuditApplication.getAppDataPath() + a.getFilename().replace(".txt", "meta.txt"))).getString("size"));
		}
		assertEquals("{Store.mp4=100, Store_1.mp4=50}", new java.util.TreeMap<>(sizes).toString());
		// Stopping the recording clears the static recorder, which would otherwise outlive this
		// activity.
		js.stopAudioRecording();
		assertNull(SurveyActivity.audioRecorder);
	}

	@Test
	public void whileTheSurveyIsPausedItsNoticeShowsAndATapBringsItBackWithItsRecording() throws Exception {
		ActivityController<SurveyActivity> c = survey();
		SurveyActivity sa = c.get();
		assertTrue(bridge(sa).startAudioRecording("Visit"));
		c.pause();
		// Pausing while recording starts HeartBeatService. Robolectric only records the start, so
		// the service is created from that intent to read its foreground notification.
		Intent start = shadowOf(sa).getNextStartedService();
		assertEquals(HeartBeatService.class.getName(), start.getComponent().getClassName());
		HeartBeatService hb = Robolectric.buildService(HeartBeatService.class, start).create().get();
		assertEquals(8465, shadowOf(hb).getLastForegroundNotificationId());
		Notification n = shadowOf(hb).getLastForegroundNotification();
		// The notice's content intent builds a second SurveyActivity while the first is alive.
		// That second one finishes in create and is then destroyed.
		ActivityController<SurveyActivity> tapped = Robolectric.buildActivity(SurveyActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create();
		assertTrue(tapped.get().isFinishing());
		tapped.destroy();
		// The empty loop drains the stopped-service queue, so the next read after resume sees only
		// what resume stopped.
		while (shadowOf(sa).getNextStoppedService() != null) {
		}
		c.resume();
		assertEquals(start.getComponent(), shadowOf(sa).getNextStoppedService().getComponent());
		java.lang.reflect.Field f = SurveyAudioRecorder.class.getDeclaredField("recorder");
		f.setAccessible(true);
		// The recorder is still set after pause and resume, so the recording runs on behind the
		// notice.
		assertNotNull(f.get(SurveyActivity.audioRecorder));
	}

	@Test
	public void aVideoPlaysWithTheGivenOptionsAndThePageHearsHowItEnded() {
		SurveyActivity sa = survey().get();
		// The options carry the file path, a start time in milliseconds and the name of the page
		// function that hears the outcome.
		bridge(sa).playVideo("{\"filePath\":\"/sdcard/intro.mp4\",\"startTime\":2000,\"callback\":\"videoDone\"}");
		Intent i = shadowOf(sa).getNextStartedActivityForResult().intent;
		VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
		VideoView vv = v.findViewById(R.id.videoView);
		assertEquals("/sdcard/intro.mp4", shadowOf(vv).getVideoPath());
		// VideoView does not play under Robolectric, so its listeners are called by hand.
		// Preparing seeks to the start time and starts playback.
		shadowOf(vv).getOnPreparedListener().onPrepared(null);
		assertEquals(2000, vv.getCurrentPosition());
		assertTrue(vv.isPlaying());
		shadowOf(vv).getOnCompletionListener().onCompletion(null);
		// The player's result is passed back to the survey, which calls the named function with
		// the outcome and the position.
		shadowOf(sa).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		assertEquals("videoDone({\"result\":\"completed\",\"currentPosition\":2000})", lastScript(sa));

		bridge(sa).playVideo("{\"filePath\":\"/sdcard/broken.mp4\",\"callback\":\"videoDone\"}");
		i = shadowOf(sa).getNextStartedActivityForResult().intent;
		v = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
		// The error's two codes, 1 and -1004, are passed through unchanged as error and extra in
		// the callback's JSON.
		shadowOf((VideoView) v.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, -1004);
		shadowOf(sa).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		assertEquals("videoDone({\"result\":\"error\",\"error\":1,\"extra\":-1004})", lastScript(sa));
	}

	@Test
	public void aCameraScanComesBackToThePageAndACancelSendsNothing() {
		SurveyActivity sa = survey().get();
		bridge(sa).scanBarcode("scanned('%s')");
		Intent i = shadowOf(sa).getNextStartedActivityForResult().intent;
		SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, i).setup().get();
		Result r = new Result();
		r.setContents("4006381333931");
		r.setBarcodeFormat(BarcodeFormat.EAN13);
		// The scanner view is the first child of the content view. It is handed a Result as a
		// camera scan would produce one, and returns true once it has taken it.
		assertTrue(((ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).onBarcodeScanned(r));
		assertEquals("EAN13", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
		shadowOf(sa).receiveResult(i, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("scanned('4006381333931')", lastScript(sa));

		bridge(sa).scanBarcode("again('%s')");
		i = shadowOf(sa).getNextStartedActivityForResult().intent;
		scanner = Robolectric.buildActivity(SimpleScannerActivity.class, i).setup().get();
		// Backing out of the scanner ends it without a scan. The page then gets the dismiss call,
		// and the again callback is never run.
		scanner.onBackPressed();
		shadowOf(sa).receiveResult(i, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("surveyRecordPushAlertDismiss('')", lastScript(sa));
	}

	@Test
	public void aBluebirdScanReplacesTheTextBoxTextAndClosesIt() {
		SurveyActivity sa = survey().get();
		// With ruleType 26 the text box asks the scanner to open, which shows up as the last
		// broadcast sent.
		bridge(sa).textBox("old", "Code", "code('%s')", "{\"ruleType\":26}");
		AppRun.waitFor(() -> true);
		Intent i = shadowOf(sa).getNextStartedActivityForResult().intent;
		TextBoxActivity box = Robolectric.buildActivity(TextBoxActivity.class, i).setup().get();
		assertEquals("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN", shadowOf(sa.getApplication()).getBroadcastIntents().get(shadowOf(sa.getApplication()).getBroadcastIntents().size() - 1).getAction());
		// The decoded data arrives as bytes in a broadcast, and the text box takes it as its text
		// and finishes.
		sa.getApplication().sendBroadcast(new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")
				.putExtra("EXTRA_BARCODE_DECODING_DATA", "ABC-123".getBytes()));
		AppRun.waitFor(() -> true);
		assertTrue(box.isFinishing());
		shadowOf(sa).receiveResult(i, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		// The callback does not inline the text. The page fetches it through
		// getCommentReturnValue, which returns the scanned value.
		assertEquals("code(MobiAudit.getCommentReturnValue())", lastScript(sa));
		assertEquals("ABC-123", bridge(sa).getCommentReturnValue());
	}

	@Test
	public void theProviderServesExternalFilesToThePageAndRefusesPathsOutsideIt() throws Exception {
		SurveyActivity sa = survey().get();
		MobiAuditJSStuff js = bridge(sa);
		// getAppDir is relative to external storage, so the stylesheet lands where the content
		// provider looks for it.
		write(new File(Environment.getExternalStorageDirectory(), js.getAppDir() + "themeUpdate.css"), "body{}".getBytes());
		ContentResolver cr = sa.getContentResolver();
		ParcelFileDescriptor fd = cr.openFileDescriptor(Uri.parse(js.getThemeCss()), "r");
		assertEquals("body{}", org.apache.commons.io.IOUtils.toString(new FileInputStream(fd.getFileDescriptor()), "UTF-8"));
		write(new File(Environment.getExternalStorageDirectory().getParentFile(), "secret.txt"), "x".getBytes());
		// The file above external storage exists, yet an address that climbs out with ".." gets a
		// null descriptor.
		assertNull(cr.openFileDescriptor(Uri.parse(js.getContentProviderURL() + "/../secret.txt"), "r"));
	}
}
