package com.module.voicerecorder.callbacks;

/**
 * Recording events: state changes, sample buffers, errors and elapsed seconds.
 */
public interface RecorderListener {
	void onStateChanged(int state);
	void onAudioData(short[] samples, boolean active, long time);
	void onError(int code);
	void onTimeUpdate(int seconds);
}
