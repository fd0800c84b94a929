/*
 * Shows a server page for applying to an opportunity, or one of three special report pages, in a
 * WebView, and returns the outcome to the caller. onCreate sets up the WebView and shows a loading
 * dialog. It then starts an AsyncTask that fetches the profile's identity alias off the UI thread.
 * When the task returns, it dismisses the dialog and either finishes with a toast (null alias) or
 * registers two script bridges and loads a URL built from the intent extras and the alias. The
 * page ends the activity through those bridges, and files the page starts to download go either to
 * the video player or to the system DownloadManager, chosen by MIME type.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ProgressDialogs;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.util.Locale;

public class ApplyActivity extends FragmentActivity {

	// ================================================================================
	// STATIC
	// ================================================================================

	protected static final String logTag = ApplyActivity.class.getName();

	/**
	 * Chooses which URL template handleResult builds when the special-page extra is present; it is
	 * read by name from EXTRA_KET_SPECIAL_PAGE_TYPE.
	 */
	public static enum SpecialPageType {
		BACK_CHECK, QUOTA_REPORT_1, QUOTA_REPORT_2
	}

	// ================================================================================
	// MEMBERS
	// ================================================================================

	WebView webView;

	/**
	 * Covers a single pause. When set, the next onPause skips
	 * MobiAuditApplication.recordPauseTime and clears the flag.
	 */
	private boolean suppressSessionEnd;
	/**
	 * Shown in onCreate before the alias lookup and dismissed in handleResult; it is made not
	 * cancelable, so back does not close it while the alias loads.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Set true in onCreate and by result code 12 for request 44442, and cleared on each onResume.
	 */
	private boolean resultReceived;

	// ================================================================================
	// METHODS
	// ================================================================================

	private String lookupString(String key) {
		return StringManager.getInstance().getString(key);
	}

	/**
	 * Queues the file with the system DownloadManager into the public Downloads folder, with a
	 * notification that stays after completion and media scanning allowed.
	 */
	private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
		// guessFileName works from Content-Disposition, the URL and the MIME type; if it gives
		// null, the name is the URL from its last slash or backslash onward.
		if (filename == null) {
			filename = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setMimeType(mimeType);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);
	}

	/**
	 * Plays the media from its URL in VideoPlayerActivity, starting at 0 with a controller that
	 * does not auto-hide, and closes the player at the end; request code 10101 is not matched in
	 * onActivityResult, so its result only reaches super.
	 */
	private void startVideoPlayer(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		Intent intent = new Intent(this, VideoPlayerActivity.class);

		intent.putExtra("filePath", url);
		intent.putExtra("startTime", 0);
		intent.putExtra("showMediaController", true);
		intent.putExtra("mediaControllerAutoHide", false);
		intent.putExtra("shouldHaveFF", true);
		intent.putExtra("canBeStopped", true);
		intent.putExtra("showInFullScreen", true);
		intent.putExtra("showInImmersiveMode", false);
		intent.putExtra("showLoading", true);

		intent.putExtra("callback", (String) null);
		intent.putExtra("whatToDoInTheEnd", "closeActivity");

		startActivityForResult(intent, 10101);
	}

	/**
	 * Result code 14 with no data is the cancel signal, the same code this activity treats as
	 * cancel when it comes back from request 44442.
	 */
	private void finishWithCancelled() {
		setResult(14);
		finish();
	}

	/**
	 * Failure is sent as RESULT_OK with EXTRAKEY_SUCCESS false, so callers must read the extra,
	 * not the result code; it is public so the script bridge can call it.
	 */
	public void finishWithFailure() {
		Intent data = new Intent("RESULT_ACTION");
		data.putExtra("EXTRAKEY_SUCCESS", false);
		setResult(RESULT_OK, data);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 44442 is handled: code 12 marks a result as received, and code 14 cancels
		// this activity as well, passing the cancel on to its own caller.
		if (requestCode == 44442) {
			if (resultCode == 12) {
				resultReceived = true;
			} else if (resultCode == 14) {
				finishWithCancelled();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the presence of this key picks the special-page path; its value is not read.
		final boolean hasSpecialPage = this.getIntent().getExtras().containsKey("EXTRA_KET_SPECIAL_PAGE");

		resultReceived = true;

		// Resets the application's pause timestamp on entry; onPause records a new one unless
		// suppressSessionEnd is set.
		MobiAuditApplication.clearPauseTime();

		Log.i(logTag, "SURVEY ACTIVITY LIVE: onCreate!");

		super.onCreate(savedInstanceState);

		Log.i(logTag, "APP CONTEXT: " + MobiAuditApplication.getAppContext().toString());

		setContentView(R.layout.survey_layout);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		// Pages of the profile's server stay inside this WebView, where the native interfaces are
		// exposed. Links to other sites are handed to a browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The profile is looked up again on each navigation. Because the check needs the
				// trailing slash, the bare server URL, or a host that only begins with the same
				// text, is opened in a browser.
				String server = ProfileManager.getInstance().getProfileById(getIntent().getStringExtra("EXTRAKEY_PROFILE_ID")).getUrl();
				if (url.startsWith(server + "/"))
					return false;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every load goes to the network and ignores cached copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);

		// Remote debugging of page content is turned on only in debug mode, and only on KitKat or
		// later, where the call exists.
		if (MobiAuditApplication.isDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder alertBox = new AlertDialog.Builder(ApplyActivity.this);

				alertBox.setMessage(Html.fromHtml(message)).setCancelable(false).setNegativeButton(lookupString("R.string.button_ok"), null)
						.setTitle(lookupString("R.string.title_alert"));

				AlertDialog msg = alertBox.create();
				msg.show();
				msg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(ApplyActivity.this).setTitle(lookupString("R.string.title_confirm")).setMessage(message)
						.setPositiveButton(lookupString("R.string.button_ok"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setNegativeButton(lookupString("R.string.button_cancel"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setCancelable(false).create().show();

				return true;
			}

		});

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				// A null MIME type goes to the download branch; any type starting with audio or
				// video, for example audio/mpeg, goes to the player.
				if (mimetype != null && (mimetype.startsWith("audio") || mimetype.startsWith("video"))) {
					// audio or video
					startVideoPlayer(url, userAgent, contentDisposition, mimetype, contentLength);
				} else {
					startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
				}

			}
		});

		// The software layer is applied only on API 11 to 15, and any exception is printed and
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			try {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		webView.setFocusable(true);

		loadingDialog = ProgressDialogs.show(this, lookupString("R.string.message_loading"));
		loadingDialog.setCancelable(false);

		Intent intent = getIntent();
		final String instanceId = intent.getStringExtra("EXTRAKEY_INSTANCE_ID");
		final String profileId = intent.getStringExtra("EXTRAKEY_PROFILE_ID");
		final Profile profile = ProfileManager.getInstance().getProfileById(profileId);

		// doInBackground and onPostExecute only hand off to loadIdentityAlias and handleResult,
		// which are plain methods of this anonymous class.
		AsyncTask<Void, Void, String> loadAlias = new AsyncTask<Void, Void, String>() {

			protected String loadIdentityAlias(Void... params) {
				OpportunityManager om = OpportunityManager.getInstance();
				profile.setCachedIdentityAlias(null);
				// Runs on the worker thread; handleResult treats a null return as failure.
				return om.getIdentityAlias(profile);
			}

			protected void handleResult(String alias) {
				// Any exception while dismissing is swallowed, so the result is still handled.
				try {
					loadingDialog.dismiss();
					loadingDialog.hide();
				} catch (Exception e) {
					// ignore
				}

				// With a null alias the activity finishes without setting a result, so the caller
				// gets RESULT_CANCELED.
				if (alias == null) {
					Toast.makeText(ApplyActivity.this, lookupString("R.string.sync_unable_to_connect_to_server") + " \n" + lookupString("R.string.sync_try_again"),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// The bridges are added after the alias is known and before loadUrl, so the
					// first page can already reach them by these names.
					webView.addJavascriptInterface(new ApplyActivityJSStuff(ApplyActivity.this), "MobiAuditApply");
					webView.addJavascriptInterface(new ApplyActivityBackCheckJSStuff(ApplyActivity.this), "BackCheck");

					String url = null;

					if (hasSpecialPage) {
						Bundle args = getIntent().getExtras();
						// A missing type defaults to BACK_CHECK; an unknown name makes valueOf
						// throw.
						SpecialPageType specialPageType = SpecialPageType.valueOf(args.getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPageType.BACK_CHECK.name()));

						String idParamVal = args.getString("EXTRA_KET_CLIENT_ID");
						String objIdParamVal = args.getString("EXTRA_KET_LOCATION_ID");
						String familyIdParamVal = args.getString("EXTRA_KET_FAMILY_ID");

						// For QUOTA_REPORT_2 with client 7, location 9 and family 3, the query
						// after the profile URL is
						// alias=quota.structure.edit&clientid=7&objType=L&objID=9&fid=3&IdentityAlias=
						// followed by the alias; the id extras are URL-encoded, and the alias is
						// inserted as returned.
						switch (specialPageType) {
						case BACK_CHECK:

							url = String.format(Locale.US, "%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s", profile.getUrl(), StringUtils.urlEncode(idParamVal),
									StringUtils.urlEncode(objIdParamVal), alias);

							break;
						case QUOTA_REPORT_1:

							url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s", profile.getUrl(),
									StringUtils.urlEncode(idParamVal), StringUtils.urlEncode(objIdParamVal), alias);

							break;
						case QUOTA_REPORT_2:

							url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s", profile.getUrl(),
									StringUtils.urlEncode(idParamVal), StringUtils.urlEncode(objIdParamVal), StringUtils.urlEncode(familyIdParamVal), alias);

							break;
						default:

							break;
						}
					} else {
						// The default apply page goes through the proxy with the opportunity's
						// instance ID; the instance ID and alias are inserted without encoding.
						url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s", profile.getUrl(), instanceId, alias);
					}

					// the identity alias is a login token, keep it out of the log
					Log.w(logTag, url.replace(alias, "***"));

					webView.loadUrl(url);

					super.onPostExecute(alias);
				}
			}

			@SuppressLint("NewApi")
			@Override
			protected String doInBackground(Void... params) {
				return loadIdentityAlias(params);
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(String alias) {
				handleResult(alias);
			}
		};

		// From Honeycomb on, the thread pool lets this task run alongside other AsyncTasks instead
		// of queuing behind them on the serial default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadAlias.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadAlias.execute();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!suppressSessionEnd)
			MobiAuditApplication.recordPauseTime();
		else
			suppressSessionEnd = false;
	}

	@Override
	protected void onResume() {
		// Cleared on each resume, which comes after any onActivityResult delivery.
		resultReceived = false;
		super.onResume();
	}

}
