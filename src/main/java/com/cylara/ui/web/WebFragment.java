package com.cylara.ui.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.msp.Msp;
import com.cylara.msp.MspResponse;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.survey.SurveyMediaCapture;
import com.cylara.mobiaudit.sync.ServerApi;
import com.cylara.mobiaudit.util.intents.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

@SuppressLint("JavascriptInterface")
public class WebFragment extends Fragment implements Titled, MailboxListener {

	private ProgressBar progressBar;
	private WebView webView;
	private View rootView;
	private MobiAudit activity;
	private int order;
	private boolean sessionNeeded;
	/**
	 * Keeps track of the page
	 */
	private String title, url, htmlContent;
	private TextView loadingMessage;
	private View loadingMask;
	private ValueCallback<Uri[]> filePathCallback;
	private ValueCallback<Uri> uploadCallback;
	private WebAppBridge jsBridge;
	private MenuItem closeItem;
	private String profileId;
	private Profile profile;
	private boolean stopped;
	private Uri cameraUri;
	private Date lastRetryTime;
	private int retryCount;
	private ErrorView errorPanel;
	private String fragmentName;


	/**
	 * Create the view for exntension of this one
	 * @param inflater the Inflater
	 * @param container the main container
	 * @return the main view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.maj_job_board, container, false);
		// This local WebView is the one configured here. The webView field is assigned from the
		// same root view in onCreateView.
		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		webView.setInitialScale(100); 
		webView.setVerticalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		if (MobiAuditApplication.isDebugMode()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}			
		}		
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					// At 100 the page has finished loading. Any lower value keeps the bar visible
					// and updates it.
					if (newProgress == 100) {
						hideProgress();
					} else {
						showProgress();
						progressBar.setProgress(newProgress);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onProgressChanged(view, newProgress);
			}

			// file inputs of the page open the app's chooser
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {				
				// Returning true means the WebView waits for this callback to be answered.
				// deliverFileResult answers it exactly once, with null on cancel.
				WebFragment.this.filePathCallback = filePathCallback;
				WebFragment.this.openFileChooser();
				return true;
			}

			// the same hook below API 21, where the WebView calls this method instead
			public void openFileChooser(ValueCallback<Uri> uploadCallback, String acceptType, String capture) {
				WebFragment.this.uploadCallback = uploadCallback;
				WebFragment.this.openFileChooser();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showNoConnection();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ((url.matches("^[a-zA-Z0-9]+://.*$") || url.startsWith("mailto:") || url.startsWith("tel:")) && !url.startsWith("file://")) {
					openExternalUrl(url);
					return true;
				}
				return false;
			}


		});

		webView.setBackgroundColor(0x00000000);    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			try {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		webView.setFocusable(true);
		return rootView;
	}

	/**
	 * Reloads the page
	 */
	public void reload() {		
		hideErrorPanel();
		showLoading();
		if (sessionNeeded) {
			if (profile == null) {
				showNoConnection();
				return;
			}
			// Dropping the stored cookies makes findSessionCookie return null, so the first try
			// always runs a fresh server sync.
			profile.setCookieStore(null);
			loadProfileSession(true);
		} else {
			loadContent();				
		}
	}

	/**
	 * Reads the arguments whenever it is called
	 * @param args the arguments to read
	 */
	public void readArguments(Bundle args) {
		if (args != null) {
			title = args.getString("ARG_TITLE");
			url = args.getString("ARG_URL");
			// A missing session flag means a session is needed. A missing order defaults to 20.
			sessionNeeded = args.getBoolean("ARG_SESSION_NEEDED", true);
			fragmentName = args.getString("ARG_FRAGMENT");
			htmlContent = args.getString("ARG_HTML_CONTENT");
			order = args.getInt("ARG_FRAGMENT_ORDER", 20);
			profileId = args.getString("ARG_PROFILE_ID");
		}
	}

