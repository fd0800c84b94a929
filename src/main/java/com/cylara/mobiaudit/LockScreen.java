/*
 * Lock screen for the first active profile, shown over the app until the user unlocks, changes
 * user or stops tracking. If the profile is not locked, unlocking compares the typed password with
 * the stored one and locks the profile after ten misses. If it is locked, unlocking asks the
 * server for the inbox with the typed password, and on success replaces the profile and re-points
 * the cached inbox surveys to the new copy. Changing user goes through one or two confirmation
 * dialogs, told apart by ConfirmDialogFragment's static current tag, then a manifest fetch to
 * prove the server is reachable, and then removes the profile. Outcomes go back as result codes:
 * 12 unlocked, 14 user changed, 15 tracking stopped.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.ProgressDialogs;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.LogWriter;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SessionPrefs;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.ServerApi;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;
import com.cylara.mobiaudit.userguides.UserGuideDialog;
import com.cylara.mobiaudit.util.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as the one listener for all three confirmation dialogs; onClick chooses what to do from the
 * static current tag alone and does not look at which.
 */
@SuppressLint("NewApi")
public class LockScreen extends BaseActivity implements DialogInterface.OnClickListener {

	/**
	 * First entry of ProfileManager's active profiles, set in onCreate; when there is none the
	 * screen finishes at once and this stays null.
	 */
	private Profile profile;

	/**
	 * Counts wrong local passwords for this activity instance only; it is not saved, so a
	 * recreated screen starts again at zero.
	 */
	private int failedAttempts;

	private EditText passwordField;

	/**
	 * Boolean intent extra; when true, onCreate disables the change-user button and shows a
	 * warning, and onChangeUserClicked adds a first confirmation step.
	 */
	static final String EXTRA_KEY_IN_SURVEY = "EXTRA_KEY_IN_SURVEY";

	/**
	 * Used for every failure on this screen; ex may be null, and server errors pass
	 * HttpFetcher.lastException so the dialog can carry the cause.
	 */
	private void showErrorDialog(String message, Exception ex) {
		MessageDialog messageDialog = MessageDialog.newInstance();
		messageDialog.setTitle(translate("R.string.title_error"));
		messageDialog.setMessage(message);
		messageDialog.setException(ex);
		messageDialog.setButtonText(translate("R.string.button_ok"));
		// An answer that comes after the state is saved shows when the screen is back.
		getSupportFragmentManager().beginTransaction().add(messageDialog, "message_error").commitAllowingStateLoss();
	}

	/**
	 * Not cancelable, so only dismissLoadingDialog, which finds it by the same DIALOG_LOADING tag,
	 * removes it.
	 */
	private void showLoadingDialog(String message) {
		ProgressDialogs dialog = new ProgressDialogs();
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
	}

	private void showErrorMessage(String message) {
		showErrorDialog(message, null);
	}

	private void applyLabels() {
		((EditText) findViewById(R.id.username))
				.setHint(translate("R.string.hint_username"));
		((EditText) findViewById(R.id.password))
				.setHint(translate("R.string.hint_password"));
		((Button) findViewById(R.id.buttonChangeUser))
				.setText(translate("R.string.label_unlock_change_user"));
		((Button) findViewById(R.id.buttonUnlock))
				.setText(translate("R.string.label_unlock_unlock"));
	}

