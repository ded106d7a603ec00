/*
 * Owns the single RecordingTask and keeps it in a static field, so the screen, the widget and the
 * tests can read its state without binding. Commands arrive from two sides: the bound screen calls
 * the service methods through the binder, and the widget's intents come through onStartCommand.
 * Both sides end in runTask, which builds a new task from the stored mic choice, bit rate, highest
 * sample rate and current amplification. The task reports back through the RecorderListener
 * methods. The service updates the widget and the foreground state on the main thread and passes
 * each event on to the one listener the screen set. A recording's file, index and start time are
 * set when it starts and read when its task finishes with mode 0.
 */
package com.module.voicerecorder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.module.voicerecorder.RecordingWidgetProvider;
import com.module.voicerecorder.callbacks.RecorderListener;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.data.SampleRateData;
import com.module.voicerecorder.recorder.RecordingTask;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.util.MediaHelper;

import java.io.File;

import kr.co.erin.voicerecorder.R;

/**
 * Runs the RecordingTask that monitors the microphone or records to an MP3 file, saves each
 * finished recording, keeps the widget in step and hands the task's events to the bound screen.
 * States: 1000 stopped, 1001 recording, 1002 paused, 1003 monitoring.
 */
public class ServiceVoiceRecording extends Service implements RecorderListener {
    /**
     * Null until runTask first runs. After a task ends, the field still holds it, and getState
     * then reads that task's own final state; only the next runTask replaces it.
     */
    public static RecordingTask recorder = null;

