package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.view.WaveformView;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.file.Files;

import kr.co.erin.voicerecorder.R;

public class RecordingJobTest extends AppTestBase {

    /** Waits until the screen shows the size of the MP3 being written. */
    private static void waitForRecording(MainActivity activity) {
        waitUntil(() -> activity.findViewById(R.id.main_tv_recordingsize).getVisibility() == View.VISIBLE);
    }

    private static RecordingData savedRecording() {
        waitUntil(() -> !RecordingDatabase.getInstance().getRecordings().isEmpty());
        return RecordingDatabase.getInstance().getRecordings().get(0);
    }

    /** The loudest sample that the waveform draws, read back from its lines. */
    private static int drawnPeak(WaveformView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        float middle = view.getHeight() / 2f;
        float top = middle;
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            top = Math.min(top, shadow.getDrawnLine(i).startY);
        }
        return Math.round((middle - top) / middle * Short.MAX_VALUE);
    }

    @Test
    public void toggleThenStopSavesAnMp3AndItsRow() throws Exception {
        MainActivity activity = startMain();
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.main_iv_toggle).performClick();
        waitForRecording(activity);

        Chronometer timer = activity.findViewById(R.id.main_cm_recordingtime);
        assertEquals(0xFFE7322F, timer.getCurrentTextColor());
        assertTrue(((TextView) activity.findViewById(R.id.main_tv_recordingsize)).getText().toString().startsWith("Size: "));
        assertEquals("Recording_001.mp3", ((TextView) activity.findViewById(R.id.main_tv_filename)).getText().toString());
        int peak = drawnPeak(activity.findViewById(R.id.wave_form_view));
        assertEquals(TONE_AMPLITUDE, peak, 200);

        activity.findViewById(R.id.main_iv_stop).performClick();
        RecordingData row = savedRecording();
        long wallTime = System.currentTimeMillis() - start;
        File file = new File(AppConstants.RECORDING_DIR, "Recording_001.mp3");
        assertEquals("Recording_001.mp3", row.getName());
        assertEquals(file.getAbsolutePath(), row.getFilePath());
        assertTrue(Long.parseLong(row.getDuration()) > 0);
        assertTrue(Long.parseLong(row.getDuration()) <= wallTime);
        assertTrue(row.getId() >= start);
        assertEquals(file.length(), row.getFileSize());
        byte[] mp3 = Files.readAllBytes(file.toPath());
        assertTrue(mp3.length > 1000);
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        assertEquals(2, PrefsHelper.getRecordIndex(activity));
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
        assertTrue(duration <= System.currentTimeMillis() - start - pause);
    }

    @Test
    public void amplificationReachesTheRunningTask() {
        MainActivity activity = startMain();
        WaveformView waveform = activity.findViewById(R.id.wave_form_view);
        waitUntil(() -> Math.abs(drawnPeak(waveform) - TONE_AMPLITUDE) < 200);
        IndicatorSeekBar amp = activity.findViewById(R.id.amp_seekbar);
        amp.setProgress(5);
        waitUntil(() -> Math.abs(drawnPeak(waveform) - TONE_AMPLITUDE * 0.8) < 200);
    }
}
