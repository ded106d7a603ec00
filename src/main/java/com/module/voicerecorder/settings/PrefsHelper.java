/*
 * Reads and writes settings in one private SharedPreferences file. Each setter commits
 * synchronously, so the value is stored before the call returns, and each getter supplies its own
 * default when the key is absent. Stored values are plain ints, longs and booleans whose meaning
 * is left to callers.
 */
package com.module.voicerecorder.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefsHelper {

    /**
     * Every accessor depends on this one file name; changing it would make all stored settings
     * read back as their defaults.
     */
    private static SharedPreferences getPrefs(Context inContext) {
        return inContext.getSharedPreferences("SYSTEM_PREFS", Context.MODE_PRIVATE);
    }

    public static void setTheme(Context inContext, int inTheme) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putInt("PREF_GENERAL_SET_THEME", inTheme);
        prefedit.commit();
    }

    public static int getTheme(Context inContext) {
        // With nothing stored, the default is 2 on SDK levels above P and 0 on P and below.
        return getPrefs(inContext).getInt("PREF_GENERAL_SET_THEME", Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? 2 : 0);
    }

    public static long getShowAdVideoTime(Context inContext) {
        return getPrefs(inContext).getLong("PREF_SHOW_AD_VIDEO_TIME", 0);
    }

    public static void setShowAdVideoTime(Context inContext, long inTime) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putLong("PREF_SHOW_AD_VIDEO_TIME", inTime);
        prefedit.commit();
    }

    public static void setMicSelection(Context inContext, int inMicType) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putInt("mic_selection", inMicType);
        prefedit.commit();
    }

    public static void setRecordIndex(Context inContext, int inRecordIndex) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putInt("record_index", inRecordIndex);
        prefedit.commit();
    }

    public static int getMicSelection(Context inContext) {
        return getPrefs(inContext).getInt("mic_selection", 0);
    }

    public static int getRecordIndex(Context inContext) {
        // Starts at 1 when no index has been saved.
        return getPrefs(inContext).getInt("record_index", 1);
    }

    /**
     * Stores an index rather than a bit rate in bits per second; getAudioBitrate returns 4 when
     * none is saved.
     */
    public static void setAudioBitrate(Context inContext, int inBitrateIndex) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putInt("audio_bitrate", inBitrateIndex);
        prefedit.commit();
    }

    public static int getAudioBitrate(Context inContext) {
        return getPrefs(inContext).getInt("audio_bitrate", 4);
    }

    public static boolean isExternalPlayer(Context inContext) {
        return getPrefs(inContext).getBoolean("external_player", false);
    }

    public static void setExternalPlayer(Context inContext, boolean inPlayer) {
        SharedPreferences.Editor prefedit = getPrefs(inContext).edit();
        prefedit.putBoolean("external_player", inPlayer);
        prefedit.commit();
    }
}
