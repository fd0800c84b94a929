/*
 * Serves a WebView page that shows an opportunity's summary: the page reads localized texts
 * through getStringFromRes, starts a load with getSummaryXML and can read the text again with
 * getTheSummaryString. getSummaryXML first checks the one-entry static cache kept in
 * OpportunitySummaryFragment. On a miss it shows a cancelable loading dialog on the UI thread,
 * POSTs the request in an AsyncTask, refreshes the cache and hands the result to the fragment
 * through notifySummaryLoaded. The dialog is kept in loadingDialog so that the task's completion
 * step can close it.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ProgressDialogs;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Locale;

/**
 * Script bridge for the summary page. profile, surveyId and oppFragment must be set before the
 * page calls getSummaryXML.
 */
public class OppsSummaryJSStuff {

	// ================================================================================
	// MEMBERS
	// ================================================================================

	public Profile profile;

	public String surveyId;

	/**
	 * Package-private, so it is set from within the package. Its activity hosts the dialog and
	 * runs the UI work, and the fragment receives every result.
	 */
	OpportunitySummaryFragment oppFragment;

	/**
	 * Assigned on the UI thread each time a fetch starts and read back in handleResult. A cache
	 * hit never touches it.
	 */
	private ProgressDialog loadingDialog;

	// ================================================================================
	// PRIVATE METHODS
	// ================================================================================

	private String getMyString(String key) {
		// Keys are resource-style strings such as "R.string.message_loading", which StringManager
		// resolves.
		return StringManager.getInstance().getString(key);
	}

	// ================================================================================
	// PUBLIC METHODS
	// ================================================================================

	@JavascriptInterface
	public String getStringFromRes(String key) {
		// Returns "" if the string lookup throws.
		String retVal = "";
		try {
			retVal = getMyString(key);
		} catch (Exception e) {

		}
		return retVal;
	}

	@SuppressLint("NewApi")
	@JavascriptInterface
	public void getSummaryXML() {
		// Single-entry static cache in OpportunitySummaryFragment: cachedSummary is the summary of
		// cachedSurveyId and cachedProfileId. A match reuses the text without a
		// request.
		if (surveyId.equals(OpportunitySummaryFragment.cachedSurveyId) && profile.getId().equals(OpportunitySummaryFragment.cachedProfileId)) {
			// On a hit the fragment is notified directly on the thread that made the script call.
			// A fetched summary reaches it from onPostExecute on the UI thread instead. surveyId
			// and profile must be non-null here, or the check above throws.
			oppFragment.notifySummaryLoaded(OpportunitySummaryFragment.cachedSummary);
		} else {
			// Script calls arrive on a background thread, and the dialog must be made on the UI
			// thread.
			oppFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The task below is built and started inside this runnable after the dialog
					// exists, so loadingDialog is assigned before the task can finish.
					loadingDialog = ProgressDialogs.show(oppFragment.getActivity(), getMyString("R.string.message_loading"));
					// Back cancels the dialog but a touch outside does not. Cancelling runs onBackPressed
					// on the UI thread, which requires the hosting activity to be a MobiAudit.
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							oppFragment.getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									((MobiAudit)oppFragment.getActivity()).onBackPressed();
								}
							});					
						}
					});
			
					// The AsyncTask is created and started here on the UI thread, which older
					// Android releases require.
					AsyncTask<Void, Void, String> loadSummary = new AsyncTask<Void, Void, String>() {

						// Runs on a worker thread through doInBackground, so the network request
						// and the writes to the static cache happen off the UI thread.
						protected String loadSummary(Void... params) {
							HttpFetcher fetcher = new HttpFetcher();

							fetcher.setUrl(String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), surveyId));
							// Credentials travel URL-encoded in the POST body, while surveyId goes into
							// the query string as given.
							fetcher.setBody(String.format(Locale.US, "username=%s&password=%s&compressed=false&onlysummary=true", StringUtils.urlEncode(profile.getUsername()),
									StringUtils.urlEncode(profile.getPassword())));

							// Every fetch overwrites the cache with whatever postStringWithRetry returns.
							// The text is written before the survey and profile ids.
							String summary = OpportunitySummaryFragment.cachedSummary = fetcher.postStringWithRetry();

							// A failed fetch is not kept for these ids: the next opening asks again.
							OpportunitySummaryFragment.cachedSurveyId = summary != null ? surveyId : null;
							// The profile id is stored whatever the result. After a failure
							// cachedSurveyId is null, and surveyId.equals(null) is false, so the
							// check in getSummaryXML cannot match.
							OpportunitySummaryFragment.cachedProfileId = profile.getId();

							return summary;
						}

						// Called from onPostExecute on the UI thread.
						protected void handleResult(String summary) {
							// Any exception while closing the dialog is swallowed, so the fragment
							// is still notified below.
							try {
								loadingDialog.dismiss();
								loadingDialog.hide();
							} catch (Exception e) {
								// ignore
							}

							// The fragment is notified even when the summary is null.
							oppFragment.notifySummaryLoaded(summary);

							super.onPostExecute(summary);
						}

						@SuppressLint("NewApi")
						@Override
						protected String doInBackground(Void... params) {
							return loadSummary(params);
						}

						@SuppressLint("NewApi")
						@Override
						protected void onPostExecute(String summary) {
							handleResult(summary);
						}
					};

					// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
					// pool lets this fetch run beside other tasks. Earlier releases already run
					// execute() in parallel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						loadSummary.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						loadSummary.execute();
					}
				}
			});
		}
	}

	@JavascriptInterface
	public String getTheSummaryString() {
		// Returns the last cached text, whichever survey and profile it belongs to.
		return OpportunitySummaryFragment.cachedSummary;
	}

}
