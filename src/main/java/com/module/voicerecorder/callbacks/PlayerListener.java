/*
 * Callbacks through which playback reports its state, progress and selected file.
 */
package com.module.voicerecorder.callbacks;

public interface PlayerListener {
	void onPlayStateChanged(int state);
	void onPlaybackChanged(boolean isPlaying, int duration, int position);
	void onFileSelected(String name);
}
