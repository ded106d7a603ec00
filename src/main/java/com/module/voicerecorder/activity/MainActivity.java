/*
 * Runs the main recording screen. It starts and binds ServiceVoiceRecording, registers itself as
 * the service's RecorderListener, and turns the toggle and stop buttons into start, pause, resume
 * and stop calls on the bound service. State and audio callbacks from the service only post
 * messages to a MessageHandler created in onCreate, so dispatchMessage does all chronometer,
 * button, waveform and size-label updates on that handler's thread. The binding is made in
 * onResume once both required permissions are granted and is released in onPause, where the
 * service is also stopped, but only if it is idle. Ad logic shares the same handler through
 * delayed messages: one polls whether a rewarded ad has loaded, another may show an interstitial,
 * and these messages are removed on pause, on destroy and whenever recording starts or resumes.
 */
package com.module.voicerecorder.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.module.voicerecorder.callbacks.RecorderListener;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.data.SampleRateData;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.dialog.ConfirmDialogFragment;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.util.AppUtils;
import com.module.voicerecorder.util.InterstitialAdManager;
import com.module.voicerecorder.util.NativeAdLoader;
import com.module.voicerecorder.util.RewardedAdManager;
import com.module.voicerecorder.view.WaveformView;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.erin.voicerecorder.R;

