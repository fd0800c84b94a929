/*
 * Records microphone audio to a file, lets the user play it back, and returns the chronometer's
 * elapsed text to the caller when done. One int state decides what each of the three buttons does.
 * The static filePath links recording and playback. onClick and onCompletion move the state, and
 * onBackPressed and onDestroy release both media objects.
 */
package com.cylara.mobiaudit.audio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.survey.AudioAttachmentHelper;

import java.io.File;
import java.io.IOException;

public class AudioHandler extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	/**
	 * Static, so every instance sees the last path set. It starts as a default under external
	 * storage and is replaced on each record tap.
	 */
	private static String filePath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private ImageButton startButton = null;
	private ImageButton previewButton = null;
	private ImageButton doneButton = null;
	private Chronometer timer;

	/**
	 * 1 means launched with nothing recorded, 2 recording, 3 stopped with a recording, 4
	 * previewing. It is set to 1 in onCreate and changed only in onClick and onCompletion.
	 */
	private int state;

	public AudioHandler() {
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		filePath += "/audiorecordtest.mp4";
	}

	private String localize(String token) {
		return StringManager.getInstance().getString(token);
	}
	
	/**
	 * Builds a fresh player over filePath on every call. If prepare fails, it only logs and player
	 * stays non-null, so stopPlayback can still release it.
	 */
	private void startPlayback() {
		player = new MediaPlayer();
		try {
			player.setDataSource(filePath);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("AudioRecord", "prepare() failed");
		}
	}
	
	/**
	 * Nulling the field makes repeated calls no-ops, since onBackPressed and onDestroy may both
	 * reach here.
	 */
	private void stopPlayback() {
		if(player != null) {
			player.release();
    		player = null;
		}
	}

	/**
	 * Returns true only once audio capture has started. On either failure the recorder is released
	 * and nulled, so a later stopRecording does nothing.
	 */
	private boolean startRecording() {
    	recorder = new MediaRecorder();
    	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    	recorder.setOutputFile(filePath);
    	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    	// Sampling rate in hertz and encoder bit rate in bits per second for the AAC stream.
    	recorder.setAudioSamplingRate(24000);
    	recorder.setAudioEncodingBitRate(36864);
    
		   try {
		    	recorder.prepare();
		    } catch (IOException e) {
		        Log.e("AudioRecord", "prepare() failed");
		        recorder.release();
		        recorder = null;
		        return false;
		    }

		    try{
		    	recorder.start();
		    	return true;
		    } catch (Exception e) {
		    	recorder.release();
		    	recorder = null;
		    	Toast.makeText(getApplicationContext(), 
		    			localize("R.string.audio_handler_already_used"),
		    			Toast.LENGTH_SHORT
		    			).show();
		    	return false;
		    }
	}
	
	private void stopRecording() {
		if(recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any audio was captured: the file is not a valid recording
				new File(filePath).delete();
			}
			// Release runs even when stop threw, so the native recorder is always freed.
			recorder.release();
			recorder = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopPlayback();
		stopRecording();
	}
	
	@Override
	public void onClick(View b) {
		switch(b.getId()) {
		case R.id.audioStart:
			Log.i("AudioRecord", "User tapped start button");
			switch(state) {
			// No break: a running preview is released, then control falls into the record branch.
			case 4: // playing
				stopPlayback();
			case 1: // just launched view
			case 3: // stop pressed
				String fileUri = this.getIntent().getStringExtra("fileURI");
				if(fileUri != null) {
					filePath = fileUri.replace("file://", "");
				} else {
					filePath = AudioAttachmentHelper.getOutputUri(9).toString().replace("file://", "");
				}
				// On failure the state and timer are left as they were, so a second tap simply
				// retries.
				if(startRecording()) {
					state = 2;
					// Setting the base to now makes the chronometer count from 00:00 for this
					// recording.
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
				}
				Log.i("AudioRecord", filePath);
				break;
			case 2: // recording
				startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
				state = 3;
				timer.stop();
				stopRecording();
				break;
			}
			break;
		case R.id.audioPreview:
			// Preview only toggles between states 3 and 4; in states 1 and 2 it just shows a
			// toast.
			switch(state) {
			case 1:
				Toast.makeText(getApplicationContext(),
						localize("R.string.audio_handler_record_first"),
						Toast.LENGTH_SHORT
						).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						localize("R.string.audio_handler_already_recording"),
						Toast.LENGTH_SHORT
						).show();
				break;
			case 3:
				previewButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
				startPlayback();
				state = 4;
				break;
			case 4:
				previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
				stopPlayback();
				state = 3;
				break;
			}
			break;
		case R.id.audioDone: 
			Log.i("AudioRecord", "User tapped done button");
			// Stopping first freezes the shown text, so the length extra matches what the user
			// sees, for example 00:42.
			timer.stop();
			Intent result = new Intent();
			switch(state) {
			case 1: // just launched view
				// With nothing recorded, the caller gets RESULT_CANCELED and no length extra.
				setResult(Activity.RESULT_CANCELED, result);
				finish();
				break;
			case 4: // playing
				stopPlayback();
				result.putExtra("length", timer.getText());
				setResult(Activity.RESULT_OK, result);
				finish();
				break;
			case 2: // recording
				// Finalizes the file, then falls through to return the length like state 3.
				stopRecording();
			case 3: // stopped recording
				result.putExtra("length", timer.getText());
				setResult(Activity.RESULT_OK, result);
				finish();
				break;
			}
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Natural end of playback restores the play icon and state 3, so the next preview tap
		// plays again.
		previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
		stopPlayback();
		state = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.audio_recorder);
		startButton = (ImageButton)findViewById(R.id.audioStart);
		startButton.setOnClickListener(this);
		doneButton = (ImageButton)findViewById(R.id.audioDone);
		doneButton.setOnClickListener(this);
		previewButton = (ImageButton)findViewById(R.id.audioPreview);
		previewButton.setOnClickListener(this);

		state = 1;
		timer = (Chronometer) findViewById(R.id.audioChrono);
		Log.i("AudioRecord", "Initialization Finished");
	}



	@Override
	public void onPause() {
		super.onPause();
		Log.i("AudioRecord", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("AudioRecord", "onStop");
	}

	@Override
	public void onDestroy() {
		// Both are released before super.onDestroy so neither the microphone nor the file stays
		// held.
		stopPlayback();
		stopRecording();
		super.onDestroy();
	}
}
