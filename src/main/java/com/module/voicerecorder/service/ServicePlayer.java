/*
 * Bound Android service that plays a list of recordings one at a time through a single reused
 * MediaPlayer. playAt resets the player and prepares it asynchronously. The prepared listener then
 * requests audio focus, starts playback and starts a ticker thread whose messages PlayerHandler
 * turns into position updates for the PlayerListener. Completion, release and audio-focus loss
 * stop or pause playback. When the foreground flag is set, each of these refreshes the ongoing
 * notification. Clients drive it directly through LocalBinder, and notification buttons drive it
 * through action intents handled in onStartCommand.
 */
package com.module.voicerecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.module.voicerecorder.activity.FileListActivity;
import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.callbacks.PlayerListener;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.timer.PlayingTimerThread;
import com.module.voicerecorder.util.AppContextProvider;
import com.module.voicerecorder.util.AppUtils;
import com.module.voicerecorder.util.FileNameUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.erin.voicerecorder.R;

/**
 * Bound playlist player. It reports to PlayerListener through onPlayStateChanged codes: 2000
 * started, 2001 paused, 2002 ended. Progress ticks arrive as handler message 400.
 */
public class ServicePlayer extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Null until the first playAt, and null again after completion or release, so every accessor
     * checks it first.
     */
    private MediaPlayer mediaPlayer;
    private ArrayList<RecordingData> playlist = null;
    private PlayingTimerThread progressTicker = null;
    private PlayerHandler handler = null;
    /**
     * setCurrentIndex does not range-check. getCurrentRecording returns null and
     * playNext/playPrevious clamp when it is past the end.
     */
    private int currentIndex = 0;
    /**
     * Applied only inside playAt, on API 23 and later.
     */
    private float speed = 1.f;
    /**
     * Set only by updateNotification. The listeners refresh the notification only while it is
     * true.
     */
    private boolean foreground = false;
    private final IBinder binder = new LocalBinder();
    private PlayerListener callback;
    private AudioManager audioManager;
    /**
     * A non-positive duration skips everything here, so nothing starts and no callback fires. The
     * listener is told 2000 before audio focus is requested.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

	@Override
	public void onPrepared(MediaPlayer player) {
		int duration = player.getDuration();
		if (duration > 0) {
			if (callback != null) {
				callback.onPlaybackChanged(true, duration, 0);
				// 2000: playback started
				callback.onPlayStateChanged(2000);
			}
			int result = audioManager.requestAudioFocus(ServicePlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				player.start();
			}
			// The ticker is created once per player lifetime. If playAt switches tracks while it
			// runs, the existing ticker keeps going.
			if (progressTicker == null) {
				// shorter tick interval for recordings under one minute
				int delay = (duration < 60000 ? 500 : 1000);
				// 400: progress tick message
				progressTicker = new PlayingTimerThread(handler, delay, 400);
				progressTicker.start();
			}
			if (foreground) {
				updateNotification(true);
			}
		}
	}
};

/**
 * The player is fully released here. A later togglePlayback therefore goes through
 * playAt(currentIndex) and replays the same item from the start.
 */
private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

	@Override
	public void onCompletion(MediaPlayer player) {
		if (callback != null) {
			callback.onPlaybackChanged(false, -1, 0);
			// 2002: playback ended
			callback.onPlayStateChanged(2002);
		}
		audioManager.abandonAudioFocus(ServicePlayer.this);
		player.stop();
		player.release();
		mediaPlayer = null;
		if (progressTicker != null) {
			if (handler != null) {
				// Drops ticks already queued, so none reach the handler after the thread stops.
				handler.removeMessages(400);
			}
			progressTicker.stopThread();
			progressTicker = null;
		}
		if (foreground) {
			updateNotification(true);
		}
	}
};

private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call the completion listener, which tears playback
		// down.
		return false;
	}
};

public void setCallback(PlayerListener playerListener) {
	callback = playerListener;
}

public void setPlaylist(ArrayList<RecordingData> playlist) {
	this.playlist = playlist;
}

public void setCurrentIndex(int index) {
	this.currentIndex = index;
}

