package com.module.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.storage.RecordingDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Resets the statics that outlive one test's application and idles the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = RecordingDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceVoiceRecording.recorder = null;
    }

    @After
    public void stopRecorder() {
        if (ServiceVoiceRecording.recorder != null) {
            ServiceVoiceRecording.recorder.stop();
        }
    }

    protected void grantRights() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Creates the service and hands its binder to every bindService for it, as the system does. */
    protected <T extends Service> T serveBinding(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
