/*
 * Settings screen that shows the stored microphone, audio bitrate, theme, external-player choice
 * and app version. Tapping a row opens a single-choice ListDialogFragment with the current stored
 * index preselected. The chosen row index reaches a static listener, which holds the activity
 * weakly and calls the matching apply method. That method saves the index through PrefsHelper and
 * updates the label. The settings are stored as plain indices, so the order of the dialog rows
 * must match the if-chains in onCreate and in the apply methods.
 */
package com.module.voicerecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.module.voicerecorder.dialog.ListDialogFragment;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.util.AppUtils;

import java.lang.ref.WeakReference;

import kr.co.erin.voicerecorder.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView micText;
    private TextView bitrateText;
    private TextView themeText;
    private SwitchCompat playerSwitch;
    private TextView versionText;

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        // Each settings row opens the dialog for its setting. The privacy row instead hands the
        // policy page to an external viewer through ACTION_VIEW.
        if (id == R.id.settings_ll_micselection) {
            showMicDialog();

        } else if (id == R.id.settings_ll_audiobitrate) {
            showBitrateDialog();

        } else if (id == R.id.settings_ll_theme) {
            showThemeDialog();

        } else if (id == R.id.settings_ll_privacy_policy) {
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy.html"));
            startActivity(intentBrowser);

        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);

        setToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_label_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.settings_ll_micselection).setOnClickListener(this);
        findViewById(R.id.settings_ll_audiobitrate).setOnClickListener(this);
        findViewById(R.id.settings_ll_privacy_policy).setOnClickListener(this);
        findViewById(R.id.settings_ll_theme).setOnClickListener(this);

        themeText = findViewById(R.id.settings_tv_theme);
        // The stored theme index picks the label: 0 light, 1 night, and 2 system default only
        // above Android P. Any other value, or 2 on P and below, leaves the layout's own text.
        int theme = PrefsHelper.getTheme(this);
        if (theme == 0) {
            themeText.setText(R.string.label_theme_light);

        } else if (theme == 1) {
            themeText.setText(R.string.label_theme_night);

        } else if (theme == 2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            themeText.setText(R.string.label_theme_system_default);

        }

        versionText = findViewById(R.id.settings_tv_version);
        versionText.setText(AppUtils.getAppVersion(this));

        micText = findViewById(R.id.settings_tv_mic);
        // Mic index 0, 1 and 2 map to the voice-recognition, front-mic and rear-mic labels, in the
        // same order as the mic dialog. Other values leave the layout text.
        int micSelection = PrefsHelper.getMicSelection(this);
        if (micSelection == 0) {
            micText.setText(R.string.settings_voicerecognize);

        } else if (micSelection == 1) {
            micText.setText(R.string.settings_frontmic);

        } else if (micSelection == 2) {
            micText.setText(R.string.settings_rearmic);

        }

        bitrateText = findViewById(R.id.settings_tv_bitrate);
        // Bitrate indices run from 0 for 320 kbps down to 7 for 32 kbps, in the same order as the
        // dialog rows. An index outside 0..7 keeps the layout text.
        int audiobitrate = PrefsHelper.getAudioBitrate(this);
        if (audiobitrate == 0) {
            bitrateText.setText(R.string.settings_bitrate_320kbps);

        } else if (audiobitrate == 1) {
            bitrateText.setText(R.string.settings_bitrate_256kbps);

        } else if (audiobitrate == 2) {
            bitrateText.setText(R.string.settings_bitrate_192kbps);

        } else if (audiobitrate == 3) {
            bitrateText.setText(R.string.settings_bitrate_160kbps);

        } else if (audiobitrate == 4) {
            bitrateText.setText(R.string.settings_bitrate_128kbps);

        } else if (audiobitrate == 5) {
            bitrateText.setText(R.string.settings_bitrate_96kbps);

        } else if (audiobitrate == 6) {
            bitrateText.setText(R.string.settings_bitrate_64kbps);

        } else if (audiobitrate == 7) {
            bitrateText.setText(R.string.settings_bitrate_32kbps);

        }

        playerSwitch = findViewById(R.id.settings_sc_player);
        // The saved state is set before the listener is attached, so loading it does not trigger a
        // write back to preferences.
        playerSwitch.setChecked(PrefsHelper.isExternalPlayer(this));
        playerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Each toggle is saved immediately; there is no separate confirm step.
                PrefsHelper.setExternalPlayer(SettingActivity.this, isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * which is the row index picked in the bitrate dialog. It is stored as is and then mapped to a
     * label; for example, row 2 stores 2 and shows the 192 kbps text.
     */
    private void applyBitrate(int which) {
        PrefsHelper.setAudioBitrate(this, which);

        if (which == 0) {
            bitrateText.setText(R.string.settings_bitrate_320kbps);

        } else if (which == 1) {
            bitrateText.setText(R.string.settings_bitrate_256kbps);

        } else if (which == 2) {
            bitrateText.setText(R.string.settings_bitrate_192kbps);

        } else if (which == 3) {
            bitrateText.setText(R.string.settings_bitrate_160kbps);

        } else if (which == 4) {
            bitrateText.setText(R.string.settings_bitrate_128kbps);

        } else if (which == 5) {
            bitrateText.setText(R.string.settings_bitrate_96kbps);

        } else if (which == 6) {
            bitrateText.setText(R.string.settings_bitrate_64kbps);

        } else if (which == 7) {
            bitrateText.setText(R.string.settings_bitrate_32kbps);

        }
    }

    /**
     * Stores the mic dialog row index unchanged, then shows the label for that row.
     */
    private void applyMic(int which) {
        PrefsHelper.setMicSelection(this, which);
        if (which == 0) {
            micText.setText(R.string.settings_voicerecognize);

        } else if (which == 1) {
            micText.setText(R.string.settings_frontmic);

        } else if (which == 2) {
            micText.setText(R.string.settings_rearmic);
        }
    }

    /**
     * Saves the index and passes it to AppUtils.setNightMode before updating the label. On Android
     * P and below the dialog offers only rows 0 and 1.
     */
    private void applyTheme(int which) {
        PrefsHelper.setTheme(this, which);
        AppUtils.setNightMode(which);

        if (which == 0) {
            themeText.setText(R.string.label_theme_light);

        } else if (which == 1) {
            themeText.setText(R.string.label_theme_night);

        } else if (which == 2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            themeText.setText(R.string.label_theme_system_default);

        }
    }

    private void showBitrateDialog() {
        // A fragment already attached under this tag means the dialog is showing, so a quick
        // second tap does not stack another copy.
        final ListDialogFragment dialog = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_BITRATE");
        if (dialog == null) {
            // The stored bitrate index preselects its row, so this array's order has to stay in
            // step with applyBitrate and onCreate.
            ListDialogFragment listDialog = ListDialogFragment.newSingleChoiceInstance(R.string.settings_audiobitrate,
                    new String[]{
                            getString(R.string.settings_bitrate_320kbps),
                            getString(R.string.settings_bitrate_256kbps),
                            getString(R.string.settings_bitrate_192kbps),
                            getString(R.string.settings_bitrate_160kbps),
                            getString(R.string.settings_bitrate_128kbps),
                            getString(R.string.settings_bitrate_96kbps),
                            getString(R.string.settings_bitrate_64kbps),
                            getString(R.string.settings_bitrate_32kbps)
                    }, PrefsHelper.getAudioBitrate(this));
            listDialog.setListener(new BitrateClickListener(this));
            listDialog.show(getSupportFragmentManager(), "TAG_DIALOG_BITRATE");
        }
    }

    private void showMicDialog() {
        final ListDialogFragment dialog = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_MIC_SELECTION");
        if (dialog == null) {
            // Three rows in the order 0, 1, 2 that applyMic expects, with the stored mic index
            // preselected.
            ListDialogFragment listDialog = ListDialogFragment.newSingleChoiceInstance(R.string.settings_micselection,
                    new String[]{getString(R.string.settings_voicerecognize), getString(R.string.settings_frontmic), getString(R.string.settings_rearmic)},
                    PrefsHelper.getMicSelection(this));
            listDialog.setListener(new MicClickListener(this));
            listDialog.show(getSupportFragmentManager(), "TAG_DIALOG_MIC_SELECTION");
        }
    }

    private void showThemeDialog() {
        final ListDialogFragment dialog = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_THEME_SELECTION");
        if (dialog == null) {
            String[] items;
            // System default is offered only above Android P, so a third row, and with it index 2,
            // exists only there.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                items = new String[]{getString(R.string.label_theme_light), getString(R.string.label_theme_night), getString(R.string.label_theme_system_default)};

            } else {
                items = new String[]{getString(R.string.label_theme_light), getString(R.string.label_theme_night)};
            }
            ListDialogFragment listDialog = ListDialogFragment.newSingleChoiceInstance(R.string.label_theme,
                    items, PrefsHelper.getTheme(this));
            listDialog.setListener(new ThemeClickListener(this));
            listDialog.show(getSupportFragmentManager(), "TAG_DIALOG_THEME_SELECTION");
        }
    }

    /**
     * The weak reference keeps a dialog that outlives its activity from holding that activity. If
     * the activity is gone, the choice is dropped but the dialog still closes.
     */
    private static class BitrateClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        BitrateClickListener(final SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            SettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.applyBitrate(which);
            }
            dialog.dismiss();
        }
    }

    /**
     * Same weak-reference pattern as BitrateClickListener, forwarding the row index to applyMic.
     */
    private static class MicClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        MicClickListener(final SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            SettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.applyMic(which);
            }
            dialog.dismiss();
        }
    }

    private static class ThemeClickListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        ThemeClickListener(final SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Unlike the other two listeners, this one closes the dialog before applying the
            // choice.
            dialog.dismiss();

            SettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.applyTheme(which);
            }
        }
    }
}
