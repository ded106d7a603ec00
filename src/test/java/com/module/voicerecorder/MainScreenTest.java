/*
 * Drives MainActivity on top of AppTestBase. A test either launches the screen without rights or
 * calls startMain, which grants the rights, serves the recording service's binder and waits for
 * monitoring. Each test checks what the user would see, namely toasts, started activities, dialogs
 * and the banner's visibility. It also checks what the screen leaves behind in the database, the
 * preferences and the notification channels.
 */
package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.module.voicerecorder.activity.FileListActivity;
import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.activity.SettingActivity;
import com.module.voicerecorder.data.SampleRateData;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.util.AppContextProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.erin.voicerecorder.R;

/** The app's start, leaving the main screen and the ad-free day. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void withoutRightsTheDialogAsksAndCancelCloses() {
        // Built directly, without grantRights, so the access rights dialog appears.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Pressing back on the dialog acts as a cancel, which must close the screen with a toast.
        dialog(activity, "TAG_DIALOG_ACCESS_RIGHTS").onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithRightsMakesTheFolderAndStoresRatesAndTheme() {
        // Deleted first so the check below shows that the screen's start recreates the folder; the
        // delete works because resetStatics left the folder empty.
        new File(AppConstants.RECORDING_DIR).delete();
        startMain();
        assertTrue(new File(AppConstants.RECORDING_DIR).isDirectory());
        int highest = 0;
        for (SampleRateData rate : RecordingDatabase.getInstance().getSampleRates()) {
            highest = Math.max(highest, rate.getSampleRate());
        }
        // The highest stored rate is the one runTask will record with.
        assertEquals(44100, highest);
        int stored = RecordingDatabase.getInstance().getSampleRates().size();
        // A second launch must not store the rates again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(stored, RecordingDatabase.getInstance().getSampleRates().size());
        // This is the channel the service's notification is posted on.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("message"));

        // Theme 1 is expected to give night mode yes once the Application's onCreate runs again.
        PrefsHelper.setTheme(app, 1);
        ((AppContextProvider) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Restores the default so later tests do not start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void backTwiceLeavesAndTheFirstOnlyWarns() {
        MainActivity activity = startMain();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_back_button_pressed), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listAndSettingsAreBlockedWhileRecording() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.main_iv_toggle).performClick();
        waitUntil(() -> ServiceVoiceRecording.getState() == 1001);
        // Both menu items are blocked while recording: each shows the same toast and neither
        // starts an activity.
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(activity.getString(R.string.toast_being_recorded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.main_iv_stop).performClick();
        // After the stop, the screen returns to monitoring before the menus are tried again.
        waitUntil(() -> ServiceVoiceRecording.getState() == 1003);
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        assertEquals(FileListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardHidesTheBannerForTheDay() {
        MainActivity activity = startMain();
        ViewGroup banner = activity.findViewById(R.id.ad_banner);
        activity.findViewById(R.id.main_iv_ad).performClick();
        idle();
        dialog(activity, "TAG_DIALOG_SHOW_AD_FREE").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Grants the reward at once, as a finished video would.
        MobileAds.getRewardedVideoAdInstance(activity).grantReward(new RewardItem() {
        });
        assertTrue(DateUtils.isToday(PrefsHelper.getShowAdVideoTime(activity)));

        // Pausing and resuming makes the screen read the stored reward time again.
        mainController.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
