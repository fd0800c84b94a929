/*
 * onCreate reads every option from the intent, sets up the window and the VideoView, and registers
 * the prepared, completion and error listeners before setVideoPath, so that none of those events
 * is missed. Playback starts only in onPrepared. Each way of leaving goes through either
 * finishWithResult (completion, back) or finishWithError (no path, player error), and both put the
 * fields callback, canBeStopped and whatToDoInTheEnd into the result.
 */
package com.cylara.mobiaudit.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

/**
 * Plays the video at the extra "filePath" (a path or a URL) full screen, from "startTime" ms, with
 * the options the other extras give (showMediaController, mediaControllerAutoHide, shouldHaveFF,
 * canBeStopped, showInFullScreen, showInImmersiveMode, showLoading, whatToDoInTheEnd).
 * The result always carries the caller's "callback" and a "result": RESULT_OK with "completed" (the
 * video ended and whatToDoInTheEnd is "closeActivity") or "stopped" (back pressed), with
 * "currentPosition" in ms; RESULT_CANCELED with "error" and, from the player, the ints "error"
 * and "extra".
 */
public class VideoPlayerActivity extends Activity {
	private static final String TAG = VideoPlayerActivity.class.getName();

	private VideoView videoView;
	/**
	 * Returned unchanged in every result, so the caller can tell which request the result answers.
	 */
	private String callback;
	private boolean canBeStopped;
	private String whatToDoInTheEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent starter = getIntent();
		String filePath = starter.getStringExtra("filePath");
		final int startTime = starter.getIntExtra("startTime", 0);
		boolean showMediaController = starter.getBooleanExtra("showMediaController", true);
		final boolean mediaControllerAutoHide = starter.getBooleanExtra("mediaControllerAutoHide", true);
		boolean shouldHaveFF = starter.getBooleanExtra("shouldHaveFF", true);
		boolean showLoading = starter.getBooleanExtra("showLoading", true);
		canBeStopped = starter.getBooleanExtra("canBeStopped", true);
		callback = starter.getStringExtra("callback");
		whatToDoInTheEnd = starter.getStringExtra("whatToDoInTheEnd");
		// With no value given, the activity closes when the video ends.
		if (whatToDoInTheEnd == null) {
			whatToDoInTheEnd = "closeActivity";
		}

		if (starter.getBooleanExtra("showInFullScreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Sticky immersive mode exists only from API 19; older devices keep the plain fullscreen
		// flag.
		if (starter.getBooleanExtra("showInImmersiveMode", true) && Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		setContentView(R.layout.video_player);
		videoView = (VideoView) findViewById(R.id.videoView);
		final View loading = findViewById(R.id.videoLoading);
		loading.setVisibility(showLoading ? View.VISIBLE : View.GONE);

		// Checked after setContentView but before any player setup; the result then carries error
		// 0 and extra 0.
		if (filePath == null || filePath.isEmpty()) {
			Log.e(TAG, "no filePath");
			finishWithError(0, 0);
			return;
		}

		// The second argument decides whether the controller shows fast-forward and rewind
		// buttons.
		final MediaController mediaController = showMediaController ? new MediaController(this, shouldHaveFF) : null;
		if (mediaController != null) {
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loading.setVisibility(View.GONE);
				// Seeks once the player is prepared and before start, so playback begins at
				// startTime; 0 or less plays from the beginning.
				if (startTime > 0) {
					videoView.seekTo(startTime);
				}
				videoView.start();
				if (mediaController != null && !mediaControllerAutoHide) {
					// show(0) keeps the controller on screen until it is hidden explicitly.
					mediaController.show(0);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Any other value leaves the activity open on the last frame, with no result set.
				if ("closeActivity".equals(whatToDoInTheEnd)) {
					finishWithResult("completed");
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "playback error " + what + " " + extra);
				finishWithError(what, extra);
				// Returning true marks the error as handled, so the MediaPlayer does not go on to
				// call the completion listener.
				return true;
			}
		});
		videoView.setVideoPath(filePath);
	}

	@Override
	public void onBackPressed() {
		// When stopping is not allowed, back is swallowed and the activity stays open.
		if (canBeStopped) {
			finishWithResult("stopped");
		}
	}

	private void finishWithResult(String result) {
		Intent data = new Intent();
		data.putExtra("callback", callback);
		data.putExtra("result", result);
		// The position is read before stopPlayback, which would otherwise discard it.
		data.putExtra("currentPosition", videoView.getCurrentPosition());
		videoView.stopPlayback();
		setResult(RESULT_OK, data);
		finish();
	}

	private void finishWithError(int what, int extra) {
		Intent data = new Intent();
		data.putExtra("callback", callback);
		data.putExtra("result", "error");
		data.putExtra("error", what);
		data.putExtra("extra", extra);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
