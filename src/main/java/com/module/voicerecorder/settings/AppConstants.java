/*
 * Holds shared constants: a recordings folder path, fixed under the external storage root when the
 * class loads, and an array of permission names.
 */
package com.module.voicerecorder.settings;

import android.Manifest;
import android.os.Environment;

public class AppConstants {
    public static final String RECORDING_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecordingData";
    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BIND_APPWIDGET
    };

}