	/**
	 * The container shows only for a locked profile; FAILED_ATTEMPTS gets its own text and any
	 * other reason gets the authentication text.
	 */
	private void updateLockMessage() {
		TextView errorMessage = (TextView) findViewById(R.id.error_message);
		View errorContainer = findViewById(R.id.error_message_container);
		if (profile.isLocked()) {
			errorContainer.setVisibility(View.VISIBLE);
			if (profile.getLockReason() == Profile.LockReason.FAILED_ATTEMPTS) {
				errorMessage
						.setText(translate("R.string.profile_locked_failed_attempts"));
			} else {
				errorMessage.setText(translate("R.string.profile_locked_auth"));
			}
		} else {
			errorContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Reached only for a locked profile: the typed password is checked by the server, since the
	 * stored one can no longer unlock it.
	 */
	private void syncAndUnlock() {

		showLoadingDialog(translate("R.string.message_loading"));

		// Read on the UI thread before the task starts, because the background thread must not
		// touch the view.
		final String password = passwordField.getText().toString();

		AsyncTask<Void, Void, String> connectTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(final Void... params) {
				String username = profile.getUsername();
				String url = profile.getUrl();
				// A throwaway profile carries the typed password, so the stored profile stays
				// unchanged unless the server accepts it.
				return ServerApi.getInbox(new Profile(username, password, url));
			}

			protected void onPostExecute(String result) {

				dismissLoadingDialog();
				// A null body means no usable response, which is reported as a connection problem
				// together with the last fetch exception.
				if (result == null) {
					showErrorDialog(translate("R.string.sync_unable_to_connect_to_server")
							+ " " + translate("R.string.sync_try_again"), HttpFetcher.lastException);
				} else if (result.indexOf("authenticationFailure") > -1) {
					showErrorMessage(translate("R.string.sync_wrong_password"));
				} else {
					try {
						Gson gson = new GsonBuilder().create();
						Inbox freshInbox = gson.fromJson(result, Inbox.class);
						// A body without inbox details throws here and lands in the catch below as
						// a failed sync.
						String inboxLanguage = freshInbox.getInboxDetails().language;

						// Stored even when null, so a reply without a language also clears an
						// earlier override.
						SessionPrefs.getInstance().setLanguageOverride(
								inboxLanguage);
						// A language in the inbox details is the sign that the reply was a real
						// inbox; without it the unlock fails as a connection problem.
						if (inboxLanguage != null) {

							ProfileManager profileManager = ProfileManager
									.getInstance();
							Profile freshProfile = new Profile(
									LockScreen.this.profile.getUsername(),
									password, LockScreen.this.profile.getUrl(),
									true);
							// The new profile keeps the old id and geo tracking database password,
							// so replaceProfile swaps it in under the same id.
							freshProfile.setId(LockScreen.this.profile.getId());
							freshProfile.setGeoTrackingDBPassword(LockScreen.this.profile
									.getGeoTrackingDBPassword());

							profileManager.replaceProfile(
									LockScreen.this.profile.getId(),
									freshProfile);
							SyncManager mgr = SyncManager.getInstance();
							// Drops whatever sync work was queued before the profile was replaced.
							mgr.pendingQueue.clear();
							InboxManager freshInboxManager = InboxManager
									.getInstance();
							Inbox recentInbox = freshInboxManager
									.getInbox(freshProfile.getId());
							// Surveys in the cached inbox still point to the old profile object;
							// each one is re-pointed so later work uses the new password.
							if (recentInbox != null) {
								ArrayList<Survey> surveys = recentInbox
										.getSurveys();
								if (surveys != null) {
									int size = surveys.size();
									for (int i = 0; i < size; i++) {
										Survey s = surveys.get(i);
										s.setProfile(freshProfile);
									}
								}
							}

							finishUnlocked();
						} else {
							showErrorDialog(translate("R.string.sync_unable_to_connect_to_server")
									+ " " + translate("R.string.sync_try_again"), HttpFetcher.lastException);
						}
					} catch (Exception e) {
						showErrorDialog(translate("R.string.sync_sync_faild") + " "
								+ translate("R.string.sync_try_again"), e);
					}
				}
				super.onPostExecute(result);
			}
		};

		// From API 11 on, the thread pool lets this task run beside other AsyncTasks instead of
		// waiting behind them in the serial queue.
		if (android.os.Build.VERSION.SDK_INT >= 11)
			connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			connectTask.execute();
	}

	/**
	 * Does nothing when no loading dialog is found; allowing state loss lets onPostExecute and
	 * onResume call it at any point in the lifecycle.
	 */
	private void dismissLoadingDialog() {
		ProgressDialogs dialog = (ProgressDialogs) getSupportFragmentManager()
				.findFragmentByTag("DIALOG_LOADING");
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Exact, case-sensitive match against the stored password; on success the screen closes
	 * without any server call.
	 */
	private void checkPassword() {
		if (passwordField.getText().toString()
				.equals(profile.getPassword())) {
			finishUnlocked();
		} else {
			Toast.makeText(this, translate("R.string.message_unlock_wrong_password"),
					Toast.LENGTH_SHORT).show();
			passwordField.setText("");
			failedAttempts++;
			// The tenth wrong entry raises the count to 10, which is above 9, so the profile is
			// locked, saved and the message shown; from then on onUnlock goes to syncAndUnlock.
			if (failedAttempts > 9) {
				profile.setLocked(true);
				profile.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
				ProfileManager.getInstance().save();
				updateLockMessage();
			}
		}
	}

	/**
	 * Clears a stopped geo tracking flag so tracking may start again after unlocking; profile is
	 * null when onCreate found no active profile.
	 */
	private void finishUnlocked() {

		if (null != profile && profile.isGeoTrackingIsStoped()) {
			profile.setGeoTrackingIsStoped(false);
			ProfileManager.getInstance().save();
		}

		// Result 12 tells the caller the screen was unlocked.
		setResult(12);
		finish();

	}

	private static final String DIALOG_CONFIRM_CHANGE_USER = "CONFIRM CHANGE USER";

	private static final String DIALOG_CONFIRM_IN_SURVEY = "DIALOG CONFIRM IN SURVEY";

	private static final String DIALOG_CONFIRM_AUTH_ERROR_CHANGE_USER = "CONFIRM_AUTH_ERROR_CHANGE_USER";

	/**
	 * The tag is set before the dialog shows and the listener right after, so onClick can tell
	 * this dialog from the other two.
	 */
	private void confirmChangeUser() {
		ConfirmDialogFragment.setCurrentTag(DIALOG_CONFIRM_CHANGE_USER);
		ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance();
		confirm.setTitle(translate("R.string.title_warning"));
		confirm.setMessage(translate("R.string.message_unlock_confirm_change_user"));
		confirm.setNegativeText(translate("R.string.button_cancel"));
		confirm.setPositiveText(translate("R.string.button_ok"));
		confirm.show(getSupportFragmentManager(), DIALOG_CONFIRM_CHANGE_USER);
		ConfirmDialogFragment.setListener(LockScreen.this);
	}

	private void confirmAuthErrorChangeUser() {
		ConfirmDialogFragment.setCurrentTag(DIALOG_CONFIRM_AUTH_ERROR_CHANGE_USER);
		ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance();
		confirm.setTitle(translate("R.string.title_warning"));
		confirm.setMessage(translate("ma_message_change_user_auth_error"));
		confirm.setNegativeText(translate("string_no"));
		confirm.setPositiveText(translate("string_yes"));
		confirm.show(getSupportFragmentManager(), DIALOG_CONFIRM_AUTH_ERROR_CHANGE_USER);
		ConfirmDialogFragment.setListener(LockScreen.this);
	}

	/**
	 * Clears the language override, removes the profile and returns result 14; it checks nothing
	 * itself, so callers first confirm with the user and the server.
	 */
	private void changeUser() {
		SessionPrefs.getInstance().setLanguageOverride(null);
		ProfileManager.getInstance().removeProfile(profile.getId());
		setResult(14);
		finish();
	}

	/**
	 * Fetches the skips manifest from AppSettings.appServerUrl with retries, and changes user only
	 * when the reply looks like that manifest.
	 */
	private void checkManifestAndChangeUser() {

		showLoadingDialog(translate("R.string.message_loading"));

		AsyncTask<Void, Void, String> connectTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(final Void... params) {

				HttpFetcher connector = new HttpFetcher();

				connector
						.setUrl(AppSettings.appServerUrl + "/mobile/SkipsAndTriggers2Execute_manifest.js");

				return connector.getStringWithRetry();
			}

			protected void onPostExecute(String result) {
				dismissLoadingDialog();
				// the server is reachable only if it returned the manifest JSON
				boolean loginSuccessful = false;
				if (result != null) {
					// The whole body must match: an opening brace, optional whitespace, then
					// "manifest": and anything after it. For example {\n "manifest": [...] passes,
					// while an HTML error page fails.
					loginSuccessful = result
							.matches("\\{[\\n\\r\\s]*?\\\"manifest\\\":[\\S\\s\\r\\n]*");
				}
				if (loginSuccessful) {
					changeUser();
				} else {
					showErrorDialog(
							translate("R.string.message_unlock_change_user_no_internet"),
							HttpFetcher.lastException);
				}
				super.onPostExecute(result);
			}
		};

		if (Build.VERSION.SDK_INT >= 11)
			connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			connectTask.execute();
	}

	/**
	 * Lists are scanned until the first one holding an authentication error; such an error offers
	 * a change of user, and otherwise every error is shown in one dialog.
	 */
	public void showSyncResults(HashMap<String, ArrayList<SyncError>> results) {
		dismissLoadingDialog();
		Iterator<ArrayList<SyncError>> eIt = results.values().iterator();
		boolean authErrorFound = false;
		while (eIt.hasNext() && !authErrorFound) {
			ArrayList<SyncError> eList = eIt.next();
			authErrorFound = checkForAuthenticationError(eList);
		}
		if (authErrorFound) {
			confirmAuthErrorChangeUser();
		} else {
			ErrorDialogFragment dialog = ErrorDialogFragment.create(results,
					translate("R.string.sync_errors"));
			dialog.show(getSupportFragmentManager(), "ErrorsDialog");
		}
	}

	/**
	 * Only an exception whose message is exactly ERROR_AUTHENTIVATION_FAILURE counts; errors
	 * without an exception are skipped.
	 */
	private boolean checkForAuthenticationError(ArrayList<SyncError> errList) {
		Iterator<SyncError> it = errList.iterator();
		while (it.hasNext()) {
			SyncError err = it.next();
			Exception ex = err.getException();
			if (ex != null
					&& "ERROR_AUTHENTIVATION_FAILURE".equals(ex.getMessage())) {
				return true;
			}
		}
		return false;
	}
	
	public void showAbout() {
		UserGuideDialog fragment = UserGuideDialog.newInstance();
		fragment.show(getSupportFragmentManager(), "dialog");
	}


	/**
	 * The unlock button and the keyboard's Enter or Done both land here.
	 */
	protected void onUnlockClicked() {
		onUnlock();
	}

	protected void onUnlock() {
		if (profile.isLocked()) {
			syncAndUnlock();
		} else {
			checkPassword();
		}
	}

	protected void onChangeUserClicked() {

		// Inside a survey the user first confirms leaving it, and only then sees the normal
		// change-user confirmation.
		boolean inSurvey = getIntent().getBooleanExtra(EXTRA_KEY_IN_SURVEY,
				false);
		if (inSurvey) {
			ConfirmDialogFragment.setCurrentTag(DIALOG_CONFIRM_IN_SURVEY);
			ConfirmDialogFragment confirm = ConfirmDialogFragment
					.newInstance();
			confirm.setTitle(translate("R.string.title_warning"));
			confirm.setMessage(translate("R.string.message_unlcok_userchange_insurvey"));
			confirm.setNegativeText(translate("R.string.button_cancel"));
			confirm.setPositiveText(translate("R.string.button_ok"));
			confirm.show(getSupportFragmentManager(), DIALOG_CONFIRM_IN_SURVEY);
			ConfirmDialogFragment.setListener(LockScreen.this);
		} else {
			confirmChangeUser();
		}
	}

	/**
	 * Steps through the flow: the in-survey dialog leads to the change-user dialog, and both the
	 * change-user and the auth-error dialogs lead to the manifest check.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DIALOG_CONFIRM_IN_SURVEY.equals(ConfirmDialogFragment
				.getCurrentTag())) {
			confirmChangeUser();
		} else if (DIALOG_CONFIRM_CHANGE_USER.equals(ConfirmDialogFragment
				.getCurrentTag())) {
			checkManifestAndChangeUser();
		} else if (DIALOG_CONFIRM_AUTH_ERROR_CHANGE_USER
				.equals(ConfirmDialogFragment.getCurrentTag())) {
			checkManifestAndChangeUser();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before getToolbar, since BaseActivity.setContentView is what finds and
		// installs the toolbar.
		setContentView(R.layout.lockscreen_layout);

		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setLogo(R.drawable.toolbar_icon);

		applyLabels();
		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);
		((Button) findViewById(R.id.buttonUnlock))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUnlockClicked();
					}
				});
		passwordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Fires on an Enter key press or the IME Done action; returning false
						// leaves the key to the default handling too.
						if (((event != null)
								&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
									.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| (actionId == EditorInfo.IME_ACTION_DONE)) {
							onUnlockClicked();
						}
						return false;
					}
				});

		ProfileManager pm = ProfileManager.getInstance();
		ArrayList<Profile> activeProfiles = pm.getActiveProfiles();
		int sitems = activeProfiles != null ? activeProfiles.size() : 0;
		// Only the first active profile can be unlocked here; with none, the screen closes as
		// unlocked.
		if (sitems >= 1) {
			profile = activeProfiles.get(0);
			((EditText) findViewById(R.id.username)).setText(profile
					.getUsername());
			updateLockMessage();

			Button changeUserButton = (Button) findViewById(R.id.buttonChangeUser);
			changeUserButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onChangeUserClicked();
				}
			});

			boolean inSurvey = getIntent().getBooleanExtra(EXTRA_KEY_IN_SURVEY,
					false);
			if (inSurvey) {
				changeUserButton.setEnabled(false);
				TextView warning = (TextView) findViewById(R.id.inSurveyWarning);
				warning.setText(translate("message_lockscreen_insurvey"));
				warning.setVisibility(View.VISIBLE);
			}
		} else {
			finishUnlocked();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lockscreen, menu);
		menu.findItem(R.id.menu_about).setTitle(translate("R.string.menu_about"));
		menu.findItem(R.id.menu_stop_tracking).setTitle(translate("R.string.menu_stop_tracking"));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_about:
			showAbout();
			break;
		
		// Stops the tracking service, returns result 15 and logs the exit before closing.
		case R.id.menu_stop_tracking:
			GeoTrackingService.stop();
			setResult(15);
			LogWriter.appendLog("STOP TRACK", "Exit/Stop Tracking click - Lock Screen");
			finish();
			break;

		default:
            break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		// While paused the screen leaves SyncManager, so sync results are not sent to it when it
		// is not showing.
		SyncManager syncManager = SyncManager.getInstance();
		syncManager.setLockScreen(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The confirmation listener is static, so it is registered again in case another screen
		// replaced it; any loading dialog still showing is also removed.
		ConfirmDialogFragment.setListener(LockScreen.this);
		dismissLoadingDialog();
		// Sync errors (an authentication failure above all) come to this screen while it shows.
		SyncManager.getInstance().setLockScreen(this);
		super.onResume();
	}

	/**
	 * Public path to a change of user: it removes the loading dialog first, then removes the
	 * profile and returns result 14.
	 */
	public void finishAfterChangeUser() {
		dismissLoadingDialog();
		changeUser();
		
	}
}
