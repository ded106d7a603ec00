/*
 * Makes real recordings from the tone that AppTestBase feeds the microphone. The tests check the
 * saved MP3, its database row and the screen while recording. Most of them go through MainActivity
 * and the service; one builds a RecordingTask directly and counts its MP3 frames against the
 * samples it read. Because the task runs on its own thread, the tests poll with waitUntil, and
 * each task's get() returns the code it ended with.
 */
package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.callbacks.RecorderListener;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.recorder.RecordingTask;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.view.WaveformView;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import kr.co.erin.voicerecorder.R;

public class RecordingJobTest extends AppTestBase {

    /** Waits until the screen shows the size of the MP3 being written. */
    private static void waitForRecording(MainActivity activity) {
        waitUntil(() -> activity.findViewById(R.id.main_tv_recordingsize).getVisibility() == View.VISIBLE);
    }

    private static RecordingData savedRecording() {
        // The row is written only when the task finishes after the stop click, so it is polled
        // for.
        waitUntil(() -> !RecordingDatabase.getInstance().getRecordings().isEmpty());
        return RecordingDatabase.getInstance().getRecordings().get(0);
    }

    /** The loudest sample that the waveform draws, read back from its lines. */
    private static int drawnPeak(WaveformView view) {
        // A fresh canvas on each call, so only this draw's lines are counted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        float middle = view.getHeight() / 2f;
        // onDraw starts each line at middle - peak * scale, so the smallest startY belongs to the
        // loudest sample.
        float top = middle;
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            top = Math.min(top, shadow.getDrawnLine(i).startY);
        }
        // For example, a height of 200 gives a middle of 100; a top of 69.5 gives 30.5 / 100 *
        // 32767, about 9994.
        return Math.round((middle - top) / middle * Short.MAX_VALUE);
    }

    /** Toggles a recording on and returns the code that its task ends with by itself. */
    private static int recordUntilTheTaskEnds(MainActivity activity) throws Exception {
        RecordingTask before = ServiceVoiceRecording.recorder;
        activity.findViewById(R.id.main_iv_toggle).performClick();
        // The click first ends the monitor, and the new task comes only when the screen calls
        // again, so the test waits for the static field to change.
        waitUntil(() -> ServiceVoiceRecording.recorder != before);
        // get() blocks until the recording task ends on its own and returns its code.
        return ServiceVoiceRecording.recorder.get(10, TimeUnit.SECONDS);
    }

    /** Whether this process holds a file descriptor open on the path. */
    private static boolean isOpen(String path) throws IOException {
        // Each entry in /proc/self/fd links to a file this process has open, so this works only
        // where procfs exists.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (path.equals(descriptor.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void toggleThenStopSavesAnMp3AndItsRow() throws Exception {
        MainActivity activity = startMain();
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.main_iv_toggle).performClick();
        waitForRecording(activity);

        Chronometer timer = activity.findViewById(R.id.main_cm_recordingtime);
        // The timer turns red while recording.
        assertEquals(0xFFE7322F, timer.getCurrentTextColor());
        assertTrue(((TextView) activity.findViewById(R.id.main_tv_recordingsize)).getText().toString().startsWith("Size: "));
        assertEquals("Recording_001.mp3", ((TextView) activity.findViewById(R.id.main_tv_filename)).getText().toString());
        int peak = drawnPeak(activity.findViewById(R.id.wave_form_view));
        // Amplification starts at 1.0, so the waveform shows the tone's full amplitude within 200.
        assertEquals(TONE_AMPLITUDE, peak, 200);

        activity.findViewById(R.id.main_iv_stop).performClick();
        RecordingData row = savedRecording();
        long wallTime = System.currentTimeMillis() - start;
        File file = new File(AppConstants.RECORDING_DIR, "Recording_001.mp3");
        assertEquals("Recording_001.mp3", row.getName());
        assertEquals(file.getAbsolutePath(), row.getFilePath());
        assertTrue(Long.parseLong(row.getDuration()) > 0);
        // Duration counts only recorded time, so it cannot exceed the wall time from before the
        // click to after the save.
        assertTrue(Long.parseLong(row.getDuration()) <= wallTime);
        assertTrue(row.getId() >= start);
        assertEquals(file.length(), row.getFileSize());
        byte[] mp3 = Files.readAllBytes(file.toPath());
        assertTrue(mp3.length > 1000);
        // The first two bytes must form an MP3 frame sync: 0xFF, then a byte with its top three
        // bits set.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // The index starts at 1 and advances by one with each save.
        assertEquals(2, PrefsHelper.getRecordIndex(activity));
        // After the save, the screen resumes monitoring.
        waitUntil(() -> ServiceVoiceRecording.getState() == 1003);
    }

    @Test
    public void pauseKeepsThePausedSpanOutOfTheElapsedTime() throws Exception {
        MainActivity activity = startMain();
        View toggle = activity.findViewById(R.id.main_iv_toggle);
        long start = System.currentTimeMillis();
        toggle.performClick();
        waitForRecording(activity);
        toggle.performClick();
        idle();
        assertEquals(1002, ServiceVoiceRecording.getState());
        Chronometer timer = activity.findViewById(R.id.main_cm_recordingtime);
        assertEquals(0xFFFFD700, timer.getCurrentTextColor());
        // Taken while paused; the 1.5-second sleep then checks that the elapsed time stays still.
        long pausedAt = ServiceVoiceRecording.recorder.getElapsedTime();
        long pauseStart = System.currentTimeMillis();
        Thread.sleep(1500);
        assertEquals(pausedAt, ServiceVoiceRecording.recorder.getElapsedTime());
        long pause = System.currentTimeMillis() - pauseStart;

        toggle.performClick();
        idle();
        assertEquals(1001, ServiceVoiceRecording.getState());
        activity.findViewById(R.id.main_iv_stop).performClick();
        long duration = Long.parseLong(savedRecording().getDuration());
        assertTrue(duration >= pausedAt);
        // The bound subtracts the measured pause, so a duration that counted the pause would fail.
        // For example, with 3000 ms in total and a 1500 ms pause, the duration must be at most
        // 1500.
        assertTrue(duration <= System.currentTimeMillis() - start - pause);
    }

    @Test
    public void amplificationReachesTheRunningTask() {
        MainActivity activity = startMain();
        WaveformView waveform = activity.findViewById(R.id.wave_form_view);
        // Waits for the unamplified tone first, so the change below is measured against a known
        // level.
        waitUntil(() -> Math.abs(drawnPeak(waveform) - TONE_AMPLITUDE) < 200);
        IndicatorSeekBar amp = activity.findViewById(R.id.amp_seekbar);
        // Progress 5 is expected to give an amplification of 0.8, which brings the peak to about
        // 8000.
        amp.setProgress(5);
        waitUntil(() -> Math.abs(drawnPeak(waveform) - TONE_AMPLITUDE * 0.8) < 200);
    }

    @Test
    public void theMp3HoldsEverySampleRecorded() throws Exception {
        File file = new File(AppConstants.RECORDING_DIR, "task.mp3");
        long[] samples = {0};
        RecordingTask[] task = {null};
        // Audio source 1 at 128 kbps. The listener counts every buffer and stops the task once
        // more than 20000 samples have been read.
        task[0] = new RecordingTask(1001, file.getAbsolutePath(), 1, 44100, 128, 1f, new RecorderListener() {
            public void onStateChanged(int state) {
            }

            public void onAudioData(short[] frames, boolean recording, long size) {
                samples[0] += frames.length;
                if (samples[0] > 20000) {
                    task[0].stop();
                }
            }

            public void onError(int code) {
            }

            public void onTaskFinished(int mode) {
            }
        });
        task[0].execute();
        // A normal stop ends with the code 0.
        assertEquals(0, (int) task[0].get(10, TimeUnit.SECONDS));
        // 128 kbps at 44.1 kHz: 417 bytes a frame of 1152 samples, 418 with the padding bit.
        byte[] mp3 = Files.readAllBytes(file.toPath());
        int frames = 0;
        // Steps from frame to frame using the padding bit in each header's third byte. Just over
        // 20000 samples need at least 18 frames, because 18 * 1152 = 20736.
        for (int pos = 0; pos < mp3.length; pos += 417 + ((mp3[pos + 2] >> 1) & 1)) {
            frames++;
        }
        // Every sample read must fit in the frames written, so an encoder tail left unflushed
        // would fail this check.
        assertTrue(frames * 1152L >= samples[0]);
    }

    @Test
    public void aFileThatCannotBeWrittenEndsTheRecordingWithoutARow() throws Exception {
        MainActivity activity = startMain();
        File folder = new File(AppConstants.RECORDING_DIR);
        // A full disk: every write to /dev/full fails for want of space.
        Path full = Files.createSymbolicLink(new File(folder, "Recording_001.mp3").toPath(), Paths.get("/dev/full"));
        // Both failures in this test end with the code -3.
        assertEquals(-3, recordUntilTheTaskEnds(activity));
        // The failed task must have closed its output.
        assertFalse(isOpen("/dev/full"));
        // The failed recording leaves the service stopped.
        assertEquals(1000, ServiceVoiceRecording.getState());

        // The folder removed while the screen is open: the file cannot be made.
        Files.delete(full);
        // The delete succeeds because the removed link was the folder's only entry.
        assertTrue(folder.delete());
        assertEquals(-3, recordUntilTheTaskEnds(activity));
        // Neither failure saved a row or advanced the index.
        assertTrue(RecordingDatabase.getInstance().getRecordings().isEmpty());
        assertEquals(1, PrefsHelper.getRecordIndex(activity));
    }
}
