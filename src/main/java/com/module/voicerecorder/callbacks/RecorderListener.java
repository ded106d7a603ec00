package com.module.voicerecorder.callbacks;

/**
 * Recording events: state changes, sample buffers, errors, and a task's normal end (onTaskFinished
 * with 0 after a recording, 1 after monitoring).
 */
public interface RecorderListener {
	void onStateChanged(int state);
	void onAudioData(short[] samples, boolean active, long fileSize);
	void onError(int code);
	void onTaskFinished(int mode);
}
