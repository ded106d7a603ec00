/*
 * Base activity for this app's screens. On Lollipop and later it colours the status bar, and it
 * lets a subclass install its toolbar as the action bar. In onPostCreate it creates a banner ad
 * through BannerAdManager, but only when ads are enabled and the stored ad-video time is not
 * today. The activity lifecycle then drives that manager through pause, resume and destroy. Menus
 * and action-mode menus get a white tint.
 */
package com.module.voicerecorder.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdSize;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.util.BannerAdManager;
import com.module.voicerecorder.util.MenuTinter;

import kr.co.erin.voicerecorder.R;

public class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private BannerAdManager adManager;

    /**
     * Read only in onPostCreate, so a subclass must call setAdEnabled(false) before then, for
     * example in its own onCreate, to keep the banner from being created.
     */
    private boolean adEnabled = true;

    public void setAdEnabled(boolean bEnabled) {
        adEnabled = bEnabled;
    }

    /**
     * Needs the content view already set, because the toolbar is looked up by id in the current
     * layout.
     */
    public void setToolbar(@IdRes int toolbarId) {
        toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag must be on for setStatusBarColor to take effect, and both exist only from
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        }
    }

    @Override
    protected void onDestroy() {
        // adManager stays null when no banner was created, so each lifecycle hook checks it first.
        if (adManager != null) {
            adManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }

        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the subclass's onCreate, so the ad_banner view from its layout is already
        // inflated. No banner is made when the stored ad-video time falls on today.
        if (!DateUtils.isToday(PrefsHelper.getShowAdVideoTime(this))) {
            if (adEnabled) {
                adManager = new BannerAdManager(this, findViewById(R.id.ad_banner), getAdSize());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuTinter.tintMenu(menu, ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checked on every resume: once the stored time is today, a banner created earlier is
        // hidden and destroyed; otherwise it is resumed.
        if (DateUtils.isToday(PrefsHelper.getShowAdVideoTime(this))) {
            if (adManager != null) {
                adManager.hide();
                adManager.destroy();
            }

        } else {
            if (adManager != null) {
                adManager.resume();
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        if (mode.getMenu() == null) {
            return;
        }
        // Action-mode menus get the same white icon tint as the toolbar menu in
        // onPrepareOptionsMenu.
        MenuTinter.tintMenu(mode.getMenu(), ResourcesCompat.getColor(getResources(), android.R.color.white, null));
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive banner width; for example, 1080 px at density 3.0
        // gives 360 dp, and the cast drops any fraction.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