	/**
	 * Runs the javascript code in the webview of this fragment
	 * @param js the javascript code to run
	 */
	@SuppressLint("NewApi") public void runJavascript(String js) {
		if (js != null) {			
			// evaluateJavascript exists from API 19. Older versions run the code through a
			// javascript: URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(js, null);
			} else {				
				webView.loadUrl("javascript:"+js);
			}			
		}
	}
	
	/**
	 * Changes the visibility status of the close button option
	 */
	public void setCloseVisible(boolean visible) {
		// Only valid after onCreateOptionsMenu has set closeItem.
		closeItem.setVisible(visible);
	}
	
	public void startAutoSync() {
		MobiAudit activity = (MobiAudit) getActivity();
		activity.startAutoSync(true);
	}

	/**
	 * Set the loading message of this fragment an make is visible
	 * @param message the message to show
	 */
	public void setLoadingMessage(String message) {
		loadingMessage.setText(message);
		loadingMask.setVisibility(View.VISIBLE);		
	}

	/**
	 * Shows the error panel with a no connection message
	 */
	public void showNoConnection() {
		showError(translate("ma_message_no_connection"));
	}

	/**
	 * Starts an activity to opens the url out of the app
	 */
	public void openExternalUrl(String url) {
		try {
			Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Initializes the panel and makes it visible
	 */
	public void showLoading() {
		setLoadingMessage(translate("R.string.message_loading"));
	}

	/**
	 * Hides the progress of loading the webview
	 */
	@SuppressLint("NewApi")	protected void hideProgress() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			progressBar.setAnimation(fadeOut);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the progress of loading the webview
	 */
	@SuppressLint("NewApi")	protected void showProgress() {
		if (progressBar.getVisibility() == View.GONE) {
			Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			progressBar.setAnimation(fadeIn);
			progressBar.setVisibility(View.VISIBLE);				
		}
	}
	
	@Override
	public String getTitle() {
		// Never returns null, so callers can show the title directly.
		return title == null ? "" : title;
	}

	/**
	 * Apply the correct back event of the page if there is any
	 */
	public void goBack() {
		try {			
			// The page handler returns true when it consumed the back press. Otherwise the page
			// calls backNotHandled on the bridge.
			String code = "if (!MAJ_DeviceWrapper._mobileAppBackBtnHandler()){MobiAuditJobs.backNotHandled();}";
			runJavascript(code);
		} catch (Exception e) {}
	}

	/**
	 * Applies the close event if there is any
	 */
	public void closePage() {			
		try {
			String code = "MAJ_DeviceWrapper._mobileAppCloseBtnHandler();";
			runJavascript(code);
		} catch (Exception e) {}
	}

	/**
	 * Hides the loading panel
	 */
	public void hideLoadingMask() {
		// Reaching this point counts as the page being loaded, whether it loaded or an error
		// is shown.
		if (activity != null)
			activity.onPageLoaded();
		loadingMask.setVisibility(View.GONE);
	}

	/**
	 * @return the type of fragment this is
	 */
	public String getFragmentName() {
		return fragmentName;
	}

	/**
	 * Save the current url
	 */
	public void saveCurrentUrl() {
		this.url = webView.getUrl();
	}

	private void syncProfile(final Profile profile) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return ServerApi.getMspList(profile);
			}
			@Override
			protected void onPostExecute(String result) {
				// Results arriving after discardPage must not touch the views.
				if (!stopped) {
					if (result == null) {
						showNoConnection();
					} else if (result.contains("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>")) {
						showError(translate("ma_sync_wrong_password"));
						showCloseOption();
					} else {
						try {
							MspResponse response = MspResponse.parse(result);
							ArrayList<Msp> msps = response.getMsps();
							ProfileManager.getInstance().updateIdentityAlias(response.getIdentityAlias());
							
							if (profile.isMAJ()) {
								ProfileManager.getInstance().syncProfiles(msps);
							}
							// firstTry is false here, so if the synced profile still has no valid
							// cookie nothing more is requested. This prevents a sync loop, but the
							// loading mask stays up.
							loadProfileSession(false);							
						} catch (Exception e) {
							e.printStackTrace();
							showNoConnection();
						}
					}
					super.onPostExecute(result);
				}
			}
		};
		// From API 11, execute() runs tasks one at a time, so the parallel pool is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Translates the key in the MAJ language
	 * @param key the key of the text
	 * @return the translated text
	 */
	private String translate(String key) {
		return StringManager.getInstance().getString(key);
	}

	private void applyCookieAndLoad(Profile profile, Cookie cookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieText = cookie.getName() + "=" + cookie.getValue();
		// The cookie is set and persisted before loadUrl, so the first request of the page already
		// carries the session.
		cookieManager.setCookie(profile.getUrl(), cookieText);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
		} else {
			cookieManager.flush();
		}
		String cleanUrl = url == null ? "" : url;
		webView.loadUrl(cleanUrl);
		if (stopped)
			discardPage();
	}

	private Cookie findSessionCookie(Profile profile) {
		String currentUrl = profile.getUrl().replace("https://", "").toLowerCase();
		// A domain that starts with a dot also matches the host itself and its subdomains.
		String host = "." + currentUrl.split("[:/]")[0];
		CookieStore cookieStore = profile.getCookieStore();
		
		if (cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) {
				if (currentUrl.startsWith(cookie.getDomain()) || cookie.getDomain().startsWith(".") && host.endsWith(cookie.getDomain())) {
					if (!cookie.isExpired(new Date()))
						return cookie;
				}
			}
		}		
		return null;
	}

	private void loadProfileSession(boolean firstTry) {
		hideErrorPanel();
		showLoading();
		if (profile == null) {
			showNoConnection();
			return;
		}
		Cookie session = findSessionCookie(profile);
		if (session != null) {
			applyCookieAndLoad(profile, session);
		} else {			
			if (firstTry) {
				syncProfile(profile);
			}
		}
	}

	private void loadContent() {
		// A URL takes precedence over inline HTML. With neither set, nothing loads and the loading
		// mask stays.
		if (url != null) {			
			webView.loadUrl(url);
		} else if (htmlContent != null){
			webView.loadData(htmlContent, "text/html", null);
		}
	}

	private void showError(String message) {
		hideLoadingMask();
		errorPanel.setMessage(message);
		errorPanel.show();
		errorPanel.setLogoutVisible(false);
	}

	/**
	 * Must run after showError, which always hides the logout button. It is shown again only for
	 * MAJ profiles.
	 */
	private void showCloseOption() {
		if (profile != null && profile.isMAJ())
			errorPanel.setLogoutVisible(true);
	}

	private void setupErrorPanel(View rootView) {
		errorPanel.setMessage(translate("ma_message_no_connection"));
		errorPanel.setLogoutText(translate("ma_maj_button_logout"));
		errorPanel.setRetryText(translate("ma_maj_button_retry"));
	}

	private void hideErrorPanel() {
		errorPanel.hide();
	}

	private void openFileChooser() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");

		// sends the intent to camera with a new image file as output
		cameraUri = Uri.fromFile(SurveyMediaCapture.createOutputFile(1));
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

		ArrayList<Intent> chooserIntents = new ArrayList<Intent>();
		IntentUtils.addIntent(chooserIntents, captureIntent);

		// add video capture option
		Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		IntentUtils.addIntent(chooserIntents, videoCapture);
		
		// add galery option
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_PICK);
		IntentUtils.addIntent(chooserIntents, galleryIntent);

		Intent titanAudioIntent = new Intent();
		titanAudioIntent.setAction(Intent.ACTION_PICK);
		titanAudioIntent.setType("vnd.android.cursor.dir/audio");
		IntentUtils.addIntent(chooserIntents, titanAudioIntent);

		// add audio recording option
		Intent audioRec = new Intent();
		audioRec.putExtra(Intent.EXTRA_TITLE, "Record Audio");
		audioRec.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		IntentUtils.addIntent(chooserIntents, audioRec);

		//execute the intent
		Intent chooser = Intent.createChooser(i, translate("R.string.title_getimage_select_source"));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toArray(new Parcelable[]{}));
		startActivityForResult(chooser, 12563);
	}

	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// nothing was chosen
		if (resultCode != Activity.RESULT_OK) {                
			cancelFileChooser();
			return;                
		}

		if (data != null && data.getData() != null) {
			// a gallery image was picked
			deliverFileResult(data.getData());

		} else if (cameraUri != null) {
			// only the uri was returned (no bitmap)
			try {
				// this fails if the image does not exist                        
				String path = cameraUri.getPath();
				File f = new File(path);
				// When no data came back, the file is checked so that an untouched capture target
				// does not count as a chosen file.
				if (!f.exists()) {
					cancelFileChooser();
					return;
				}
				deliverFileResult(cameraUri);

			} catch (Exception ex) {
				cancelFileChooser();
				ex.printStackTrace();
			}

		} else {
			// no intent was returned
			cancelFileChooser();
		}
	}

	private void deliverFileResult(Uri uri) {                
		// The Uri[] callback takes precedence. Each callback is cleared after one delivery, so a
		// later result cannot answer the page twice.
		if (filePathCallback != null) {
			// L way
			if (uri != null) {
				filePathCallback.onReceiveValue(new Uri[] {uri});
			} else {
				filePathCallback.onReceiveValue(null);
			}
			filePathCallback = null;
			cameraUri = null;
		} else if (uploadCallback != null) {
			// JB way
			uploadCallback.onReceiveValue(uri);
			uploadCallback = null;
			cameraUri = null;
		}
	}

	/**
	 * Does a call back to the javascript for a call for no file chosen (to allow the form to be submitted)
	 */
	private void cancelFileChooser() {
		// Null tells the page that nothing was chosen, so its file input can be used again.
		deliverFileResult((Uri)null);
	} 

	@Override
	public void setArguments(Bundle args) {
		// The fields are filled as soon as arguments are set, before the view exists.
		readArguments(args);
		super.setArguments(args);
	}   

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The request code is not checked. A result is handled only while a file callback is
		// pending.
		if (filePathCallback != null || uploadCallback != null) {
			handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Logs user out of session
	 */
	public void onLeaveClicked() {
		activity.logout();
	}

	public void onHomeClicked() {
		activity.handleFragmentBack();
	}

	/**
	 * @return the current visible profile
	 */
	public Profile getProfile() {
		return profile;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.web_fragment, menu);
		closeItem = menu.findItem(R.id.menu_close);
		closeItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		MobiAuditApplication.clearPauseTime();
		rootView = createView(inflater, container);
		webView = (WebView) rootView.findViewById(R.id.webView);
		activity = (MobiAudit) getActivity();

		loadingMask = rootView.findViewById(R.id.loading_mask);
		loadingMessage = (TextView) rootView.findViewById(R.id.loading_msg);
		//error panel
		errorPanel = new ErrorView();
		errorPanel.bindViews(rootView);
		errorPanel.setRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		errorPanel.setLogoutVisible(false);
		errorPanel.setLogoutListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeaveClicked();
			}
		});
		setupErrorPanel(rootView);

		// Read again here, because the profile lookup and the load below depend on the arguments.
		readArguments(getArguments());
		if (profileId != null) {
			profile = ProfileManager.getInstance().getProfileById(profileId);
		} else {
			profile = ProfileManager.getInstance().getActiveProfile();
		}
		// The bridge is registered before any load, so the first page already sees MobiAuditJobs.
		jsBridge = new WebAppBridge(activity, webView, this);
		webView.addJavascriptInterface(jsBridge, "MobiAuditJobs");		
		showLoading();
		
		if (sessionNeeded) {
			loadProfileSession(true);
		} else {
			loadContent();
		}		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case R.id.menu_close: {
			closePage();
			break;
		}
		}	
		return super.onOptionsItemSelected(item);
	}

	/** 
	 * Removes hook between fragment and the page
	 */
    @SuppressLint("JavascriptInterface")
	public void discardPage() {
		// Set first so that a sync finishing later is ignored in onPostExecute, and a cookie load
		// already under way is discarded again in applyCookieAndLoad.
		stopped = true;
		webView.stopLoading();
		webView.loadUrl("about:blank"); 
		// The empty object replaces the bridge under the same name, so the blank page cannot reach
		// it on API levels below 11, where removeJavascriptInterface does not exist.
		webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("MobiAuditJobs");
		}		
		jsBridge.detach();
	}

	@Override
	public int getNavItemId() {
		return order;
	}

	private boolean isRepeatedRetry() {
		if (lastRetryTime == null) {
			lastRetryTime = new Date();
			retryCount = 0;			
		} else {
			long diff = new Date().getTime() - lastRetryTime.getTime();
			// Counts only retries less than two minutes apart. A zero or negative gap, or a longer
			// one, resets the count. The first call and the second call within the window return
			// false. The third returns true and starts over, so repeated retries alternate between
			// reloading twice and showing the error once.
			if (diff > 0 && diff < 120000) {// 2 mins 
				retryCount++;
				if (retryCount > 1) {
					lastRetryTime = new Date();
					retryCount = 0;
					return true;
				} else {
					lastRetryTime = new Date();
				}
			} else {
				lastRetryTime = new Date();
				retryCount = 0;
			}			
		}
		return false;
	}

	/**
	 * Reloads the current page, or shows the no connection message when retried too often in a short time
	 */
	public void retry() {
		if (isRepeatedRetry()) {
			showNoConnection();
		} else {
			// The current URL is stored so that reload returns to the page the user was on, not
			// the starting URL.
			saveCurrentUrl();
			reload();
		}
	}

}