/*
 * Recording states reported by ServiceVoiceRecording:
 * 1000 and 1003 idle, 1001 recording, 1002 paused.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        ServiceConnection, RecorderListener {

    /**
     * Message codes dispatched by dispatchMessage; they only need to differ from each other.
     */
    private static final int HANDLER_ON_STATE_PLAYING = 400;
    private static final int HANDLER_ON_STATE_PAUSED = 410;
    private static final int HANDLER_ON_STATE_IDLE = 420;
    private static final int HANDLER_ON_RECORDING_DATA = 430;
    private static final int HANDLER_REWARD_AD_SHOW = 440;
    private static final int HANDLER_REWARD_IS_LOADED = 450;
    private static final int HANDLER_SHOW_INTERSTITIAL_AD = 460;

    private ImageView toggleButton;
    private ImageView stopButton;
    private ImageView adButton;
    private TextView filenameView;
    private TextView availSizeView;

    private TextView recordingSizeView;
    private Chronometer recordingTimer;
    private WaveformView waveformView;
    private IndicatorSeekBar ampSeekBar;
    private ServiceVoiceRecording.RecordingBinder recordingBinder;
    /**
     * True while the chronometer is running for an active recording. It keeps repeated
     * playing-state messages from re-basing the timer, and it is cleared by pause, by idle and by
     * the toggle's pause branch.
     */
    private boolean isRecording = false;
    /**
     * Double-press-to-exit state used by onBackPressed and reset on every onResume.
     */
    private boolean backPressedOnce = false;
    private long lastBackPressTime = -1;
    private MessageHandler handler = null;

    // Admob
    private InterstitialAdManager interstitialAd;
    private RewardedAdManager rewardAd;
    private NativeAdLoader nativeAdLoader;
    private UnifiedNativeAdView nativeAdView;
    private CardView adContainer;
    /**
     * Counts how many times HANDLER_REWARD_IS_LOADED has re-posted itself since the last onResume,
     * which caps the polling.
     */
    private int rewardPollCount = 0;
    /**
     * Set after an interstitial is shown, so that the next onResume reloads an ad instead of
     * possibly scheduling another one.
     */
    private boolean pendingAdReload = false;

    @Override
    public void onBackPressed() {
        // While a recording runs or is paused, back leaves at once with no confirmation; onPause
        // then unbinds but leaves the service running because it is not idle.
        if (recordingBinder != null) {
            if (ServiceVoiceRecording.getState() == 1001
                    || ServiceVoiceRecording.getState() == 1002) {
                super.onBackPressed();
                return;
            }
        }

        long now = System.currentTimeMillis();
        // The second press must come within 3000 ms of the first. For example, presses at 10000
        // and 12500 exit, while presses at 10000 and 13500 only restart the window and show the
        // toast again.
        if (backPressedOnce && (now - lastBackPressTime < 3000)) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            lastBackPressTime = now;
            Toast.makeText(this, R.string.toast_back_button_pressed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_iv_toggle) {
            if (recordingBinder != null) {
                ServiceVoiceRecording s = recordingBinder.getService();
                // The branch follows the service state: no recorder or an idle state starts,
                // recording pauses, and paused resumes. Any other state does nothing.
                if (ServiceVoiceRecording.recorder == null
                        || ServiceVoiceRecording.getState() == 1000
                        || ServiceVoiceRecording.getState() == 1003) {
                    // A pending interstitial message is dropped before starting, so that an ad
                    // scheduled by onResume does not appear once recording has begun.
                    if (handler != null)
                        handler.removeMessages(HANDLER_SHOW_INTERSTITIAL_AD);

                    s.startRecording();
                } else if (ServiceVoiceRecording.getState() == 1001) {
                    s.pauseRecording();
                    // Pausing stops the chronometer right away. The paused-state message that
                    // follows from the service does the same again, which is harmless.
                    recordingTimer.stop();
                    isRecording = false;
                } else if (ServiceVoiceRecording.getState() == 1002) {
                    if (handler != null)
                        handler.removeMessages(HANDLER_SHOW_INTERSTITIAL_AD);

                    s.resumeRecording();
                }
            }
        } else if (v.getId() == R.id.main_iv_stop) {
            if (recordingBinder != null) {
                ServiceVoiceRecording s = recordingBinder.getService();
                // Stop is ignored when there is no active or paused recording.
                if (ServiceVoiceRecording.recorder == null
                        || ServiceVoiceRecording.getState() == 1000
                        || ServiceVoiceRecording.getState() == 1003) {
                    return;
                }
                s.stopRecording();
            }
        } else if (v.getId() == R.id.main_iv_ad) {
            showAdFreeDialog();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        setToolbar(R.id.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.app_name);
        }

        // Native ads are set up only on xhdpi or denser screens; on other screens the ad container
        // is hidden.
        if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            setupNativeAds();

            setAdEnabled(false);
        } else {
            findViewById(R.id.ad_container).setVisibility(View.GONE);
        }

        // An intent extra of 1 immediately opens the file list on top of this screen.
        if (getIntent().getIntExtra("KEYS_INTENT_TYPE", 0) == 1) {
            Intent intent = new Intent(this, FileListActivity.class);
            startActivity(intent);
        }
        // The handler must exist before any service callback arrives; binding only happens later
        // in onResume or after a permission grant.
        handler = new MessageHandler(this);
        // Supported sample rates are probed only once, while the database holds none.
        if (RecordingDatabase.getInstance().getSampleRates().size() == 0) {
            storeSupportedSampleRates();
        }

        filenameView = findViewById(R.id.main_tv_filename);
        recordingSizeView = findViewById(R.id.main_tv_recordingsize);
        availSizeView = findViewById(R.id.main_tv_availsize);
        recordingTimer = findViewById(R.id.main_cm_recordingtime);
        waveformView = findViewById(R.id.wave_form_view);
        ampSeekBar = findViewById(R.id.amp_seekbar);
        ampSeekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                AppUtils.logInfo("[onProgressChanged] PROGRESS = " + progress + ", FLOAT = " + progressFloat);
                // Without a bound service the new seek-bar value is not applied, and nothing keeps
                // it for later.
                if (recordingBinder != null) {
                    ServiceVoiceRecording s = recordingBinder.getService();
                    // Map the seek bar value to the gain passed to the recorder
                    if (progressFloat == 0.5f || progressFloat == 0.6f) {

                    } else if (progressFloat == 0.8f) {
                        progressFloat = 0.7f;
                    } else if (progressFloat == 1.0f) {
                        progressFloat = 0.8f;
                    } else if (progressFloat == 1.1f) {
                        progressFloat = 0.9f;
                    } else if (progressFloat == 1.3f) {
                        progressFloat = 1.0f;
                    } else if (progressFloat == 1.4f) {
                        progressFloat = 1.2f;
                    } else if (progressFloat == 1.5f) {
                        progressFloat = 1.4f;
                    } else if (progressFloat == 1.7f) {
                        progressFloat = 1.6f;
                    } else if (progressFloat == 1.9f) {
                        progressFloat = 1.8f;
                    }
                    // The comparisons use exact float equality. Only the listed values are
                    // remapped, for example 1.3 becomes 1.0 and 1.9 becomes 1.8; 0.5, 0.6 and any
                    // value not listed, such as 1.2, reach the service unchanged.
                    s.setAmplification(progressFloat);
                }
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }
        });
        toggleButton = findViewById(R.id.main_iv_toggle);
        toggleButton.setOnClickListener(this);
        stopButton = findViewById(R.id.main_iv_stop);
        stopButton.setOnClickListener(this);
        adButton = findViewById(R.id.main_iv_ad);
        adButton.setOnClickListener(this);

        // When the stored ad-video time falls on today, the ad button is hidden and neither ad
        // manager is created. interstitialAd and rewardAd then stay null, and every later ad step
        // checks for that.
        if (DateUtils.isToday(PrefsHelper.getShowAdVideoTime(this))) {
            adButton.setVisibility(View.GONE);
        } else {
            // AdMob
            interstitialAd = new InterstitialAdManager(this);
            interstitialAd.loadAd();
            rewardAd = new RewardedAdManager(this);
            rewardAd.load();
        }

        initRecordingViews();
        // Without both permissions a dialog asks for them, and the recording directory is created
        // later in onRequestPermissionsResult. mkdir creates only the last directory level.
        if (!hasRequiredPermissions()) {
            showAccessRightsDialog();
        } else {
            File file = new File(AppConstants.RECORDING_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Delayed ad messages are removed so that none fire during or after teardown.
        if (rewardAd != null) {
            rewardAd.destroy();
        }
        if (handler != null) {
            handler.removeMessages(HANDLER_SHOW_INTERSTITIAL_AD);
            handler.removeMessages(HANDLER_REWARD_IS_LOADED);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            return false;
        } else if (i == R.id.menu_list) {
            // The file list, and settings below, are blocked with a toast while a recording runs
            // or is paused.
            if (recordingBinder != null) {
                if (ServiceVoiceRecording.getState() == 1001
                        || ServiceVoiceRecording.getState() == 1002) {
                    Toast.makeText(this, R.string.toast_being_recorded, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            Intent intent = new Intent(this, FileListActivity.class);
            startActivity(intent);
            return true;

        } else if (i == R.id.menu_settings) {
            if (recordingBinder != null) {
                if (ServiceVoiceRecording.getState() == 1001
                        || ServiceVoiceRecording.getState() == 1002) {
                    Toast.makeText(this, R.string.toast_being_recorded, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The service reference is taken before unbinding so its listener can still be cleared,
        // which stops callbacks to a hidden activity. The service is stopped only when idle, so a
        // running or paused recording continues in the started service.
        if (recordingBinder != null) {
            ServiceVoiceRecording s = recordingBinder.getService();
            unbindRecordingService();
            s.setRecorderListener(null);
            if (ServiceVoiceRecording.getState() == 1000
                    || ServiceVoiceRecording.getState() == 1003) {
                stopRecordingService();
            }
        }
        if (rewardAd != null) {
            rewardAd.pause();
        }
        if (handler != null) {
            handler.removeMessages(HANDLER_REWARD_IS_LOADED);
            handler.removeMessages(HANDLER_SHOW_INTERSTITIAL_AD);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // 410 matches the request code passed in onAccessRightsClick. Refusing either permission
        // finishes the activity.
        if (requestCode == 410) {
            if (!hasRequiredPermissions()) {
                Toast.makeText(this, R.string.toast_must_accept_required,
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                File file = new File(AppConstants.RECORDING_DIR);
                if (!file.exists()) {
                    file.mkdir();
                }
                // After a grant, the service is started and bound here, because the onResume that
                // ran earlier skipped this step while permissions were missing.
                startRecordingService();
                bindRecordingService();
            }
        }
    }

    @Override
    public void onResume() {
        // Each return to the screen needs two fresh back presses to exit.
        backPressedOnce = false;
        lastBackPressTime = -1;
        if (hasRequiredPermissions()) {
            startRecordingService();
            bindRecordingService();
        }
        super.onResume();
        // The ad button is hidden on every resume and shown again only when
        // HANDLER_REWARD_IS_LOADED finds a loaded rewarded ad.
        adButton.setVisibility(View.GONE);

        if (!DateUtils.isToday(PrefsHelper.getShowAdVideoTime(this))) {
            // The first resume after an interstitial was shown reloads one rather than scheduling
            // another show.
            if (pendingAdReload) {
                if (interstitialAd != null) {
                    interstitialAd.loadAd();
                }
                pendingAdReload = false;
            } else if (hasRequiredPermissions()) {
                // The interstitial is scheduled 1 s later only when the current millisecond count
                // is even, so on average about half of the resumes try to show one.
                if (System.currentTimeMillis() % 2 == 0) {
                    if (handler != null) {
                        handler.removeMessages(HANDLER_SHOW_INTERSTITIAL_AD);
                        handler.sendEmptyMessageDelayed(HANDLER_SHOW_INTERSTITIAL_AD, 1000);
                    }
                }
            }

            if (rewardAd != null) {
                rewardAd.resume();
                // Polling restarts from zero: the first check runs after 1 s, with at most two
                // retries.
                rewardPollCount = 0;

                if (handler != null) {
                    handler.removeMessages(HANDLER_REWARD_IS_LOADED);
                    handler.sendEmptyMessageDelayed(HANDLER_REWARD_IS_LOADED, 1000);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        recordingBinder = (ServiceVoiceRecording.RecordingBinder) service;
        ServiceVoiceRecording s = recordingBinder.getService();
        // The listener is registered first, then the UI is synced with the service's current
        // state. Recording goes through the playing message, paused sets the views directly
        // without starting the timer, and any other state calls startMonitoring.
        s.setRecorderListener(this);

        int state = ServiceVoiceRecording.getState();
        if (state == 1001) {
            handler.sendEmptyMessage(HANDLER_ON_STATE_PLAYING);
        } else if (state == 1002) {
            toggleButton.setImageResource(R.drawable.ic_big_record_on);
            stopButton.setImageResource(R.drawable.ic_big_stop_on);
            recordingSizeView.setVisibility(View.VISIBLE);
            recordingSizeView.setText(String.format(getString(R.string.format_recording_size),
                    AppUtils.formatFileSize(s.getFileSize())));

            // The base is now minus the recorder's elapsed time, so the stopped chronometer shows
            // the time already recorded. For example, a now of 500000 and an elapsed time of 65000
            // give a base of 435000, displayed as 01:05 when both are in milliseconds.
            long recordingTime = SystemClock.elapsedRealtime() - ServiceVoiceRecording.recorder.getElapsedTime();
            recordingTimer.setTextColor(ResourcesCompat.getColor(getResources(), R.color.Gold_100_FFD700, null));
            recordingTimer.setBase(recordingTime);
        } else {
            s.startMonitoring();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        AppUtils.logInfo("[onServiceDisconnected]");
        // Clearing the binder makes every button and callback path that checks it skip the service
        // until it binds again.
        recordingBinder = null;
    }

    /**
     * Both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must be granted.
     */
    private boolean hasRequiredPermissions() {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void initRecordingViews() {
        // The shown file name is the prefix format filled with the stored record index, followed
        // by the suffix; the playing-state message rebuilds it the same way.
        int recordingIndex = PrefsHelper.getRecordIndex(this);
        String filenamePrefix = String.format(getString(R.string.format_filename_prefix),
                recordingIndex);
        String fileNameSuffix = getString(R.string.filename_suffix);
        filenameView.setText(filenamePrefix + fileNameSuffix);
        availSizeView.setText(String.format(getString(R.string.format_avail_size),
                AppUtils.getAvailableStorage()));
        // On each chronometer tick the size label is refreshed from the service. A size of zero or
        // less leaves the label as it was.
        recordingTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if (recordingBinder != null) {
                    long size = recordingBinder.getService()
                            .getFileSize();
                    if (size > 0) {
                        recordingSizeView.setVisibility(View.VISIBLE);
                        recordingSizeView.setText(String.format(getString(
                                        R.string.format_recording_size), AppUtils.formatFileSize(size)));
                    }
                }
            }
        });
    }

    private void bindRecordingService() {
        Intent intent = new Intent(this, ServiceVoiceRecording.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /*
     * RecorderListener
     */

    @Override
    public void onTaskFinished(int mode) {
        // Mode 1 starts recording and mode 0 calls startMonitoring; any other mode, or a missing
        // binder or service, is ignored.
        if (recordingBinder != null) {
            ServiceVoiceRecording s = recordingBinder.getService();
            if (s != null) {
                if (mode == 1) {
                    s.startRecording();
                } else if (mode == 0) {
                    s.startMonitoring();
                }
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        // Only these two codes produce a toast; every other error code is silent.
        if (errorCode == -9 || errorCode == -4) {
            Toast.makeText(this, R.string.toast_error_mic_in_use, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAudioData(short[] frames, boolean recording, long fileSize) {
        // The callback only packs its arguments into a Bundle and posts them, so dispatchMessage
        // does the view work on the handler's thread.
        Bundle data = new Bundle();
        data.putShortArray("KEYS_BUNNDLE_FRAMES", frames);
        data.putBoolean("KEYS_BUNNDLE_RECORDING", recording);
        data.putLong("KEYS_BUNNDLE_FILESIZE", fileSize);
        handler.sendMessage(handler.obtainMessage(HANDLER_ON_RECORDING_DATA, data));
    }

    @Override
    public void onStateChanged(int state) {
        AppUtils.logInfo("[MAIN][onState] " + state);
        // 1001 posts playing, 1002 posts paused, 1000 and 1003 post idle, and any other state
        // posts nothing.
        if (state == 1001) {
            handler.sendEmptyMessage(HANDLER_ON_STATE_PLAYING);
        } else if (state != 1000 && state != 1003) {
            if (state == 1002) {
                handler.sendEmptyMessage(HANDLER_ON_STATE_PAUSED);
            }
        } else {
            handler.sendEmptyMessage(HANDLER_ON_STATE_IDLE);
        }
    }

    // Stores every sample rate the device supports for 16-bit mono recording
    public void storeSupportedSampleRates() {
        // getMinBufferSize returns a negative error code for parameters the device does not
        // support, so only rates with a positive size are stored, each with its own current
        // timestamp.
        int sampleRates[] = new int[]{44100, 32000, 22050, 16000, 11025, 8000};
        SampleRateData sampleRateData;

        for (int sampleRate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                sampleRateData = new SampleRateData();
                sampleRateData.setSampleRate(sampleRate);
                sampleRateData.setTimestamp(System.currentTimeMillis());
                RecordingDatabase.getInstance().addSampleRate(sampleRateData);
            }
        }
    }

    private void showAccessRightsDialog() {
        // An existing fragment with this tag is reused so the dialog is not shown twice. Listeners
        // are set on both a found and a new fragment.
        ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_ACCESS_RIGHTS");
        if (confirmDialog == null) {
            confirmDialog = ConfirmDialogFragment.newInstance(R.string.dialog_title_rights,
                    R.string.dialog_desc_access_rights, R.string.dialog_btn_ok, 0, true);
            confirmDialog.show(getSupportFragmentManager(), "TAG_DIALOG_ACCESS_RIGHTS");
        }
        AccessRightsClickListener clickListener = new AccessRightsClickListener(this);
        confirmDialog.setClickListener(clickListener);

        AccessRightsCancelListener cancelListener = new AccessRightsCancelListener(this);
        confirmDialog.setCancelListener(cancelListener);
    }

    /**
     * Forwards the cancel event to the activity through a weak reference; if the reference has
     * been cleared, the event is dropped.
     */
    private class AccessRightsCancelListener implements DialogInterface.OnCancelListener {
        WeakReference<MainActivity> activityRef;

        AccessRightsCancelListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAccessRightsCancelled(dialog);
            }
        }
    }

    /**
     * Forwards button clicks to the activity through a weak reference, dropping them once the
     * activity is gone.
     */
    private static class AccessRightsClickListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        AccessRightsClickListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAccessRightsClick(dialog, which);
            }
        }
    }

    private void onAccessRightsClick(DialogInterface dialog, int which) {
        // Only the positive button requests the permissions. Any other button just dismisses the
        // dialog, leaving the service unbound until permissions are granted.
        if (which == Dialog.BUTTON_POSITIVE) {
            ActivityCompat.requestPermissions(this,
                    AppConstants.PERMISSIONS, 410);
        }
        dialog.dismiss();
    }


    private void onAccessRightsCancelled(DialogInterface dialog) {
        // Cancelling the rights dialog ends the activity, because recording cannot proceed without
        // the permissions.
        Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showAdFreeDialog() {
        ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_SHOW_AD_FREE");
        if (confirmDialog == null) {
            // A non-cancelable dialog whose positive button posts HANDLER_REWARD_AD_SHOW through
            // onAdFreeDialogClick.
            confirmDialog = ConfirmDialogFragment.newInstance(R.string.dialogalert_info,
                    R.string.dialog_ad_free,
                    R.string.dialog_btn_watch, R.string.dialog_btn_cancel, false);
            confirmDialog.show(getSupportFragmentManager(), "TAG_DIALOG_SHOW_AD_FREE");
        }
        AdFreeClickListener clickListener = new AdFreeClickListener(MainActivity.this);
        confirmDialog.setClickListener(clickListener);
    }

    private void startRecordingService() {
        Intent intent = new Intent(MainActivity.this, ServiceVoiceRecording.class);
        startService(intent);
    }

    private void stopRecordingService() {
        // This assumes recordingBinder is non-null; its only caller, onPause, checks that first.
        if (recordingBinder.getService() != null) {
            Intent intent = new Intent(MainActivity.this, ServiceVoiceRecording.class);
            stopService(intent);
        }
    }

    private void unbindRecordingService() {
        // This passes the activity itself as the connection, matching the one given to
        // bindService.
        unbindService(this);
    }

    /**
     * A static class with a weak reference, so a dialog that outlives the activity does not hold
     * it in memory.
     */
    private static class AdFreeClickListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        AdFreeClickListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAdFreeDialogClick(dialog, which);
            }
        }
    }


    private void onAdFreeDialogClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // Showing the rewarded ad goes through the handler rather than being called directly
            // from the dialog callback.
            handler.sendEmptyMessage(HANDLER_REWARD_AD_SHOW);

        }
        dialog.dismiss();
    }

    /*
     *  Messages
     */

    public static class MessageHandler extends Handler {
        /**
         * The weak reference lets delayed messages, such as the one-second ad checks, outlive a
         * finished activity without keeping it alive; messages that arrive after it is collected
         * are dropped.
         */
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    private void dispatchMessage(Message m) {
        switch (m.what) {
            case HANDLER_ON_STATE_PLAYING:
                // Only the first playing message after a pause or idle re-bases and starts the
                // timer; later ones just refresh the icons.
                if (!isRecording) {
                    int color = ResourcesCompat.getColor(getResources(),
                            R.color.DarkRed_100_E7322F, null);
                    recordingTimer.setTextColor(color);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    recordingBinder.getService();
                    // Basing the timer on the recorder's elapsed time makes a resumed recording
                    // continue its count instead of restarting at zero.
                    long recordingTime = elapsedRealtime
                            - ServiceVoiceRecording.recorder.getElapsedTime();
                    recordingTimer.setBase(recordingTime);
                    recordingTimer.start();
                    isRecording = true;

                    int recordingIndex = PrefsHelper
                            .getRecordIndex(this);
                    String filenamePrefix = String.format(
                            getString(R.string.format_filename_prefix),
                            recordingIndex);
                    String fileNameSuffix = getString(R.string.filename_suffix);
                    filenameView.setText(filenamePrefix + fileNameSuffix);
                }
                toggleButton.setImageResource(R.drawable.ic_big_pause_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);
                break;

            case HANDLER_ON_STATE_PAUSED:
                int color = ResourcesCompat.getColor(getResources(),
                        R.color.Gold_100_FFD700, null);
                recordingTimer.setTextColor(color);
                recordingTimer.stop();
                isRecording = false;

                toggleButton.setImageResource(R.drawable.ic_big_record_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);
                break;

            case HANDLER_ON_STATE_IDLE:
                int color2 = ResourcesCompat.getColor(getResources(),
                        R.color.txt_secondary, null);
                recordingTimer.setTextColor(color2);
                // Setting the base to now makes the stopped chronometer read zero.
                recordingTimer.setBase(SystemClock.elapsedRealtime());
                recordingTimer.stop();
                isRecording = false;

                toggleButton.setImageResource(R.drawable.ic_big_record_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_off);
                break;

            case HANDLER_ON_RECORDING_DATA:
                Bundle data = (Bundle) m.obj;
                // A missing bundle or a file size of zero hides the size label; INVISIBLE keeps
                // its layout space. The available storage is refreshed only while the size is
                // positive.
                if (data != null) {
                    short[] frames = data
                            .getShortArray("KEYS_BUNNDLE_FRAMES");
                    boolean recording = data
                            .getBoolean("KEYS_BUNNDLE_RECORDING");
                    long fileSize = data
                            .getLong("KEYS_BUNNDLE_FILESIZE");
                    waveformView.showFrames(frames, recording);
                    if (fileSize > 0) {
                        recordingSizeView.setVisibility(View.VISIBLE);
                        recordingSizeView.setText(String.format(
                                getString(R.string.format_recording_size),
                                AppUtils.formatFileSize(fileSize)));
                        availSizeView.setText(String.format(
                                getString(R.string.format_avail_size),
                                AppUtils.getAvailableStorage()));
                    } else {
                        recordingSizeView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    recordingSizeView.setVisibility(View.INVISIBLE);
                }
                break;

            case HANDLER_REWARD_AD_SHOW:
                if (rewardAd != null) {
                    rewardAd.show();
                }
                break;

            case HANDLER_REWARD_IS_LOADED:
                AppUtils.logInfo("[HANDLER] HANDLER_REWARD_IS_LOADED " + rewardPollCount);
                // Once the rewarded ad is loaded the button appears and polling ends.
                if (rewardAd != null && rewardAd.isLoaded()) {
                    adButton.setVisibility(View.VISIBLE);
                } else {
                    // Post-increment: counts 0 and 1 re-post, and count 2 stops. That gives at
                    // most three checks, about 1, 2 and 3 s after resume.
                    if (rewardPollCount++ < 2) {
                        handler.removeMessages(HANDLER_REWARD_IS_LOADED);
                        handler.sendEmptyMessageDelayed(HANDLER_REWARD_IS_LOADED, 1000);
                    }
                }
                break;

            case HANDLER_SHOW_INTERSTITIAL_AD:
                AppUtils.logInfo("[HANDLER] HANDLER_SHOW_INTERSTITIAL_AD "
                        + (interstitialAd != null && interstitialAd.isAdLoaded()));
                // No interstitial is shown while recording, though one can be shown while paused.
                // The return skips the load as well.
                if (recordingBinder != null) {
                    if (ServiceVoiceRecording.getState() == 1001) {
                        return;
                    }
                }
                if (interstitialAd != null) {
                    if (interstitialAd.isAdLoaded()) {
                        interstitialAd.showAd();
                        // Flagging the reload makes the next onResume fetch a fresh ad instead of
                        // scheduling another show.
                        pendingAdReload = true;
                    } else {
                        // If nothing is loaded yet, a load is requested instead; a later trigger
                        // can then show it.
                        interstitialAd.loadAd();
                    }
                }
                break;

        }
    }

    private void setupNativeAds() {

        // The container stays hidden until an ad arrives, so an empty ad slot is never shown.
        adContainer = findViewById(R.id.ad_container);
        adContainer.setVisibility(View.GONE);

        nativeAdView = findViewById(R.id.ad_view);

        // Each asset view is registered with the ad view before any ad is bound, which
        // populateNativeAdView relies on when it reads them back.
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
        nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        nativeAdLoader = new NativeAdLoader(this, 1);
        // Every ad in the list is bound to the same view in turn, so the last one in the list is
        // the one that stays displayed.
        nativeAdLoader.setListener(new NativeAdLoader.NativeAdListener() {
            @Override
            public void onNativeAdsLoaded(ArrayList<UnifiedNativeAd> list) {
                for (UnifiedNativeAd nativeAd : list) {
                    adContainer.setVisibility(View.VISIBLE);
                    populateNativeAdView(nativeAd, nativeAdView);
                }
            }
        });

    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView        the view to be populated
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Optional assets such as the icon, price, store, rating and advertiser are hidden when
        // the ad leaves them null and shown otherwise, so views reused from an earlier ad do not
        // keep stale content.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // The ad is attached only after all asset views have been filled in.
        adView.setNativeAd(nativeAd);
    }

}
