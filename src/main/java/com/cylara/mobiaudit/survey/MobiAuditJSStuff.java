/*
 * Bridges a survey page running in a WebView to the Android side: each @JavascriptInterface method
 * reads or changes the owning activity's current survey, profile inbox, attachments, custom
 * properties, geo-locations, datasets and CSV resources, or drives native dialogs, pickers, audio
 * and video. Slow work runs in AsyncTasks whose onPostExecute reports back through
 * executeOSMCallback, which calls RM.CallbackRegistry.execute in the page with the callback id, a
 * success flag and a payload. Survey and prototype XML are handed over in chunks: the page calls
 * getSurveyXML or getProtoXML, then alternates getXMLHasMoreInStream with another get call until
 * it returns false. XMLStream, buf, countRead and reads are shared by both streams, so only one
 * document can be read at a time. finish is one-shot through finishedCalled, and after
 * manualDestroy the activity reference is gone and bridge calls fail.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.audio.AudioPlayer;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.DatasetColumn;
import com.cylara.mobiaudit.database.RelationalDatabase;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.FileStorage;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionLogger;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.localization.Localization;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.CipherFileIo;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.GeoUtils;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.csv.QuoteMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one SurveyActivity; almost every method goes through surveyActivity for the
 * profile id, survey id and Survey object, so calls are valid only between construction and
 * manualDestroy.
 */
@SuppressWarnings("unchecked")
public class MobiAuditJSStuff {

	public static final String UTF8_BOM = "\uFEFF";
	private SurveyActivity surveyActivity;
	private static final String TAG = MobiAuditJSStuff.class.getName();
	/**
	 * Created once per bridge with a completion listener; playAudio reuses it, while stopAudio and
	 * finish release it.
	 */
	private AudioPlayer audioPlayer = null;
	private StringManager strings;
	/**
	 * Tracks whether dbInsertRow still has to issue CREATE TABLE; dbLoadCSV resets it to false
	 * before each load, so the first inserted row of every load creates the table.
	 */
	boolean dbTableCreated = false;
	SharedPreferences sharedPreferences;

	/**
	 * Size is in chars, not bytes, so each XML chunk handed to the page is at most 524288 UTF-16
	 * units whatever the file encoding.
	 */
	private static final int BUFFER_SIZE = 0x80000; // 512K
	/**
	 * Open reader for whichever XML document is being streamed; null when no stream is open, which
	 * makes getXMLHasMoreInStream return false.
	 */
	private InputStreamReader XMLStream;

	/**
	 * Holds the current chunk; only the first countRead chars are meaningful, and
	 * getXMLHasMoreInStream sets it to null once the stream ends.
	 */
	private char[] buf;
	/**
	 * Number of valid chars in buf from the last read; getSurveyXML and getProtoXML build their
	 * result from exactly this many chars.
	 */
	private int countRead;
	/**
	 * Zero means the next getSurveyXML or getProtoXML call opens a new stream; any other value
	 * makes those calls return the chunk already in buf.
	 */
	private int reads = 0;
	/**
	 * Set by the first finish call and never cleared, so the teardown in finish runs at most once
	 * per bridge instance.
	 */
	private boolean finishedCalled;

	DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * Hooks audio completion to the activity so the page can learn that playback ended, and loads
	 * the default shared preferences read by getSurveyDisplayMode and getSurveyNavigationMode.
	 */
	public MobiAuditJSStuff(SurveyActivity activity) {
		this.surveyActivity = activity;
		this.audioPlayer = new AudioPlayer();
		audioPlayer
				.setCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						activity.notifyPlaybackComplete(mediaPlayer);
					}
				});
		// Default shared preferences of the activity's context, read each time a display or
		// navigation mode is asked for.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		strings = StringManager.getInstance();
	}

	/**
	 * Copies the record's fields by index, so the array length equals that record's field count
	 * and rows of different lengths give arrays of different lengths.
	 */
	private String[] CSVRecordToArray(org.apache.commons.csv.CSVRecord C) {

		int size = C.size();
		String[] ret = new String[size];

		for (int i = 0; i < size; i++) {

			ret[i] = C.get(i);

		}

		return ret;

	}

	/**
	 * Reports a clash when any attachment's original name, with its last extension removed, equals
	 * name exactly; for example "photo_1.jpg" clashes with "photo_1". Entries marked deleted are
	 * still compared, a null original name never clashes, and a null set means no name is taken.
	 */
	private static boolean attachmentNameTaken(String name,
			Set<Map.Entry<String, AttachmentImage>> set) {

		if (set != null) {
			for (Map.Entry<String, AttachmentImage> e : set) {

				String inputName = e.getValue().getOriginalName();
				// Without a dot the whole original name is compared, so "memo" clashes with
				// "memo".
				int dot = inputName == null ? -1 : inputName.lastIndexOf('.');

				if (inputName != null
						&& inputName.substring(0, dot < 0 ? inputName.length() : dot)
								.equals(name)) {

					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Throws instead of returning null so the dataset AsyncTasks end in their catch block and
	 * report a failure callback with the stack trace.
	 */
	private Resource checkResourceExists(String resourceName) throws Exception {
		// Get the resource.
		Inbox inbox = InboxManager.getInstance().getInbox(
				surveyActivity.profileId);
		Resource resource = inbox.getResource(resourceName);
		if (resource == null) {
			throw new Exception("No such resource.");
		}

		return resource;
	}

	/**
	 * Column count comes from the first row only and every column is named ROW plus its index with
	 * TEXT type; a three-field row gives CREATE TABLE "t" ( ROW0 TEXT , ROW1 TEXT , ROW2 TEXT ).
	 * Later inserts bind one value per field, so every later row needs the same field count.
	 */
	private void createTable(SQLiteDatabase database, String tableName,
			String[] tableRow) {

		dbTableCreated = true;

		Log.d("", "DB: create table");

		// The table name goes through dbQuoteName, so spaces or quotes in it keep it a single
		// identifier.
		String sql = "CREATE TABLE " + dbQuoteName(tableName) + " ( ";
		boolean first = true;
		int colNo = 0;

		for (String z : tableRow) {

			if (!first)
				sql += " , ";

			if (first)
				first = false;

			// Only the loop position is used; the field values do not affect the column
			// definitions.
			sql += "ROW" + colNo + " TEXT ";

			colNo++;

		}

		sql += " )";

		database.execSQL(sql);

		Log.d("", "DB: create table done");

	}

	private String dbEscape(String val) {

		return val.replace("'", "''");

	}

	/**
	 * Wraps the name in double quotes and doubles any embedded double quote, so my"tab becomes
	 * "my""tab".
	 */
	private String dbQuoteName(String name) {

		return "\"" + name.replace("\"", "\"\"") + "\"";

	}

	/**
	 * Creates the table lazily on the first call after dbTableCreated was reset, then inserts one
	 * row with one positional placeholder per field; three fields give INSERT INTO "t" VALUES (  ?
	 * , ? , ? ).
	 */
	private void dbInsertRow(SQLiteDatabase database, String tableName,
			String[] tableRow) {

		// Relies on dbLoadCSV resetting the flag; a direct call with the flag already true assumes
		// the table exists.
		if (!dbTableCreated) {

			createTable(database, tableName, tableRow);

		}

		// Values are bound through execSQL arguments rather than concatenated, so quotes inside
		// CSV fields need no escaping here.
		String sql = "INSERT INTO " + dbQuoteName(tableName) + " VALUES ( ";
		boolean first = true;

		for (String z : tableRow) {

			if (!first)
				sql += " , ";
			else
				sql += " ";

			if (first)
				first = false;

			sql += "?";

		}

		sql += " )";

		database.execSQL(sql, tableRow);

	}

	/**
	 * Tries baseName, then baseName_1, baseName_2 and so on until no attachment of the survey
	 * clashes under attachmentNameTaken. With "audio.m4a" and "audio_1.m4a" present, "audio"
	 * returns "audio_2". The attachment map is loaded on each call.
	 */
	public static String getFirstFreeAttachmentName(String baseName,
			String profileID, String surveyID) {
		Set<Map.Entry<String, AttachmentImage>> set = AttachmentCache
				.getInstance().loadAttachmentMap(profileID, surveyID)
				.entrySet();
		int tempCount = 0;
		String name;

		// The counter goes up after building the name, so the first pass tests the bare baseName
		// and the suffix only appears from the second pass.
		do {
			name = baseName;
			if (tempCount > 0) {
				name += "_" + tempCount;
			}
			tempCount++;
		} while (attachmentNameTaken(name, set));

		return name;
	}

	/**
	 * Turns Java values into a JavaScript argument list: null stays null, Boolean becomes true or
	 * false, Integer is written as a number, String goes through StringUtils.escape and is wrapped
	 * in unescape('...'), and any other type is replaced by an error string. Id 7 with (true, "x")
	 * gives RM.CallbackRegistry.execute(7,true,unescape('...')). Every caller shown invokes it
	 * from onPostExecute, which runs on the main thread.
	 */
	public void executeOSMCallback(int callbackId, Object... args) {
		String argument = "";
		for (Object o : args) {
			if (o == null) {
				argument += ",null";
				continue;
			}
			if (o instanceof Boolean) {
				argument += ((Boolean) o).booleanValue() ? ",true" : ",false";
				continue;
			}
			if (o instanceof String) {
				// JSON payloads arrive as strings, so the page receives text to parse, not an
				// object.
				argument += ",unescape('" + StringUtils.escape((String) o)
						+ "')";
				continue;
			}
			if (o instanceof Integer) {
				argument += ", " + ((Integer) o).toString();
				continue;
			}
			// Long, Double and other types end up here, so a caller wanting them passed must
			// convert them to String or Integer first.
			argument += ",unescape('"
					+ StringUtils.escape("JAVA Argument type not supported!")
					+ "')";
		}
		// Each argument already carries its leading comma, so appending directly after the
		// callback id gives a valid argument list.
		surveyActivity.evaluateScript("RM.CallbackRegistry.execute("
				+ callbackId + argument + ")");
	}

	/**
	 * Writes the page's view state for this survey, choosing the file format from the profile's
	 * encryption flag; overwriteViewState deletes the old state first, this call does not.
	 */
	@JavascriptInterface
	public void appendViewState(String jsonString) {
		FileStorage.writeViewState(
				getProfileId(),
				getSurveyId(),
				jsonString,
				surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}

	/**
	 * The template is set on both the media and audio capture handlers before the chooser opens,
	 * so whichever capture path the user picks names its file from it.
	 */
	@JavascriptInterface
	public void captureAttachmentWithName(String successCallback,
			String failCallback, String questionId, String nameTemplate) {
		surveyActivity.mediaCaptureHandler.setOriginalNameTemplate(nameTemplate);
		surveyActivity.audioCaptureHandler.setFileNameTemplate(nameTemplate);
		surveyActivity.showFileChooser(successCallback, failCallback, questionId);
	}

	@JavascriptInterface
	public void captureAudio(String successCallback, String failCallback,
			String questionId) {
	}

	@JavascriptInterface
	public void captureImage(String successCallback, String failCallback,
			String questionId) {
		// Clearing both templates stops a name template left by an earlier
		// captureAttachmentWithName from applying to this capture.
		surveyActivity.mediaCaptureHandler.setOriginalNameTemplate(null);
		surveyActivity.audioCaptureHandler.setFileNameTemplate(null);
		surveyActivity.showFileChooser(successCallback, failCallback,
				questionId);
	}

	@JavascriptInterface
	public void clearOnVolumeKeyCallback() {
		surveyActivity.volumeKeyCallback = "";
	}

	/**
	 * Reads title, message, three button labels and a JavaScript function name from JSON, each
	 * defaulting to its own key name, with console.log as the default callback. The dialog cannot
	 * be cancelled, so it closes only through one of the buttons, and the chosen button is
	 * reported as callback("positive"), callback("negative") or callback("neutral"). Malformed
	 * JSON is only printed and no dialog appears.
	 */
	@JavascriptInterface
	public void confirmThreeOptions(String jsoSetup) {
		try {
			JSONObject jso = new JSONObject(jsoSetup);
			final String title = jso.optString("title", "title");
			final String message = jso.optString("message", "message");
			final String positiveTitle = jso
					.optString("positive", "positive");
			final String neutralTitle = jso.optString("neutral", "neutral");
			final String negativeTitle = jso
					.optString("negative", "negative");
			// The callback is a function name spliced into the evaluated script, so it must be a
			// JavaScript expression that can be called.
			final String callback = jso.optString("callback", "console.log");
			AlertDialog.Builder ad = new AlertDialog.Builder(surveyActivity,
					R.style.AlertDialogStyle);
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					// Any other button code leaves answer null, which reaches the page as the
					// string "null".
					String answer = null;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						answer = "positive";
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						answer = "negative";
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
						answer = "neutral";
						break;
					}
					final String result = answer;
					// The script is posted to the UI thread before the dialog is dismissed.
					surveyActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							surveyActivity.evaluateScript(callback + "(\""
									+ result + "\")");
						}
					});

					dialog.dismiss();

				}
			};
			// The message is rendered as HTML, so markup in it is shown formatted rather than as
			// text.
			ad.setMessage(Html.fromHtml(message)).setCancelable(false).setTitle(title)
					.setNegativeButton(negativeTitle, onClickListener)
					.setPositiveButton(positiveTitle, onClickListener)
					.setNeutralButton(neutralTitle, onClickListener);
			final AlertDialog alertDialog = ad.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Opens the profile's relational database for reading, runs the SQL as a raw query and
	 * converts every row into an array typed by column: integers as Long, floats as Double, and
	 * text, null or blob through getString. The rows go out as a Gson JSON array of arrays, such
	 * as [[1,"a",2.5]]; a query with no rows gives "[]", and any exception gives "".
	 */
	@JavascriptInterface
	public String dbExec(String strSql) {

		net.sqlcipher.database.SQLiteDatabase database = null;
		RelationalDatabase dbHelper = null;

		try {

			dbHelper = new RelationalDatabase(MobiAuditApplication.getAppContext(),
					getProfileId());
			// A new RelationalDatabase helper is built for each call and closed in finally, so no
			// connection outlives the call.
			database = dbHelper.openReadable();
			ArrayList<Object[]> results = new ArrayList<Object[]>();
			Cursor cursor = database.rawQuery(
					strSql,
					null);
			if (cursor.moveToFirst()) {
				int col_len = cursor.getColumnCount();
				do {
					Object[] col_values = new Object[col_len];
					for (int i = 0; i < col_len; i++) {
						// From API 11 the cursor reports each column's storage type directly.
						if (Build.VERSION.SDK_INT >= 11) {
							int type = cursor.getType(i);
							if (type == Cursor.FIELD_TYPE_INTEGER) {
								col_values[i] = cursor.getLong(i);
							} else if (type == Cursor.FIELD_TYPE_FLOAT) {
								col_values[i] = cursor.getDouble(i);
							} else {
								col_values[i] = cursor.getString(i);
							}
						} else {
							// Before API 11 an SQLCipher cursor can still be asked isLong and
							// isFloat; other cursors fall through to trying getInt, then getFloat,
							// then getString in turn.
							if (cursor instanceof SQLiteCursor) {
								SQLiteCursor sqliteCursor = (SQLiteCursor) cursor;
								if (sqliteCursor.isLong(i)) {
									col_values[i] = cursor.getLong(i);
								} else if (sqliteCursor.isFloat(i)) {
									col_values[i] = cursor.getDouble(i);
								} else {
									col_values[i] = cursor.getString(i);
								}
							} else {
								try {
									col_values[i] = cursor.getInt(i);
								} catch (Exception e) {
									try {
										col_values[i] = cursor.getFloat(i);
									} catch (Exception e2) {
										col_values[i] = cursor.getString(i);
									}
								}
							}
						}
					}
					results.add(col_values);
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
			// Gson writes Long and Double cells as JSON numbers and strings as JSON strings.
			return new Gson().toJson(results);

		} catch (DatabaseObjectNotClosedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (database != null) {
					database.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		// Reached only after an exception, so the page cannot tell an error from a query that
		// produced no JSON.
		return "";

	}

	/**
	 * Loads a named CSV resource row by row into table dbTableName of the profile's relational
	 * database inside one transaction, optionally keeping only rows that match a filter. The
	 * filter is JSON mapping a zero-based column index to the exact required text;
	 * {"0":"A","2":"x"} keeps rows whose first field is "A" and third field is "x". Returns "ok"
	 * after commit, or "" when the resource is missing or any step throws.
	 */
	@JavascriptInterface
	public String dbLoadCSV(String resourceName, String strFilter,
			String dbTableName) {

		Profile profile;
		Inbox inbox;
		Resource resource;
		FileInputStream csvFileStream;
		org.apache.commons.csv.CSVFormat csvFormat;
		org.apache.commons.io.input.BOMInputStream bomStream;
		org.apache.commons.io.ByteOrderMark bomInputInfo;
		String encoding;
		InputStreamReader csvReader;
		org.apache.commons.csv.CSVParser parser;
		ArrayList<String[]> retValue;
		RelationalDatabase dbHelper = null;
		net.sqlcipher.database.SQLiteDatabase database = null;

		Set<Map.Entry<Integer, String>> colMap = null;

		try {

			Log.d("", "DB: load csv called");

			// A null or empty filter leaves colMap null and every row is written.
			if (strFilter != null && !strFilter.equals("")) {

				HashMap<Integer, String> filter = new Gson().fromJson(strFilter,
						new TypeToken<HashMap<Integer, String>>() {
						}.getType());

				colMap = filter.entrySet();

			}

			profile = surveyActivity.survey.getProfile();
			inbox = InboxManager.getInstance().getInbox(profile.getId());
			// The resource is looked up in the inbox of the current survey's profile.
			resource = inbox.getResource(resourceName);

			if (resource == null) {
				return "";
			}

			csvFileStream = com.cylara.mobiaudit.util.FileStorage.openInputStream("/"
					+ resource.getFilename());

			// No quote character and backslash as escape, so a comma inside a field has to be
			// written as \, and quotation marks are kept as data. The header is given explicitly
			// without skipping the header record, so the file's first line is parsed as an
			// ordinary row; fields are read by index and the header names are not used below.
			csvFormat = org.apache.commons.csv.CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null)
					.withQuoteMode(QuoteMode.NONE);
			// With this constructor BOMInputStream recognises only the UTF-8 byte order mark and
			// strips it, so it never reaches the first field.
			bomStream = new org.apache.commons.io.input.BOMInputStream(csvFileStream);
			bomInputInfo = bomStream.getBOM();
			// Without a mark the file is read as UTF-8, and with one the charset reported by the
			// mark is used.
			encoding = bomInputInfo == null ? "UTF-8" : bomInputInfo.getCharsetName();
			csvReader = new InputStreamReader(bomStream, encoding);
			parser = new org.apache.commons.csv.CSVParser(csvReader, csvFormat, 0, 0);
			retValue = new ArrayList<String[]>();

			Log.d("", "DB: file ready for read");

			dbHelper = new RelationalDatabase(MobiAuditApplication.getAppContext(),
					getProfileId());

			Log.d("", "DB: ready to open db");

			database = dbHelper.openWritable();

			Log.d("", "DB: db opened, starting load");

			database.beginTransaction();

			// Resetting here makes the first written row create the table. If no row passes the
			// filter no table is created, and if the table already exists CREATE TABLE fails and
			// the method returns "" without committing.
			dbTableCreated = false;

			for (org.apache.commons.csv.CSVRecord C : parser) {

				boolean wrtRow = true;

				if (colMap != null && colMap.size() != 0) {

					boolean rowMatch = true;

					for (Map.Entry<Integer, String> e : colMap) {

						// C.get throws when the filter names an index past the row's last field,
						// which aborts the whole load.
						if (!C.get(e.getKey()).equals(e.getValue())) {
							rowMatch = false;
							break;
						}

					}

					wrtRow = rowMatch;

				}

				if ( wrtRow ) {

					// Rows are written as they are parsed, so the file is never held in memory as
					// a whole.
					dbInsertRow(database, dbTableName, CSVRecordToArray(C));

				}

			}

			parser.close();

			Log.d("", "DB: load done");

			// Commit happens only after every row went in; an exception earlier skips this and
			// nothing of the load is marked successful.
			database.setTransactionSuccessful();
			database.endTransaction();

			Log.d("", "DB: transaction commited");

			return "ok";

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (database != null) {
				database.close();
			}
			Log.d("", "DB: db closed");

			if (dbHelper != null) {
				dbHelper.close();
			}
			Log.d("", "DB: dbHelper closed");

		}

		return "";

	}

	@JavascriptInterface
	public void debugSync() {
		SyncManager.getInstance().setDebugEnabled(true);
	}

	/**
	 * Only records the activity result, carrying the survey and profile ids; closing the activity
	 * is left to a later finish call.
	 */
	@JavascriptInterface
	public void decline() {
		Intent resultIntent = new Intent();
		resultIntent
				.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
		resultIntent.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
		surveyActivity.setResult(3452, resultIntent);
	}

	/**
	 * Soft delete: the attachment is flagged deleted and the map saved back, then hasAttachments
	 * is recomputed as true while at least one attachment is still not flagged. The id must be a
	 * key in the map, or get returns null and setDeleted throws.
	 */
	@JavascriptInterface
	public void deleteImage(String attachmentId) {
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> attachments = attachmentCache
				.loadAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage attachmentImage = attachments.get(attachmentId);
		// The entry stays in the map, so getAttachments still lists it and its name still counts
		// in getFirstFreeAttachmentName.
		attachmentImage.setDeleted(true);
		attachmentCache.saveAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId,
				attachments);

		// Update survey with correct hasAttachments flag.
		boolean hasAttachments = false;
		// With a single attachment that was just deleted the loop finds none left and
		// hasAttachments becomes false.
		for(String key : attachments.keySet()) {
			if(!attachments.get(key).isDeleted()) {
				hasAttachments = true;
				break;
			}
		}
		surveyActivity.survey.setHasAttachments(hasAttachments);
	}

	/**
	 * The log entry is written on the calling thread; the reset itself runs on the UI thread with
	 * deleteBlackbox true, so a discard is counted.
	 */
	@JavascriptInterface
	public void discard() {
		LogWriter.appendLog(surveyActivity.survey.getProfile().getId(),
				surveyActivity.survey.getIdForLogs(), "DISCARD",
				"Survey is discarded.");
		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				discardSurvey(true);
			}
		});
	}

	/**
	 * Practice surveys are left untouched. A survey that is or was temporary is removed from the
	 * inbox and its files deleted. Any other survey stays in the inbox but is reset: parsed XML
	 * emptied, geo-locations cleared, all attachments flagged deleted, mapped custom properties
	 * blanked, work cleared, warnings zeroed and saved set. Exceptions are only printed, so a
	 * failure midway leaves the survey partly reset.
	 */
	public void discardSurvey(boolean deleteBlackbox) {
		try {
			InboxManager inboxManager = InboxManager.getInstance();
			// The practice check uses the survey's own flag, not the activity's practice mode.
			if (!surveyActivity.survey.isPractice()) {
				Survey survey = surveyActivity.survey;
				// wasTemp covers a survey that left the temporary state but is still removed
				// rather than reset.
				if (survey.isTemp() || survey.wasTemp()) {
					// Only such a former temporary survey puts its server id in the profile's
					// discarded list, and the profile is saved at once.
					if (!survey.isTemp()) {
						survey.getProfile().discardedAdd(survey.getServerID());
						ProfileManager.getInstance().save();
					}
					inboxManager.getInbox(getProfileId()).removeSurvey(survey);
					saveInbox();
					survey.deleteSurveyFiles();
				} else {
					// The reset path saves through saveInbox at its end, which also stops the
					// survey's timers.
					survey.setParsedXML("");
					inboxManager.putGeoLocations(getProfileId(),
							getSurveyId(),
							new ArrayList<GeoLocation>());
					// Attachments
					AttachmentCache attachmentCache = AttachmentCache
							.getInstance();
					HashMap<String, AttachmentImage> attachments = attachmentCache
							.loadAttachments(survey.getProfile(), survey);
					// Iterates a snapshot of the keys; the loop only changes values, so the map
					// itself is not restructured.
					for (String key : attachments.keySet()
							.toArray(new String[] {})) {
						AttachmentImage attachmentImage = attachments.get(key);
						attachmentImage.setDeleted(true);
					}
					attachmentCache.saveAttachments(survey.getProfile(),
							survey, attachments);
					survey.hasAttachments = false;

					// Custom properties
					List<CustomPropertyMapping> publicProperties = survey
							.getCustomPropertyMapping();

					// Only properties listed in the survey's mapping are blanked; unmapped custom
					// properties and instance custom properties keep their values.
					if (publicProperties != null) {
						// Collect the mapped property ids.
						Set<String> publicPropertySet = new HashSet<String>();
						for (CustomPropertyMapping mapping : publicProperties) {
							publicPropertySet.add(mapping.getPropertyId());
						}

						// Wipe mapped properties.
						List<CustomProperty> customProperties = survey
								.getCustomProperties();
						if (customProperties != null) {
							for (CustomProperty customProperty : customProperties) {
								if (publicPropertySet.contains(customProperty
										.getId())) {
									customProperty.setValue("");
								}
							}
						}
					}

					// Other
					survey.setWork(null);

					// The warning count is cleared here; setWarningsCount sets it again when the
					// page reports new warnings.
					survey.setWarnings(0);
					survey.setSaved(true);
					// screenOut passes false, so a screen-out does not also count as a discard.
					if (deleteBlackbox) {
						survey.addDiscard();
					}

					saveInbox();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only once per bridge because of finishedCalled and synchronized. It stops any
	 * recording, then in practice mode deletes the practice survey, saves the inbox and sets the
	 * result; otherwise it logs the local save. It then clears the active survey in SyncManager,
	 * closes the activity on the UI thread and releases the audio player.
	 */
	@JavascriptInterface
	public synchronized void finish() {

		// A second call from the page returns immediately, so openSurvey after a finish only
		// changes the activity's stored result.
		if (finishedCalled) {
			return;
		} else {
			finishedCalled = true;
		}

		// Recording has to end before the activity closes; stopAudioRecording logs failures itself
		// and never throws here.
		stopAudioRecording();

		try {

			// The practice cleanup has its own try block so a failure in it still lets the
			// activity close below.
			if (surveyActivity.isPracticeMode()) {

				InboxManager inboxManager = InboxManager.getInstance();
				Inbox inbox = inboxManager.getInbox(getProfileId());
				Survey survey = inbox.getSurveyById(getSurveyId());

				LogWriter
						.appendLog(survey.getProfile().getId(),
								survey.getIdForLogs(), "PR END",
								"Practice ended.");

				survey.deleteSurveyFiles();

				inbox.surveys.remove(survey);

				inboxManager.saveInbox(getProfileId());

				surveyActivity.setResult(3455);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The survey is looked up fresh from the inbox in the practice branch but taken from the
		// activity here.
		try {
			if (!surveyActivity.isPracticeMode()) {

				LogWriter
						.appendLog(surveyActivity.survey.getProfile().getId(),
								surveyActivity.survey.getIdForLogs(),
								"CLOSE", "Survey saved locally.");
			}

			// The active survey in SyncManager is cleared before the activity closes.
			SyncManager syncManager = SyncManager.getInstance();
			syncManager.setActiveSurvey(null);

			surveyActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoadingDialog();
					surveyActivity.backFromHeartbeat = true;
					// surveyLive is cleared only if the activity has not already been destroyed.
					if (!surveyActivity.destroyed) {
						SurveyActivity.surveyLive = false;
					}
					surveyActivity.finish();
				}
			});

			// Released right after posting the UI runnable, so it may happen before the activity
			// has actually finished.
			audioPlayer.release();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public String formatDateString(String dateString) {
		return DateUtils.formatDate(DateUtils.parseDate(dateString));
	}

	@JavascriptInterface
	public String formatTimeString(String dateString) {
		return DateUtils.formatTime(DateUtils.parseTime(dateString));
	}

	@JavascriptInterface
	public void getAccurateLocationFix(int callback, int accuracyInMeters, int timeoutSecs) {
		surveyActivity.requestLocationFix(callback, accuracyInMeters, timeoutSecs);
	}

	@JavascriptInterface
	public String getAppDir() {
		return MobiAuditApplication.getAppDataPath();
	}

	@JavascriptInterface
	public String getApplicationUID() {
		return MobiAuditApplication.getInstance().getTempSurveyAppId();
	}

	/**
	 * Returns the keys stored for this survey by setAttachmentKeysJSON, or "" when reading throws.
	 */
	@JavascriptInterface
	public String getAttachmentKeysJSON() {
		String json = "";
		try {
			json = AttachmentCache.getInstance().readKeys(
					surveyActivity.profileId, surveyActivity.surveyId);
			Log.i(TAG, "SAK: " + json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Runs in the background and answers through the callback with (true, JSON array) or (false,
	 * stack trace). surveyIds is a comma-separated list of server survey ids; unknown ids are
	 * skipped, and every attachment of each survey is listed, deleted ones included. An empty or
	 * null list is reported as a failure.
	 */
	@JavascriptInterface
	public void getAttachments(final int callbackId, final String surveyIds) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			public Exception error;
			public String resultJson;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HashMap<String, Survey> m = InboxManager.getInstance()
							.getInbox(getProfileId()).getSurveysByServerSurveyId();
					// The inbox map is fetched before this check, so a missing inbox fails first
					// with its own exception.
					if (surveyIds == null || "".equals(surveyIds)) {
						throw new Exception("Invalid argument!");
					}

					// Splitting "12,34" gives two ids; spaces are not trimmed, so "12, 34" looks
					// up " 34" and finds nothing.
					String[] surveysToReturn = surveyIds.split(",");
					List<InboxAPIAttachment> data = new ArrayList<InboxAPIAttachment>();
					for (String oneId : surveysToReturn) {

						// 1. Load attachment.
						Survey survey = m.get(oneId);
						// Lookups use the inbox map keyed by server survey id, unlike
						// getCustomProperties, which uses local ids.
						if (survey != null) {
							HashMap<String, AttachmentImage> attachments = AttachmentCache
									.getInstance().loadAttachmentMap(
											getProfileId(), survey.getId());
							if (attachments != null && attachments.size() != 0) {
								for (AttachmentImage attachment : attachments
										.values()) {
									InboxAPIAttachment attachmentToServer = new InboxAPIAttachment();
									attachmentToServer.setSurveyInstanceID(survey.getServerID());
									attachmentToServer.setAttachmentID(attachment.getId());
									String originalName = attachment
											.getOriginalName();
									String fileName = "";
									String fileExtension = "";
									// The name is split at its last dot: "scan.v2.pdf" gives
									// fileName "scan.v2" and extension "pdf". A name with no dot,
									// or whose only dot is its first char such as ".hidden", keeps
									// the whole name and an empty extension.
									if (originalName.indexOf('.') > 0) {
										fileName = originalName.substring(0,
												originalName.lastIndexOf('.'));
										fileExtension = originalName
												.substring(originalName
														.lastIndexOf('.') + 1);
									} else {
										fileName = originalName;
									}
									attachmentToServer.setFileName(fileName);
									attachmentToServer.setFilePath(attachment
											.getOriginalName());
									attachmentToServer
											.setContentType(attachment
													.getAttachmentMimeType());
									attachmentToServer
											.setPassword(attachment.getPassword());
									attachmentToServer
											.setAttachmentPosition(attachment
													.getAttachmentPosition());
									attachmentToServer
											.setInternalIDFull(attachment
													.getQid());
									// The same qid fills both the full internal id and the proto
									// question id.
									attachmentToServer
											.setProtoQuestionID(attachment
													.getQid());
									attachmentToServer
											.setFileSizeInBytes(attachment
													.getFileSizeInBytes());
									attachmentToServer
											.setFileExtension(fileExtension);
									// A creation time of zero leaves the attach date unset rather
									// than sending the epoch.
									if (attachment.getTimeCreated() != 0) {
										attachmentToServer
												.setDateAttached(DateUtils
														.toIsoString(new Date(
																attachment
																		.getTimeCreated())));
									}
									attachmentToServer
											.setSurveyImageWidth(attachment.getSurveyImageWidth());
									attachmentToServer
											.setSurveyImageHeight(attachment.getSurveyImageHeight());
									data.add(attachmentToServer);
								}
							}
						}
					}

					// Serialize response.
					Gson gson = new Gson();
					resultJson = gson.toJson(data);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (error != null) {
					executeOSMCallback(callbackId, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				} else {
					executeOSMCallback(callbackId, true, resultJson);
				}
			}

		};

		// From Honeycomb on, plain execute runs tasks one at a time; the thread pool lets these
		// bridge tasks run side by side, while older releases already run execute on a pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	@JavascriptInterface
	public String getAudioMeta(String attachmentId) {
		return surveyActivity.audioCaptureHandler.getMetadata(attachmentId);
	}

	@JavascriptInterface
	public String getCommentReturnValue() {
		return surveyActivity.commentReturnValue;
	}

	@JavascriptInterface
	public String getContentProviderURL() {
		return MobiAuditApplication.getContentUri();
	}


	/**
	 * Runs in the background and answers through the callback with the JSON list of instance
	 * custom properties of the given comma-separated local survey ids; unknown ids are skipped.
	 * Each property id goes through Integer.parseInt, so one non-numeric id makes the whole call
	 * report failure.
	 */
	@JavascriptInterface
	public void getCustomProperties(final int callbackId,
			final String surveyIds) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			public Exception error;
			public String resultJson;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The map is keyed by local survey id, unlike getAttachments, which keys by
					// server id.
					HashMap<String, Survey> m = InboxManager.getInstance()
							.getInbox(getProfileId()).getSurveysById();
					if (surveyIds == null || "".equals(surveyIds)) {
						throw new Exception("Invalid argument!");
					}

					String[] surveysToReturn = surveyIds.split(",");
					List<InboxAPICustomProperty> data = new ArrayList<InboxAPICustomProperty>();
					for (String oneId : surveysToReturn) {

						// Collect the survey's instance custom properties.
						Survey survey = m.get(oneId);
						if (survey != null) {
							List<InstanceCustomProperty> customProperties = survey
									.getInstanceCustomProperties();
							if (customProperties != null) {
								for (InstanceCustomProperty customProperty : customProperties) {
									// The requested survey id string itself is carried into each
									// result entry, so the page can group results by the id it
									// asked for.
									InboxAPICustomProperty cp = new InboxAPICustomProperty(
											Integer.parseInt(customProperty
													.getId()), customProperty
													.getValue(), oneId,
											customProperty.getName());
									data.add(cp);
								}
							}
						}

					}

					// Serialize response.
					Gson gson = new Gson();
					resultJson = gson.toJson(data);
					return null;
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (error != null) {
					executeOSMCallback(callbackId, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				} else {
					executeOSMCallback(callbackId, true, resultJson);
				}
			}

		};

		// Execute task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	/**
	 * Returns the survey's custom property mapping as a JSON array, or "" when the mapping is null
	 * or empty.
	 */
	@JavascriptInterface
	public String getCustomPropertiesMapping() {
		String json = "";
		List<CustomPropertyMapping> customProperties = surveyActivity.survey
				.getCustomPropertyMapping();
		if (customProperties != null && customProperties.size() != 0) {
			json = new Gson()
					.toJson(customProperties);
		}
		return json;
	}

	/**
	 * Answers with JSON of a LocationWithDistance: status -2 when no current position is
	 * available, -1 when there is a position but the survey has no target point, otherwise the
	 * position and a distance. The value from GeoUtils.distanceBetween is multiplied by
	 * METERS_IN_MILE, so 2.0 gives 3218.68.
	 */
	@JavascriptInterface
	public String getDistanceFromCurrentLocation() {
		LocationWithDistance lwd = new LocationWithDistance();
		Gson gson = new Gson();
		Location currentLocation = MobiAuditApplication
				.getInstance().geoBroker
				.getCurrentFix();
		// The early return sends only the status; location and distance keep their defaults.
		if (currentLocation == null) {
			// GPS fix failed.
			lwd.setStatus(-2);
			return gson.toJson(lwd);
		}

		// GPS fix OK.
		lwd.setLocation(currentLocation);
		LatLng latLng = surveyActivity.survey.getLatLng();
		// Here the current position is already set on the result, so the page still receives it
		// with status -1.
		if (latLng == null) {
			// Survey destination location not set.
			lwd.setStatus(-1);
			return gson.toJson(lwd);
		}

		// Return distance.
		double miles = GeoUtils.distanceBetween(currentLocation, latLng);
		// abs keeps the reported distance non-negative whatever sign the helper returns.
		lwd.setDistance(Math.abs(miles * METERS_IN_MILE));
		return gson.toJson(lwd);
	}

	@JavascriptInterface
	public String getGeoLocationsJSON() {
		ArrayList<GeoLocation> g = InboxManager.getInstance().getGeoLocations(
				getProfileId(), getSurveyId());
		return new Gson()
				.toJson(g);
	}

	@JavascriptInterface
	public String getImageThumb(String attachmentId) {
		String thumbPath = AttachmentCache.getInstance().getThumbnailPath(
				surveyActivity.profileId, surveyActivity.surveyId,
				attachmentId);
		Log.i(TAG, "SAK: req " + attachmentId);
		return thumbPath;
	}

	@JavascriptInterface
	public String getInboxDetails() {
		Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
		InboxDetails inboxDetails = inbox.getInboxDetails();
		Gson gson = new Gson();
		return gson.toJson(inboxDetails);
	}

	/**
	 * Builds a one-survey inbox file: the current survey looked up in the inbox by id, the inbox
	 * details, and the geo-location map of the whole profile, serialised with Gson.
	 */
	@JavascriptInterface
	public String getInboxJSON() {
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
		// The survey comes from the inbox, which differs from surveyActivity.survey when the two
		// objects have diverged; restoreSurvey puts the activity's object back.
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		InboxFile inboxFile = new InboxFile();
		Inbox inboxToReport = new Inbox();
		// Geo-locations are for the whole profile, not only this survey.
		inboxFile.setGeoLocations(inboxManager
				.getGeoLocationMap(surveyActivity.profileId));
		inboxToReport.setInboxDetails(inbox.getInboxDetails());
		inboxToReport.surveys.add(survey);
		inboxFile.setInboxJSONLocal(inboxToReport);
		Gson gson = new Gson();
		return gson.toJson(inboxFile);
	}
	
	/**
	 * Returns null without a current position, otherwise the object text built by locationToJSON.
	 */
	@JavascriptInterface
	public String getLocation() {

		Location L = MobiAuditApplication
				.getInstance().geoBroker
				.getCurrentFix();

		if (L == null)
			return null;

		return this.locationToJSON(L);

	}

	@JavascriptInterface
	public String getProfileId() {
		return surveyActivity.profileId;
	}

	@JavascriptInterface
	public String getProtoId() {
		return surveyActivity.protoId;
	}

	/**
	 * The first call, with reads at zero, opens the prototype file, decrypting it when the
	 * application stores files encrypted, and reads the first chunk of up to BUFFER_SIZE chars.
	 * Later calls return whatever chunk getXMLHasMoreInStream last read, so a call without an
	 * advance repeats the same chunk. An empty file returns "" and leaves reads at zero. The page
	 * must loop: get, then while getXMLHasMoreInStream() is true, get again.
	 */
	@JavascriptInterface
	public String getProtoXML() {

		// The same reads counter serves getSurveyXML, so starting the prototype while the survey
		// stream is open returns a survey chunk instead.
		if (reads == 0) {

			// Encrypted storage is decrypted as a stream and decoded as UTF-8; plain storage uses
			// the reader FileStorage supplies.
			if (MobiAuditApplication.getInstance().isEncrypted()) {
				try {
					XMLStream = new InputStreamReader(
							CipherFileIo.decryptStream(FileStorage
									.openProtoStream(getProfileId(),
											getProtoId())), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {
				XMLStream = FileStorage.openProtoReader(getProfileId(),
						getProtoId());
			}

			// A new buffer is allocated only when a stream is opened; getXMLHasMoreInStream reuses
			// it.
			buf = new char[BUFFER_SIZE];

			try {
				countRead = XMLStream.read(buf);

				// -1 means the file is empty; returning before reads++ lets the next call try
				// opening again.
				if (countRead == -1) {
					return "";
				}

				// The zero lies just past the valid chars, so it never appears in the string
				// returned below.
				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;

			} catch (IOException e) {
				e.printStackTrace();
			}

			reads++;

		}

		// Only countRead chars are copied; with a 1000-char file the result has 1000 chars, not
		// BUFFER_SIZE.
		String ret = new String(buf, 0, countRead);

		if (countRead < BUFFER_SIZE) {
			Log.i(TAG, "last peace");
		}

		return ret;

	}

	@JavascriptInterface
	public String getReasonablyPastDateCriteria() {
		return InboxManager.getInstance().getInbox(surveyActivity.profileId)
				.getInboxDetails().dateReasonablyPastCriteria;
	}

	/**
	 * Returns the named resource's metadata as Gson JSON, or "" when the current profile's inbox
	 * has no such resource.
	 */
	@JavascriptInterface
	public String getResource(String resourceName) {
		// Figure out the profile.
		Survey survey = surveyActivity.survey;
		Profile profile = survey.getProfile();

		// Get the resource.
		Inbox inbox = InboxManager.getInstance()
				.getInbox(profile.getId());
		Resource resource = inbox.getResource(resourceName);
		String json = "";

		// Checked before serialising because Gson would write a null resource as the text "null".
		if (resource == null) {
			return json;
		}

		// Return the resource as JSON.
		Gson gson = new Gson();
		json = gson.toJson(resource);
		if (json == null) {
			json = "";
		}

		return json;
	}

	/**
	 * Same as getResource for every resource of the profile's inbox, returning "" when the list is
	 * null and "[]" when it is empty.
	 */
	@JavascriptInterface
	public String getResources() {
		// Figure out the profile.
		Survey survey = surveyActivity.survey;
		Profile profile = survey.getProfile();

		// Get the resource.
		Inbox inbox = InboxManager.getInstance()
				.getInbox(profile.getId());
		ArrayList<Resource> resources = inbox.getResources();
		String json = "";
		if (resources == null) {
			return json;
		}

		// Return the resource as JSON.
		Gson gson = new Gson();
		json = gson.toJson(resources);
		if (json == null) {
			json = "";
		}

		return json;
	}

	@JavascriptInterface
	public int getSDKInt() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public String getShopperEmail() {
		return InboxManager.getInstance().getInbox(surveyActivity.profileId)
				.getInboxDetails().email;
	}

	@JavascriptInterface
	public String getShopperLogin() {
		return InboxManager.getInstance().getInbox(surveyActivity.profileId)
				.getInboxDetails().login;
	}

	@JavascriptInterface
	public String getShopperName() {
		InboxDetails inboxDetails = InboxManager.getInstance()
				.getInbox(surveyActivity.profileId).getInboxDetails();
		// Joins first and last name with one space; a missing part appears as the text "null".
		return inboxDetails.fName + " " + inboxDetails.lName;
	}

	@JavascriptInterface
	public String getStartUtcAsLocalString() {
		
		return DateUtils
				.toLocalString(surveyActivity.survey.getStartUtcDate());
	}

	/**
	 * Falls back to the key itself when StringManager has no string for it, so the page always
	 * gets non-null text.
	 */
	@JavascriptInterface
	public String getStringFromRes(String resourceID) {
		String ret = resourceID;

		String str = strings.getString(resourceID);

		if (str != null) {
			ret = str;
		}

		return ret;
	}

	/**
	 * Same fallback as getStringFromRes, but looking up the string for the given language code.
	 */
	@JavascriptInterface
	public String getStringInLang(String resourceID, String code) {
		String ret = resourceID;
		String str = strings.getLocalizedString(resourceID, code);

		if (str != null) {
			ret = str;
		}

		return ret;
	}

	/**
	 * Falls back to the default from the app's string resources when the preference was never set.
	 */
	@JavascriptInterface
	public String getSurveyDisplayMode() {
		return sharedPreferences.getString(
				"pref_survey_display",
				surveyActivity.getString(R.string.pref_survey_display_default));
	}

	@JavascriptInterface
	public String getSurveyId() {
		return surveyActivity.surveyId;
	}

	/**
	 * Swipe navigation is the default when the preference was never set.
	 */
	@JavascriptInterface
	public String getSurveyNavigationMode() {
		boolean swipes = sharedPreferences.getBoolean(
				"pref_swipes", true);
		return swipes ? "swipes" : "buttons";
	}

	@JavascriptInterface
	public String getSurveyParameter() {
		return surveyActivity.getSurveyParam();
	}

	/**
	 * Same chunked protocol and shared state as getProtoXML, but for the survey's own XML file.
	 */
	@JavascriptInterface
	public String getSurveyXML() {

		if (reads == 0) {

			if (MobiAuditApplication.getInstance().isEncrypted()) {
				try {
					XMLStream = new InputStreamReader(
							CipherFileIo.decryptStream(FileStorage
									.openSurveyStream(getProfileId(),
											getSurveyId())), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {

				XMLStream = FileStorage.openSurveyReader(getProfileId(),
						getSurveyId());
			}

			buf = new char[BUFFER_SIZE];

			try {
				countRead = XMLStream.read(buf);

				if (countRead == -1) {
					return "";
				}

				if (countRead < BUFFER_SIZE) {
					buf[countRead] = 0;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			reads++;

		}

		String ret = new String(buf, 0, countRead);

		if (countRead < BUFFER_SIZE) {
			Log.i(TAG, "last peace");
		}

		return ret;

	}

	/**
	 * Runs in the background and answers through the callback with every survey in the profile's
	 * inbox as Gson JSON, or with a stack trace.
	 */
	@JavascriptInterface
	public void getSurveys(final int callbackId) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			public Exception error;
			public String resultJson;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ArrayList<Survey> data = InboxManager.getInstance()
							.getInbox(getProfileId()).getSurveys();

					// Serialize response.
					Gson gson = new Gson();
					resultJson = gson.toJson(data);
					return null;
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (error != null) {
					executeOSMCallback(callbackId, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				} else {
					executeOSMCallback(callbackId, true, resultJson);
				}
			}

		};

		// Execute task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	@JavascriptInterface
	public String getTempleteSurveyId() {
		return surveyActivity.survey.getTempleteSurveyId();
	}

	@JavascriptInterface
	public String getTheme() {
		return "";
	}

	/**
	 * Points the page at themeUpdate.css in the app data path through the content provider. The
	 * random UUID query string makes each returned URL distinct, so the WebView does not reuse a
	 * copy cached under an earlier URL.
	 */
	@JavascriptInterface
	public String getThemeCss() {

		final String fileName = MobiAuditApplication.getAppDataPath()
				+ "themeUpdate.css";
		// The path is joined after a slash, so the app data path is expected without a leading
		// slash.
		return MobiAuditApplication.getContentUri()
				+ "/" + fileName + "?" + (UUID.randomUUID().toString());

	}

	/**
	 * Null when no localization is active.
	 */
	@JavascriptInterface
	public String getUILanguage() {
		Localization localization = StringManager.getInstance()
				.getCurrentLocalization();
		return localization == null ? null : localization.getCode();
	}

	@JavascriptInterface
	public String getUserAgent() {
		return MobiAuditApplication.getUserAgent();
	}

	@JavascriptInterface
	public String getUsername() {
		return surveyActivity.survey.getProfile().getUsername();
	}

	/**
	 * The language override is lower-cased with Locale.US so the result does not depend on the
	 * device locale; with no override it returns "".
	 */
	@JavascriptInterface
	public String getUsersLanguage() {
		String preferenceValue = SessionPrefs.getInstance().getLanguageOverride();
		return preferenceValue != null ? preferenceValue.toLowerCase(Locale.US) : "";
	}

	@JavascriptInterface
	public String getVersionCode() {
		return MobiAuditApplication.getVersionCode() + "";
	}
	
	/**
	 * Reads the view state stored by appendViewState or overwriteViewState, using the same
	 * encryption flag.
	 */
	@JavascriptInterface
	public String getViewState() {
		return FileStorage.readViewState(getProfileId(), getSurveyId(),
				surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}
	
	/**
	 * Reads the next chunk into buf and returns true when it got data; the page then calls
	 * getSurveyXML or getProtoXML, which see reads above zero and return the new chunk. At end of
	 * stream or on a read error it closes the reader, resets reads and buf and returns false, so
	 * the next get call opens the file again. A 1200000-char file gives chunks of 524288, 524288
	 * and 151424 chars before false.
	 */
	@JavascriptInterface
	public boolean getXMLHasMoreInStream() {
		if (XMLStream != null) {
			try {
				countRead = XMLStream.read(buf);

				// Reads that return data advance reads, so getSurveyXML and getProtoXML keep
				// skipping the open step.
				if (countRead > 0) {

					if (countRead < BUFFER_SIZE)
						buf[countRead] = 0;

					reads++;

				} else {

					// Resetting reads to zero here is what lets the same bridge stream another
					// document afterwards.
					try {

						XMLStream.close();
						XMLStream = null;
						reads = 0;
						buf = null;

					} catch (IOException e) {
						e.printStackTrace();
					}

					return false;

				}
			} catch (IOException e) {
				// A read error is treated like end of stream: the page gets false and may have
				// only part of the document.
				e.printStackTrace();
				try {

					XMLStream.close();
					XMLStream = null;
					reads = 0;
					buf = null;

				} catch (IOException ee) {
					ee.printStackTrace();
				}
				return false;
			}

		} else {
			// With no open stream the page is told there is nothing more, which also happens when
			// this is called before any get call.
			return false;
		}

		return true;
	}

	@JavascriptInterface
	public void hideLoadingDialog() {
		surveyActivity.dismissProgressDialog();
	}

	@JavascriptInterface
	public void hideSoftKeyboard() {
		surveyActivity.hideKeyboard();
	}

	@JavascriptInterface
	public void incrementSuspendCounter() {
		surveyActivity.survey.incrementSuspendCount();
	}

	@JavascriptInterface
	public String isInPracticeMode() {
		return surveyActivity.isPracticeMode() ? "true" : "false";
	}

	@JavascriptInterface
	public boolean isLoadPredefinedOnly() {
		return surveyActivity.survey.isLoadPredefinedOnly();
	}

	@JavascriptInterface
	public String isStartDatePassed() {
		return surveyActivity.survey.isStartDatePassed() ? "true" : "false";
	}

	@JavascriptInterface
	public boolean isWebdebuggingEnabled() {
		return MobiAuditApplication.isDebugMode();
	}

	/**
	 * Keys are unquoted, so the text is a JavaScript object literal rather than strict JSON. A
	 * location time of zero is replaced by the current system time, so timestamp is always a
	 * positive millisecond count.
	 */
	public String locationToJSON(Location l) {

		return "{"

		+ "latitude:" + l.getLatitude() + ","

		+ "longitude:" + l.getLongitude() + ","

		+ "accuracy:" + l.getAccuracy() + ","

		+ "timestamp:" + (l.getTime() == 0 ? System.currentTimeMillis() : l.getTime())

		+ "}";

	}

	/**
	 * Detaches the playback listener and drops the activity reference; any bridge call after this
	 * that touches surveyActivity throws NullPointerException.
	 */
	public void manualDestroy() {

		audioPlayer.setCompletionListener(null);
		surveyActivity = null;

	}

	/**
	 * Stores the requested survey on the activity, then closes through finish; because finish is
	 * one-shot, calling this after an earlier finish only updates the stored result.
	 */
	@JavascriptInterface
	public void openSurvey(String surveyID, String surveyParam,
			boolean runSync) {
		surveyActivity.setSurveyResult(surveyID, surveyParam, runSync);
		finish();
	}

	/**
	 * Deleting first makes the written state replace the previous one instead of being added to
	 * it.
	 */
	@JavascriptInterface
	public void overwriteViewState(String jsonString) {
		FileStorage.deleteViewState(getProfileId(), getSurveyId());
		FileStorage.writeViewState(
				getProfileId(),
				getSurveyId(),
				jsonString,
				surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
	}

	/**
	 * Looks up the attachment by id and plays its file from external storage root, then the app
	 * data path, then the attachment's filename. An unknown id makes get return null and the call
	 * throws.
	 */
	@JavascriptInterface
	public void playAudio(String attachmentId) {
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> attachments = attachmentCache
				.loadAttachmentMap(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage attachmentImage = attachments.get(attachmentId);

		// The app data path is placed directly before the filename, so it has to end with a
		// separator.
		audioPlayer.setSource(Environment.getExternalStorageDirectory() + "/"
				+ MobiAuditApplication.getAppDataPath()
				+ attachmentImage.getFilename());
		audioPlayer.play();
	}

	/**
	 * Starts the video player activity when the JSON has a non-empty filePath; optional keys
	 * override the defaults of start time 0, every boolean true, no callback and "closeActivity"
	 * as the end action. A missing path is logged, malformed JSON is printed, and the method
	 * always returns null.
	 */
	@JavascriptInterface
	public String playVideo(String jsoSetup) {
		try {
			JSONObject jso = new JSONObject(jsoSetup);
	
			// getString throws for a JSON null, so only a present, non-null, non-empty path gets
			// past this check.
			if (jso.has("filePath") && jso.getString("filePath") != null && !jso.getString("filePath").isEmpty()) {
				String filePath = null, callback = null, whatToDoInTheEnd = "closeActivity";
				int startTime = 0;
				boolean showMediaController = true, shouldHaveFF = true, canBeStopped = true, showInFullScreen = true, showInImmersiveMode = true, showLoading = true;

				Intent intent = new Intent(surveyActivity, VideoPlayerActivity.class);
	
				filePath = jso.getString("filePath");
				Log.i(TAG, "MobiAudit video player filePath: " + filePath);
	
				if (jso.has("startTime")) {
					startTime = jso.getInt("startTime");
					Log.i(TAG, "MobiAudit video player startTime: " + startTime);
				}
				if (jso.has("showMediaController")) {
					showMediaController = jso.getBoolean("showMediaController");
					Log.i(TAG, "MobiAudit video player showMediaController: " + showMediaController);
				}
				if (jso.has("shouldHaveFF")) {
					shouldHaveFF = jso.getBoolean("shouldHaveFF");
					Log.i(TAG, "MobiAudit video player shouldHaveFF: " + shouldHaveFF);
				}
				if (jso.has("canBeStopped")) {
					canBeStopped = jso.getBoolean("canBeStopped");
					Log.i(TAG, "MobiAudit video player canBeStopped: " + canBeStopped);
				}
				if (jso.has("showInFullScreen")) {
					showInFullScreen = jso.getBoolean("showInFullScreen");
					Log.i(TAG, "MobiAudit video player showInFullScreen: " + showInFullScreen);
				}
				if (jso.has("showInImmersiveMode")) {
					showInImmersiveMode = jso.getBoolean("showInImmersiveMode");
					Log.i(TAG, "MobiAudit video player showInImmersiveMode: " + showInImmersiveMode);
				}
				if (jso.has("showLoading")) {
					showLoading = jso.getBoolean("showLoading");
					Log.i(TAG, "MobiAudit video player showLoading: " + showLoading);
				}
				if (jso.has("callback")) {
					callback = jso.getString("callback");
					Log.i(TAG, "MobiAudit video player callback: " + callback);
				}
				if (jso.has("whatToDoInTheEnd")) {
					whatToDoInTheEnd = jso.getString("whatToDoInTheEnd");
					Log.i(TAG, "MobiAudit video player whatToDoInTheEnd: " + whatToDoInTheEnd);
				}
	
				intent.putExtra("startTime", startTime);
				intent.putExtra("filePath", filePath);
				intent.putExtra("showMediaController", showMediaController);
				intent.putExtra("shouldHaveFF", shouldHaveFF);
				intent.putExtra("canBeStopped", canBeStopped);
				intent.putExtra("showInFullScreen", showInFullScreen);
				intent.putExtra("showInImmersiveMode", showInImmersiveMode);
				intent.putExtra("showLoading", showLoading);
				intent.putExtra("callback", callback);
				intent.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);
	
				// Started for result, so the activity receives the player's outcome with this
				// request code.
				surveyActivity.startActivityForResult(intent, 10101);
			} else {
				Log.e(TAG, "MobiAudit video player called without filePath!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The page gets null in every case; success is visible only through the player's own
		// callback.
		return null;
	}

	@JavascriptInterface
	public void putSessionAction(String action, String params) {

		SessionLogger.logEvent(action, params);

	}
	
	/**
	 * In the background, checks that the resource exists, marks the rows matching whereClause as
	 * deleted in the survey record store, and reports the returned Integer count through the
	 * callback. A missing resource or store error is reported as failure with the stack trace.
	 */
	@JavascriptInterface
	public void rawDatasetDelete(final int callbackID,
			final String resourceName, final String whereClause) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			private Exception error;
			private Integer result;

			@Override
			protected Void doInBackground(Void... voids) {

				try {

					Resource r = checkResourceExists(resourceName);

					// The where clause is passed through unchanged, so its syntax is whatever
					// markDeleted accepts.
					result = surveyActivity.getSurveyRecordStore().markDeleted(r,
							whereClause);

				} catch (Exception e) {
					error = e;
				}

				return null;

			}

			@Override
			protected void onPostExecute(Void aVoid) {

				// A null count would reach the page as null because executeOSMCallback writes null
				// arguments as null.
				if (error != null)
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(callbackID, true, result);

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			t.execute(new Void[0]);

	}

	/**
	 * Reports the names of the resource's dataset columns as a JSON array of strings, in the order
	 * r.getColumns returns them.
	 */
	@JavascriptInterface
	public void rawDatasetGetColumns(final int callbackID,
			final String resourceName) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			public Exception error;
			public String executeData;

			@Override
			protected Void doInBackground(Void... voids) {

				try {

					Resource r = checkResourceExists(resourceName);

					ArrayList<DatasetColumn> cols = r.getColumns();

					ArrayList<String> retCols = new ArrayList<String>();

					for (DatasetColumn C : cols) {

						retCols.add(C.getName());

					}

					Gson gson = new Gson();
					executeData = gson.toJson(retCols);

				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {

				if (error == null) {
					executeOSMCallback(callbackID, true, executeData);
				} else {
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				}

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			t.execute(new Void[0]);

	}

	/**
	 * Inserts the rows described by strData into the resource's dataset in the background and
	 * reports the outcome through the callback.
	 */
	@JavascriptInterface
	public void rawDatasetInsert(final int callbackID,
			final String resourceName, final String strData) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			public Exception error;
			public String executeData;

			@Override
			protected Void doInBackground(Void... params) {

				try {

					Resource r = checkResourceExists(resourceName);

					surveyActivity.getSurveyRecordStore().insertRows(r, strData);

					// The success payload is the JSON text "true" sent as a string, so the page
					// receives unescape('true'), not a boolean.
					executeData = new Gson().toJson(true);

				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (error == null) {
					executeOSMCallback(callbackID, true, executeData);
				} else {
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				}

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			t.execute(new Void[0]);

	}

	/**
	 * Selects rows of the resource's dataset matching whereClause and reports them as a JSON array
	 * of column-to-value objects.
	 */
	@JavascriptInterface
	public void rawDatasetSelect(final int callbackID, final String resourceName,
			final String whereClause, final String orderBy) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			public Exception error;
			public String executeData;

			@Override
			protected Void doInBackground(Void... voids) {

				try {

					Resource r = checkResourceExists(resourceName);

					// orderBy is not passed on; the second argument of selectRows is always null
					// here.
					ArrayList<HashMap<String, Object>> data = surveyActivity
							.getSurveyRecordStore().selectRows(r, null, whereClause);

					Gson gson = new Gson();
					executeData = gson.toJson(data);

				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (error == null) {
					executeOSMCallback(callbackID, true, executeData);
				} else {
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				}

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			t.execute(new Void[0]);

	}

	/**
	 * Hands values and count to measureInsert in the background and reports the returned long,
	 * serialised by Gson, as a string payload.
	 */
	@JavascriptInterface
	public void rawDatasetTestInsert(final int callbackID,
			final String values, final int count) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			public Exception error;
			public String executeData;

			@Override
			protected Void doInBackground(Void... voids) {

				try {

					long result = surveyActivity.getSurveyRecordStore()
							.measureInsert(values, count);

					Gson gson = new Gson();
					executeData = gson.toJson(result);

				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {

				if (error == null) {
					executeOSMCallback(callbackID, true, executeData);
				} else {
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				}

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			t.execute(new Void[0]);

	}

	/**
	 * Applies strData to the rows matching strWhere in the background and reports the Integer
	 * count from updateRows.
	 */
	@JavascriptInterface
	public void rawDatasetUpdate(final int callbackID,
			final String resourceName, final String strWhere,
			final String strData) {

		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			private Exception error;
			private Integer result;

			@Override
			protected Void doInBackground(Void... voids) {

				try {

					Resource r = checkResourceExists(resourceName);

					result = surveyActivity.getSurveyRecordStore().updateRows(r, strData,
							strWhere);

				} catch (Exception e) {
					error = e;
				}

				return null;

			}

			@Override
			protected void onPostExecute(Void aVoid) {

				if (error != null)
					executeOSMCallback(callbackID, false,
							org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				else
					executeOSMCallback(callbackID, true, result);

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			t.execute(new Void[0]);
		}

	}

	/**
	 * Parses the named CSV resource exactly as dbLoadCSV does, with the same first-line, escape
	 * and filter rules, but returns the matching rows as a JSON array of string arrays such as
	 * [["a","b"],["c","d"]]. A missing resource or any exception returns "".
	 */
	@JavascriptInterface
	public String readCSVResource(String resourceName, String strFilter) {

		Profile profile;
		Inbox inbox;
		Resource resource;
		FileInputStream csvFileStream;
		org.apache.commons.csv.CSVFormat csvFormat;
		org.apache.commons.io.input.BOMInputStream bomStream;
		org.apache.commons.io.ByteOrderMark bomInputInfo;
		String encoding;
		InputStreamReader csvReader;
		org.apache.commons.csv.CSVParser parser;
		ArrayList<String[]> retValue;

		Set<Map.Entry<Integer, String>> colMap = null;

		try {

			// A null or empty filter returns every row of the file.
			if (strFilter != null && !strFilter.equals("")) {

				HashMap<Integer, String> filter = new Gson().fromJson(
						strFilter,
						new TypeToken<HashMap<Integer, String>>() {
						}.getType());

				colMap = filter.entrySet();

			}

			profile = surveyActivity.survey.getProfile();
			inbox = InboxManager.getInstance().getInbox(profile.getId());
			resource = inbox.getResource(resourceName);

			if (resource == null) {
				return "";
			}

			csvFileStream = com.cylara.mobiaudit.util.FileStorage.openInputStream("/"
					+ resource.getFilename());

			// The file's first line is returned as a row because the explicit header does not skip
			// it.
			csvFormat = org.apache.commons.csv.CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null)
					.withQuoteMode(QuoteMode.NONE);
			bomStream = new org.apache.commons.io.input.BOMInputStream(csvFileStream);
			bomInputInfo = bomStream.getBOM();
			encoding = bomInputInfo == null ? "UTF-8" : bomInputInfo.getCharsetName();
			csvReader = new InputStreamReader(bomStream, encoding);
			parser = new org.apache.commons.csv.CSVParser(csvReader, csvFormat, 0, 0);
			retValue = new ArrayList<String[]>();

			// All matching rows are kept in memory until serialised, unlike dbLoadCSV, which
			// writes them as it goes.
			for (org.apache.commons.csv.CSVRecord C : parser) {

				if (colMap != null && colMap.size() != 0) {

					boolean rowMatch = true;

					for (Map.Entry<Integer, String> e : colMap) {
						if (!C.get(e.getKey()).equals(e.getValue())) {
							rowMatch = false;
							break;
						}
					}

					if (rowMatch) {

						retValue.add(CSVRecordToArray(C));
					}
				} else {
					retValue.add(CSVRecordToArray(C));
				}
			}

			parser.close();

			Gson gson = new Gson();
			return gson.toJson(retValue);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	/**
	 * Ensures the inbox holds the same Survey object the activity is editing: when the inbox entry
	 * with this id is a different object, it is replaced in place so later inbox saves write the
	 * activity's copy.
	 */
	@JavascriptInterface
	public void restoreSurvey() {
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);

		// Identity comparison, so two equal but separate objects still trigger the replacement.
		if (surveyActivity.survey != survey) {
			inbox.surveys.set(inbox.surveys.indexOf(survey),
					surveyActivity.survey);
			Log.w(TAG, "restoreSurvey(): BLACK MAGIC has been cast!");
		}

	}

	/**
	 * Stops the survey's active and total timers before writing the profile's inbox.
	 */
	@JavascriptInterface
	public void saveInbox() {
		surveyActivity.survey.activeTimeStop();
		surveyActivity.survey.totalTimeStop();
		InboxManager.getInstance().saveInbox(getProfileId());
	}

	/**
	 * Flushes the events collected through putSessionAction for this profile and survey; failures
	 * are only printed.
	 */
	@JavascriptInterface
	public void saveSessionData() {

		try {

			SessionLogger.flush(surveyActivity.profileId,
					surveyActivity.surveyId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void scanBarcode(String callback) {
		try {
			surveyActivity.startBarcodeScan(callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the screen-out, then on the UI thread counts it, saves the inbox and resets the survey
	 * through discardSurvey(false), so no discard is counted. For a temporary or former temporary
	 * survey that is not practice and names a template survey, the count goes on the template
	 * survey, which is also marked saved; otherwise it goes on the current survey.
	 */
	@JavascriptInterface
	public void screenOut() {
		LogWriter.appendLog(surveyActivity.survey.getProfile().getId(),
				surveyActivity.survey.getIdForLogs(), "SCREENOUT",
				"Survey is screened out.");

		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The temporary case has its own rule because such a survey is removed by
					// discardSurvey and cannot keep a count itself.
					if (surveyActivity.survey.isTemp()
							|| surveyActivity.survey.wasTemp()) {

						if (surveyActivity.survey.getTempleteSurveyId() != null
								&& !surveyActivity.survey.isPractice()
								&& !""
										.equals(surveyActivity.survey
												.getTempleteSurveyId())) {
							// Screened out real survey clone.
							Survey so = InboxManager.getInstance()
									.getInbox(getProfileId())
									.getSurveyById(
											surveyActivity.survey
													.getTempleteSurveyId());
							// The template is looked up by id in the inbox; an unknown id makes so
							// null, the call throws and is only printed, skipping the save and
							// reset.
							so.addScreenOut();
							so.saved = true;
							
						} else {
							// Practice surveys and temporary surveys without a template id count
							// the screen-out on themselves.
							surveyActivity.survey.addScreenOut();
						}
					} else {
						surveyActivity.survey.addScreenOut();
					}
					// Saving before the reset stores the new count even if discardSurvey then
					// fails partway.
					saveInbox();
					// For a removed temporary survey discardSurvey saves the inbox again; for a
					// regular one it saves after the reset.
					discardSurvey(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void setAlertOkButton(String label) {
		surveyActivity.setAlertButtonText(label);
	}

	@JavascriptInterface
	public void setAlertTitle(String title) {
		surveyActivity.setAlertTitle(title);
	}

	/**
	 * Stores the keys later returned by getAttachmentKeysJSON for this survey.
	 */
	@JavascriptInterface
	public void setAttachmentKeysJSON(String json) {
		AttachmentCache.getInstance().saveKeys(surveyActivity.profileId,
				surveyActivity.surveyId, json);
	}

	@JavascriptInterface
	public void setBackButtonPressedCallback(String callback) {
		surveyActivity.backButtonCallback = callback;
	}

	/**
	 * Replaces the survey's stored geo-locations with the parsed list; on malformed JSON the raw
	 * text is logged and nothing is stored.
	 */
	@JavascriptInterface
	public void setGeoLocations(String json) {
		try {
			Gson gson = new Gson();
			ArrayList<GeoLocation> g = gson.fromJson(json,
					new TypeToken<ArrayList<GeoLocation>>() {
					}.getType());
			InboxManager geoLocationConnector = InboxManager.getInstance();
			geoLocationConnector.putGeoLocations(getProfileId(), getSurveyId(), g);
		} catch (Exception e) {
			// The raw JSON is logged so the payload that failed to parse can be seen.
			e.printStackTrace();
			Log.e(TAG, json);
		}
	}

	/**
	 * Persists the whole inbox at once so the setting survives even if the survey is never saved.
	 */
	@JavascriptInterface
	public void setLoadPredefinedOnly(boolean loadPredefinedOnly) {
		surveyActivity.survey.setLoadPredefinedOnly(loadPredefinedOnly);
		InboxManager.getInstance().saveInbox(getProfileId());
	}

	/**
	 * Keeps the callback on the activity and also assigns it in the page's swipes object; the text
	 * is escaped and unescaped so quotes in it do not break the script.
	 */
	@JavascriptInterface
	public void setOnSwipeLeftCallback(String callback) {
		surveyActivity.swipeLeftCallback = callback;
		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because page scripts are evaluated there.
				surveyActivity.evaluateScript("swipes.onSwipeLeft=unescape(\""
						+ StringUtils.escape(callback) + "\")");
			}
		});
	}

	@JavascriptInterface
	public void setOnSwipeRightCallback(String callback) {
		surveyActivity.swipeRightCallback = callback;
		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				surveyActivity.evaluateScript("swipes.onSwipeRight=unescape(\""
						+ StringUtils.escape(callback) + "\")");
			}
		});
	}
	
	@JavascriptInterface
	public void setOnVolumeKeyCallback(String callback) {
		surveyActivity.volumeKeyCallback = callback;
	}
	
	@JavascriptInterface
	public void setOrientationChangeCallback(String callback) {
		surveyActivity.orientationCallback = callback;
	}

	/**
	 * Sets the submit-on-completed flag on the inbox copy of the survey and logs it; a logging
	 * failure is only printed, while a failure in the lookup or setter is rethrown to the caller.
	 */
	@JavascriptInterface
	public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted) {
		try {
			InboxManager inboxManager = InboxManager.getInstance();
			Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
			Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
			survey.setShouldSubmitOnCompleted(shouldSubmitOnCompleted);
			// The inner catch keeps a log failure from undoing or hiding the flag change already
			// made.
			try {
				LogWriter.appendLog(survey.getProfile().getId(),
						survey.getIdForLogs(), "DONE",
						"Setting completed to " + shouldSubmitOnCompleted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes the XML through FileStorage.writeSurvey and then marks the inbox copy of the survey
	 * saved; the inbox itself is not written here.
	 */
	@JavascriptInterface
	public void setSurveyXML(String surveyXML) {
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		FileStorage.writeSurvey(getProfileId(), getSurveyId(),
				surveyXML);
		survey.setSaved(true);
	}

	/**
	 * Text that is not an integer, such as "3.0" or "", leaves the warning count unchanged.
	 */
	@JavascriptInterface
	public void setWarningsCount(String warningsCount) {
		try {
			surveyActivity.survey.setWarnings(Integer.parseInt(warningsCount));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to today; the month from Calendar is zero-based, so in March the picker is passed
	 * 2.
	 */
	@JavascriptInterface
	public void showDatePicker(final String callback) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Passed on unchanged, so the two-argument overload must also be given zero-based months.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		showDatePicker(callback, year, month, day);
	}

	@JavascriptInterface
	public void showDatePicker(final String callback, final int year,
			final int month, final int day) {
		surveyActivity.showDatePicker(callback, year, month, day);
	}

	@JavascriptInterface
	public void showLoadingDialog(String message) {
		surveyActivity.showLoadingDialog(message);
	}

	/**
	 * Converts the value from GeoUtils.distanceBetween into the meters reported by
	 * getDistanceFromCurrentLocation.
	 */
	public static final double METERS_IN_MILE = 1609.34;

	/**
	 * Defaults to the current time, with the hour on the 24-hour scale, so 3 PM gives 15.
	 */
	@JavascriptInterface
	public void showTimePicker(String callback) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		showTimePicker(callback, hour, minute);
	}

	@JavascriptInterface
	public void showTimePicker(String callback, int hour, int minute) {
		surveyActivity.showTimePicker(callback, hour, minute);
	}

	/**
	 * Only one recorder may be active, held on the activity: when one exists the attempt is logged
	 * and false returned. Otherwise it creates a recorder for the survey with baseName, installs
	 * an error listener and returns the result of start. Any exception is logged with its stack
	 * trace, the recorder cleared and false returned.
	 */
	@JavascriptInterface
	public synchronized boolean startAudioRecording(String baseName) {

		boolean startRecordingResult = false;
		// A recorder left set after a failed stop would block every later start, which is why the
		// stop and error paths clear it.
		if (surveyActivity.audioRecorder != null) {
			Log.d("", "SAR: js start -- already recording?!!?");
			LogWriter.appendLog(getProfileId(),
					surveyActivity.survey.getIdForLogs(), "AUDIO R",
					"Already recording. Filename requested: " + baseName);
		} else {
			try {

				surveyActivity.audioRecorder = new SurveyAudioRecorder(surveyActivity.survey, baseName);

				// Recording errors clear the activity's recorder so the next start is not refused.
				surveyActivity.audioRecorder.setErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						LogWriter.appendLog(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error during recording: " + what + " " + extra);
						// The recorder is not stopped or released here, only forgotten.
						surveyActivity.audioRecorder = null;

					}
				});

				// The recorder stays set even when start returns false, so a later start is
				// refused until stopAudioRecording runs.
				startRecordingResult = surveyActivity.audioRecorder.start();

			} catch (Exception e) {
				e.printStackTrace();
				LogWriter.appendLog(getProfileId(),
						surveyActivity.survey.getIdForLogs(), "AUDIO R",
						"Error on start. "
								+ org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
				// Clearing the reference lets the page retry.
				surveyActivity.audioRecorder = null;

			}
		}

		return startRecordingResult;

	}

	@JavascriptInterface
	public void stopAudio() {
		audioPlayer.release();
	}

	/**
	 * Stops and forgets the active recorder; with none active it does nothing. finish calls it
	 * first so recording ends before the activity closes.
	 */
	@JavascriptInterface
	public void stopAudioRecording() {

		try {

			if (surveyActivity.audioRecorder != null) {
				surveyActivity.audioRecorder.stop();
				surveyActivity.audioRecorder = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.appendLog(getProfileId(),
					surveyActivity.survey.getIdForLogs(), "A RECORD",
					"Error on stop. "
							+ org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));

			// The reference is cleared even when stop fails, so the next startAudioRecording is
			// not refused.
			surveyActivity.audioRecorder = null;

		}

	}

	/**
	 * Closes the activity only; no exception is raised and the cleanup in finish is skipped.
	 */
	@JavascriptInterface
	public void testCrash() {
		surveyActivity.finish();
	}

	/**
	 * On the UI thread, opens the full-screen text box activity unless the survey is already
	 * stopped, storing the callback on the activity for the result. ruleTypeJSON is optional;
	 * ruleType defaults to 0, done and hint texts to "", and singleLine to false. Failures are
	 * only printed.
	 */
	@JavascriptInterface
	public void textBox(final String text, final String title,
			final String callback, final String ruleTypeJSON) {
		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					// surveyStopped acts as a guard against opening a second text box; it is set
					// here and not cleared anywhere in this class.
					if (!surveyActivity.surveyStopped) {

						JSONObject jsoRuleType = null;
						// An empty or null rule string becomes an empty object so the opt calls
						// below fall back to their defaults.
						if (ruleTypeJSON == null || "".equals(ruleTypeJSON)) {
							jsoRuleType = new JSONObject("{}");
						} else {
							jsoRuleType = new JSONObject(ruleTypeJSON);
						}

						// Set before launching so a second call posted right after this one sees
						// the guard.
						surveyActivity.surveyStopped = true;
						surveyActivity.textBoxCallback = callback;
						Intent i = new Intent(surveyActivity,
								TextBoxActivity.class);
						i.putExtra("EXTRAKEY_VALUE", text);
						i.putExtra("EXTRAKEY_TITLE", title);
						i.putExtra("EXTRAKEY_RULETYPE",
								jsoRuleType.optInt("ruleType", 0));
						i.putExtra("EXTRAKEY_STRING_DONE",
								jsoRuleType.optString("doneString", ""));
						i.putExtra("EXTRAKEY_STRING_HINT",
								jsoRuleType.optString("hintString", ""));
						i.putExtra("EXTRAKEY_SINGLE_LINE",
								jsoRuleType.optBoolean("singleLine", false));
						
						// The static live instance is set just before launching, so the result can
						// be routed back to this activity.
						SurveyActivity.liveInstance = surveyActivity;
						surveyActivity.startActivityForResult(i,
								34448);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Delegates to textBoxAtC with zero char counts.
	 */
	@JavascriptInterface
	public void textBoxAt(int x, int y, int width, int height,
			final String text, final String title, int ruleType,
			final String callback, final String stringDone,
			final String stringHint) {
		textBoxAtC(x, y, width, height, 0, 0, text, title, ruleType, callback, stringDone, stringHint);
	}

	/**
	 * Same guard and launch as textBox, but takes the rule type and texts as separate arguments
	 * and sends no single-line extra.
	 */
	@JavascriptInterface
	public void textBoxAtC(int x, int y, int width, int height,
			int charsX, int charsY, final String text, final String title,
			final int ruleType, final String callback,
			final String stringDone, final String stringHint) {
		surveyActivity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					if (!surveyActivity.surveyStopped) {
						surveyActivity.surveyStopped = true;
						surveyActivity.textBoxCallback = callback;
						Intent i = new Intent(surveyActivity,
								TextBoxActivity.class);
						i.putExtra("EXTRAKEY_VALUE", text);
						i.putExtra("EXTRAKEY_TITLE", title);
						i.putExtra("EXTRAKEY_RULETYPE", ruleType);
						i.putExtra("EXTRAKEY_STRING_DONE",
								stringDone);
						i.putExtra("EXTRAKEY_STRING_HINT",
								stringHint);
						SurveyActivity.liveInstance = surveyActivity;
						surveyActivity.startActivityForResult(i, 34448);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Angle in radians and axis components as produced by toAxisAngle.
	 */
	class AxisAngle {
		double angle, x, y, z;

		public AxisAngle(double a, double xx, double yy, double zz) {
			this.angle = a;
			this.x = xx;
			this.y = yy;
			this.z = zz;
		}
	}

	/**
	 * Treats the first nine values as a row-major 3x3 rotation matrix. A symmetric matrix is
	 * either the identity, giving angle 0 about x, or a half turn; otherwise angle is
	 * acos((trace-1)/2) and the axis is the antisymmetric part normalised. A 90-degree turn about
	 * z, with rows [0,-1,0],[1,0,0],[0,0,1], gives s = 2, angle pi/2 and axis (0,0,1). Fewer than
	 * nine values throw.
	 */
	public AxisAngle toAxisAngle(float[] values) {

		// values[i] lands in row i/3, column i%3, so values[3] becomes R[1][0].
		float[][] R = new float[3][3];
		for (int i = 0; i < 9; i++) {
			R[i / 3][i % 3] = values[i];
		}

		double angle, x, y, z; // variables for result
		double epsilon = 0.01; // margin to allow for rounding errors
		double epsilon2 = 0.1; // margin to distinguish between 0 and 180
								// degrees

		if ((Math.abs(R[0][1] - R[1][0]) < epsilon)
				&& (Math.abs(R[0][2] - R[2][0]) < epsilon)
				&& (Math.abs(R[1][2] - R[2][1]) < epsilon)) {
			// singularity found
			// first check for identity matrix which must have +1 for all terms
			// in leading diagonal and zero in other terms
			if ((Math.abs(R[0][1] + R[1][0]) < epsilon2)
					&& (Math.abs(R[0][2] + R[2][0]) < epsilon2)
					&& (Math.abs(R[1][2] + R[2][1]) < epsilon2)
					&& (Math.abs(R[0][0] + R[1][1] + R[2][2] - 3) < epsilon2)) {
				// this singularity is identity matrix so angle = 0
				return new AxisAngle(0, 1, 0, 0);
			}
			// otherwise this singularity is angle = 180

			angle = Math.PI;
			// For a half turn R = 2nnT - I, so (Rii+1)/2 equals the squared axis component and the
			// off-diagonal sums over 4 equal the products; diag(1,-1,-1) gives xx 1, yy 0, zz 0,
			// hence axis (1,0,0).
			double xx = (R[0][0] + 1) / 2;
			double yy = (R[1][1] + 1) / 2;
			double zz = (R[2][2] + 1) / 2;
			double xy = (R[0][1] + R[1][0]) / 4;
			double xz = (R[0][2] + R[2][0]) / 4;
			double yz = (R[1][2] + R[2][1]) / 4;

			// Dividing by the largest component avoids dividing by a near-zero one.
			if ((xx > yy) && (xx > zz)) { // m[0][0] is the largest diagonal
											// term
				if (xx < epsilon) {
					// 0.7071 is about 1/sqrt(2), giving a unit axis in the other two directions
					// when the largest squared component is still below epsilon.
					x = 0;
					y = 0.7071;
					z = 0.7071;
				} else {
					x = Math.sqrt(xx);
					y = xy / x;
					z = xz / x;
				}
			} else if (yy > zz) { // m[1][1] is the largest diagonal term
				if (yy < epsilon) {
					x = 0.7071;
					y = 0;
					z = 0.7071;
				} else {
					y = Math.sqrt(yy);
					x = xy / y;
					z = yz / y;
				}
			} else { // m[2][2] is the largest diagonal term so base result on
						// this
				if (zz < epsilon) {
					x = 0.7071;
					y = 0.7071;
					z = 0;
				} else {
					z = Math.sqrt(zz);
					x = xz / z;
					y = yz / z;
				}
			}

			return new AxisAngle(angle, x, y, z); // return 180 deg rotation
		}
		// now we deal with the normal situation
		double s = Math.sqrt((R[2][1] - R[1][2]) * (R[2][1] - R[1][2])
				+ (R[0][2] - R[2][0]) * (R[0][2] - R[2][0])
				+ (R[1][0] - R[0][1]) * (R[1][0] - R[0][1])); // used to
																// normalise
																// rotation axis
		// prevent divide by zero
		if (Math.abs(s) < 0.001)
			s = 1;

		// acos yields an angle from 0 to pi, so the axis direction carries the sense of rotation.
		angle = Math.acos((R[0][0] + R[1][1] + R[2][2] - 1) / 2);

		// Without the earlier clamp of s to 1, a near-zero s would blow these components up.
		x = (R[2][1] - R[1][2]) / s;
		y = (R[0][2] - R[2][0]) / s;
		z = (R[1][0] - R[0][1]) / s;
		return new AxisAngle(angle, x, y, z);
	}

	/**
	 * Applies a JSON array of {propertyID, value} objects to the current survey. Each value goes
	 * into the first predefined property with that id and into the matching instance property, or
	 * a new instance property is added named from the mapping (null name when unmapped). Only
	 * JSONException is caught, and entries before a malformed one stay applied.
	 */
	@JavascriptInterface
	public void updateCustomProperties(String customPropertiesJSON) {
		try {
			JSONArray jsonRootArray = new JSONArray(customPropertiesJSON);
			List<CustomProperty> customProperties = surveyActivity.survey
					.getCustomProperties();
			List<InstanceCustomProperty> instanceCustomProperties = surveyActivity.survey
					.getInstanceCustomProperties();
			List<CustomPropertyMapping> customPropertyMappings = surveyActivity.survey
					.getCustomPropertyMapping();
			Map<String, String> customPropertyNamesMap = new HashMap<String, String>();

			// Temp name map.
			for (CustomPropertyMapping customPropertyMapping : customPropertyMappings) {
				// Mapping names are collected first so a newly added instance property can carry
				// its display name.
				customPropertyNamesMap.put(
						customPropertyMapping.getPropertyId(),
						customPropertyMapping.getPropertyName());
			}

			// Update values.
			for (int i = 0; i < jsonRootArray.length(); i++) {
				JSONObject jsonObj = jsonRootArray.getJSONObject(i);
				// getString throws when propertyID or value is missing, stopping the loop at that
				// entry.
				String propertyID = jsonObj.getString("propertyID");
				String value = jsonObj.getString("value");

				// Predefined property type.
				for (CustomProperty customProperty : customProperties) {
					// Predefined properties are updated but never added; an id not among them only
					// touches the instance list.
					if (customProperty.getId() != null
							&& customProperty.getId().equals(propertyID)) {
						customProperty.setValue(value);
						break;
					}
				}

				// Custom property type.
				boolean inserted = false;
				// Predefined and instance lists are both searched for the same id, so one entry
				// can update both.
				for (InstanceCustomProperty customProperty : instanceCustomProperties) {
					if (customProperty.getId() != null
							&& customProperty.getId().equals(propertyID)) {
						customProperty.setValue(value);
						inserted = true;
						break;
					}
				}
				// New instance properties are added straight to the survey's list, so
				// getCustomProperties reports them on its next call.
				if (!inserted) {
					InstanceCustomProperty customProperty = new InstanceCustomProperty();
					customProperty.setId(propertyID);
					customProperty.setValue(value);
					customProperty.setName(customPropertyNamesMap.get(propertyID));
					instanceCustomProperties.add(customProperty);
				}
			}
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the named resource's file from external storage root with ACTION_VIEW and its content
	 * type; returns true when an activity was started, false when the resource is missing or no
	 * app can view it.
	 */
	@JavascriptInterface
	public boolean viewResource(String resourceName) {
		// Figure out the profile.
		Survey survey = surveyActivity.survey;
		Profile profile = survey.getProfile();

		// Get the resource.
		Inbox inbox = InboxManager.getInstance()
				.getInbox(profile.getId());
		Resource resource = inbox.getResource(resourceName);

		// Open the resource
		if (resource != null) {
			// The resource filename is resolved against external storage root, not the app data
			// path.
			Uri fileAddress = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/" + resource.getFilename()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(fileAddress, resource.getContentType());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				surveyActivity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				// Only ActivityNotFoundException is turned into false; other failures propagate to
				// the caller.
				return false;
			}
		}
		return false;
	}

	/**
	 * Appends a log entry with the given code and text under the profile id and the survey's log
	 * id, the same log used by discard, finish and screenOut.
	 */
	@JavascriptInterface
	public void writeToBlackBox(String logCode, String logText) {

		LogWriter.appendLog(getProfileId(),
				surveyActivity.survey.getIdForLogs(), logCode, logText);

	}

}