    // Indexes follow SettingActivity's mic and bit rate dialogs.
    private static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER};
    /**
     * Bit rates in kbps, handed to RecordingTask. A stored index outside 0 to 7 would throw
     * ArrayIndexOutOfBoundsException in runTask.
     */
    private static final int[] BITRATES = {320, 256, 192, 160, 128, 96, 64, 32};
    private static final int NOTIFICATION_ID = 3015;

    private final IBinder binder = new RecordingBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecorderListener listener;
    /**
     * Kept here as well as on the task, so a task built later starts at the level last set.
     */
    private float amplification = 1.0f;
    // The running recording's file, index, start time and length; the file is null while monitoring.
    private File recordingFile;
    private int recordIndex;
    private long recordingStartTime;
    private long recordedDuration;

    /**
     * With no task yet this reads as stopped (1000).
     */
    public static int getState() {
        return recorder == null ? 1000 : recorder.getState();
    }

    public class RecordingBinder extends Binder {
        public ServiceVoiceRecording getService() {
            return ServiceVoiceRecording.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The widget's buttons: RECORD_TOGGLE starts, pauses or resumes as the main screen's toggle
     * does, RECORD_STOP stops. Each start enters the foreground, as a foreground service start
     * requires, and leaves it again when nothing records.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the action is examined, so even a null intent or an unknown action
        // enters the foreground; the check at the end leaves it again if nothing is running.
        startForeground(NOTIFICATION_ID, buildNotification());
        String action = intent != null ? intent.getAction() : null;
        if ("com.module.voicerecorder.RECORD_TOGGLE".equals(action)) {
            int state = getState();
            // Monitoring counts as idle here, because startRecording first ends the monitor.
            if (state == 1000 || state == 1003) {
                startRecording();
            } else if (state == 1001) {
                pauseRecording();
            } else if (state == 1002) {
                resumeRecording();
            }
        } else if ("com.module.voicerecorder.RECORD_STOP".equals(action)) {
            stopRecording();
        }
        // Only the stopped state drops the notification here; later state changes reported by the
        // task are handled in showState.
        if (getState() == 1000) {
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends a running, paused or monitoring task so it does not outlive the service;
        // stopRecording reads the elapsed time before stopping.
        if (getState() != 1000) {
            stopRecording();
        }
        super.onDestroy();
    }

    public void startMonitoring() {
        if (getState() == 1000) {
            // A null file with a null path makes onTaskFinished skip saving when the monitor ends.
            recordingFile = null;
            runTask(1003, null);
        }
    }

    /**
     * While monitoring, only ends the monitor: the bound screen calls again when its end arrives.
     */
    public void startRecording() {
        int state = getState();
        if (state == 1003) {
            // The monitor's end reaches onTaskFinished with recordingFile null, so nothing is
            // saved.
            recorder.stop();
        } else if (state == 1000) {
            // The index is only written back, plus one, in saveRecording, so a failed recording
            // reuses the same name. In the tests the first file is Recording_001.mp3, and the
            // stored index goes from 1 to 2 after it is saved.
            recordIndex = PrefsHelper.getRecordIndex(this);
            String name = String.format(getString(R.string.format_filename_prefix), recordIndex)
                    + getString(R.string.filename_suffix);
            recordingFile = new File(AppConstants.RECORDING_DIR, name);
            // Wall-clock start in milliseconds, later stored as the row's id.
            recordingStartTime = System.currentTimeMillis();
            runTask(1001, recordingFile.getAbsolutePath());
        }
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            // Read before stop, because the saved duration comes from this value rather than from
            // the file; the tests expect paused spans to be left out of it.
            recordedDuration = recorder.getElapsedTime();
            recorder.stop();
        }
    }

    public void setAmplification(float amplification) {
        this.amplification = amplification;
        if (recorder != null) {
            recorder.setVolume(amplification);
        }
    }

    public void setRecorderListener(RecorderListener listener) {
        this.listener = listener;
    }

    public long getFileSize() {
        // Bytes the current task has written so far, or 0 when no task exists.
        return recorder == null ? 0 : recorder.getBytesWritten();
    }

    private void runTask(int state, String filePath) {
        // The highest stored rate wins, and 44100 is used when none is stored or all are 0. For
        // example, stored rates of 8000, 22050 and 44100 give 44100.
        int sampleRate = 44100;
        int highest = 0;
        for (SampleRateData data : RecordingDatabase.getInstance().getSampleRates()) {
            highest = Math.max(highest, data.getSampleRate());
        }
        if (highest > 0) {
            sampleRate = highest;
        }
        // Each call replaces the static task, so callers start one only from the stopped state.
        recorder = new RecordingTask(state, filePath,
                AUDIO_SOURCES[PrefsHelper.getMicSelection(this)], sampleRate,
                BITRATES[PrefsHelper.getAudioBitrate(this)], amplification, this);
        recorder.execute();
    }

    /*
     * RecorderListener: the task's events, handed on to the bound screen.
     */

    @Override
    public void onStateChanged(final int state) {
        // Posted so the widget broadcast and the foreground changes run on the main thread,
        // whatever thread reports the state. The listener below is called directly on the
        // reporting thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showState(state);
            }
        });
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onAudioData(short[] samples, boolean active, long size) {
        if (listener != null) {
            listener.onAudioData(samples, active, size);
        }
    }

    @Override
    public void onError(int code) {
        if (listener != null) {
            listener.onError(code);
        }
    }

    @Override
    public void onTaskFinished(int mode) {
        // A save happens only with mode 0 and a recording file; a monitor's end leaves
        // recordingFile null.
        if (mode == 0 && recordingFile != null) {
            saveRecording();
        }
        // The listener hears of the end after the row is saved, so it can already read the new
        // row.
        if (listener != null) {
            listener.onTaskFinished(mode);
        }
    }

    private void saveRecording() {
        RecordingData data = new RecordingData();
        data.setName(recordingFile.getName());
        data.setFilePath(recordingFile.getAbsolutePath());
        // Stored as text: the milliseconds read in stopRecording.
        data.setDuration(String.valueOf(recordedDuration));
        data.setFileSize(recordingFile.length());
        data.setId(recordingStartTime);
        RecordingDatabase.getInstance().addRecording(data);
        // The index advances only after a save, so the next name is one past the last saved file.
        PrefsHelper.setRecordIndex(this, recordIndex + 1);
        MediaHelper.scanFile(this, recordingFile);
        // Cleared so a later task end, such as the next monitor's, cannot save this file again.
        recordingFile = null;
    }

    /**
     * Tells the widget the state and keeps the service in the foreground while a recording runs
     * or is paused.
     */
    private void showState(int state) {
        // Any state other than recording or paused, monitoring included, shows the widget as
        // stopped.
        String action = state == 1001 ? "com.module.voicerecorder.RECORD_START"
                : state == 1002 ? "com.module.voicerecorder.RECORD_PAUSE"
                : "com.module.voicerecorder.RECORD_STOP";
        Intent intent = new Intent(this, RecordingWidgetProvider.class);
        intent.setAction(action);
        sendBroadcast(intent);

        // Monitoring (1003) leaves the foreground state as it was.
        if (state == 1001 || state == 1002) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == 1000) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        // Uses the "message" channel, which the Application creates on O and later.
        return new NotificationCompat.Builder(this, "message")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.toast_being_recorded))
                .setOngoing(true)
                .build();
    }
}