public int getCurrentPosition() {
	return (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
}

public ArrayList<RecordingData> getPlaylist() {
	return playlist;
}

public boolean isPlaying() {
	return (mediaPlayer != null) && mediaPlayer.isPlaying();
}

/**
 * Returns null for any index outside the list, including a negative one.
 */
public RecordingData getCurrentRecording() {
	if (playlist != null) {
		try {
			return playlist.get(currentIndex);
		} catch (IndexOutOfBoundsException ignored) {
		}
	}
	return null;
}

public void seekTo(int position) {
	if (mediaPlayer != null) {
		mediaPlayer.seekTo(position);
	}
}

/**
 * Sends 2002 only if a player existed, and stops the ticker either way. It leaves the foreground
 * state alone. The PLAY_STOP action calls updateNotification(false) afterwards.
 */
public void release() {
	if (mediaPlayer != null) {
		if (callback != null) {
			callback.onPlayStateChanged(2002);
		}
		audioManager.abandonAudioFocus(this);
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
		mediaPlayer = null;
	}
	if (progressTicker != null) {
		if (handler != null) {
			handler.removeMessages(400);
		}
		progressTicker.stopThread();
		progressTicker = null;
	}
}

/**
 * When playing, this sends 2001 and then pauses. When paused, it resumes only if focus is granted.
 * With no player, it restarts the current item via playAt. Any exception is swallowed.
 */
public void togglePlayback() {
	try {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				if (callback != null) {
					// 2001: playback paused
					callback.onPlayStateChanged(2001);
				}
				mediaPlayer.pause();
			} else {
				int result = audioManager.requestAudioFocus(ServicePlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					if (callback != null) {
						callback.onPlayStateChanged(2000);
					}
					mediaPlayer.start();
				}
			}
			if (foreground) {
				updateNotification(true);
			}
		} else {
			if (playlist != null) {
				playAt(currentIndex);
			}
		}
	} catch (Exception e) {
	}
}

/**
 * There is no wraparound. With 3 items: index 5 clamps to 2 and replays it, index 2 does nothing,
 * and index 0 moves to 1. An empty list clamps to -1, which is then reset to 0.
 */
public void playNext() {
	if (playlist != null) {
		if (currentIndex >= playlist.size()) {
			currentIndex = playlist.size() - 1;
			if (currentIndex >= 0) {
				playAt(currentIndex);
			} else {
				currentIndex = 0;
			}
		} else if (currentIndex < playlist.size() - 1) {
			currentIndex++;
			playAt(currentIndex);
		}
	}
}

/**
 * Mirrors playNext. An index past the end replays the last item, index 0 does nothing, and
 * otherwise it steps back one.
 */
public void playPrevious() {
	if (playlist != null) {
		if (currentIndex >= playlist.size()) {
			currentIndex = playlist.size() - 1;
			if (currentIndex >= 0) {
				playAt(currentIndex);
			} else {
				currentIndex = 0;
			}
		} else if (currentIndex > 0) {
			currentIndex--;
			playAt(currentIndex);
		}
	}
}

/**
 * Returns true once asynchronous preparation is queued, not when sound starts. Playback actually
 * begins in preparedListener. An invalid index or a null entry returns false and leaves
 * currentIndex unchanged.
 */
public boolean playAt(int index) {
	boolean result = false;
	if (playlist != null && 0 <= index && index < playlist.size()) {
		RecordingData recordingData = playlist.get(index);
		if (recordingData != null) {
			currentIndex = index;
			AppUtils.logInfo("[play] " + recordingData.toString());
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(preparedListener);
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// Reset is needed on both paths because setDataSource is only allowed in
				// MediaPlayer's idle state.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(recordingData.getFilePath());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						PlaybackParams param = new PlaybackParams();
						param.setSpeed(speed);
						mediaPlayer.setPlaybackParams(param);
					} catch (IllegalStateException ignored) {
					}
				}
				mediaPlayer.prepareAsync();
				if (callback != null) {
					// The listener learns the file name before preparation finishes.
					callback.onFileSelected(recordingData.getName());
				}
				result = true;
			} catch (Exception e) {
			}
		}
	}
	return result;
}

/**
 * True promotes the service to foreground with notification id 3014. If building fails, nothing is
 * shown but the flag still stays set. False removes the notification.
 */
public void updateNotification(boolean foreground) {
	AppUtils.logInfo("[showNotification]");
	this.foreground = foreground;
	if (this.foreground) {
		Notification notification = buildNotification();
		if (notification != null) {
			startForeground(3014, notification);
		}
	} else {
		stopForeground(true);
	}
}

/**
 * Any failure, such as currentIndex outside the playlist, is caught and yields null. The toggle
 * icon shows pause while playing and play otherwise.
 */
