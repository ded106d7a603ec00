package com.module.voicerecorder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.recorder.RecordingTask;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.storage.RecordingDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Resets the statics that outlive one test's application, feeds the microphone a 440 Hz tone and
 * wires bindService to the app's services, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int TONE_AMPLITUDE = 10000;
    /** One external storage for the whole run, since AppConstants.RECORDING_DIR is fixed once. */
    private static Path externalStorage;
    protected Application app;
    protected MediaStoreProvider mediaStore;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The framework's clock starts in 1970; the app's own code reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        // The recording folder as a first start with the rights granted leaves it: there and empty.
        File folder = new File(AppConstants.RECORDING_DIR);
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Field instance = RecordingDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceVoiceRecording.recorder = null;
        // Activities of earlier tests must not come back when a test changes the night mode.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Ends the recorder's thread, so that nothing of this test runs on into the next. */
    @After
    public void stopRecorder() throws Exception {
        RecordingTask task = ServiceVoiceRecording.recorder;
        if (task != null) {
            task.stop();
            task.get(10, TimeUnit.SECONDS);
        }
    }

    protected void grantRights() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Creates the service and hands its binder to every bindService for it. */
    protected <T extends Service> T serveBinding(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Launches the main screen with its rights granted and waits for the monitor to run. */
    protected MainActivity startMain() {
        grantRights();
        serveBinding(ServiceVoiceRecording.class);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ServiceVoiceRecording.getState() == 1003);
        return mainController.get();
    }

    /** The alert dialog that the screen's dialog fragment with this tag shows. */
    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on, running what falls due on the main thread. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main thread until the condition holds, while the recorder's thread runs. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
