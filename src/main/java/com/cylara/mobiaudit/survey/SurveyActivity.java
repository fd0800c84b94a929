/*
 * Hosts a survey whose pages run as JavaScript in a WebView, and lets that script reach native
 * features through bridge objects. Calls such as showDatePicker, showTimePicker, startBarcodeScan,
 * showFileChooser and requestLocationFix store a callback in a field and open a dialog or
 * activity. The matching listener or onActivityResult then formats the result into that callback,
 * runs it through evaluateScript and clears the field. Static fields mark one survey as live
 * across instances. Lifecycle methods pause and resume survey timing, audio, sensors and a wake
 * lock, start a heartbeat service while paused, and finish tears everything down once.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.common.DatePickerFragment;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.ProgressDialogs;
import com.cylara.mobiaudit.common.TimePickerFragment;
import com.cylara.mobiaudit.database.DatasetRepository;
import com.cylara.mobiaudit.database.RawDatasetDatabase;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionLogger;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SurveyActivity extends AppCompatActivity implements
	DatePickerDialog.OnDateSetListener, 
	TimePickerDialog.OnTimeSetListener, 
	DialogInterface.OnCancelListener, 
	SensorEventListener,
	View.OnClickListener,
        com.google.android.gms.maps.LocationSource.OnLocationChangedListener,
        GetAccurateLocationFixDialog.LocationFixDialogClosedListenner {

    /**
     * Shared by all instances: onCreate resets it to null, onPause pauses it and onResume resumes
     * it, so a recorder keeps its state across a pause.
     */
    public static SurveyAudioRecorder audioRecorder = null;
	/**
	 * Within this class it is only ever cleared, in finish.
	 */
	public static SurveyActivity liveInstance;
	protected static final String TAG = SurveyActivity.class.getName();
	/**
	 * Together with liveSurveyKey this spans instances. onCreate sets it, and finish,
	 * closeSurveyWithResult or a failed survey lookup clear it.
	 */
	public static boolean surveyLive = false;
	/**
	 * Built as profileId followed by surveyId; for profile "p1" and survey "s9" the key is "p1s9".
	 */
	public static String liveSurveyKey = ""; 

	/**
	 * A script whose '%s' placeholder is swapped for a bridge getter when request 34448 returns.
	 * It is cleared after one use and kept across instance-state saves.
	 */
	protected String textBoxCallback;
	public boolean destroyed;

	/**
	 * Holds the text returned by the comment screen, so the page reads it through the bridge
	 * instead of having it spliced into script text.
	 */
	public String commentReturnValue;
	
	/**
	 * Formatted with three integers (year, month, day) and used once. Any path that sends it,
	 * whether set, cancel or clear, nulls it.
	 */
	private String datePickerCallback;
	/**
	 * Formatted with two integers (hour, minute) and nulled once sent.
	 */
	private String timePickerCallback;
	private PowerManager.WakeLock wakeLock;
	private MobiAuditJSStuff jsBridge;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	/**
	 * Set to true when a launched activity returns and at the end of onCreate; onResume resets it
	 * to false as its last step.
	 */
	private boolean returningFromActivity;
	private boolean practiceMode;
	private String alertTitle;
	private String alertButtonText;
	/**
	 * When true, the next onPause skips recordPauseTime and resets the flag, so it affects a
	 * single pause only.
	 */
	private boolean skipWakeRelease;
	private String surveyParam;
	/**
	 * The last orientation written to the session log; onSensorChanged compares against it to drop
	 * near-duplicates.
	 */
	private MobiAuditJSStuff.AxisAngle lastAxisAngle;
	private RawDatasetDatabase surveyDatabase;
	private DatasetRepository surveyRecordStore;
	
	/**
	 * The interval is open: with a = 0.30, b = 0.27 and epsilon 0.05 the difference 0.03 counts as
	 * equal, but a difference of exactly epsilon does not.
	 */
	private boolean approximatelyEqual(double a, double b, double epsilon) {
		double diff = a - b;
		return diff < epsilon && diff > -epsilon;
	}
	
	private String getResourceText(String resourceName){
		return StringManager.getInstance().getString(resourceName);
	}
	
	/**
	 * Shown by onCreate when a survey with the same profile and survey key is already marked live.
	 */
	private void showSurveyKilledError(){
		MessageDialog errorDialog = MessageDialog.newInstance();
		errorDialog.setTitle(getResourceText("R.string.title_error"));
		errorDialog.setMessage(getResourceText("R.string.message_error_survey_was_killed"));
		errorDialog.setButtonText(getResourceText("R.string.button_ok"));
		errorDialog.show(getSupportFragmentManager(), "showSurveyKilledErrorMessage");
	}
	
	/**
	 * Called from onResume, onDestroy and closeSurveyWithResult, so the heartbeat service runs
	 * only while the survey is paused.
	 */
	private void stopHeartBeatService(){
		Intent heartBeatStopIntent= new Intent(this, HeartBeatService.class);
		stopService(heartBeatStopIntent);
	}
	

 private void pauseAudioRecorder(){
 	try{
 		audioRecorder.pause();
 	}
 	catch(Exception e){
 		e.printStackTrace();
 	}
 }

 	/**
 	 * Result code 14 also closes this activity when it comes back from a child launched with
 	 * request 34448 or 44442. A stack of screens returning 14 therefore unwinds one level at a
 	 * time.
 	 */
 	private void closeSurveyWithResult(){
 		stopHeartBeatService();
		SyncManager.getInstance().setActiveSurvey(null);
		surveyLive = false;
		setResult(14);
		finish();
	}


	
	/**
	 * Without GPS the page callback gets status 4 at once. Otherwise both timers stop and the
	 * dialog later reports through locationFixDialogClosed with 2 or 3. Only one callback id is
	 * held, so a second request replaces the first.
	 */
	public void requestLocationFix(int callback, int accuracyInMeters, int timeoutSecs){
		this.locationFixCallback  = callback;
		
		boolean hasGps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		
		if (!hasGps) {
			
			LogWriter.appendLog(profileId, survey.getIdForLogs(), "LOCFIX", "Tihs device does not have GPS.");
			jsBridge.executeOSMCallback(locationFixCallback, 4);
			locationFixCallback = null;
			return;
		}
		
		// The survey is on hold while the accurate fix is obtained.
		survey.activeTimeStop();
		survey.totalTimeStop();
		
		GetAccurateLocationFixDialog fixDialog = GetAccurateLocationFixDialog.newInstance(accuracyInMeters, timeoutSecs);
		fixDialog.show(getSupportFragmentManager(), "LocationFixDialog");
	}
	
	/**
	 * Loaded from the inbox in onCreate; lifecycle methods use it for timing from then on.
	 */
	public Survey survey;
	public String swipeLeftCallback;
	public String swipeRightCallback;
	/**
	 * Starts empty because onKeyDown calls equals on it. It goes to loadUrl rather than
	 * evaluateScript, so it must be a loadable URL such as a javascript: one.
	 */
	public String volumeKeyCallback = "";
	public String scanBarCodeCallback;
	String backButtonCallback;
	String orientationCallback;

	WebView webView;
	String surveyId;
	String protoId;
	String profileId;	
	protected long pausedAt = 0;
	/**
	 * Cleared in onResume; onPause pauses the audio recorder only while it is false.
	 */
	protected boolean surveyStopped = false;
	
	boolean backFromHeartbeat = false;
	
	/**
	 * Set in onCreate to a 400 by 400 box at the origin.
	 */
	public AbsoluteLayout.LayoutParams layoutParams;
	
	/**
	 * Time of the last processed sensor event, used to drop events closer than 100 ms.
	 */
	private long lastSensorTime = 0;
	/**
	 * Null means no location fix is pending; it is saved and restored only when set.
	 */
	private Integer locationFixCallback = null;

	SurveyMediaCapture mediaCaptureHandler; 
	AudioAttachmentHelper audioCaptureHandler;
	FileChooserDialog mediaChooserDialog;
	/**
	 * Starts as true and turns false only in onResume, so locationFixDialogClosed restarts active
	 * time only while the activity is in the foreground.
	 */
	private boolean inBackground = true;
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * The request-code checks are separate ifs rather than an else chain. The ZXing parse runs
	 * first for every result, and the alert-dismiss script is sent for every result before the
	 * codes are matched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		
		if (scanResult != null) {
			
			returningFromActivity = true;
			String barcode = scanResult.getContents();
			String format = scanResult.getFormatName();
			Log.i(TAG, "BARCODE: "+barcode+" FORMAT: "+format);
			if (barcode != null && !barcode.equals("")) {
				// The scan callback is a format string with one string slot, filled with the
				// escaped barcode; empty or null scans are ignored.
				evaluateScript(String.format(Locale.US,scanBarCodeCallback, StringUtils.escape(barcode)));
			}
		}
		evaluateScript("surveyRecordPushAlertDismiss('')");
		
		if(requestCode == 8667){
			returningFromActivity = true;
			
			if(audioCaptureHandler.surveyActivity != this){
				//the AudioRecorderHandller was not listening, so make sure it is listening to us.
				audioCaptureHandler.surveyActivity=this;
			}
			audioCaptureHandler.onAudioResult(resultCode, intent);
		}
		
		if(requestCode == 7885){
			returningFromActivity = true;
			
			if(mediaCaptureHandler.surveyActivity != this){
				//the MediaCaptureHandler was not listening, so make sure it is listening to us.
				mediaCaptureHandler.surveyActivity=this;
			}
			
			mediaCaptureHandler.handleImageResult(resultCode, intent);
		}
		
		if(requestCode == 7886){
			returningFromActivity = true;
			
			if(mediaCaptureHandler.surveyActivity != this){
				//the MediaCaptureHandler was not listening, so make sure it is listening to us.
				mediaCaptureHandler.surveyActivity=this;
			}
			mediaCaptureHandler.handleVideoResult(resultCode, intent);
		}
		
		// Request 34448 returning 14 closes this survey as well and returns early, so
		// super.onActivityResult is not reached.
		if (requestCode == 34448 ){
			returningFromActivity = true;
			if (resultCode ==  14) {
				closeSurveyWithResult();
				return;
			}
			else if  ( intent != null && ("RESULT_ACTION".equals(intent.getAction())) &&
					( textBoxCallback != null )) {
				commentReturnValue = intent.getStringExtra("EXTRAKEY_VALUE");
				// For example, "save('%s')" becomes a call that passes the bridge getter's result,
				// which returns commentReturnValue.
				textBoxCallback = textBoxCallback.replace("'%s'","MobiAudit.getCommentReturnValue()");
				evaluateScript(textBoxCallback);
				textBoxCallback=null;
			}
		}
		
		
		// 8874 is the request code startBarcodeScan uses; the scanner screen returns its text and
		// format as extras.
		if(requestCode == 8874) {
			returningFromActivity = true;
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.i(TAG, "BARCODE: "+contents+" FORMAT: "+format);
				evaluateScript(String.format(Locale.US,
						scanBarCodeCallback,
						StringUtils.escape(contents)));
			}
		}
		
		// Result 12 only marks the return, while 14 closes this survey in turn.
		if(requestCode == 44442) {
			if (resultCode == 12) {
				returningFromActivity = true;
			}else if (resultCode == 14){
				closeSurveyWithResult();
			}
		}
		
		// Builds a JSON argument for the named page function. On OK it adds currentPosition; on
		// cancel it adds error and extra only when they differ from the -100000 default. For
		// example, a cancel with error 1 and no extra calls cb({"result":"x","error":1}).
		if (requestCode == 10101) {
			returningFromActivity = true;
			String callback = intent.getStringExtra("callback");
			String result = intent.getStringExtra("result");

			JSONObject params = new  JSONObject();
			try {
				params.put("result",result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (callback != null && !callback.isEmpty()) {
				if (resultCode == RESULT_OK) {
					int currentPosition = intent.getIntExtra("currentPosition", 0);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult result " + result);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult currentPosition " + currentPosition);
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult callback " + callback);
					try {
						params.put("currentPosition",currentPosition);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult params.toString() " + params.toString());
					evaluateScript(callback + "(" + params.toString() + ")");
				}

				if (resultCode == RESULT_CANCELED) {
					Log.i(TAG, "mobiAuditVideoPlayer onActivityResult CANCELLED");
					try {
						int error = intent.getIntExtra("error",-100000);
						int extra = intent.getIntExtra("extra",-100000);
						Log.i(TAG, "mobiAuditVideoPlayer error" + error);
						Log.i(TAG, "mobiAuditVideoPlayer extra" + extra);
						if(error != -100000){
							params.put("error",error);
						}
						if(extra != -100000){
							params.put("extra",extra);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					evaluateScript(callback + "(" + params.toString() + ")");
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public void onBackPressed() {
		// Once the page registers a callback, back presses go only to the script, and the activity
		// does not close on its own.
		if ( backButtonCallback != null ){
		    evaluateScript(backButtonCallback);
		} else 
			super.onBackPressed();
	}
	
	
	/**
	 * A cancelled picker sends 999999 in the first slot and zeros elsewhere. The date callback
	 * takes precedence if both are set.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		evaluateScript("surveyRecordPushAlertDismiss('')");

		Log.w(TAG, "canceled!");
		if (datePickerCallback != null){
			evaluateScript(String.format(Locale.US,datePickerCallback,999999,0,0));
			datePickerCallback = null;
		} else if (timePickerCallback != null){
			evaluateScript(String.format(Locale.US,timePickerCallback,999999,0));
			timePickerCallback = null;
		}
	}
	
	/**
	 * Handles a choice from the media chooser. The dialog is dismissed first, then capture starts
	 * with the chooser's success and fail callbacks and question id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.audioLayout:
			//the "looser" tapped the audio icon.
			Log.i(TAG,"Looser tapped the audio icon");
			mediaChooserDialog.dismiss();
			audioCaptureHandler.startRecording(mediaChooserDialog.getSuccessCallback(),
					mediaChooserDialog.getFailCallback(),
					mediaChooserDialog.getQuestionId());
			
			break;
		case R.id.imageLayout:
			//the "looser" tapped the image icon.
			Log.i(TAG,"Looser tapped the image icon");
			
			mediaChooserDialog.dismiss();
			
			// The longest screen side, for example 1920 on a 1080×1920 display, is passed to image
			// capture together with 3000.
			int res = getLongestScreenSide();
			
			mediaCaptureHandler.startImageCapture(mediaChooserDialog.getSuccessCallback(),
					mediaChooserDialog.getFailCallback(),
					mediaChooserDialog.getQuestionId(),
					res,
					3000);
			
			break;
		case R.id.videoLayout:

			mediaChooserDialog.dismiss();
			mediaCaptureHandler.startVideoCapture(mediaChooserDialog.getSuccessCallback(),
					mediaChooserDialog.getFailCallback(),
					mediaChooserDialog.getQuestionId());
			break;
		}
	}
	
	/**
	 * The language is applied again first, so texts fetched by the orientation callback use the
	 * current locale.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MobiAuditApplication.getInstance().applyLanguage();
		
		evaluateScript("javascript:"+orientationCallback);
		super.onConfigurationChanged(newConfig);
	}
	

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().applyLanguage();

		Log.i(TAG,"SURVEY ACTIVITY LIVE: onCreate!");
		super.onCreate(savedInstanceState);

		setAlertTitle(getResourceText("R.string.title_alert"));
		setAlertButtonText(getResourceText("R.string.button_ok"));

		Intent inIntent = getIntent();
		if( inIntent != null && inIntent.getBooleanExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT",false)){
			backFromHeartbeat = true;
			finish();
		}else{
			// These handlers start activities through this instance, and their results come back
			// in onActivityResult.
			SurveyActivity.audioRecorder = null;
			Log.i(TAG, "APP CONTEXT: " + MobiAuditApplication.getAppContext().toString());

			// These handlers start activities for results through this activity.
			mediaCaptureHandler = new SurveyMediaCapture(this);
			audioCaptureHandler = new AudioAttachmentHelper(this);

			setContentView(R.layout.survey_layout);

			Bundle extras = getIntent().getExtras();

			surveyId = extras.getString("EXTRAKEY_SURVEY_ID");
			profileId = extras.getString("EXTRAKEY_PROFILE_ID");
			protoId = extras.getString("EXTRAKEY_PROTO_ID");
			practiceMode = extras.getBoolean("EXTRAKEY_PRACTICE",false);
			surveyParam = extras.getString("EXTRAKEY_PRARAM");



			// A relaunch with the same profile and survey while one is still marked live shows the
			// killed-survey error, then carries on and takes over the key.
			if ( surveyLive )
			{
				if ( liveSurveyKey.equals( profileId + surveyId ) )
						{
					showSurveyKilledError();
				}

			}

			surveyLive = true;
			liveSurveyKey = profileId + surveyId;

			Log.i(TAG, "SURVEYID: "+surveyId);
			Log.i(TAG, "PROTOID: "+protoId);
			Log.i(TAG, "PROFILEID: "+profileId);

			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);                   

			webView = (WebView) findViewById(R.id.webView1);

			webView.setInitialScale(100);	    
			webView.setVerticalScrollBarEnabled(false);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setAppCacheEnabled(false);

			webView.clearCache(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSettings.setAllowUniversalAccessFromFileURLs(true);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}

			if (MobiAuditApplication.isDebugMode() && Build.VERSION.SDK_INT >= 19) {
				WebView.setWebContentsDebuggingEnabled(true);
			}

			// Replaces the page's alert and confirm with native dialogs. The JsResult is resolved
			// only when the user acts, so the script call stays blocked until then.
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

					// Html.fromHtml renders markup in the message; a null message becomes empty
					// text first.
					if ( message == null ) message = "";

					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(SurveyActivity.this,R.style.AlertDialogStyle);
					alert.setMessage(Html.fromHtml(message))
							.setCancelable(false).setNegativeButton(alertButtonText, null).setTitle(alertTitle);
					android.support.v7.app.AlertDialog alertDialog = alert.create();
					alertDialog.show();
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							if (MobiAuditApplication.sessionRecordingEnabled) {
								evaluateScript("surveyRecordPushAlertDismissed();");
							}
							// Confirming on dismissal, not on the button, releases the page for
							// any way the dialog closes.
							result.confirm();
						}
					});
					return true;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SurveyActivity.this,R.style.AlertDialogStyle);

					builder.setTitle(getResourceText("R.string.title_confirm"));
					builder.setMessage(message);
					builder.setPositiveButton(getResourceText("R.string.button_ok"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});

					builder.setNegativeButton(getResourceText("R.string.button_cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});

					// The dialog cannot be cancelled, so one of the two buttons always resolves
					// the JsResult.
					builder.setCancelable(false);
					android.support.v7.app.AlertDialog  alertDialog = builder.create();

					alertDialog.show();

					return true;
				}
			});

			// Pushed onto progressDialogs; a later dismissProgressDialog pops it.
			showLoadingDialog(getResourceText("R.string.message_loading"));

			InboxManager inbox = InboxManager.getInstance();
			// If the inbox is not loaded yet, profiles and inbox are loaded on the main thread
			// before the lookup.
			if(!inbox.loaded){
				// Just in case.
				ProfileManager profileManager = ProfileManager.getInstance();
				profileManager.load();
				inbox.ensureLoaded();
				Log.d(TAG, "IM: LOADING SYNCRONUS");

			}

			survey = inbox.getInbox(profileId).getSurveyById(surveyId);

			// An unknown survey id ends the activity before the timers, bridges or page are set
			// up.
			if( survey == null){
				// Survey not found: finish.
				surveyLive = false;
				finish();
				return;
			}

			// The survey object comes from the shared inbox, so its start markers are reset before
			// timing begins for this launch.
			survey.activeTimeStart = null;
			survey.totalTimeStart = null;

			survey.totalTimeStart();
			MobiAuditApplication a = ((MobiAuditApplication)getApplication());
			// The geo broker is given this WebView and activity; finish sets both back to null.
			a.geoBroker.setWebView(webView);
			a.geoBroker.setActivity(this);

			jsBridge = new MobiAuditJSStuff(this);

			// The bridge, the survey and the geo broker are exposed as objects that page script
			// calls directly.
			webView.addJavascriptInterface(jsBridge, "MobiAudit");
			webView.addJavascriptInterface(survey, "MobiAuditSurvey");
			webView.addJavascriptInterface(a.geoBroker, "Geo");


			// Transparent background; API 11 to 15 also use a software layer.
			webView.setBackgroundColor(0x00000000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					try {
						webView.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			webView.setFocusable(true);
			layoutParams = new AbsoluteLayout.LayoutParams(400, 400, 0, 0);
			SessionLogger.start();


			// Surveys of generation "3" load a separate entry page; notifyPlaybackComplete makes
			// the same check.
			if ("3".equals(survey.getGenerationVersion())) {
				webView.loadUrl("file:///android_asset/www/OSM/OSMinit.html");
			} else {
				webView.loadUrl("file:///android_asset/www/index.html");
			}
			returningFromActivity = true;
		}
	}
	

	/**
	 * Values are passed as the picker gives them; on Android the month is zero-based, so March
	 * arrives as 2.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (datePickerCallback !=null){
			evaluateScript(String.format(Locale.US,datePickerCallback,year,monthOfYear,dayOfMonth));
			datePickerCallback = null;
		}
	}
	
	/**
	 * The flag is set first, so any later finish call returns at once and showLoadingDialog does
	 * nothing.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onDestroy!");	
		
		if(!backFromHeartbeat){
			evaluateScript("onEmergencyDestroy();");
			
			//log for OnDestroy method for survey
			LogWriter.appendLog("DESTROY","Destroyed: In Survey");
		}
		
		stopHeartBeatService();
		
		super.onDestroy();
	 }

	
	/**
	 * Volume keys go to the page only while a callback is registered; otherwise the normal volume
	 * handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
			 boolean r;
			 Log.i(TAG, "User pressed volume up/down button");
			 if ( !volumeKeyCallback.equals("")){
				 webView.loadUrl(volumeKeyCallback);
				 r = true;
			 } else {
				 r = super.onKeyDown(keyCode, event);
			 }
			 return r;
		 }
		 return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Latitude, longitude and accuracy are joined with the unit-separator character, for example
	 * 51.5␟-0.12␟8.0.
	 */
	@Override
	public void onLocationChanged(Location location) {
		SessionLogger.logEvent("l", location.getLatitude() + "\u001F" + location.getLongitude() + "\u001F" + location.getAccuracy());
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onLowMemory!");
		super.onLowMemory();
	}


	/**
	 * Active time stops on every pause. Unless this is the heartbeat relaunch, the instance is
	 * published in currentSurveyActivity and the heartbeat service starts until onResume stops it.
	 */
	@Override
	protected void onPause() {
		inBackground = true;
		if ( audioRecorder!=null && !surveyStopped) {
	            	pauseAudioRecorder();
	       	}

	       	if(backFromHeartbeat && audioRecorder != null){
	            audioRecorder = null;
	        }

		survey.activeTimeStop();

		Log.i(TAG,"SURVEY ACTIVITY LIVE: onPause!");
		if ( !backFromHeartbeat){
			MobiAuditApplication.currentSurveyActivity = this;
			
			Intent heartBeatIntent = new Intent(this, HeartBeatService.class);
			startService(heartBeatIntent);
		}
		super.onPause();
		if ( MobiAuditApplication.sessionRecordingEnabled )
			sensorManager.unregisterListener(this);

		// The lock is released and nulled so that onResume acquires a fresh one.
		if ( wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if ( !skipWakeRelease ) {
			MobiAuditApplication.recordPauseTime();
		} else {
			skipWakeRelease = false;
		}
		
		
	}

	/**
	 * Reads the same keys onSaveInstanceState writes; a missing location-fix key leaves the field
	 * null, meaning no pending fix.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		swipeLeftCallback =  savedInstanceState.getString("survey.onSwipeLeftCallback");
		swipeRightCallback =  savedInstanceState.getString("survey.onSwipeRightCallback");
		volumeKeyCallback =  savedInstanceState.getString("survey.onVolumeKeyCallback");
		datePickerCallback = savedInstanceState.getString("survey.datePickerCallback");
		timePickerCallback = savedInstanceState.getString("survey.timePickerCallback");
		backButtonCallback = savedInstanceState.getString("survey.backButtonPressedCallBack");
		orientationCallback = savedInstanceState.getString("survey.orientationChangeCallback");
		textBoxCallback = savedInstanceState.getString("survey.textBoxCallback");
		scanBarCodeCallback = savedInstanceState.getString("survey.scanBarCodeCallback");
		if (savedInstanceState.containsKey("survey.getLocationFixCallback")) {
			locationFixCallback = savedInstanceState.getInt("survey.getLocationFixCallback"); 
		}

		mediaCaptureHandler.restoreState(savedInstanceState);

		Log.i(TAG,"SURVEY ACTIVITY LIVE: onRestoreInstanceState!");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters: active time restarts, the heartbeat stops, the sensor listener is registered
	 * when session recording is on, and a wake lock is taken if none is held.
	 */
	@Override
	protected void onResume() {
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onResume!");
		inBackground = false;
		survey.activeTimeStart();
		surveyStopped = false;
		if ( MobiAuditApplication.sessionRecordingEnabled)
			evaluateScript("surveyRecordPushAlertDismissed();");
		MobiAuditApplication.currentSurveyActivity = null;
		
		stopHeartBeatService();
		super.onResume();
		if ( MobiAuditApplication.sessionRecordingEnabled )
			sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);

		if ( wakeLock == null ) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A screen-dim wake lock keeps the display on, dimmed, while the survey is in the
			// foreground; onPause releases it.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE LOCK!");

			if ( wakeLock != null )
				wakeLock.acquire();
		}
		
		if ( audioRecorder != null  ) {
			try{
				audioRecorder.resume();
			}
			catch(Exception e){
				e.printStackTrace();
			}			
        }

		returningFromActivity = false;
	}
	
	/**
	 * Hides the soft keyboard using the WebView's window token.
	 */
	public void hideKeyboard(){
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Pending callbacks are saved so that a recreated instance can still deliver picker, scan and
	 * comment results to the page.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("survey.onVolumeKeyCallback", volumeKeyCallback);
		outState.putString("survey.onSwipeLeftCallback", swipeLeftCallback);
		outState.putString("survey.onSwipeRightCallback", swipeRightCallback);
		outState.putString("survey.datePickerCallback", datePickerCallback);
		outState.putString("survey.timePickerCallback", timePickerCallback);
		outState.putString("survey.backButtonPressedCallBack", backButtonCallback);
		outState.putString("survey.orientationChangeCallback", orientationCallback);
		outState.putString("survey.textBoxCallback", textBoxCallback);
		outState.putString("survey.scanBarCodeCallback", scanBarCodeCallback);
		if (locationFixCallback != null) {
			outState.putInt("survey.getLocationFixCallback", locationFixCallback); 
		}
		mediaCaptureHandler.saveState(outState);
		
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onSaveInstanceState!");
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	private float[] rotationMatrix = new float[9];
	
	@Override
	@SuppressLint("NewApi")
	public void onSensorChanged(SensorEvent event) {
			if (  Build.VERSION.SDK_INT > 9 ) {
				try {
					long time = System.currentTimeMillis();
					if ( time - lastSensorTime < 100 )
						return;
					lastSensorTime = time;
					switch (event.sensor.getType()) {
					case Sensor.TYPE_ROTATION_VECTOR:
						if (  Build.VERSION.SDK_INT <= 8 ) {
							return;
						}
						SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
						MobiAuditJSStuff.AxisAngle a = jsBridge.toAxisAngle(rotationMatrix);
						if ( lastAxisAngle != null 
								&& approximatelyEqual(lastAxisAngle.x, a.x, 0.05) 
								&& approximatelyEqual(lastAxisAngle.y, a.y, 0.05) 
								&& approximatelyEqual(lastAxisAngle.z, a.z, 0.05) 
								&& approximatelyEqual(lastAxisAngle.angle, a.angle, 0.05) 	) {
							
						} else {
							lastAxisAngle = a;
							SessionLogger.logEvent("P", formatAxisAngle(a));
						}
						
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		
	}

	/**
	 * Four values to four decimals, slash-separated: x 0.1, y 0, z 0.99, angle 1.5708 gives
	 * "0.1000/0.0000/0.9900/1.5708".
	 */
	public String formatAxisAngle(MobiAuditJSStuff.AxisAngle a) {
		return String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f", a.x, a.y, a.z, a.angle);
	}

	/**
	 * Each start sets up high-accuracy updates every 3 s, at most one per second, and only after a
	 * move of 3 m, with this activity as listener.
	 */
	@Override
	protected void onStart() {

		MobiAuditApplication a = ((MobiAuditApplication) getApplication());

		LocationRequest lr = LocationRequest.create();
		lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		lr.setInterval(1000L * 3);
		lr.setFastestInterval(1000L * 1); //fastest interval 1 second
		lr.setSmallestDisplacement(3.0F);//dont move if less than 3 meters.

		a.geoBroker.setmLocationRequest(lr);
		a.geoBroker.setChangeListener(this);
		a.geoBroker.setInSurvey(true);
		a.geoBroker.start();

		super.onStart();
	}

	/**
	 * With the geofencing preference "on", the broker keeps running and the geofencing service
	 * starts; otherwise the broker stops.
	 */
	@Override
	protected void onStop() {
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onStop!");

		MobiAuditApplication a = ((MobiAuditApplication) getApplication());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String oo = prefs.getString("pref_oo_geofencing", this.getString(R.string.pref_oo_geofencing_default));
		if("on".equals(oo))
            startService(new Intent(this, GeoFencingService.class));
        else
		    a.geoBroker.stop();
		
		super.onStop();
	}

	/**
	 * Sends hour and minute to the pending callback once, then clears it.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if(timePickerCallback != null){
			evaluateScript(String.format(Locale.US,timePickerCallback,hourOfDay, minute));
			timePickerCallback = null;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Log.i(TAG,"SURVEY ACTIVITY LIVE: onTrimMemory!");
		super.onTrimMemory(level);
	}

	/**
	 * webView is non-null only after full setup in onCreate and is nulled here, so the teardown
	 * runs at most once. It does nothing at all after onDestroy.
	 */
	@Override
	public void finish() {
		if (destroyed){
			return;
		}

		if ( webView != null ) {

			try{
				if(surveyDatabase != null){
					surveyDatabase.close();
				}
			}
			catch(Exception e){

			}

			MobiAuditApplication a = ((MobiAuditApplication) getApplication());
			a.geoBroker.setWebView(null);
			a.geoBroker.setActivity(null);
			a.geoBroker.setChangeListener(null);

			if(jsBridge != null){
				jsBridge.manualDestroy();
			}

			SurveyActivity.liveInstance = null;
			surveyLive = false;
			
			mediaCaptureHandler.setSurveyActivity(null);
			audioCaptureHandler.setSurveyActivity(null);

			((ViewGroup)webView.getParent()).removeView(webView);
			webView.clearHistory();
			webView.clearCache(true);	
			jsBridge = null;
			webView.loadUrl("about:blank");
			webView.removeAllViews();
			webView.clearView();
			webView.freeMemory();
			webView.destroy();
			
			webView = null;
			super.finish();
		} else 
			super.finish();
	}

	/**
	 * Falls back to the older width and height getters when getSize is missing. A 1080×1920
	 * display returns 1920.
	 */
	@TargetApi(13)
	@SuppressWarnings("deprecation")
	public int getLongestScreenSide() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		int height;
		try {
			// New api of Android 
			display.getSize(size);
			width = size.x;
			height = size.y;
		} catch ( NoSuchMethodError e ) {
			//Old api
			width = display.getWidth();
			height = display.getHeight();
		}
		return Math.max(width, height);
	}

	/**
	 * Created lazily on top of getSurveyDatabase, so both share one database per activity.
	 */
	public DatasetRepository getSurveyRecordStore(){
		if(surveyRecordStore == null){
			surveyRecordStore= new DatasetRepository(getSurveyDatabase());
		}
		return surveyRecordStore;
	}

	/**
	 * Opened lazily for the current profileId; finish closes it.
	 */
	public RawDatasetDatabase getSurveyDatabase(){
		if(surveyDatabase == null){
			surveyDatabase = new RawDatasetDatabase(MobiAuditApplication.getAppContext(), profileId);
		}
		return surveyDatabase;
	}

	/**
	 * Reports 2 on success and 3 otherwise, with the best location as JSON or null. It then clears
	 * the pending id and restarts the timers requestLocationFix stopped.
	 */
	@Override
	public void locationFixDialogClosed(boolean success, Location bestLocation) {
		String json = bestLocation == null ? null : jsBridge.locationToJSON(bestLocation);
		
		jsBridge.executeOSMCallback(locationFixCallback, success ? 2 : 3, json);
		locationFixCallback = null;
		// Continue the survey.
		survey.totalTimeStart();
		if (!inBackground)
			survey.activeTimeStart();
	}

	/**
	 * WebView calls must run on the UI thread, so the script is posted there. Generation "3" pages
	 * fall back to the renderer's handler when no playComplete function exists.
	 */
	public void notifyPlaybackComplete(MediaPlayer mp) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String cmd;
				if ("3".equals(SurveyActivity.this.survey.getGenerationVersion())) {
					cmd = "javascript:if(typeof playComplete === 'function'){ playComplete(); } else { RM.OSM.Renderers.onPlaybackFinished(); }";
				} else {
					cmd = "javascript:playComplete();";
				}
				SurveyActivity.this.webView.loadUrl(cmd);
			}
		});
	}
	
	/**
	 * Calls become no-ops once finish has nulled webView. From API 19 evaluateJavascript is used;
	 * earlier versions load a javascript: URL.
	 */
	@SuppressLint("NewApi")
	public void evaluateScript(String code) {
		if (code == null || webView == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= 19) {
			webView.evaluateJavascript(code, null);
		} else {
			webView.loadUrl("javascript:" + code);
		}
	}
	
	/**
	 * Set, cancel and clear each send one result: onTimeSet sends the values, onCancel sends
	 * 999999 and the clear button sends 888888.
	 */
	public void showTimePicker(String callback, int hourOfDay, int minute){
		
		timePickerCallback = callback;
		
		TimePickerFragment timePicker = new TimePickerFragment();
		timePicker.setup(this, this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG, "Cleat!");
				if (timePickerCallback != null){
					evaluateScript(String.format(Locale.US,timePickerCallback,888888,0));
					timePickerCallback = null;
				} else if (datePickerCallback != null){
					evaluateScript(String.format(Locale.US,datePickerCallback,888888,0,0));
					datePickerCallback = null;
				}
				
			}
		}, hourOfDay, minute);
		
		timePicker.show(getSupportFragmentManager(), "timePicker");
			
	}
	
	/**
	 * As with the time picker, a date is sent through onDateSet, a cancel through onCancel as
	 * 999999, and a clear as 888888.
	 */
	public void showDatePicker(String callback, int year, int month, int day){
		
		datePickerCallback = callback;
		DatePickerFragment datePicker = new DatePickerFragment();
		datePicker.setup(this, this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG, "Cleat!");
				if (datePickerCallback != null){
					evaluateScript(String.format(Locale.US,datePickerCallback,888888,0,0));
					datePickerCallback = null;
				} else if (timePickerCallback != null){
					evaluateScript(String.format(Locale.US,timePickerCallback,888888,0));
					timePickerCallback = null;
				}
				
			}
		}, year, month, day);
		
		datePicker.show(getSupportFragmentManager(), "datePicker");
			
	}
	
	/**
	 * The chooser reports the user's pick through onClick, which reads the callbacks and question
	 * id back from it.
	 */
	public void showFileChooser(String successCallback, String failCallback, String questionId){
		mediaChooserDialog = new FileChooserDialog();
		mediaChooserDialog.configure(this, this, questionId, successCallback, failCallback);
		
		mediaChooserDialog.show(getSupportFragmentManager(), "FileChooser");
	}
	
	/**
	 * Sets result code 4466 but does not finish; a later closeSurveyWithResult would replace it
	 * with 14.
	 */
	public void setSurveyResult(String openSurveyId, String surveyParam, boolean runSync){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("open_survey_id", openSurveyId);
		resultIntent.putExtra("open_survey_profile_id", survey.getProfile().getId());
		resultIntent.putExtra("open_survey_param", surveyParam);
		resultIntent.putExtra("open_survey_run_sync", runSync);
		setResult(4466, resultIntent);
	}

	
	/**
	 * The result arrives in onActivityResult under request 8874.
	 */
	public void startBarcodeScan(String scanBarCodeCallback) {
		this.scanBarCodeCallback = scanBarCodeCallback;
		Intent i = new Intent(this, SimpleScannerActivity.class);
		startActivityForResult(i, 8874);
	}

	public void setAlertTitle(String title) {
		alertTitle = title;
	}
	
	public void setAlertButtonText(String text) {
		alertButtonText = text;
	}

    /**
     * Dialogs stack: each call pushes one on the UI thread, and each dismissProgressDialog pops
     * the most recent.
     */
    public void showLoadingDialog(final String message) {
        if(!destroyed) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog progress = ProgressDialogs.show(SurveyActivity.this, message);
                    progressDialogs.push(progress);
                }
            });
        }
    }

	public boolean isPracticeMode() {
		return practiceMode;
	}

	/**
	 * Used only inside runOnUiThread blocks, so pushes and pops happen on one thread.
	 */
	ArrayDeque<ProgressDialog> progressDialogs = new ArrayDeque<ProgressDialog>();
	
	/**
	 * Does nothing when no dialog is on the stack; errors from dismissing are logged and ignored.
	 */
	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(!progressDialogs.isEmpty()){
					ProgressDialog progress = progressDialogs.pop();
					try {
						progress.dismiss();
						progress.hide();
					}
					catch(Exception e){
					    e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * The value of the launch extra read in onCreate.
	 */
	public String getSurveyParam() {
		return surveyParam;
	}

}
