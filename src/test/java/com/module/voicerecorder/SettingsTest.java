/*
 * Robolectric tests for SettingActivity. Each test picks choices through the list dialogs and the
 * switch, then checks that PrefsHelper stored them and the screen shows them. A second instance of
 * the activity then shows that the stored values are read back on creation. A last test checks
 * that the privacy row opens a browser intent.
 */
package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.module.voicerecorder.activity.SettingActivity;
import com.module.voicerecorder.settings.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import kr.co.erin.voicerecorder.R;

public class SettingsTest extends AppTestBase {

    /**
     * Clicks a settings row, finds the list dialog it opened by fragment tag, and picks the item
     * at that index.
     */
    private static void choose(SettingActivity activity, int row, String tag, int item) {
        activity.findViewById(row).performClick();
        idle();
        dialog(activity, tag).getListView().performItemClick(null, item, item);
        idle();
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreStoredAndShown() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Before any choice the screen shows version 1.0 and a 128 kbps bitrate.
        assertEquals("1.0", text(activity, R.id.settings_tv_version));
        assertEquals("128 kbps", text(activity, R.id.settings_tv_bitrate));

        choose(activity, R.id.settings_ll_micselection, "TAG_DIALOG_MIC_SELECTION", 2);
        assertEquals(2, PrefsHelper.getMicSelection(activity));
        assertEquals(activity.getString(R.string.settings_rearmic), text(activity, R.id.settings_tv_mic));

        // The stored value is the list index, 7, not the rate; that index is shown as 32 kbps.
        choose(activity, R.id.settings_ll_audiobitrate, "TAG_DIALOG_BITRATE", 7);
        assertEquals(7, PrefsHelper.getAudioBitrate(activity));
        assertEquals("32 kbps", text(activity, R.id.settings_tv_bitrate));

        choose(activity, R.id.settings_ll_theme, "TAG_DIALOG_THEME_SELECTION", 0);
        assertEquals(0, PrefsHelper.getTheme(activity));
        // Choosing the light theme sets the app-wide night mode to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static in AppCompatDelegate, so it is reset to follow the
        // system so later tests do not inherit it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        SwitchCompat player = activity.findViewById(R.id.settings_sc_player);
        player.performClick();
        assertTrue(PrefsHelper.isExternalPlayer(activity));

        // A new instance must show all four choices from the stored preferences alone.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(activity.getString(R.string.settings_rearmic), text(again, R.id.settings_tv_mic));
        assertEquals("32 kbps", text(again, R.id.settings_tv_bitrate));
        assertEquals(activity.getString(R.string.label_theme_light), text(again, R.id.settings_tv_theme));
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_sc_player)).isChecked());
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.settings_ll_privacy_policy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://policy.example/privacy_policy.html", browser.getDataString());
    }
}
