/*
 * Gives JavaScript in the hosting WebView control over native navigation, headers, loading and
 * error screens, profile state and HTTP posts. Android calls @JavascriptInterface methods on a
 * background bridge thread, so view work is posted through mobiAudit.runOnUiThread. Each posted
 * Runnable checks mobiAudit again, because detach() may clear it before the Runnable runs.
 * Synchronous methods return values straight to the script. httpRequestPOSTAsync instead returns a
 * request id at once and later passes the body to the page's httpRequestCallBack. Location history
 * and the popup close URL are only stored for later calls.
 */
package com.cylara.ui.web;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.sync.ServerApi;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppBridge {

    private final WebView webView;
    private final WebFragment host;
    private MobiAudit mobiAudit;
    private String locationHistory;
    private String popupCloseUrl;
    /**
     * Shared by all bridge instances and guarded by the class lock in nextRequestId, so concurrent
     * async requests get distinct ids 1, 2, 3 and so on from class load.
     */
    private static long lastRequestId = 0;
    public static synchronized long nextRequestId() {
        return ++lastRequestId;
    }

    public WebAppBridge(MobiAudit mobiAudit, WebView webView, WebFragment host) {
        this.webView = webView;
        this.mobiAudit = mobiAudit;
        this.host = host;
    }

    /**
     * After this, posted Runnables and onPostExecute see a null mobiAudit and do nothing.
     */
    public void detach() {
        mobiAudit = null;
    }

    @JavascriptInterface
    public void backNotHandled(){
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.onHomeClicked();
                }
            }
        });
    }

    /**
     * Runs on the bridge thread without posting. With no active profile nothing changes. Otherwise
     * the active profile loses its cookies and identity alias, and then every profile in the
     * active list gets the new password and a null cookie store, each saved through
     * replaceProfile.
     */
    @JavascriptInterface
    public void changePassword(String pw) {
        ProfileManager profileManager = ProfileManager.getInstance();

        Profile profile = profileManager.getActiveProfile();
        if(profile != null) {
            // Disconnect existing sessions
            profile.setCookieStore(null);
            profile.setIdentityAlias(null);
            profile.setPassword(pw);
            profileManager.replaceProfile(profile.getId(), profile);

            // change pw on all active profiles
            for (Profile p : profileManager.getActiveProfiles()) {
                p.setPassword(pw);
                p.setCookieStore(null);
                profileManager.replaceProfile(p.getId(), p);
            }
        }
    }

    @JavascriptInterface
    public void createProfileSuccess() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.onProfileCreated(true);
                }
            }
        });
    }

    /**
     * The script reads this synchronously as a JSON array string produced by Gson.
     */
    @JavascriptInterface
    public String getActiveProfiles() {
        ProfileManager profileManager = ProfileManager.getInstance();
        ArrayList<Profile> profileList = profileManager.getActiveProfiles();

        return new GsonBuilder().
                create().toJson(profileList);
    }

    @JavascriptInterface
    public void goInbox() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ) {
                    mobiAudit.openInbox(false);
                }
            }
        });
    }


    @JavascriptInterface
    public void goJobBoard() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.goJobBoard();
                }
            }
        });
    }

    @JavascriptInterface
    public void goLogin(){
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ) {
                    mobiAudit.goLogin();
                }
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.hideLoadingMask();
                }
            }
        });
    }

    /**
     * Blocks the bridge thread until postStringWithRetry finishes, so the script waits for the
     * body. The URL is used as given, with the host profile's cookie store when a profile exists.
     */
    @JavascriptInterface
    public String httpRequestPOST(String url, String body) {
        // skip error handler url
        if ("/open/errorHandler.asp".equals(url)) {
            // The error handler URL is never posted; the script gets an empty string as if nothing
            // came back.
            return "";
        }

        Profile profile = host.getProfile();

        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setUrl(url);
        fetcher.setBody(body);
        if(profile != null) {
            fetcher.setCookieStore(profile.getCookieStore());
        }

        final String responseString = fetcher.postStringWithRetry();
        if (responseString != null) {
            return responseString;
        }

        // A null response counts as a failed post: the current URL is saved and the no-connection
        // screen is shown, while the script still receives an empty string.
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.saveCurrentUrl();
                    host.showNoConnection();
                }
            }
        });

        return "";
    }

    @JavascriptInterface
    public String getLocationHistory() {
        return locationHistory;
    }

    /**
     * Serves as the base for relative async URLs: the profile URL when a profile exists and
     * isMAJ() is false, otherwise an empty string.
     */
    @JavascriptInterface
    public String getMAJServer() {
        Profile profile = host.getProfile();
        if (profile != null && !profile.isMAJ()) {
            return profile.getUrl();
        }

        return "";
    }

    @JavascriptInterface
    public String getPlatform() {
        return "ANDROID_APP";
    }

    @JavascriptInterface
    public int getVersion() {
        return MobiAuditApplication.getVersionCode();
    }

    @JavascriptInterface
    public String getVersionText() {
        return MobiAuditApplication.getVersionName();
    }

    @JavascriptInterface
    public void logout(){
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.onLeaveClicked();
                }
            }
        });
    }


    @JavascriptInterface
    public void openInBrowser(final String url) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.openExternalUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void openInWebView(final String url) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Does nothing until setPopupCloseURL has stored a URL. The field is read again when the
     * Runnable runs, so the latest stored value is the one loaded.
     */
    @JavascriptInterface
    public void popupClose() {
        if (popupCloseUrl != null) {
            mobiAudit.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( mobiAudit != null ){
                        webView.loadUrl(popupCloseUrl);
                    }
                }
            });
        }
    }

    /**
     * Unlike the other posting methods, this one also checks mobiAudit before posting.
     */
    @JavascriptInterface
    public void renderSurveyAttachments(final String json) {
        if( mobiAudit != null ){
            mobiAudit.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( mobiAudit != null ){
                        // The JSON is escaped by StringUtils.escape into a single-quoted script
                        // literal and decoded by unescape in the page. The call is skipped when
                        // the page lacks SmSurveyAttachmentsUploadPopUp or its renderAttachments
                        // function.
                        host.runJavascript("var popUp = SmSurveyAttachmentsUploadPopUp; "
                                         + "if( popUp && popUp.renderAttachments ){ "
                                         + " popUp.renderAttachments( unescape('" + StringUtils.escape(json) + "') ); "
                                         + " }");
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void retryWithNewSession() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.retry();
                }
            }
        });
    }

    @JavascriptInterface
    public void setBackVisible(final boolean visible) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.setForceHomeUp(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setCloseButtonVisible(final boolean visible) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null && host != null ){
                    host.setCloseVisible(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setHeaderLogoVisible(final boolean visible){
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.setHeaderLogoVisible(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setHeaderTitle(final String title) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.setSubtitle(title);
                }
            }
        });
    }

    @JavascriptInterface
    public void setHeaderVisible(final boolean visible) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.setHeaderVisible(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setLocationHistory(String locationHistory) {
        this.locationHistory = locationHistory;
    }

    @JavascriptInterface
    public void syncMSPs() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mobiAudit != null) {
                    host.startAutoSync();
                }
            }
        });
    }

    /**
     * Sets the flag directly on the bridge thread instead of posting to the UI thread, and does
     * nothing after detach().
     */
    @JavascriptInterface
    public void syncOnMyJobs() {
        if( mobiAudit != null ){
            mobiAudit.syncPending = true;
        }
    }

    /**
     * Any exception while reading the current localization, including a null localization, gives
     * null.
     */
    @JavascriptInterface
    public String getCurrentAppLanguage() {
        String result = null;
        try{
            result = StringManager.getInstance().getCurrentLocalization().getCode();
        }
        catch(Exception e){
            // fall back to null
        }

        return result;
    }

    @JavascriptInterface
    public void setNavigationVisible(final boolean visible) {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    mobiAudit.setNavigationVisible(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setPopupCloseURL(String url) {
        popupCloseUrl = url;
    }

    @JavascriptInterface
    public void showLoading() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.showLoading();
                }
            }
        });
    }

    @JavascriptInterface
    public void showNetworkError() {
        mobiAudit.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mobiAudit != null ){
                    host.showNoConnection();
                }
            }
        });
    }

    /**
     * For one exact app GUID, returns a JSON object whose MspID and getInboxCertificationsRequired
     * come from the host fragment's ARG_CERT_MSP and ARG_CERT_IDS arguments. Any other GUID, or a
     * JSONException, gives null.
     */
    @JavascriptInterface
    public String getCertificationIds(String appGuid) {
        String result = null;

        if ("EXAMPLE_APP_GUID".equals(appGuid)) {
            Bundle certificationValues = host.getArguments();

            JSONObject obj = new JSONObject();
            try {
                obj.put("MspID", certificationValues.getString("ARG_CERT_MSP"));
                obj.put("getInboxCertificationsRequired", certificationValues.getString("ARG_CERT_IDS"));
                result = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Drops the host profile's stored cookies in the same way changePassword does for its
     * sessions.
     */
    @JavascriptInterface
    public void testKillSession() {
        Profile profile = host.getProfile();
        if (profile != null)
            profile.setCookieStore(null);
    }

    @JavascriptInterface
    public boolean isWebViewDebug() {
        return MobiAuditApplication.isDebugMode();
    }

    /**
     * Starts the post on an AsyncTask and returns the request id at once. Later the page either
     * gets httpRequestCallBack with that id, or sees the no-connection screen, or gets a session
     * retry.
     */
    @JavascriptInterface
    public String httpRequestPOSTAsync(final String requestUrl, final String body) {
        final String requestId = nextRequestId() + "";

        // corrects relative urls
        String temp = requestUrl;
        // Relative URLs are prefixed with getMAJServer(). With server S, "/a" becomes S/a and "a"
        // becomes S + "/" + "a". When getMAJServer() returns empty, the path stays relative, and a
        // null URL passes through unchanged.
        if (temp != null) {
            if (temp.startsWith("/")) {
                temp = getMAJServer() + temp;
            } else if (!temp.contains("://") && !temp.startsWith("http")) {
                temp = getMAJServer() + "/" + temp;
            }
        }

        final String url = temp;

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            // Holds the fetcher from the latest fetch call, so after a retry onPostExecute reads
            // the status of the second attempt.
            HttpFetcher fetcher = null;

            private String fetch(Profile profile, String url, String body) {
                fetcher = new HttpFetcher();
                fetcher.setUrl(url);
                fetcher.setBody(body);
                if(profile != null) {
                    fetcher.setCookieStore(profile.getCookieStore());
                }

                return fetcher.postStringWithRetry();
            }

            // On a first reply of 401 Unauthorized, fetches the MSP list for the profile and, if
            // that returns non-null, posts once more; a second 401 is not retried here. Any
            // exception gives null, which onPostExecute treats as no connection.
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {
                    Profile profile = host.getProfile();

                    // first reach
                    result = fetch(profile, url, body);

                    // on 401, retry once if the msp list can be fetched again
                    if (fetcher.getStatusCode() == 401
                            && "Unauthorized".equals(fetcher.getReasonPhrase())) {
                        if (ServerApi.getMspList(profile) != null) {
                            result = fetch(profile, url, body);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String response) {
                // onPostExecute already runs on the UI thread, and returning here skips everything
                // once the bridge is detached.
                if (mobiAudit == null) {
                    return;
                }

                // A 401 that remains after the retry in doInBackground goes to retryWithNewSession
                // instead of the page, so the callback for this request id never fires.
                if (fetcher.getStatusCode() == 401
                        && "Unauthorized".equals(fetcher.getReasonPhrase())) {
                    retryWithNewSession();
                    return;
                }

                if (response == null) {
                    mobiAudit.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if( mobiAudit != null ){
                                host.saveCurrentUrl();
                                host.showNoConnection();
                            }
                        }
                    });
                } else {
                    mobiAudit.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if( mobiAudit != null ) {
                                String temp = response;
                                if( temp == null ){
                                    temp = "";
                                }
                                // The body is escaped into a single-quoted script literal and
                                // unescaped in the page before httpRequestCallBack receives it
                                // with the request id.
                                host.runJavascript("httpRequestCallBack('" + requestId + "', unescape('" + StringUtils.escape(temp) + "'));");
                            }
                        }
                    });
                }
            }
        };

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
        // executor is chosen to let several bridge requests run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        return requestId;
    }
}
