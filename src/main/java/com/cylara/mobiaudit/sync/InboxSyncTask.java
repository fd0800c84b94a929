/*
 * Synchronises every active profile's local inbox with the server on a background thread,
 * reporting progress through a listener and recording failures in a per-profile error map owned by
 * the caller. doInBackground runs doSync, which holds a wake lock, refreshes the skip-and-trigger
 * script, then for each profile (active one first) uploads logs, fetches the remote inbox,
 * recreates surveys the server lacks, prunes and downloads protos, pushes and pulls datasets, and
 * reconciles each survey by posting, downloading or asking the user. Helpers throw Exceptions
 * whose message is a fixed code that handleSyncError turns into localized errors;
 * surveysByServerId is the working survey map shared by doSync and postAndUpdateSurvey.
 */
package com.cylara.mobiaudit.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.msp.Msp;
import com.cylara.msp.MspResponse;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.OnboardingResponse;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.DatasetColumn;
import com.cylara.mobiaudit.database.DatasetRepository;
import com.cylara.mobiaudit.database.RawDatasetDatabase;
import com.cylara.mobiaudit.database.RelationalDatabase;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.survey.AudioAttachmentHelper;
import com.cylara.mobiaudit.survey.SurveyMediaCapture;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionLogger;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.FileStorage;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.exceptions.FileOperationException;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxSyncTask extends AsyncTask<Void, SyncProgress, Boolean> {
	/**
	 * When true, doSync never posts saved surveys or prompts for conflicts: saved surveys are only
	 * marked synced and conflicts default to the server copy.
	 */
	private boolean silent;
	/**
	 * Survey ids skipped in the survey loop, consulted only when silent is true.
	 */
	private HashSet<String> excludedSurveyIds;
	private SyncCompletionListener completionListener;
	private SyncProgressListener progressListener;
	private InboxManager inboxStore;
	private ProfileManager profileManager;
	/**
	 * Working map of the profile's surveys keyed by server id, rebuilt per profile in doSync;
	 * postAndUpdateSurvey writes into it, so it must be set before any post from the survey loop.
	 * It is nulled at the start of each profile so the error path can tell that no map was built
	 * yet.
	 */
	HashMap<String, Survey> surveysByServerId;
	/**
	 * Held only between acquireWakeLock and releaseWakeLock inside doSync; null means no lock is
	 * currently held by this task.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Uses SyncManager's class name, so log lines from this task appear under that tag.
	 */
	private final String logTag = SyncManager.class.getName();
	/**
	 * Supplied by the caller and filled in place by recordError, so the caller reads the collected
	 * errors after the task finishes; keys are profile ids.
	 */
	private final HashMap<String, ArrayList<SyncError>> errorsByProfile;

	/**
	 * Only stores its arguments and grabs the manager singletons; no network or disk work happens
	 * until execute runs doInBackground.
	 */
	public InboxSyncTask(boolean silent, HashSet<String> excludedSurveyIds, HashMap<String, ArrayList<SyncError>> errorsByProfile) {
		super();
		this.silent = silent;
		this.excludedSurveyIds = excludedSurveyIds;
		this.errorsByProfile = errorsByProfile;
		profileManager = ProfileManager.getInstance();
		inboxStore = InboxManager.getInstance();
	}
	
	/**
	 * Returns the parsed remote inbox or throws one of the fixed message codes that
	 * handleSyncError recognises. A null response means the HTTP layer failed, so its last
	 * exception is attached as the cause.
	 */
	private Inbox fetchInbox(Profile profile) throws Exception {
		String response = ServerApi.getInbox(profile);
		if (response == null)
			throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
		// A body containing the text authenticationFailure is treated as a credential error rather
		// than parsed; the message string must stay identical to the one compared in
		// handleSyncError.
		if (response.indexOf("authenticationFailure") > -1)
			throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
		else {
			return new GsonBuilder()
					.create()
					.fromJson(response, Inbox.class);
		}
	}
	
	/**
	 * Used in place of an inbox sync for profiles flagged isMAJ or isMAJLogedOut; it always works
	 * on the active profile, reloads the MSP list, stores the identity alias and lets
	 * ProfileManager reconcile profiles against that list.
	 */
	private void refreshSession() throws Exception {
		String response;
		MspResponse mspresponse;
		Profile profile = ProfileManager.getInstance().getActiveProfile();
		if (profile == null)
			return;
		response = ServerApi.getMspList(profile);
		// An empty body is treated like a missing one, so an empty server reply becomes an
		// internal server error instead of a parse of nothing.
		if (response == null || "".equals(response))
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		else if (response.indexOf("authenticationFailure") > -1)
			throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
		mspresponse = MspResponse.parse(response);
		ProfileManager.getInstance().updateIdentityAlias(mspresponse.getIdentityAlias());
		ArrayList<Msp> msps = mspresponse.getMsps();
		ProfileManager.getInstance().syncProfiles(msps);
	}
	
	private void onProfileSynced(Profile profile) {
	}
	
	/**
	 * Runs once per sync before the profile loop, only for the active profile. Any failure is
	 * printed and swallowed so onboarding problems never stop the main sync.
	 */
	private void syncOnboarding() {
		Profile profile = ProfileManager.getInstance().getActiveProfile();
		if (profile != null) {
			try {
				String status = ServerApi.getOnboarding(profile);
				Gson gson = new GsonBuilder().create();
				OnboardingResponse response = gson.fromJson(status, OnboardingResponse.class);
				if (response != null) {
					Inbox inbox = inboxStore.getInbox(profile.getId());
					// Only these three statuses are stored and shown; any other status leaves the
					// inbox untouched.
					if ("versionError".equals(response.getStatus()) || "versionWarning".equals(response.getStatus()) || "onboarding".equals(response.getStatus())) {
						// Version statuses are stamped with the installed version code so later
						// checks can tell which build the warning was issued for.
						if ("versionError".equals(response.getStatus()) || "versionWarning".equals(response.getStatus()))
							response.versionAtSync = MobiAuditApplication.getVersionCode();
						inbox.getInboxDetails().onboarding = response;
						saveInbox(profile);
				    	// Showing onboarding touches the UI, so it is posted to the activity's UI
				    	// thread; with no activity attached the state is only saved.
				    	if (SyncManager.getInstance().getActivity() != null) {
				    		SyncManager.getInstance().getActivity().runOnUiThread(new Runnable() {
				    			@Override
				    			public void run() {
				    		    	SyncManager.getInstance().getActivity().showOnboarding();
				    			}
				    		});
				    	}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the stack trace to the profile's log, then records two errors for the profile: its
	 * generic sync-error string without a cause, and a detailed localized message with the
	 * exception. For example, the ERROR_NO_CONNECTION code yields the sync-failed,
	 * unable-to-connect and try-again texts joined by spaces.
	 */
	private void handleSyncError(Profile profile, Exception e) {
		if (profile != null)
			LogWriter.appendLog(profile.getId(), "", "SYNC ERROR", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
		// The message is compared to the codes thrown by the helpers in this class; any other or
		// absent message falls back to the plain sync-failed text.
		if (e.getMessage() != null) {
			if (e.getMessage().equals("ERROR_NO_CONNECTION")) {
				reportProfileError(profile, profile.getProfileStringSyncError());
				logSyncError(profile, localize("R.string.sync_sync_faild") + ' ' + localize("R.string.sync_unable_to_connect_to_server") + ' ' + localize("R.string.sync_try_again"), e);
			} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE")) {
				reportProfileError(profile, profile.getProfileStringSyncError());
				logSyncError(profile, localize("R.string.sync_sync_faild") + ' ' + localize("R.string.sync_wrong_password"), e);
			} else {
                reportProfileError(profile, profile.getProfileStringSyncError());
                logSyncError(profile, localize("R.string.sync_sync_faild"), e);
			}
        } else {
        	e.printStackTrace();
			reportProfileError(profile, profile.getProfileStringSyncError());
			logSyncError(profile, localize("R.string.sync_sync_faild"), e);
		}
	}
	
	private void reportProfileError(Profile profile, String message) {
		recordError(profile.getId(), message, null);
	}
	
	/**
	 * Gets or creates the profile's list, appends, and puts it back, so the first error for a
	 * profile creates its entry in the shared map.
	 */
	private void recordError(String profileId, String message, Exception e) {
		ArrayList<SyncError> errors = errorsByProfile.get(profileId);
		if (errors == null)
			errors = new ArrayList<SyncError>();
		errors.add(new SyncError(message, e));
		errorsByProfile.put(profileId, errors);
	}
	
	private void logSyncError(Profile profile, String message, Exception e) {
		recordError(profile.getId(), message, e);
	}
	
	private void uploadCurrentLog(Profile profile, String profileId) {
		uploadLog(profile, profileId, true);
	}
	
	/**
	 * Reads either the current or the secondary log for the profile and sends it to the server.
	 * The log is cleared only when the upload returns a non-null reply, so a failed upload keeps
	 * the text for the next sync. All exceptions are swallowed because log upload must not break
	 * sync.
	 */
	private void uploadLog(Profile profile, String profileId, boolean currentLogFile) {
		try {
			String log;
			if (currentLogFile)
				log = LogWriter.readLog(profileId);
			else
		  		log = LogWriter.readSecondaryLog(profileId);
	  		if (log != null) {
	  			publishProgress(new SyncProgress()
	  				.setTitle(localize("message_sync_uploading_sync_log"))
	  				.setMessage(""));
	  			String res = ServerApi.sendBlackBox(profile, log);
	  			// The nested if-else binds the else to the inner test, so the choice of which log
	  			// to clear follows currentLogFile.
	  			if (res != null)
	  				if (currentLogFile)
	  					LogWriter.clearLog(profileId);
	  				else
	  					LogWriter.clearSecondaryLog(profileId);
	  		}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
	}
	
	private String localize(String name) {
		return StringManager.getInstance().getString(name);
	}

	/**
	 * Persists the profile's inbox; a write failure is recorded as a profile error instead of
	 * thrown, so the sync keeps going after a failed save.
	 */
	private void saveInbox(Profile profile) {
		try {
			InboxManager.getInstance().saveInbox(profile.getId());
		} catch (FileOperationException e) {
			reportProfileError(profile, profile.getProfileStringSyncError());
			logSyncError(profile, localize("error_writing_file"), e);
		}
	}
	
	/**
	 * Returns true if any survey in the remote list has a location id not found among the local
	 * surveys. Example: local locids {A, B}, remote {B, C} gives true; an empty remote list gives
	 * false. doSync passes the result as freeze to syncResources.
	 */
	private boolean hasNewLocations(Survey[] localInboxSurveys,
			ArrayList<Survey> arrayList) {
		HashSet<String> oldLocations = new HashSet<String>();
		for (Survey survey : localInboxSurveys)
			oldLocations.add(survey.getLocid());
		for (int i = 0, ll = arrayList.size(); i < ll; i++) 
				if (!oldLocations.contains(arrayList.get(i).getLocid()))
					return true;
		return false;
	}
	
	/**
	 * Sends the suspend count as a history event only when it is at least one; the counter resets
	 * to zero only after a non-null reply, so an unsent count is retried on the next post.
	 */
	private void reportSuspendCount(Survey survey) {
		if (survey.getSuspendCount() >= 1) {
				int suspendCount = survey.getSuspendCount();
				String result = ServerApi.addHistoryEvent(survey.getProfile(), survey.getServerID(), "MOBIAUDIT.SUSPEND", "", Integer.toString(suspendCount, 10), "0");
				if (result != null) {
					survey.setSuspendCount(0);	
			}
		}
	}
	
	/**
	 * Each screen-out time is sent as its own history event, formatted in UTC as yyyy-MM-dd
	 * HH:mm:ss with a US locale so the digits are not localized; only dates the server accepted
	 * are removed, leaving failures for the next post.
	 */
	private void reportScreenOuts(Survey survey) {
		ArrayList<Date> screenOuts = survey.getScreenOuts();
		if (screenOuts.size() >= 1) {
			Profile profile = survey.getProfile();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); 
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (Date date : screenOuts) {
				String result = ServerApi.addHistoryEvent(profile, survey.getServerID(), "SCREENOUT", "", format.format(date), "0");
				if (result != null) {
						survey.removeScreenOut(date);	
				}
			}
		}
	}
	
	/**
	 * Same flow as reportScreenOuts, using the discard list and its own event name.
	 */
	private void reportDiscards(Survey survey) {
		ArrayList<Date> discards = survey.getDiscards();
		if (discards.size() >= 1) {
			Profile profile = survey.getProfile();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); 
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (Date date : discards) {
				String result = ServerApi.addHistoryEvent(profile, survey.getServerID(), "MOBIAUDIT.DISCARD", "", format.format(date), "0");
				if (result != null) {
						survey.removeDiscard(date);	
				}
			}
		}
	}
	
	/**
	 * Produces the text written into the create-survey error log for generation 3 surveys: UTF-8
	 * bytes, raw deflate with nowrap set (no zlib header or checksum), then URL-safe Base64 with
	 * no line breaks. Any failure is rethrown as an internal server error.
	 */
	private String compressAndBase64(String data) throws Exception {
		String result;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Base64OutputStream base64 = new Base64OutputStream(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
			DeflaterOutputStream deflater = new DeflaterOutputStream(base64, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			deflater.write(data.getBytes("UTF-8"));
			deflater.flush();
			// Closing the deflater finishes the deflate stream and writes its last block; reading
			// the bytes before this would give a truncated payload.
			deflater.close();
			base64.flush();
			base64.close();
			// Base64 output is ASCII, so decoding the bytes with the default charset is lossless
			// here.
			result = new String(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("", "VSS: compressAndBase64, Error!");
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR", e);
		}
		Log.d("", "VSS: compressAndBase64, size: " + (result != null ? Integer.valueOf(result.length()) : "null"));
		return result;
	}
	
	/**
	 * Pushes a saved survey to the server: deletes removed attachments, uploads new ones, then
	 * posts the answers. Returns true when the server accepted the post and false when it reports
	 * the survey deactivated; connection and server failures are thrown as the fixed message
	 * codes. On success remoteSurvey receives the server version id, completion state and sync
	 * flag.
	 */
	private boolean postSurveyChanges(Profile profile, Survey savedSurvey, Survey remoteSurvey, boolean forceClient, boolean forceServer) throws Exception {
		// Template surveys always behave as if the server copy was chosen, which disables the
		// chunk-discarded handling later on.
		if (savedSurvey.isTemplate())
			forceServer = true;
        ArrayList<GeoLocation> geoLocations;
        AttachmentCache attachmentCache;
        HashMap<String, AttachmentImage> attachments;
        Log.i(logTag, "SYNC: post " + savedSurvey.getName() + ' ' +savedSurvey.getId() + ' ' + savedSurvey.getProtoId());
        attachmentCache = AttachmentCache.getInstance();
        attachments = attachmentCache.loadAttachments(profile, savedSurvey);
        String[] images = attachments.keySet().toArray(new String[0]);
        for (String it : images) {
                final AttachmentImage image = attachments.get(it);
                // A server delete that fails is only logged; the attachment is still dropped from
                // the local map so it is not uploaded again.
                if (image.isDeleted()) {
                	String result = ServerApi.deleteAttachment(profile, image.getId());
                	if (result == null || !result.startsWith("<Response stat=\"ok\"/>"))
                		Log.e(logTag, "IMAGE DELETE ERROR: " + result);
                    attachments.remove(it);
                }
        }
        attachmentCache.saveAttachments(profile, savedSurvey, attachments);
        images = attachments.keySet().toArray(new String[0]);
		List<AttachmentImage> sortedImages = new ArrayList<AttachmentImage>(attachments.values());
		// Uploads go in creation-time order so they reach the server in the order they were
		// captured.
		Collections.sort(sortedImages, new Comparator<AttachmentImage>() {
			@Override
			public int compare(AttachmentImage lhs, AttachmentImage rhs) {
				return (int) (lhs.getTimeCreated() - rhs.getTimeCreated());
			}
		});
		
		// The session log may mention attachment ids; it is read once here and rewritten whenever
		// an upload replaces a local id with the server's id.
		String log = SessionLogger.readSessionFile(profile.getId(), savedSurvey.getId());
		for (AttachmentImage image : sortedImages) {
			if (!image.isSynced()) {
	        	String pathTo = MobiAuditApplication.getAppDataPath() + '/' + image.getFilename();
	        	final HttpFetcher f = ServerApi.getPostAttachmentRequest(profile, savedSurvey.getServerID(), image.getQid());
	        	  String fileName = image.getOriginalName();
	        	  String mimeType = null;
	        	  // The MIME type comes from the original file extension. Audio with an mp4
	        	  // extension is forced to audio/mp4, an unknown extension falls back to
	        	  // image/jpeg, and a name with no dot uses the platform type for jpg.
	        	  if (fileName != null && !fileName.equals("") && fileName.lastIndexOf('.') >= 0) {
			        	  String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			        	  if ("audio".equals(image.getType()) && "mp4".equals(extension))
			        		  mimeType = "audio/mp4";
			        	  else  
			        		  mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			              if (mimeType == null || mimeType.equals(""))
			            	  mimeType = "image/jpeg";
	        	  } else
	        		  mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
	      	      String result = f.uploadFile(pathTo, fileName, mimeType);
                  
                  Log.e(logTag, "SAR: IMAGE POSTED RESULT: " + result);
                  // No reply aborts the whole survey post with a connection error, leaving
                  // remaining attachments unsynced for the next sync.
                  if (result == null)
                  	throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
                  else if (result.indexOf("<Response stat=\"ok\" ") > -1) {
                      // The new id is the text between imageid=" and the next quote; nine is the
                      // length of that prefix, so for a reply containing imageid="42" the
                      // substring yields 42.
                      final int idStart = result.indexOf("imageid=\"") + 9;
                      final int idEnd = result.indexOf('"', idStart + 1);
                      if (idStart > 0 && idEnd > 0 && idEnd-idStart >=1) {
                      	String newId = result.substring(idStart, idEnd);
                      	String oldId = image.getId();
	                        image.setId(newId);
	                        // The attachment map is keyed by id, so the entry is moved from the
	                        // old local key to the server-assigned key.
	                        attachments.remove(oldId);
                      	  attachments.put(newId, image);
		                  if (log != null) {
		                      if (oldId != null)
		                          log = log.replace(oldId, newId);
		                      SessionLogger.writeSessionFile(profile.getId(), savedSurvey.getId(), log);
		                  }
                      }
                  } else {
                  	reportProfileError(profile, profile.getProfileStringSyncError());
                  	reportProfileError(profile, String.format(localize("R.string.message_sync_attach_error"), savedSurvey.getEscapedName(), savedSurvey.getEscapedLocation()));
                  	continue;
                  }
                  image.setSynced(true);
                  remoteSurvey.setImageCount(remoteSurvey.getImageCount() + 1);
                  // Saving after each upload keeps the synced flags and new ids on disk even if a
                  // later upload throws.
                  attachmentCache.saveAttachments(profile, savedSurvey, attachments);
			}
		}
        attachmentCache.saveAttachments(profile, savedSurvey, attachments);
        // Builds a form-encoded body. Only credentials and generation version are URL-encoded
        // here; ids, dates and the parsed XML are appended as they are.
        String authParams = String.format(Locale.US, "username=%s&password=%s&genVersion=%s&keepalive=true&usesession=true",
        							 StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(savedSurvey.getGenerationVersion()));
        String url = authParams;
		url += "&INSTANCE="+savedSurvey.getServerID();
        url += "&PROTO="+savedSurvey.getProtoId();
        url += "&HEAD_DATE=" + savedSurvey.getHeadDate();
        url += "&HEAD_TIME=" + savedSurvey.getHeadTime();
        // useClient=1 is sent only when the user chose the local copy in a conflict.
        if (forceClient)
        	url += "&useClient=1";
        if (savedSurvey.getHeadTimeOut() != null)
                url += "&HEAD_TIMEOUT="+savedSurvey.getHeadTimeOut();
        // Generation 3 surveys send their saved view state; an empty one has nothing to post, so
        // the survey is simply marked synced and reported as a success.
        if ("3".equals(savedSurvey.getGenerationVersion())) {
        	String viewState = com.cylara.mobiaudit.surveys.FileStorage.readViewState(profile.getId(), savedSurvey.getId(), profile.isEncrytedFileFormatV2());
        	if (viewState == null || "".equals(viewState)) {
        		LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "EMPTY VS", "Empty viewstate, nothing to send.");
        		remoteSurvey.setSync(true);
        		return true;
        	}
        	url += "&ViewState=" + StringUtils.urlEncode(viewState);
        } else {
	        // Older generations send every stored geolocation string back to back after GEOINFO,
	        // followed by the parsed XML and the skip list.
	        geoLocations = inboxStore.getGeoLocations(profile.getId(), savedSurvey.getId());
	        url += "&GEOINFO=";
	        for (GeoLocation i : geoLocations) 
	           	url += i.getGeoString();
	        url += savedSurvey.getParsedXML();
	        url += "&SKIPS=" + savedSurvey.getSkipped();
        }
        	// Times are kept in milliseconds and sent in whole seconds; idle is total minus
        	// active, clamped at zero. Example: total 125000 ms and active 90000 ms send a
        	// duration of 125 and an idle of 35.
        	Long activeSeconds = savedSurvey.getActiveTime() / 1000L;
        	Long totalSeconds = savedSurvey.getTotalTime() / 1000L;
        	Long idle = totalSeconds - activeSeconds;
        	if (idle < 0)
        		idle = 0L;

        	url += "&IN_SURVEY_DURATION=" + totalSeconds;
        	url += "&IN_SURVEY_IDLE=" + idle;
        	url += "&TRACK_VERSION=2";
        final HttpFetcher f = ServerApi.getSurveyPostRequest(profile, url);
        String result = f.postString();
        
        // A null reply is logged with the HTTP status code and thrown as a connection error.
        if (result == null) {
        	LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "ERROR POST", "Error posting a survey. HTTPSTAT!=200 (" + f.getStatusCode() + ") Check for dumps.");
        	throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        } else {
        	String stat = StringUtils.extractAttribute(result, "stat");
		    // A deactivated status returns false, which makes postAndUpdateSurvey delete the local
		    // survey files.
		    if ("deactivated".equals(stat)) {
		    	Log.d("", "E1: survey removed (9G): " + savedSurvey.getServerID());
		    	LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "DEACTIVAT", "Survey was send to 9G table");                	    	
		    	return false;
		    } else if ("ok".equals(stat)) {
		    	if ("3".equals(savedSurvey.getGenerationVersion()))
		    		com.cylara.mobiaudit.surveys.FileStorage.deleteViewState(profile.getId(), savedSurvey.getId());
		    	LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "POST", "Survey posted. Resp: " + result);
		    	
		    	inboxStore.removeGeoLocations(profile.getId(), savedSurvey.getId());
		    	reportSuspendCount(savedSurvey);
		    	reportScreenOuts(savedSurvey);
		    	reportDiscards(savedSurvey);
		    	
	            savedSurvey.setTotalTime(0L);
	            savedSurvey.setActiveTime(0L);
	            
		    	// When the server says the chunk was discarded (and the user did not choose the
		    	// server copy), submit-on-complete is switched off on both copies and a conflict
		    	// error is shown; a UI failure is ignored.
		    	if (!forceServer && result.contains("chunkDiscarded=\"true\"")) {
		    		savedSurvey.setShouldSubmitOnCompleted(false);
		    		remoteSurvey.setShouldSubmitOnCompleted(false);
		    		LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "POST CONF", "Chunk discarded: " + savedSurvey.getId());
					try {
						SyncManager.getInstance().getActivity().showConflictError(savedSurvey);
					} catch (Exception ex) {
					}
		    	}
		    	// Copies the value of the version attribute from the reply; without the attribute
		    	// the remote version id is left unchanged.
		    	int vp = result.indexOf("version=\"");
		    	int vl = "version=\"".length();
		    	if (vp > -1)
		    		remoteSurvey.setVersionid(result.substring(vp + vl, result.indexOf('"', vp + vl)));
		    	remoteSurvey.setProfile(savedSurvey.getProfile());
		    	// completed="true" marks the survey complete and any other value marks it
		    	// incomplete; without the attribute the stat is left unchanged.
		    	int p = result.indexOf("completed=\"");
		    	int l = "completed=\"".length();
		    	if (p > -1)
		    		if ("true".equals(result.substring(p + l, result.indexOf('"', p + l))))
		    			remoteSurvey.setStat("complete");
		    		else
		    			remoteSurvey.setStat("incomplete");

			    remoteSurvey.setSync(true);
		    	return true;
		    } else {
		    	Log.e(logTag, result);
		    	LogWriter.appendLog(savedSurvey.getProfile().getId(), savedSurvey.getIdForLogs(), "ERROR POST", "Error posting a survey. Resp: " + result);
		    	throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		    }
        }
	}
	
	// Posts one saved survey outside a full sync (SurveySender); the survey itself takes the server's answer.
	boolean postSurvey(Survey survey) throws Exception {
		return postSurveyChanges(survey.getProfile(), survey, survey, false, false);
	}

	/**
	 * Posts the survey, then always copies custom properties and work from the local copy to the
	 * remote one. On success the remote survey XML and attachments are downloaded again and the
	 * remote copy replaces the entry in surveysByServerId; on a deactivated survey the local files
	 * are deleted and the entry removed.
	 */
	private void postAndUpdateSurvey(Profile profile, Survey savedSurvey, Survey remoteSurvey, boolean forceClient, boolean forceServer) throws Exception {
		boolean result;
		result = postSurveyChanges(profile, savedSurvey, remoteSurvey, forceClient, forceServer);
		remoteSurvey.setCustomProperties(savedSurvey.getCustomProperties());
		remoteSurvey.setInstanceCustomProperties(savedSurvey.getInstanceCustomProperties());
		remoteSurvey.setWork(savedSurvey.getWork());
		if (result) {
			downloadSurvey(profile, remoteSurvey);
		    surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
		    
		} else {
			savedSurvey.deleteSurveyFiles();
			surveysByServerId.remove(savedSurvey.getServerID());
		}
	}
	
	/**
	 * Downloads the proto as an encrypted zip into the profile's proto path with retries; doSync
	 * treats false as an internal server error.
	 */
	private boolean downloadProto(Profile profile, Proto proto) {
		HttpFetcher f = ServerApi.getProtoSurveyRequest(profile, proto.getProtoSurveyID(), proto.getGenerationVersion());
 		String path = com.cylara.mobiaudit.surveys.FileStorage.getProtoPath(profile, proto);
 		f.setEncryptionEnabled(true);
 		return f.downloadZipToFileWithRetry(path);
	}		
	
	/**
	 * Compares the device clock with the server time reported in the inbox. Drift is device minus
	 * server in milliseconds, and anything beyond one minute either way counts. Example: device
	 * 10:02:00 and server 10:00:30 gives 90000, which is logged, and an alert is shown only for
	 * the first profile of the sync.
	 */
	private void checkClockDrift(Profile profile, Inbox inbox, boolean firstProfile) {
		if (inbox != null && inbox.getInboxDetails() != null && inbox.getInboxDetails().currentTime != null) {
			Date serverDate = DateUtils.parseServerDate(inbox.getInboxDetails().currentTime);
			if (serverDate != null) {
				long driftMs = new Date().getTime() - serverDate.getTime();
				if (driftMs > 60000 || driftMs < -60000) {
					boolean stop = false;
					if (firstProfile)
						stop = showTimeInaccurateAlert();
					LogWriter.appendLog(profile.getId(), "0", "DT INACC", "Inaccurate date time, offset: " + driftMs + ", alert: " + stop);
				}
			}
		}
	}
	
	/**
	 * Returns true only if an activity was attached and showing the alert did not throw.
	 */
	private boolean showTimeInaccurateAlert() {
		boolean res = false;
		if (SyncManager.getInstance().getActivity() != null) {
			try {
				SyncManager.getInstance().getActivity().showTimeInaccurateAlert();
				res = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Runs on the error path: surveys the server listed but the local map lacks are added marked
	 * grayed, so they stay visible; a grayed survey is downloaded in full on a later sync. If the
	 * map was never built for this profile, it is rebuilt from the local inbox first.
	 */
	private void grayMissingSurveys(Profile profile, Inbox localInbox, Inbox remoteInbox, HashMap<String, Survey> surveysByServerSurveyId) {
		if (remoteInbox != null) {
			if (surveysByServerSurveyId == null)
				surveysByServerSurveyId = localInbox.getSurveysByServerSurveyId();
			Set<String> lidsSet = remoteInbox.getSurveyServerIds();
			lidsSet.removeAll(surveysByServerSurveyId.keySet());
			HashMap<String, Survey> surveysByLid = remoteInbox.getSurveysByServerSurveyId();
	       	for (String lid : lidsSet.toArray(new String[0])) {
	       		Survey v = surveysByLid.get(lid);
	       		v.grayed = true;
	       		surveysByServerSurveyId.put(lid, v);
	       	}
	       	localInbox.setSurveys(surveysByServerSurveyId);
	        saveInbox(profile);
		}
	}

	/**
	 * Refreshes the shared skip-and-trigger script. The manifest from a fixed platform URL is
	 * unescaped and, if it names the expected manifest file, compared with the stored copy; the
	 * script is downloaded only when they differ.
	 */
	private void updateSkipsAndTriggers() {
		HttpFetcher manifestFetcher = new HttpFetcher();
		manifestFetcher.setUrl(AppSettings.platformServerUrl + "/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D");
		String manifestData = manifestFetcher.getString();
        if (manifestData != null && !"".equals(manifestData)) {
        	manifestData = org.apache.commons.lang3.StringEscapeUtils.unescapeEcmaScript(manifestData.trim());
        	final String manifestParam = "\"manifest\": \"" + "SkipsAndTriggers2Execute_manifest.js" + "\"";
    		if (manifestData.indexOf(manifestParam) != -1) {
        		String storedManifest = FileStorage.readText(MobiAuditApplication.getAppDataPath() + "SkipsAndTriggers2Execute_manifest.js");
        		Log.e(logTag, "Comparing manifests...");
        		if (manifestData.equals(storedManifest))
        			Log.e(logTag, "Comparing manifests...match");
        		else {
        			Log.e(logTag, "Comparing manifests...downloading");
        			HttpFetcher scriptFetcher = new HttpFetcher();
        			scriptFetcher.setUrl(AppSettings.platformServerUrl + "/mobiaudit/SkipsAndTriggers2Execute.js");
        			String script = scriptFetcher.getString();
                    if (script != null && !"".equals(script)) {
                    	// The script is written before the manifest, so the manifest is only
                    	// updated after a non-empty script was saved; an empty download leaves the
                    	// old manifest and the next sync retries.
                    	FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "SkipsAndTriggers2Execute.js", script, false);
                    	FileStorage.writeText(MobiAuditApplication.getAppDataPath() + "SkipsAndTriggers2Execute_manifest.js", manifestData, false);
                   }
        		}
        	}
        }
	}
	
	/**
	 * Resources with the GUID node type live in the raw dataset database and only their table is
	 * dropped; all others are dropped from the relational database. Errors are printed and
	 * ignored.
	 */
	private void deleteDatasetResource(Resource resource, Profile profile) {
		SQLiteDatabase db = null;
		RawDatasetDatabase dbHelper = null;
		if ("AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			try {
				dbHelper = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), profile.getId());
				db = dbHelper.openWritable();
				RawDatasetDatabase.dropTable(db, resource.getGuid());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
				if (dbHelper != null)
					dbHelper.close();
			}
		} else
			clearResourceData(resource, profile);
	}
	
	/**
	 * Fetches and writes the survey XML, then syncs attachments: a positive image count downloads
	 * them, zero clears the attachment flag and deletes any cached ones. The location logo is
	 * fetched last.
	 */
	private void downloadSurvey(Profile profile, Survey survey) throws Exception {
		Log.i(logTag, "SYNC: survey " + survey.getName() + ' ' +survey.getId() + ' ' + survey.getProtoId());
        String result = ServerApi.getSurveyXml(profile, survey.getServerID(),  survey.getGenerationVersion());
        if (result == null)
        	throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        com.cylara.mobiaudit.surveys.FileStorage.writeSurvey(profile.getId(), survey.getId(), result);
        if (survey.getImageCount() > 0)
        	downloadAttachments(profile, survey);
        else {
        	survey.setHasAttachments(false);
    		deleteStaleAttachments(profile, survey);
        }
       	downloadLocationLogo(profile, survey.getLocationLogoUnescaped());
	}

	/**
	 * Replaces a dataset table with a fresh server copy. Raw GUID-type datasets go into
	 * RawDatasetDatabase with typed columns and manifest timestamps; any other dataset goes to
	 * downloadRelationalDataset. Failures are rethrown after the database is closed.
	 */
	private boolean downloadDataset(Resource resource, Profile profile, Resource remoteResource) throws Exception {
		String url, body, response;
		HttpFetcher f;
		SQLiteDatabase db = null;
		RawDatasetDatabase dbHelper = null;
		if ("AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			try {
				dbHelper = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), profile.getId());
				db = dbHelper.openWritable();
				f = new HttpFetcher();
				String identityAlias = OpportunityManager.getInstance().getIdentityAlias(profile);
				url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
				String datasetName = StringUtils.unescape(resource.getOriginalFilename());
				// The request body is JSON asking for the named dataset in array form, then
				// URL-encoded as ISO-8859-1 and sent as the post form field, using the profile's
				// cookies.
				body = String.format(Locale.US, "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}", datasetName);
				try {
					body = "post=" + URLEncoder.encode(body, "ISO-8859-1");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				f.setUrl(url);
				f.setBody(body);
				f.setCookieStore(profile.getCookieStore());
				response = f.postString();
				if (response == null)
					throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
				// The old table is dropped only after a reply arrived, so a connection failure
				// keeps the previous data.
				if (RawDatasetDatabase.tableExists(db, resource.getGuid())) 
					RawDatasetDatabase.dropTable(db, resource.getGuid());
				JSONObject dataset = new JSONObject(response).getJSONObject("dataset");
				JSONArray columnsRaw = dataset.getJSONObject("schema").getJSONArray("columns");
				JSONObject manifest = dataset.getJSONObject("schema").getJSONObject("manifest");
				String securityModified = manifest.getString("LastDateTimeRawDataSetSecurityIsModified");
				String dataModified = manifest.getString("LastDateTimeRawDataSetDataIsModified");
				String schemaModified = manifest.getString("LastDateTimeSchemaIsModified");
				ArrayList<DatasetColumn> columns = new ArrayList<DatasetColumn>();
				for (int i = 0; i < columnsRaw.length(); i++) {
					JSONObject column = columnsRaw.getJSONObject(i);
					columns.add(new DatasetColumn(column.getInt("ColumnID"), column.getString("name"), column.getString("datatype")));
					// A filtering type id of 3 flags the resource, which syncResources uses with
					// freeze to force a reload when new locations appear.
					if (column.getInt("RawDataSetFilteringTypeID") == 3)
						resource.setHasFiltering(true);
				}
				RawDatasetDatabase.createTable(db, resource.getGuid(), columns);
				// All rows go in one transaction, which is much faster than one commit per row and
				// commits them together.
				db.beginTransaction();
				JSONArray datasetData = dataset.getJSONArray("data");
				int dataLength = datasetData.length();
				for (int i = 0; i < dataLength; i++) {
					RawDatasetDatabase.insertRows(db, resource.getGuid(), columns, datasetData.getJSONArray(i));
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				// The three manifest timestamps are stored on the resource and, when given, on the
				// remote copy, so the next comparison in syncResources sees them as unchanged.
				resource.setLastDateTimeRawDataSetDataIsModified(DateUtils.parseDateTime(dataModified));
				resource.setLastDateTimeRawDataSetSecurityIsModified(DateUtils.parseDateTime(securityModified));
				resource.setLastDateTimeSchemaIsModified(DateUtils.parseDateTime(schemaModified));

				if (remoteResource != null) {
					remoteResource.setLastDateTimeRawDataSetDataIsModified(DateUtils.parseDateTime(dataModified));
					remoteResource.setLastDateTimeRawDataSetSecurityIsModified(DateUtils.parseDateTime(securityModified));
					remoteResource.setLastDateTimeSchemaIsModified(DateUtils.parseDateTime(schemaModified));
				}
				resource.setColumns(columns);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (db != null)
					db.close();
				if (dbHelper != null)
					dbHelper.close();
			}

			return true;
		} else {
			return downloadRelationalDataset(resource, profile);
		}
	}
	
	private void clearResourceData(Resource resource, Profile profile) {
		SQLiteDatabase db = null;
		RelationalDatabase dbHelper = null;
		try {
			dbHelper = new RelationalDatabase(MobiAuditApplication.getAppContext(), profile.getId());
			db = dbHelper.openWritable();
			RelationalDatabase.dropTable(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}

	/**
	 * Same request as downloadDataset, but stores the data in RelationalDatabase with column names
	 * only and inserts one row at a time inside a single transaction. Always returns true;
	 * failures are thrown.
	 */
	private boolean downloadRelationalDataset(Resource resource, Profile profile) throws Exception {
		SQLiteDatabase db = null;
		RelationalDatabase dbHelper = null;
		try {
			dbHelper = new RelationalDatabase(MobiAuditApplication.getAppContext(), profile.getId());

			db = dbHelper.openWritable();
			HttpFetcher f = new HttpFetcher();

			String identityAlias = OpportunityManager.getInstance().getIdentityAlias(profile);
			String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
				String datasetName = StringUtils.unescape(resource.getOriginalFilename());
				String body = String.format(Locale.US, "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}", datasetName);
				try {
					body = "post=" + URLEncoder.encode(body, "ISO-8859-1");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				f.setUrl(url);
				f.setBody(body);
				f.setCookieStore(profile.getCookieStore());
				String response = f.postString();
				if (response == null)
					throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
				if (RelationalDatabase.tableExists(db, resource.getGuid())) 
					RelationalDatabase.dropTable(db, resource.getGuid());
					JSONObject dataset = new JSONObject(response).getJSONObject("dataset");
					JSONArray columns = dataset.getJSONObject("schema").getJSONArray("columns");
					ArrayList<String> columnNames = new ArrayList<String>();
					for (int i = 0; i < columns.length(); i++) {
						columnNames.add(columns.getJSONObject(i).getString("name"));
					}
					RelationalDatabase.createTable(db, resource.getGuid(), columnNames);
					db.beginTransaction();
					JSONArray datasetData = dataset.getJSONArray("data");
					int dataLength = datasetData.length();
					for (int i = 0; i < dataLength; i++) {
						RelationalDatabase.insertRow(db, resource.getGuid(), datasetData.getJSONArray(i));
					}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (db != null)
					db.close();
				if (dbHelper != null)
					dbHelper.close();
			}
			return true;
	}

	/**
	 * Sends locally edited rows of raw GUID-type datasets back to the server before resources are
	 * downloaded, so those edits are not overwritten. After a successful upload the pending
	 * changes are deleted and the table is reloaded, passing the remote resource so its timestamps
	 * match.
	 */
	private void uploadDatasets(Profile profile, Inbox localInbox, Inbox remoteInbox) throws Exception {
		RawDatasetDatabase dbHelper = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), profile.getId());
		DatasetRepository repository = new DatasetRepository(dbHelper);
		Resource remoteResource;
		for (Resource localResource : localInbox.getResources()) {
			if ("dataset".equals(localResource.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(localResource.getNodeTypeGUID())) {
				String data = null;
				try {
					// An export failure is printed and treated like having no changes, so that
					// dataset is skipped.
					data = repository.exportChanges(localResource);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (data != null) {
					remoteResource = null;
					for (Resource res : remoteInbox.getResources()) {
						if (localResource.getGuid().equals(res.getGuid())) {
							remoteResource = res;
							break;
						}
					}
					if (remoteResource != null) {
						String schemaJson = repository.getHeader(localResource);
						// A false result aborts the profile with an internal server error while
						// the pending changes are still kept.
						if (!ServerApi.syncRawDataSet(profile, 
								OpportunityManager.getInstance().getIdentityAlias(profile), 
								localResource.getGuid(), 2, schemaJson, data))
							throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpFetcher.lastException);
						repository.deletePending(localResource);
						downloadDataset(localResource, profile, remoteResource);
						saveInbox(profile);
					} else {
						// Without a matching resource on the server the changes are only logged
						// and stay pending locally.
						LogWriter.appendLog(profile.getId(), "", "ERROR DBR", "DB Resource missing on the server. Data not sent: " + data);
					}
				}
			}
		}
	}
	
	/**
	 * Creates on the server any local survey it lacks. Temp surveys are created from their
	 * template id; saved non-temp surveys missing from the server are recreated with their own
	 * server id. Success adopts the new instance id and the version id with dashes removed; a
	 * rejected create removes the survey locally. Returns true if any survey was created so doSync
	 * fetches the inbox again.
	 */
	private boolean recoverMissingSurveys(Inbox localInbox, Inbox remoteInbox) throws Exception {
		boolean result = false;
		HashSet<String> remoteIds = new HashSet<String>();
		for(Survey s : remoteInbox.surveys) {
			remoteIds.add(s.id);
		}
		// Iterates a copy because removeSurvey changes the inbox's own list during the loop.
		ArrayList<Survey> localSurveys = new ArrayList<Survey>(localInbox.getSurveys());
		for (int i = 0; i < localSurveys.size(); i++) {
			Survey localSurvey = localSurveys.get(i);
			SurveyResult created;
			if (localSurvey.isTemp()) {
				created = createSurvey(localSurvey, localSurvey.getTempleteSurveyId(), localSurvey.isShouldSubmitOnCompleted());
			} else {
				// Surveys already on the server, or never saved, need no recovery.
				if (remoteIds.contains(localSurvey.getServerID()) || !localSurvey.saved)
					continue;
				LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CRT MISS", "Instance is in the user's mailbox on the device, but not on the server. Attemting to recover from this scenario.");
				created = createSurvey(localSurvey, localSurvey.getServerID(), localSurvey.isShouldSubmitOnCompleted());
			}
			if (created.isSuccess()) {
				localSurvey.setServerID(created.getInstanceId());
				localSurvey.setVersionid(created.getVersionId().replace("-", ""));
				localSurvey.saved = true;
				localSurvey.setTemp(false);
				saveInbox(localSurvey.getProfile());
				result = true;
			} else {
				localInbox.removeSurvey(localSurvey);
				saveInbox(localSurvey.getProfile());
			}
		}
		return result;
	}
	
	/**
	 * Requests a new instance whose id is the stored preference prefix followed by the local id. A
	 * null reply or an ok reply missing instanceId or versionId throws; an error status returns a
	 * failed result after logging the survey data; any other status throws.
	 */
	private SurveyResult createSurvey(Survey localSurvey, String surveyId, boolean shouldSubmit) throws Exception {
		Log.d("", "E1: createSurvey - sid: " + localSurvey.getServerID() + " matrix:" + surveyId + " completed: " + shouldSubmit);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
        String prefix = sp.getString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", "");
        String id = prefix + localSurvey.getId();
        HttpFetcher f = ServerApi.getAddSurveyRequest(localSurvey.getProfile(), surveyId, id, shouldSubmit);
		SurveyResult result;
        String r = f.getString();
        String stat;
        if (r == null) {
        	LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. HTTP Status!=200 (" + f.getStatusCode() + ") Check for dumps. Matrix:" + surveyId + " Comp:" + shouldSubmit);
        	throw new Exception("ERROR_NO_CONNECTION");
        } else if ("ok".equals(stat = StringUtils.extractAttribute(r, "stat"))) {
        	String serverId = StringUtils.extractAttribute(r, "instanceId");
        	String versionId = StringUtils.extractAttribute(r, "versionId");
        	if (serverId != null && versionId != null) {
        		LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CREATE", "Survey created on server: " + serverId + " Resp:" + r + " Matrix:" + surveyId + " Comp:" + shouldSubmit);
        		result = new SurveyResult(true, serverId, versionId);
        	} else {
        		LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Invalid ids. Resp:" + r + " Matrix:" + surveyId + " Comp:" + shouldSubmit);
        		throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
        	}
        } else if ("error".equals(stat)) {
    		Log.d("", "E1: could not create: " + r);
    		// Generation 3 surveys log their view state compressed and Base64-encoded; older ones
    		// log skips and parsed XML, so the data is kept in the log before the survey is
    		// removed.
    		if ("3".equals(localSurvey.getGenerationVersion())) {
    			String viewState = com.cylara.mobiaudit.surveys.FileStorage.readViewState(localSurvey.getProfile().getId(), localSurvey.getId(), localSurvey.getProfile().isEncrytedFileFormatV2());
    			LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Removing. Resp:" + r + " Matrix:" + surveyId + " Comp:" + shouldSubmit + " Data: " + compressAndBase64(viewState));
    		} else
    			LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Removing. Resp:" + r + " Matrix:" + surveyId + " Comp:" + shouldSubmit + " Data: " + localSurvey.getSkipped() + localSurvey.getParsedXML());
    		result = new SurveyResult(false, "", "");
        } else {
        	LogWriter.appendLog(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Resp:" + r + " Matrix:" + surveyId + " Comp:" + shouldSubmit);
        	throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
        }
        return result;
	}
	
	
	/**
	 * Removes every cached attachment of the survey and saves the emptied map; used when the
	 * server reports no images.
	 */
	private void deleteStaleAttachments(Profile profile, Survey survey) {
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> remoteattachments = attachmentCache.loadAttachments(profile, survey);
        Set<String> ids = new HashSet<String>();
        ids.addAll(remoteattachments.keySet());
        String[] images = ids.toArray(new String[0]);
        if (images.length > 0) {
	        for (String it : images) {
	        	attachmentCache.deleteAttachment(remoteattachments.get(it));
	            remoteattachments.remove(it);
	        }
	        attachmentCache.saveAttachments(profile, survey, remoteattachments);
        }
	}
	
	/**
	 * Builds the server's attachment list as cache entries, deletes cached ones the server no
	 * longer has, and downloads the ones not cached yet. Each entry's file is stored as
	 * profile/survey/id.txt and marked synced. hasAttachments becomes true only if at least one
	 * attachment has a supported type. A null list means no connection.
	 */
	private void downloadAttachments(Profile profile, Survey data) throws Exception {
		List<InboxAPIAttachment> attachments = ServerApi.getSurveyAttachments(profile, data.getServerID());
		if (attachments == null)
			throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
		HashMap<String, AttachmentImage> remoteattachments = new HashMap<String, AttachmentImage>();
		boolean hasSupportedAttachment = false;
		for (InboxAPIAttachment attachment: attachments) {
			AttachmentImage image = new AttachmentImage();
			String id = attachment.getAttachmentID().toString();
			String name = profile.getId() + '/' + data.getId() + '/' +id+".txt";
			String ext = attachment.getFileExtension();
			image.setId(id);
			image.setPassword(attachment.getPassword());
			// Generation 3 surveys link attachments to questions by the full internal id, older
			// ones by the proto question id; a null id becomes an empty string.
			if ("3".equals(data.getGenerationVersion()))
				image.setQid(attachment.getInternalIDFull());
			else
				image.setQid(attachment.getProtoQuestionID());
			if (image.getQid() == null)
				image.setQid("");
			image.setAttachmentPosition(attachment.getAttachmentPosition());
			if (ext != null) {
				ext = ext.toLowerCase(Locale.US).trim();
				if (ext.length() > 1)
					image.setOriginalName(profile.getId() +'/'+ data.getId() + '/'+id+"." + ext);
				Date dateAttached = DateUtils.parseDate(attachment.getDateAttached());
				if (dateAttached != null)
					image.setTimeCreated(dateAttached.getTime());
				image.setFileSizeInBytes(attachment.getFileSizeInBytes());
				image.setOriginalName(attachment.getFilePath());
				image.setSurveyImageWidth(attachment.getSurveyImageWidth());
				image.setSurveyImageHeight(attachment.getSurveyImageHeight());
		        // A video content type wins over the extension; otherwise the extension decides
		        // between image, audio and nosupported. An attachment without an extension is
		        // treated as an image.
		        if (attachment.getContentType() != null && attachment.getContentType().startsWith("video/"))
		        	image.setType("video");
		        else if("png".equals(ext) || "jpg".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "pjpeg".equals(ext) || "tiff".equals(ext) || "jpeg".equals(ext) || "tif".equals(ext))
		            image.setType("image");
		        else if("3gp".equals(ext) || "3gpp".equals(ext) || "amr".equals(ext) || "mp3".equals(ext) || "mpeg".equals(ext) || "wav".equals(ext) || "x-ms-wma".equals(ext) || "aac".equals(ext) || "x-wav".equals(ext))
		        	image.setType("audio");
		        else
		            image.setType("nosupported");		
			} else 
	            image.setType("image");
			image.setSynced(true);
			image.setDeleted(false);
			image.setFilename(name);
			remoteattachments.put(id, image);
			if (!"nosupported".equals(image.getType()))
				hasSupportedAttachment = true;
		}
		data.setHasAttachments(hasSupportedAttachment);
		AttachmentCache attachmentCache = AttachmentCache.getInstance();
		HashMap<String, AttachmentImage> localattachments = attachmentCache.loadAttachments(profile, data);
		Set<String> toRemove = new HashSet<String>();
		toRemove.addAll(localattachments.keySet());
		toRemove.removeAll(remoteattachments.keySet());
        // The cache is saved after each removal so deletions are recorded even if a later step
        // throws.
        for (String id : toRemove.toArray(new String[0])) {
        	attachmentCache.deleteAttachment(localattachments.get(id));
            localattachments.remove(id);
            attachmentCache.saveAttachments(profile, data, localattachments);
        }
		Set<String> toDownload = new HashSet<String>();
		toDownload.addAll(remoteattachments.keySet());
		toDownload.removeAll(localattachments.keySet());
        for (String tid : toDownload) {
        	try {
    	        AttachmentImage t = remoteattachments.get(tid);
    	        if ("image".equals(t.getType())) {
    	        	// Download size follows the larger screen side, clamped to 400..2000
    	        	int resolution = Math.max(MobiAuditApplication.screenWidth, MobiAuditApplication.screenHeight);
    	        	// Example: a 1080 by 2340 screen asks for 2340, which is clamped to 2000; a
    	        	// 320 by 240 screen asks for 400.
    	        	if (resolution < 400)
    	        		resolution = 400;
    	        	if (resolution > 2000)
    	        		resolution = 2000;
    	        	// A failed download skips registering the attachment, so it is still missing
    	        	// from the cache and is retried next sync.
    	        	if (!ServerApi.getImageRequest(profile, t.getId(), t.getPassword(), resolution).downloadFileWithRetry(MobiAuditApplication.getAppDataPath() + t.getFilename()))
    	        		continue;
    	        	String filePath = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + t.getFilename()).getPath();
		    	    final BitmapFactory.Options options = new BitmapFactory.Options();
		    	    // Decoding only the bounds checks that the file is a readable image without
		    	    // loading its pixels; a width below one skips it.
		    	    options.inJustDecodeBounds = true;
		    	    BitmapFactory.decodeFile(filePath, options);
		    	    if (options.outWidth < 1)
		    	    	continue;
    	            // The thumbnail is decoded down-sampled to the screen size and stored as a
    	            // JPEG at quality 85 in the id's thumb.txt file.
    	            options.inSampleSize = AttachmentCache.calculateInSampleSize(options, MobiAuditApplication.screenWidth, MobiAuditApplication.screenHeight);
    	            options.inJustDecodeBounds = false;
    	            Bitmap b = BitmapFactory.decodeFile(filePath, options);		    	    	    
                    ByteArrayOutputStream s = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 85, s);
                    FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + '/'+profile.getId()+'/'+data.getId()+'/'+t.getId()+"thumb.txt"));
                    s.writeTo(fos);
                    s.flush();
                    s.close();
                    fos.flush();
                    fos.close();
	                t.setSynced(true);
    	        } else if ("audio".equals(t.getType()) || "video".equals(t.getType())) {
    	        	// Audio and video get a metadata file built from the downloaded file and its
    	        	// length; it is written even when the download failed, but only a successful
    	        	// download goes on to registration.
    	        	boolean dres = ServerApi.getAudioRequest(profile, t.getId(), t.getPassword()).downloadFileWithRetry(MobiAuditApplication.getAppDataPath()+t.getFilename());
		    	    String filePath = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDataPath() + t.getFilename()).getPath();
		    	    long len = FileStorage.fileLength(filePath);
		    	    String metaText;
		    	    if ("video".equals(t.getType())) {
		    	    	SurveyMediaCapture p = new SurveyMediaCapture(null);
		    	    	metaText = p.buildMediaMetadata(filePath, len, null);
		    	    } else { 
		    	    	AudioAttachmentHelper p = new AudioAttachmentHelper();
		    	    	metaText = p.buildMetadataJson(filePath, len, null);
		    	    }
		    	    FileStorage.writeText(MobiAuditApplication.getAppDataPath() + '/'+profile.getId()+'/'+data.getId()+'/'+t.getId()+"meta.txt", metaText, false);
    	         	if (!dres) 
    	         		continue;
 		         	t.setSynced(true);
    		    }
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	// Registration and saving happen per attachment, so finished downloads stay recorded
        	// if a later one throws.
        	localattachments.put(tid, remoteattachments.get(tid));
            attachmentCache.saveAttachments(profile, data, localattachments);
        }
	}

	/**
	 * Relative logo paths are resolved against the profile URL. The file name is the MD5 hex of
	 * the full URL, so each URL is downloaded once and a changed URL gets a new file. Any error is
	 * logged and ignored.
	 */
	private void downloadLocationLogo(Profile profile, String logoUrl) {
		try {
			if (logoUrl != null && !logoUrl.trim().equals("")) {
				String url;
				if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://"))
					url = profile.getUrl() + logoUrl;
				else
					url = logoUrl;
				String fileName = StringUtils.md5Hex(url);
				String folder = MobiAuditApplication.getAppDataPath() + "inboxLogos/";
				if (!new File(Environment.getExternalStorageDirectory(), folder + fileName).exists()) {
					if (ServerApi.getFileRequest(profile, url).downloadFileWithRetry(folder + fileName))
						Log.i(logTag, "SY: image downloaded: " + url);
					else
						Log.i(logTag, "SY: image download failed: " + url);
				}
			}
		} catch (Exception e) {
			Log.i(logTag, logoUrl);
			Log.i(logTag, profile.getProfileStringInbox());
			e.printStackTrace();
		}
	}

	/**
	 * Brings the profile's resources in line with the server. Local resources missing remotely are
	 * removed; changed ones and remote ones missing locally are downloaded, in that order, saving
	 * the inbox after each non-empty group. When freeze is true, raw datasets with filtering are
	 * reloaded even if their timestamps match.
	 */
	private void syncResources(Profile profile, Inbox localInbox, Inbox remoteInbox, boolean freeze) throws Exception {
		ArrayList<Resource> remoteResources = remoteInbox.getResources();
		ArrayList<Resource> localResources = localInbox.getResources();
		HashMap<String, Resource> remoteResourcesKeysWithDate = remoteInbox.getResourcesKeysWithDate();
		HashMap<String, Resource> localResourcesKeysWithDate = localInbox.getResourcesKeysWithDate();
    	if (remoteResources != null) {
	        final ArrayList<Resource> removedResources = new ArrayList<Resource>();
	        final ArrayList<Resource> newResources = new ArrayList<Resource>();
	        final ArrayList<Resource> changedResources = new ArrayList<Resource>();
	        for (Resource localResource : localResources) {
	        	if (!remoteResourcesKeysWithDate.containsKey(localResource.getGuid())) {
	        		removedResources.add(localResource);
	        	} else {
					Resource r = remoteResourcesKeysWithDate.get(localResource.getGuid());
	        		// A local resource whose remote copy now has the GUID node type is updated and
	        		// reloaded as a raw dataset; an existing raw dataset is reloaded when any of
	        		// its three timestamps differs or a frozen filtered reload is required.
	        		if ("dataset".equals(localResource.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(r.getNodeTypeGUID())) {
	        			if (!r.getNodeTypeGUID().equals(localResource.getNodeTypeGUID())) {
			        		localResource.update(r);
	        				changedResources.add(localResource);
	        			} else {
	    	        		if (!StringUtils.equalsNullSafe(localResource.getLastDateTimeRawDataSetDataIsModified(), r.getLastDateTimeRawDataSetDataIsModified()) ||
	    	        				!StringUtils.equalsNullSafe(localResource.getLastDateTimeRawDataSetSecurityIsModified(), r.getLastDateTimeRawDataSetSecurityIsModified()) ||
	    	        				!StringUtils.equalsNullSafe(localResource.getLastDateTimeSchemaIsModified(), r.getLastDateTimeSchemaIsModified()) || (freeze && localResource.isHasFiltering())) {
	    	        				changedResources.add(localResource);
	    	        		}
						}
			        } else if (localResource.getLastModified() != null && !localResource.getLastModified().equals(remoteResourcesKeysWithDate.get(localResource.getGuid()).getLastModified())) {
		        		changedResources.add(localResource);
			        }
	        	}
	        }
	        for (Resource remoteResource : remoteResources) {
	        	if (!localResourcesKeysWithDate.containsKey(remoteResource.getGuid()))
	        		newResources.add(remoteResource);
	        }
	        // Counts every removal, change and addition so the shown text reads item n of the
	        // total; advance publishes before the item is processed.
	        class ProgressCounter {
	        	int total = removedResources.size() + newResources.size() + changedResources.size();
	        	int done = 0;
	        	String title = localize("R.string.sync_getting_resource_data");
	        	String messageFormat = localize("R.string.sync_n_of_n");

	        	public void advance() {
	        		publishProgress(new SyncProgress()
	        		  .setTitle(title)
	        		  .setMessage(String.format(messageFormat, done + 1, total))
	        		  .setProgress(0L)
	        		  .setMax(0L));
	        		done++;
	        	}
	        }
	        ProgressCounter progress = new ProgressCounter();
	        // Relays byte progress from file downloads to the sync progress bar.
	        ProgressListener downloadListener = new ProgressListener() {
	        	@Override
	        	public void onProgress(long uploadedBytes, long totalBytes) {
	        		publishProgress(new SyncProgress()
	        		.setProgress(uploadedBytes)
	        		.setMax(totalBytes));
	        	}
	        };
        	for (Resource res : removedResources) {
       			progress.advance();
		       	if ("dataset".equals(res.getContentType())) {
		       		deleteDatasetResource(res, profile);
		       	} else {
		    	    com.cylara.mobiaudit.surveys.FileStorage.deleteResource(profile, res);
		       	}
       			localInbox.removeResource(res);
	        }
	        if (removedResources.size() > 0)
	            saveInbox(profile);
        	for (Resource res : changedResources) {
       			progress.advance();
		       	if ("dataset".equals(res.getContentType())) {
		       		// Dataset metadata is copied from the remote resource only after the table was
		       		// reloaded.
		       		if (downloadDataset(res, profile, null)) {
		        		res.update(remoteResourcesKeysWithDate.get(res.getGuid()));
		       		}
		       	} else {
		        	res.setFilename(com.cylara.mobiaudit.surveys.FileStorage.getResourcePath(profile, res));
		        	if (!ServerApi.downloadResource(profile, res, downloadListener))
		        		throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
		    		res.update(remoteResourcesKeysWithDate.get(res.getGuid()));
		       	}
	        }
	        if (changedResources.size() > 0)
	            saveInbox(profile);	        	
        	for (Resource res : newResources) {
       			progress.advance();
		       	if ("dataset".equals(res.getContentType())) {
		       		if (downloadDataset(res, profile, null))
		       			localInbox.addResource(res);
		       	} else {
		        	res.setFilename(com.cylara.mobiaudit.surveys.FileStorage.getResourcePath(profile, res));
		        	if (!ServerApi.downloadResource(profile, res, downloadListener))
		        		throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
		        	localInbox.addResource(res);
		       	}
        	}
	        if (newResources.size() > 0)
	            saveInbox(profile);
    	}
	}

	/**
	 * Used when silent mode skips the post of a saved survey: after a one-second pause the remote
	 * copy is marked synced and complete, keeping the local attachment flags.
	 */
	private void markSurveySynced(Profile profile, Survey localSurvey, Survey remoteSurvey) {
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
    	remoteSurvey.setSync(true);
    	remoteSurvey.setStat("complete");
        if (localSurvey != null) {
	        remoteSurvey.setAllowAttachments(localSurvey.isAllowAttachments());
	        remoteSurvey.setHasAttachments(localSurvey.isHasAttachments());
        }
	}
	
	/**
	 * Runs the whole sync and always returns true; failures are recorded per profile instead.
	 * Profiles are processed one after another and each one's exceptions are caught, so one
	 * failing profile does not stop the others.
	 */
	private Boolean doSync() {
    	acquireWakeLock();
    	// The script refresh is skipped while a survey is open on the device.
    	if (SyncManager.getInstance().getOpenSurveyKey() == null)
		   updateSkipsAndTriggers();
		ArrayList<Profile> profiles = profileManager.getActiveProfiles();
		Profile activeProfile = profileManager.getActiveProfile();
		
		// Moving the active profile to the front makes index zero the active one, which gates the
		// clock alert and the language override.
		if (activeProfile != null) {
			profiles.remove(activeProfile);
			profiles.add(0, activeProfile);
		}
		final int profileCount = profiles.size();
		syncOnboarding();
		for (int i = 0; i < profileCount; i++) {
			Profile profile = profiles.get(i);
			publishProgress(new SyncProgress(localize("R.string.sync_profile") + "<br/><font color='#9F9F9F' size='14sp'>" + profile.getProfileStringSync() + "</font>")
			.setTitle("")
			.setMessage(""));
			registerNotifications(profile);
			uploadCurrentLog(profile, profile.getId());
			Inbox localInbox = inboxStore.getInbox(profile.getId());
			if (localInbox == null)
				continue;
			// Reset so the error path knows whether this profile's survey map was built.
			surveysByServerId = null;
			publishProgress(new SyncProgress()
				.setTitle(localize("R.string.sync_getting_inbox"))
				.setMessage(""));
			Inbox remoteInbox = null;
			try {
				// These profiles only refresh the session and MSP list and take no part in the
				// inbox sync.
				if (profile.isMAJ() || profile.isMAJLogedOut()) {
					refreshSession();
					continue;
				}
				removeDiscardedSurveys(profile);
				remoteInbox = fetchInbox(profile);
				// If surveys were created on the server the inbox is fetched again so it includes
				// their new ids and versions.
				boolean changedInbox = recoverMissingSurveys(localInbox, remoteInbox);
				if (changedInbox)
					remoteInbox = fetchInbox(profile);
				checkClockDrift(profile, remoteInbox, i == 0);
				// The server language is applied only when the user has not chosen one and this is
				// the first, active profile.
				if (!MobiAuditApplication.hasLanguageOverride() && profile.getActive() && i == 0) {
					SessionPrefs.getInstance().setLanguageOverride(remoteInbox.getInboxDetails().language);
					MobiAuditApplication.getInstance().updateLanguage();
				}
				profile.isFirstSync = false;
				onProfileSynced(profile);
        		// Local surveys the server no longer has are deleted, except the one open on the
        		// device, whose proto id is kept so its proto survives, and temp surveys, which
        		// still await creation.
        		Set<String> toremovelocids = localInbox.getSurveyServerIds();
				toremovelocids.removeAll(remoteInbox.getSurveyIds());
        		String activeSurveyId = null;
        		HashMap<String, Survey> localsurveys = localInbox.getSurveysByServerSurveyId();
        		for (String vid : toremovelocids) {
        			Survey v = localsurveys.get(vid);
        			if ((v.getProfile().getId() + v.getId()).equals(SyncManager.getInstance().getOpenSurveyKey()))
        				activeSurveyId = v.getProtoId();
        			else if (!v.isTemp()){
        				v.deleteSurveyFiles();
        				localInbox.surveys.remove(v);
        			}
        		}
        		HashSet<String> localSurveryProtoIds = new HashSet<String>();
        		for (Survey s : localInbox.surveys)
        			localSurveryProtoIds.add(s.protoId);
        		// Protos missing from the server are deleted unless the open survey or a remaining
        		// local survey still uses them.
        		toremovelocids = localInbox.getProtoIds();
        		toremovelocids.removeAll(remoteInbox.getProtoIds());
        		HashMap<String, Proto> localprotos = localInbox.getProtoById();
            	for (String protoid : toremovelocids) {
            		if (!protoid.equals(activeSurveyId) && !localSurveryProtoIds.contains(protoid)) {
            			com.cylara.mobiaudit.surveys.FileStorage.deleteProto(profile, protoid);
	        			localInbox.protos.remove(localprotos.get(protoid));
            		}
            	}
        		saveInbox(profile);
        		// Stays true unless both inboxes report the same language; a change forces every
        		// proto to be downloaded again in the new language.
        		boolean languageChanged = true;
				if (localInbox.inboxDetails != null && localInbox.inboxDetails.language != null && localInbox.inboxDetails.language.equals(remoteInbox.inboxDetails.language)) {
					languageChanged = false;
				}
				HashMap<String, Proto> protosById = localInbox.getProtoById(); 
				int protoCount;
				// A trailing null entry is dropped so progress totals count real protos; other
				// nulls are skipped in the loop.
				if (remoteInbox.protos.size() > 0 && remoteInbox.protos.get(remoteInbox.protos.size() - 1) == null) {
					remoteInbox.protos.remove(remoteInbox.protos.size()-1);
				}
				protoCount = remoteInbox.protos.size();
            	for (int ii = 0; ii < protoCount; ii++) {
            		if (remoteInbox.protos.get(ii) != null) {
	        			publishProgress(new SyncProgress()
	        			.setTitle(localize("R.string.sync_getting_forms"))
	        			.setMessage(String.format(localize("R.string.sync_n_of_n"), ii + 1, protoCount))
	        			.setProgress((long) ii)
	        			.setMax((long) protoCount));
	        			String protoId = remoteInbox.protos.get(ii).getProtoSurveyID();
	        			Proto newproto = remoteInbox.protos.get(ii);
	        			// Downloads when there are no local protos, the proto is new, or its
	        			// version or generation changed, or the language changed. Example: local
	        			// version 5 and remote version 6 triggers a download. A failed download
	        			// aborts the profile.
	        			if (protosById.size() == 0 || (!protosById.containsKey(protoId)) || (!protosById.get(protoId).getProtoSurveyVersion().equals(newproto.getProtoSurveyVersion())) || languageChanged || !protosById.get(protoId).getGenerationVersion().equals(newproto.getGenerationVersion())) {
            				protosById.remove(protoId);
	            			Log.i(logTag, "SYNC: proto " + protoId);
	            			if (!downloadProto(profile, newproto))
	            				throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpFetcher.lastException);
	            			protosById.put(protoId, newproto);
	            		}
            		}
            	}
            	localInbox.setProtos(protosById);
            	// The remote inbox details replace the local ones and are stamped with the
            	// installed version code.
            	localInbox.setInboxDetails(remoteInbox.getInboxDetails());
            	localInbox.getInboxDetails().versionAtSync = MobiAuditApplication.getVersionCode();
        		if (SyncManager.getInstance().getActivity() != null && localInbox.getInboxDetails().versionCheckResult != null && !"".equals(localInbox.getInboxDetails().versionCheckResult)) {
        			SyncManager.getInstance().getActivity().showVersionCheckResult(localInbox.getInboxDetails().versionCheckResult, StringUtils.unescape(localInbox.getInboxDetails().versionCheckMessage));
        		}
            	saveInbox(profile);
    			publishProgress(new SyncProgress()
    			.setTitle(localize("R.string.sync_getting_resource_data"))
    			.setMessage(""));
            	// Local dataset edits are uploaded before syncResources so the resource reload
            	// cannot overwrite them.
            	uploadDatasets(profile, localInbox, remoteInbox);
            	surveysByServerId = localInbox.getSurveysByServerSurveyId();
				syncResources(profile, localInbox, remoteInbox, hasNewLocations(surveysByServerId.values().toArray(new Survey[0]), remoteInbox.surveys));
				for (int ii = 0, surveyCount = remoteInbox.surveys.size(); ii < surveyCount; ii++) {
					final Survey remoteSurvey = remoteInbox.surveys.get(ii);
					if (remoteSurvey == null || (silent && excludedSurveyIds.contains(remoteSurvey.getId())))
						continue;
					final String surveyKey = profile.getId() + remoteSurvey.getId();
					// Marks which survey is being synced for the duration of this iteration;
					// cleared after the loop and on error.
					SyncManager.getInstance().syncingSurveyKey = surveyKey;
					// The survey currently open on the device is left alone
					if (surveyKey.equals(SyncManager.getInstance().getOpenSurveyKey()))
						continue;
					Survey localSurvey = surveysByServerId.get(remoteSurvey.getId());
					if (localSurvey != null && localSurvey.isLoadPredefinedOnly())
						continue;
    				if (localSurvey != null) {
    					// A survey that was temp keeps its local id and server id on the remote
    					// copy so both keep matching.
    					if (localSurvey.wasTemp()) {
    						remoteSurvey.setId(localSurvey.id);
    						remoteSurvey.setServerID(localSurvey.getServerID());
    					}
    					if (localSurvey.getTimestamp() != null)
    						remoteSurvey.setTimestamp(localSurvey.getTimestamp());

    					// On a proto mismatch a saved or synced non-template survey keeps its own
    					// proto; otherwise the local copy takes the remote proto.
    					if (!localSurvey.protoId.equals(remoteSurvey.protoId)) {
    						if (!localSurvey.isTemplate() && (localSurvey.saved || localSurvey.sync))
    							remoteSurvey.protoId = localSurvey.protoId;
    						else
    							localSurvey.protoId = remoteSurvey.protoId;
    					}
    				}
    				publishProgress(new SyncProgress()
    					.setTitle(localize("R.string.sync_getting_survey"))
    					.setMessage(String.format(localize("R.string.sync_n_of_n"), ii + 1, surveyCount))
    					.setProgress((long) ii)
    					.setMax((long) surveyCount));
    				if (localSurvey != null)
    					remoteSurvey.setWarnings(localSurvey.getWarnings());
	        		if (localSurvey == null) {
	        			downloadSurvey(profile, remoteSurvey);
	        			surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
	        		} else if (localSurvey.versionid.equals(remoteSurvey.versionid) && localSurvey.getGenerationVersion().equals(remoteSurvey.getGenerationVersion())) {
	        			if (localSurvey.saved) {
	        				publishProgress(new SyncProgress().setTitle(localize("R.string.sync_posting_survey")));
	        				if (!silent) {
	        					try {
	        						postAndUpdateSurvey(profile, localSurvey, remoteSurvey, false, false);
	        					} catch (RuntimeException ex) {
	        						if (!(ex.getCause() instanceof StreamCorruptedException))
	        							throw ex;
	        						reportProfileError(profile, profile.getProfileStringSyncError());
	        						logSyncError(profile, "Corrupted Survey! Survey data can't be sent to the server: " + localSurvey.getId() + " " + localSurvey.getServerID(), ex);
	        					}
	        				} else {
	        					markSurveySynced(profile, localSurvey, remoteSurvey);
	        					surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
	        				}
	        			} else if (localSurvey.grayed) {
							downloadSurvey(profile, remoteSurvey);
							surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
	        			} else {
	        				localSurvey.UpdateWithRemoteOnSync(remoteSurvey);
	        				surveysByServerId.put(remoteSurvey.getServerID(), localSurvey);
	        				// The logo is downloaded again only when its URL changed.
	        				if (!org.apache.commons.lang3.StringUtils.equals(localSurvey.getLocationLogoUnescaped(), remoteSurvey.getLocationLogoUnescaped())) {
	        					localSurvey.setLocationLogo(remoteSurvey.getLocationLogo());
	        					downloadLocationLogo(profile, remoteSurvey.getLocationLogoUnescaped());
	        				}
	        			}
	        		} else if (localSurvey.saved) {
	        			MobiAuditApplication.setConflictResolution(null);
	        			Integer resolution = R.id.buttonServer;
	        			if (!silent) {
	        				// Ask the user and wait for the answer
	        				publishProgress(new SyncProgress()
	        					.setLocalSurvey(localSurvey)
	        					.setRemoteSurvey(remoteSurvey));
	        				Context context = MobiAuditApplication.getAppContext();
	        				// The sync thread blocks on the application context until a resolution
	        				// is set; whatever handles the prompt must set it and notify on this
	        				// same context, or the sync waits forever. The loop also guards
	        				// against spurious wakeups.
	        				synchronized (context) {
	        					while (MobiAuditApplication.getConflictResolution() == null)
	        						context.wait();
	        				}
	        				resolution = MobiAuditApplication.getConflictResolution();
	        			}
	        			surveysByServerId.put(localSurvey.getServerID(), localSurvey);
	        			switch (resolution) {
	        				// Keeping the local copy posts it with useClient set, overriding the
	        				// server version.
	        				case R.id.buttonLocal:
	        					try {
	        						LogWriter.appendLog(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: LOCAL");
	        					} catch (Exception ex) {
	        						ex.printStackTrace();
	        					}
	        					publishProgress(new SyncProgress().setTitle(localize("R.string.sync_posting_survey")));
	        					postAndUpdateSurvey(profile, localSurvey, remoteSurvey, true, false);
	        					break;
	        				case R.id.buttonServer:
	        					try {
	        						LogWriter.appendLog(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: SERVER");
	        					} catch (Exception ex) {
	        						ex.printStackTrace();
	        					}
	        					// Generation 3 surveys are posted with forceServer instead of
	        					// downloaded, which skips the chunk-discarded handling.
	        					if ("3".equals(localSurvey.getGenerationVersion())) {
	        						postAndUpdateSurvey(profile, localSurvey, remoteSurvey, false, true);
	        						break;
	        					}
	        					downloadSurvey(profile, remoteSurvey);
	        					if (localSurvey.wasTemp())
	        						remoteSurvey.copyWasTempAtributesFrom(localSurvey);
	        					surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
	        					break;
	        				// Any other answer leaves the local survey as it is and flags that a
	        				// conflict was skipped.
	        				default:
	        					SyncManager.getInstance().conflictSkipped = true;
	        					break;
	        			}
	        		} else {
	        			// Without local edits, a changed survey is simply replaced by the server
	        			// copy.
	        			downloadSurvey(profile, remoteSurvey);
	        			if (localSurvey.wasTemp())
	        				remoteSurvey.copyWasTempAtributesFrom(localSurvey);
	        			surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
	        		}
	    		}
				SyncManager.getInstance().syncingSurveyKey = null;
				localInbox.setSurveys(surveysByServerId);
				saveInbox(profile);
				// Inactive profiles are unregistered from push notifications after syncing; the
				// result is only logged.
				if (!profile.getActive()) {
					String unregisterResult = ServerApi.unregisterNotification(profile);
					Log.w(logTag, "GCM: unregister result- " + unregisterResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Inactive profiles fail silently; active ones get grayed placeholders for surveys
				// not yet downloaded and recorded errors.
				if (profile.getActive()) {
					SyncManager.getInstance().syncingSurveyKey = null;
					grayMissingSurveys(profile, localInbox, remoteInbox, surveysByServerId);
					handleSyncError(profile, e);
				}
			}
			uploadCurrentLog(profile, profile.getId());
		}
		releaseWakeLock();
		return true;
	}
	
	/**
	 * Deletes each discarded survey on the server and drops it from the profile's list only if the
	 * delete succeeded, so failures are retried next sync. Iterating an array copy allows removal
	 * during the loop.
	 */
	private void removeDiscardedSurveys(Profile profile) {
		if (profile.getDiscardedSurvey() != null) {
			for (Object surveyId : profile.getDiscardedSurvey().toArray()) {
				if (ServerApi.deleteSurvey(profile, (String)surveyId))
					profile.discardedRemove((String)surveyId);
			}
		}
	}
	
	public void setCompletionListener(SyncCompletionListener listener) {
		completionListener = listener;
	}
	
	public void setProgressListener(SyncProgressListener listener) {
		progressListener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs on the AsyncTask worker thread; progress and completion reach the listeners on the
		// UI thread.
		return doSync();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The boolean result is ignored; the caller reads errors from the shared error map.
		if (completionListener != null)
			completionListener.onComplete();
	}
	
	@Override
	protected void onProgressUpdate(SyncProgress... progress) {
		// Every publishProgress call in this class passes a single SyncProgress, so only the first
		// element is forwarded.
		SyncProgress p = progress[0];
		if (progressListener != null)
			progressListener.onProgress(p);
	}
	
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager)MobiAuditApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off so a long sync is
			// not suspended; the null check keeps this task to one lock.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNC - WAKE LOCK!");
			if (wakeLock != null)
				wakeLock.acquire();
		}
	}
	
	private void releaseWakeLock() {
		// Clearing the field lets a later acquireWakeLock take a new lock.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.i("WL", "SYNC WAKE LOCK RELEASED");
			wakeLock.release();
			wakeLock = null;
		}
	}		
	
	private void registerNotifications(Profile profile) {
		// Only active profiles register, and only when notifications are enabled globally and in
		// the inbox preference, which defaults to on.
		if (MobiAuditApplication.notificationsEnabled && profile.getActive()) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
			try {
				if (sharedPref.getBoolean("pref_inbox_notifications", true)) {
					String registrationId = MobiAudit.getRegistrationId(MobiAuditApplication.getAppContext());
					// Registration runs only when the device has an id that differs from the one
					// stored on the profile; the new id is stored and saved whatever the server
					// reply, which is only logged.
					if (registrationId != null && !"".equals(registrationId) && !registrationId.equals(profile.getGCMRegistrationId())) {
						publishProgress(new SyncProgress()
			  			  .setTitle(localize("R.string.sync_subscribing_for_notifications"))
			  			  .setMessage(""));
						final String result = ServerApi.registerNotification(profile, registrationId);
						profile.setGCMRegistrationId(registrationId);
						ProfileManager.getInstance().save();
						Log.w(logTag, "GCM: register result- " + result);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
