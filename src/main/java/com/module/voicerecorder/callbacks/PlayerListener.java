package com.module.voicerecorder.callbacks;

/**
 * Playback events sent to the screen that shows the player.
 */
public interface PlayerListener {
	void onPosition(int imageViewID);
	void onPlaybackChanged(boolean isPlaying, int position, int total);
	void onFileSelected(String path);
}
