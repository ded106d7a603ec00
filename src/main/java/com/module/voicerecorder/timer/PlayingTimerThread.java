/*
 * A background thread that posts an empty message with a fixed what code to a Handler every
 * interval milliseconds until stopped.
 */
package com.module.voicerecorder.timer;

import android.os.Handler;

import com.module.voicerecorder.util.AppUtils;

public class PlayingTimerThread extends Thread {
	protected Handler handler = null;
	protected int interval = -1;
	protected int what = -1;
	protected volatile boolean stopped = false;
	protected boolean paused = false;
	
	public PlayingTimerThread(Handler handler, int interval, int what) {
		this.handler = handler;
		this.interval = interval;
		this.what = what;
	}
 
	public synchronized void stopThread() {
		this.stopped = true;
	}
	
	@Override
	public void run() {
		while(!stopped) {
			try {
				// The sleep comes before the send, so the first tick arrives one interval after
				// start; an interrupt ends the thread at once.
				Thread.sleep(interval);
			} catch (Exception e) {
				AppUtils.logError("[ThreadPlayingHandler][Exception] = " + e);
				return;
			}
			// stopped is only checked at the top of the loop, so a stop during the sleep can still
			// be followed by one last message.
			if(!this.paused) this.handler.sendEmptyMessage(this.what);
		}
	} 
}
