/*
 * Plays the path given to setSource through a MediaPlayer that each play() creates anew; release()
 * frees the current one, so call it before the next play. Set the completion listener before
 * play() for it to take effect.
 */
package com.cylara.mobiaudit.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one audio file at a time; release() frees the player that play() created, if any.
 */
public class AudioPlayer {

	/**
	 * Static, so setSource on any instance changes what every instance plays.
	 */
	private static String source = null;
	private MediaPlayer player = null;
	private MediaPlayer.OnCompletionListener completionListener;
	
	public void play() {
		player = new MediaPlayer();
		try {
			player.setDataSource(source);
			player.prepare();
			player.setOnCompletionListener(completionListener);
			player.start();
		} catch (IOException e) {
			Log.e("AudioPlayer", "prepare() failed");
		}
	}
	
	public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}
	
	public void setSource(String path) {
		source = path;
	}
	
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
