/*
 * Builds HTTP calls to the profile's server. Every call takes a Profile and uses its base URL, its
 * cookie store and usually its credentials. Some methods only configure an HttpFetcher and return
 * it unsent, so the caller decides when and how to run it. The others send at once through the
 * fetcher's retrying get or post and return the raw response, or a boolean read from it by an
 * exact string match, an attribute or a JSON path. Ids, credentials and free text are URL-encoded
 * before they enter a query string or form body. Each call builds its own fetcher, and nothing
 * changes between calls beyond the two templates below.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ServerApi {

	private static final String TAG = ServerApi.class.getName();
	
    /**
     * The single %s takes the profile's base URL; getSurveyAttachments uses it to reach the
     * dataset endpoint with a compressed response.
     */
    private static String dataSetUrlFormat =  "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true";
    /**
     * JSON dataset request for survey attachments. Its single %s sits inside a quoted JSON string
     * value and receives the URL-encoded instance ids. getSurveyAttachments then URL-encodes the
     * whole text again as the post form field.
     */
    private static String attachmentsRequestTemplate = "{\"action\":\"getdata\",\"dataset\":{\"datasetname\":\"/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments\",\"DataCacheDurationInSeconds\":\"1\",\"schemacompression\":{\"removedefaults\":true,\"blankrowsetremoveschemadata\":false},\"datafieldproperties\":{\"columns\":[]},\"dataformat\":\"json\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"SurveyInstanceIDs\",\"value\":\"%s\"},{\"name\":\"MiscSettings\",\"value\":null}]}";
    
    // request to get surveys protoxml
    public static HttpFetcher getProtoSurveyRequest(Profile profile, String protoId, String genVersion) {
    	// Every fetcher in this class gets the profile's cookie store, so all requests for one
    	// profile share one set of cookies.
    	HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
		// Only protoId goes in the query string, encoded. The credentials travel in the POST body
		// set below.
		String url = String.format(Locale.US, "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s", profile.getUrl(), StringUtils.urlEncode(protoId));
		fetcher.setUrl(url);
        // genVersion is inserted without encoding, so the caller must pass a value that is already
        // form-safe.
        String body =
            String.format(Locale.US,
                "username=%s&password=%s&newskips=true&jsonrules=true&newGlobalizationFormat=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                genVersion
            );
		fetcher.setBody(body);
        // The request is returned unsent; the caller runs it.
        return fetcher;
    }
    
    // request to get image resource
    public static HttpFetcher getImageRequest(Profile profile, String id, String password, int imageType) {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.setCookieStore(profile.getCookieStore());
        // imageType is written after a literal E, so an imageType of 2 yields ImageType=E2. The id
        // and password are encoded as query values.
        String url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s", profile.getUrl(), StringUtils.urlEncode(id), Integer.toString(imageType), StringUtils.urlEncode(password));
		fetcher.setUrl(url);
        return fetcher;
    }
    
    /**
     * The body is the caller's XML exactly as given, not a form-encoded string. Neither the URL
     * nor the body carries credentials.
     */
    public static HttpFetcher getSurveyPostRequest(Profile profile, String postXml) {
    	HttpFetcher fetcher = new HttpFetcher();
		String url = String.format(Locale.US, "%s/mobiaudit/SurveyPost.asp", profile.getUrl());
		fetcher.setBody(postXml);
		fetcher.setUrl(url);
		fetcher.setCookieStore(profile.getCookieStore());
        return fetcher;
    }

    // request to get a 160x160 thumbnail of the given image
    public static HttpFetcher getThumbnailRequest(Profile profile, String imageUrl) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        String url = String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", profile.getUrl());
        // Width and height are fixed at 160. imageUrl is encoded as a form value, so any ? or &
        // characters in it cannot split the body.
        String body = String.format(Locale.US, "username=%s&password=%s&URL=%s&W=%d&H=%d",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(imageUrl),
                160,
                160);
        fetcher.setBody(body);
        fetcher.setUrl(url);
        return fetcher;
    }

    public static HttpFetcher getAudioRequest(Profile profile, String id, String password) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        String url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s", profile.getUrl(), StringUtils.urlEncode(id), StringUtils.urlEncode(password));
        fetcher.setUrl(url);
        // the password is the last parameter and is left out of the log
        Log.i(TAG, "AUDIO URL: " + url.substring(0, url.lastIndexOf("&password=")));
        return fetcher;
    }
    
    // plain GET of an absolute URL (location logos) with the profile's cookies
    public static HttpFetcher getFileRequest(Profile profile, String url) {
        // The url is used exactly as given and is not joined to the profile's base URL.
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        fetcher.setUrl(url);
        return fetcher;
    }

    // request to add an image or audio file to the survey
    public static HttpFetcher getPostAttachmentRequest(Profile profile, String surveyId, String questionId) {
	    // Credentials, survey id and question id are all encoded into the query string. No body is
	    // set here, so the attachment content is left to the caller.
	    String url = String.format(Locale.US, "%s/mobiaudit/PostAttachment.asp?username=%s&password=%s&SurveyInstanceID=%s&questionID=%s&keepalive=true&usesession=true", profile.getUrl(), StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(surveyId), StringUtils.urlEncode(questionId));
        // credentials are left out of the log
        Log.i(TAG + "   PPPPOST IMAGE URL", String.format(Locale.US, "%s/mobiaudit/PostAttachment.asp?SurveyInstanceID=%s&questionID=%s", profile.getUrl(), StringUtils.urlEncode(surveyId), StringUtils.urlEncode(questionId)));
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        fetcher.setUrl(url);
        return fetcher;
    }
    
    // request to get the MSP list for profile
    public static String getMspList(Profile profile) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US, "%s/mystservices/service.asp?action=maj.aggregator.mobiaudit.msplist.get&username=%s&password=%s&keepalive=true&usesession=true", profile.getUrl(), StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()));
        fetcher.setUrl(url);
        // Sent as a retrying GET; the response text is returned unparsed.
        return fetcher.getStringWithRetry();
    }    
    
    @SuppressLint("NewApi")
    public static String getInbox(Profile profile) {
        HttpFetcher fetcher = new HttpFetcher();
        String url = String.format(Locale.US, "%s/mobiaudit/GetInbox.asp", profile.getUrl());
        fetcher.setUrl(url);
        fetcher.setCookieStore(profile.getCookieStore());
        
        // Stays empty if the package lookup throws. The body then carries version= with no value
        // rather than the inbox request failing.
        String version = "";
        try {
            Context context = MobiAuditApplication.getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // The numeric version code comes from the application class, separately from the version
        // name read above.
        int versionInt = MobiAuditApplication.getVersionCode();
        // -1 stands for "not measured" on platforms older than Froyo. It is sent to the server
        // unchanged in that case.
        long bytesIn = -1;
        long bytesOut = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Total bytes received and sent by this app's uid, reported as appRxBytes and
            // appTxBytes.
            bytesIn = TrafficStats.getUidRxBytes(Process.myUid());
            bytesOut = TrafficStats.getUidTxBytes(Process.myUid());
        }
        
        String androidRelease = Build.VERSION.RELEASE;
        // The release string is cut to its first 10 characters before encoding; a 12-character
        // release keeps 10. A null release is passed to urlEncode unchanged.
        if (androidRelease != null && androidRelease.length() > 10) {
            androidRelease = androidRelease.substring(0, 10);
        }

        // Every string value is encoded. The two byte counts and versionInt go in as decimal
        // numbers through %d, and isFirstSync becomes the literal true or false.
        String body = String.format(Locale.US,
                "username=%s&password=%s&format=json&showcert=1&showacc=1&deviceOs=Android&deviceManufacturer=%s&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d&version=%s&versionInt=%d&compressed=true&utfnobom=true&keepalive=true&osm=1",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(Build.MANUFACTURER),
                StringUtils.urlEncode(Build.MODEL),
                StringUtils.urlEncode(androidRelease),
                StringUtils.urlEncode(Build.FINGERPRINT),
                StringUtils.urlEncode(profile.isFirstSync ? "true" : "false"),
                bytesIn,
                bytesOut,
                StringUtils.urlEncode(version),
                versionInt);

        fetcher.setBody(body);
        // Posted with retry. The response, requested as JSON by format=json, is returned as a raw
        // string.
        return fetcher.postStringWithRetry();
    }

    /**
     * Same body as getProtoSurveyRequest without newGlobalizationFormat, but sent immediately.
     * setUrl and setBody each return the fetcher, which lets the calls chain.
     */
    public static String getSurveyXml(Profile profile, String instanceId, String genVersion) {
        String url = String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), StringUtils.urlEncode(instanceId));
        String body =
            String.format(Locale.US,
                "username=%s&password=%s&newskips=true&jsonrules=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                genVersion);
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        return fetcher.setUrl(url).setBody(body).postStringWithRetry();
    }

    public static String getOnboarding(Profile profile) {
        // The version name is encoded into the query; the version code goes in as a number.
        String appVersion = MobiAuditApplication.getVersionName();
        int appVersionInt = MobiAuditApplication.getVersionCode();

        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());

        String url =
            String.format(Locale.US,
                "%s/mobiaudit/Onboarding.asp?username=%s&password=%s&version=%s&versionInt=%d&keepalive=true&usesession=true",
                profile.getUrl(),
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(appVersion),
                appVersionInt
            );

        fetcher.setUrl(url);
        return fetcher.getStringWithRetry();
    }

    // add a history event
    public static String addHistoryEvent(Profile profile, String id, String eventType, String description, String intParam1, String intParam2) {
        // Every parameter is encoded into the query string and sent as a GET, including the two
        // intParam values, which arrive as strings.
        String url = String.format(Locale.US, "%s/mobiaudit/addHistoryEvent.asp?username=%s&password=%s&SurveyInstanceID=%s&eventType=%s&description=%s&intParam1=%s&intParam2=%s",
        		profile.getUrl(),
        		StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(id),
                StringUtils.urlEncode(eventType),
                StringUtils.urlEncode(description),
                StringUtils.urlEncode(intParam1),
                StringUtils.urlEncode(intParam2));
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        return fetcher.setUrl(url).getStringWithRetry();
    }
    
    // request to add a survey with the given state
    public static HttpFetcher getAddSurveyRequest(Profile profile, String surveyId, String key, boolean isStart) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        // surveyId is sent as matrix and key as rid. isStart maps to state=1 when true and state=0
        // otherwise.
        String url =
            String.format(Locale.US,
                "%s/mobiaudit/addSurvey.asp?matrix=%s&username=%s&password=%s&rid=%s&state=%s",
                profile.getUrl(),
                StringUtils.urlEncode(surveyId),
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(key),
                isStart ? "1" : "0"
            );
        fetcher.setUrl(url);
        return fetcher;
    }
    
    public static String registerNotification(Profile profile, String registration) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        String url = String.format(Locale.US, "%s/mobiaudit/RegisterNotification.asp", profile.getUrl());
        fetcher.setUrl(url);
        // The registration value and the profile's id are encoded, tying the registration to this
        // profile. The application value is the same fixed one unregisterNotification sends.
        String body =
            String.format(Locale.US,
                "username=%s&password=%s&application=1001&registration=%s&profile=%s&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(registration),
                StringUtils.urlEncode(profile.getId()));

        fetcher.setBody(body);
        return fetcher.postStringWithRetry();
    }

    public static String unregisterNotification(Profile profile) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        String url = String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl());
        fetcher.setUrl(url);
        // Only the credentials and the fixed application value are sent; no registration or
        // profile id.
        String body =
                String.format(Locale.US, "username=%s&password=%s&application=1001",
                        StringUtils.urlEncode(profile.getUsername()),
                        StringUtils.urlEncode(profile.getPassword()));

        fetcher.setBody(body);
        return fetcher.postStringWithRetry();
    }

	public static String sendBlackBox(Profile profile, String data) {
        String deviceId = MobiAuditApplication.getDeviceId(MobiAuditApplication.getAppContext());
        HttpFetcher fetcher = new HttpFetcher();
		fetcher.setCookieStore(profile.getCookieStore());
        String url = String.format("%s/mobiaudit/BlackBox.asp?username=%s&password=%s&deviceId=%s&keepalive=true&usesession=true", profile.getUrl(), StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(deviceId));
        fetcher.setUrl(url);
        // The data is passed through StringUtils.escape, not urlEncode, before it becomes the data
        // form field.
        fetcher.setBody("data=" + StringUtils.escape(data));
        fetcher.setCookieStore(profile.getCookieStore());
        String result = fetcher.postStringWithRetry();
        // A null response with HTTP status 500 becomes the string "500", so callers can tell a
        // server error apart from other failures, which still return null.
        if (result == null && fetcher.getStatusCode() == 500) {
            result = "500";
        }
        return result;
    }

    // delete survey instance
    public static boolean deleteSurvey(Profile profile, String instanceId) {
    	HttpFetcher fetcher = new HttpFetcher();
    	fetcher.setCookieStore(profile.getCookieStore());
    	String url = String.format(Locale.US,
    			"%s/mobiaudit/deleteSurvey.asp?username=%s&password=%s&instanceid=%s",
    			profile.getUrl(),
    			StringUtils.urlEncode(profile.getUsername()),
    			StringUtils.urlEncode(profile.getPassword()),
    			StringUtils.urlEncode(instanceId));
        fetcher.setUrl(url);
        String result = fetcher.getStringWithRetry();
        // Returns true only for a non-null response whose stat attribute equals ok. A failed
        // request, a missing attribute or any other value gives false.
        return result != null && "ok".equals(StringUtils.extractAttribute(result, "stat"));
    }

	// delete attachment
	public static String deleteAttachment(Profile profile, String id) {
		HttpFetcher fetcher = new HttpFetcher();
		String url = String.format(Locale.US, "%s/mobiaudit/DeleteAttachment.asp", profile.getUrl());
		String body = String.format(Locale.US, "username=%s&password=%s&ImageID=%s&keepalive=true&usesession=true",
				StringUtils.urlEncode(profile.getUsername()),
				StringUtils.urlEncode(profile.getPassword()),
				StringUtils.urlEncode(id));
		fetcher.setCookieStore(profile.getCookieStore());
		// The raw response, or the fetcher's null on failure, goes back to the caller.
		return fetcher.setUrl(url).setBody(body).postStringWithRetry();
	}

	public static List<InboxAPIAttachment> getSurveyAttachments(Profile profile, String ids) {
		String url = String.format(Locale.US, dataSetUrlFormat, profile.getUrl());
        // ids is URL-encoded first, because it lands inside a JSON string value of the template.
        String body = String.format(Locale.US, attachmentsRequestTemplate, StringUtils.urlEncode(ids));
        String post = null;
        try {
            // The whole JSON request is URL-encoded as ISO-8859-1 and sent as the post field. If
            // that charset is not supported, the method returns null.
            post = "post=" + URLEncoder.encode(body, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
		String jsonData = fetcher.setUrl(url).setBody(post).postStringWithRetry();
		// A failed request returns null before any parsing.
		if (jsonData == null)
			return null;

        JsonParser parser = new JsonParser();
        // Parsing is not guarded. A body that is not a JSON object, or that has no dataset.data
        // array, throws out of this method.
        JsonObject json = parser.parse(jsonData).getAsJsonObject();
        JsonArray jsonDataElement =
            json.getAsJsonObject("dataset").getAsJsonArray("data");

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type ArrayList<InboxAPIAttachment>,
        // so Gson maps each element of data to one InboxAPIAttachment.
        Type type = new TypeToken<ArrayList<InboxAPIAttachment>>() {} .getType();
        
        return gson.fromJson(jsonDataElement, type);
    }

	// accept survey
	public static boolean acceptSurvey(Survey survey) {
        Profile profile = survey.getProfile();
		HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US, "%s/mobiaudit/SurveyAccept.asp", profile.getUrl());
	    fetcher.setUrl(url);

        // The survey is identified by its server id, not its local key.
        String body = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&mode=iframe&keepalive=true&usesession=true", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(survey.getServerID()));
	 	fetcher.setBody(body);
	    String response = fetcher.postStringWithRetry();
		// Success requires this exact text, spacing included. Any other body, even equivalent JSON
		// with different whitespace, counts as not accepted.
		return response != null && response.equals("{ \"status\": \"accepted\", \"message\": \"\" }");
	}

	// decline survey
	public static boolean declineSurvey(Survey survey) {
        Profile profile = survey.getProfile();
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US,
				"%s/mobiaudit/SurveyDecline.asp", profile.getUrl());
        fetcher.setUrl(url);

        // declineReason is read from the survey's field, so it must be set on the survey before
        // this call.
        String body =
            String.format(Locale.US,
                "username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(survey.getServerID()),
                StringUtils.urlEncode(survey.declineReason)
            );

        fetcher.setBody(body);
        String result = fetcher.postStringWithRetry();
		// As with acceptSurvey, only an exact match of this text, spacing included, counts as
		// success.
		return result != null && result.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
	}

	// mark survey as completed
	public static boolean sendCompletedSurvey(Survey survey) {
        Profile profile = survey.getProfile();
		String url = String.format(Locale.US, "%s/mobiaudit/SurveySendCompleted.asp", profile.getUrl());
        String body = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&keepalive=true&usesession=true", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), survey.getServerID());

        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        fetcher.setUrl(url);
        fetcher.setBody(body);

        String result = fetcher.postStringWithRetry();
		// Success needs three things: the body starts with an ok Response element that has a
		// confirmation attribute, it contains no stat="error" anywhere, and it contains no Error
		// element.
		boolean isOk = result != null && result.startsWith("<Response stat=\"ok\" confirmation=\"") && !result.contains("stat=\"error\"") && !result.contains("<Error>");

        // On failure the body is written to the survey's log, or the HTTP status code if the body
        // is null. Errors from logging are swallowed, so they never change the returned value.
        if (!isOk) {
            try {
                // Log the response for debuging.
                LogWriter.appendLog(
                    survey.getProfile().getId(),
                    survey.getIdForLogs(),
                    "ERROR SUBM",
                    "Sync error on submit. Resp: " + (result != null ? result : Integer.valueOf(fetcher.getStatusCode()))
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return isOk;
	}

    public static boolean downloadResource(Profile profile, Resource resource, ProgressListener progressListener) {
        String filename = resource.getFilename();
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        fetcher.setProgressListener(progressListener);
        // The base URL and the resource's download path are joined with a slash, so a path that
        // starts with a slash would give a double slash.
        String url = String.format(Locale.US, "%s/%s", profile.getUrl(), resource.getDownloadPath());
        fetcher.setUrl(url);
        // The fetcher's encryption option is off for this download. The file is saved under the
        // resource's filename.
        fetcher.setEncryptionEnabled(false);
        // Returns the fetcher's success flag for the download, which is retried on failure.
        return fetcher.downloadFileWithRetry(filename);
    }

    public static boolean syncRawDataSet(Profile profile, String identityAlias, String dataSetGuid, int dataSyncType, String columnIdsString, String dataSetDataString) {
        HttpFetcher fetcher = new HttpFetcher();
        // identityAlias is inserted into the query without encoding. Compression is off here,
        // unlike the attachments dataset call.
        String url =
            String.format(Locale.US,
                "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=false&utfnobom=true",
                profile.getUrl(), identityAlias);

        // The template's %s slots carry no quotes of their own. Each value is therefore
        // Java-escaped and passed through quoteOrNull to get its JSON form, and dataSyncType is
        // first turned into a string.
        String dataSetGUIDString = StringUtils.quoteOrNull(StringUtils.escapeJavaString(dataSetGuid));
        String dataSyncTypeString = StringUtils.quoteOrNull(StringUtils.escapeJavaString("" + dataSyncType));

        // The finished JSON is escaped and sent as the post form field.
        String post = "post=" + StringUtils.escape(String.format(Locale.US,
                "{\"action\":\"getdata\",\"dataset\":{ \"datasetname\" : \"/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData\" }, \"parameters\": [ " +
                "{\"name\": \"SecurityObjectUserID\",\"value\": null}, " +
                "{ \"name\": \"RawDataSetGUID\", \"value\": %s }, " +          // dataSetGUIDString
                "{ \"name\": \"RawDataSetDataSyncTypeID\", \"value\": %s }, " +  //  dataSyncTypeString
                "{ \"name\": \"RawDataSetDataColumnIDsString\", \"value\": %s }, " +
                "{ \"name\": \"RawDataSetDataString\", \"value\": %s }," +
                "{\"name\": \"MiscSettings\",\"value\": null} ] }",
                dataSetGUIDString,
                dataSyncTypeString,
                StringUtils.quoteOrNull(StringUtils.escapeJavaString(columnIdsString)),
                StringUtils.quoteOrNull(StringUtils.escapeJavaString(dataSetDataString))
            ));

        fetcher.setUrl(url);
        fetcher.setBody(post);
        fetcher.setCookieStore(profile.getCookieStore());

        String resStr = fetcher.postStringWithRetry();
        boolean result = false;
        try {
            // Success needs dataset.data[0][0].Status to equal OK. A null response, malformed JSON
            // or any missing step throws into the catch and leaves result false.
            JSONObject resJson = new JSONObject(resStr);
            String status =
                resJson.getJSONObject("dataset")
                       .getJSONArray("data")
                       .getJSONArray(0)
                       .getJSONObject(0)
                       .getString("Status");
            result = "OK".equals(status);
        } catch (Exception e) {
            // ignore everything
        }
        return result;
    }

}