public Notification buildNotification() {
	Notification notification = null;
	try {
		RecordingData recordingData = (playlist != null ? playlist.get(currentIndex) : null);
		String title = "";
		if (recordingData != null) {
			title = FileNameUtils.stripExtension(recordingData.getName());
		}
		int icon = R.drawable.ic_play_noti;
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			icon = R.drawable.ic_pause_noti;
		}
		Context context = AppContextProvider.getContext();
		// Both buttons target this service, so taps return through onStartCommand.
		Intent intentToggle = new Intent(context, ServicePlayer.class);
		intentToggle.setAction("com.module.voicerecorder.PLAY_TOGGLE");
		Intent intentStop = new Intent(context, ServicePlayer.class);
		intentStop.setAction("com.module.voicerecorder.PLAY_STOP");
		Intent intentFileList;
		// Below Lollipop, the content intent opens MainActivity with KEYS_INTENT_TYPE set to 1.
		// Otherwise it opens FileListActivity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			intentFileList = new Intent(context, MainActivity.class);
			intentFileList.putExtra("KEYS_INTENT_TYPE", 1);
		} else {
			intentFileList = new Intent(context, FileListActivity.class);
		}
		// The distinct request codes 2000, 2010 and 2040 keep the three PendingIntents from
		// replacing each other under FLAG_UPDATE_CURRENT.
		PendingIntent pendingToggle = PendingIntent.getService(context, 2000, intentToggle,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pendingStop = PendingIntent.getService(context, 2010, intentStop,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pendingGo = PendingIntent.getActivity(context, 2040, intentFileList,
				PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.layout_notification_player);
		view.setTextViewText(R.id.tv_message, title);
		view.setImageViewResource(R.id.iv_toggle, icon);
		view.setOnClickPendingIntent(R.id.iv_toggle, pendingToggle);
		view.setOnClickPendingIntent(R.id.iv_stop, pendingStop);
		NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();
		final String NOTIFICATION_CHANNEL_ID = "message";
		// On Android O and later, the channel id must match the "message" channel created by
		// NotificationChannelHelper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setOngoing(true)
					.setSmallIcon(R.drawable.ic_logo).setAutoCancel(true).setContentIntent(pendingGo).setCustomContentView(view)
					.setStyle(style).setShowWhen(false).build();
		} else {
			notification = new NotificationCompat.Builder(context).setOngoing(true).setSmallIcon(R.drawable.ic_logo).setAutoCancel(true)
					.setContentIntent(pendingGo).setCustomContentView(view).setStyle(style).setShowWhen(false).build();
		}
	} catch (Exception e) {
	}
	return notification;
}

/**
 * Unknown or null actions are ignored. START_STICKY lets the system restart the service with a
 * null intent, which is why intent is checked.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		String action = intent.getAction();
		AppUtils.logInfo("[onStartCommand] ACTION = " + action);
		if ("com.module.voicerecorder.PLAY_STOP".equals(action)) {
			release();
			updateNotification(false);
		} else if ("com.module.voicerecorder.PLAY_TOGGLE".equals(action)) {
			togglePlayback();
		} else if ("com.module.voicerecorder.PLAY_NEXT".equals(action)) {
			playNext();
		} else if ("com.module.voicerecorder.PLAY_PREV".equals(action)) {
			playPrevious();
		}
	}
	return START_STICKY;
}

@Override
public IBinder onBind(Intent intent) {
	return binder;
}

@Override
public void onCreate() {
	super.onCreate();
	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	handler = new PlayerHandler(this);
}

@Override
public void onDestroy() {
	stopSelf();
	this.release();
	AppUtils.logInfo("[SERVICE][onDestroy]");
	super.onDestroy();
}

@Override
public void onAudioFocusChange(int focusChange) {
	AppUtils.logInfo("[onAudioFocusChange] " + focusChange);
	switch (focusChange) {
	case AudioManager.AUDIOFOCUS_LOSS:
	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
		if (this.isPlaying() && mediaPlayer != null) {
			mediaPlayer.pause();
			if (callback != null) {
				callback.onPlayStateChanged(2001);
			}
			if (foreground) {
				updateNotification(true);
			}
		}
	} break;
	}
}

/**
 * Hands same-process clients the service instance itself, so they call its public methods
 * directly.
 */
public class LocalBinder extends Binder {
	public ServicePlayer getService() {
		return ServicePlayer.this;
	}
}

/**
 * A position is reported only while the player is actually playing. Duration is passed as -1 here,
 * whereas onPrepared passes the real value.
 */
private void handleProgressMessage(Message msg) {
	if (msg.what == 400 && mediaPlayer != null) {
		int position = mediaPlayer.getCurrentPosition();
		boolean playing = mediaPlayer.isPlaying();
		if (playing) {
			if (callback != null) {
				callback.onPlaybackChanged(true, -1, position);
			}
		}
	}
}

/**
 * The weak reference keeps queued messages from holding the service in memory. Once the service is
 * collected, messages are dropped. The handler is created in onCreate, so messages run on that
 * thread's looper.
 */
public static class PlayerHandler extends Handler {
	private final WeakReference<ServicePlayer> playerRef;

	public PlayerHandler(ServicePlayer player) {
		playerRef = new WeakReference<>(player);
	}

	@Override
	public void handleMessage(Message msg) {
		ServicePlayer player = playerRef.get();
		if (player != null) {
			player.handleProgressMessage(msg);
		}
	}
}
}
