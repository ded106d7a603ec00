package com.module.voicerecorder;

import static org.junit.Assert.*;

import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.activity.FileListActivity;
import com.module.voicerecorder.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {
    @Test
    public void opens() {
        grantRights();
        serveBinding(com.module.voicerecorder.service.ServiceVoiceRecording.class);
        serveBinding(com.module.voicerecorder.service.ServicePlayer.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Robolectric.buildActivity(FileListActivity.class).setup().get();
        idle();
        Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
    }
}
