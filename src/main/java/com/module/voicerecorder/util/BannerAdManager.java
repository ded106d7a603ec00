/*
 * Loads one banner ad into a caller's RelativeLayout and sizes that layout to the ad once it
 * arrives. If the stored rewarded-video time is today, the constructor returns before creating
 * anything, so an earned reward suppresses banners for the rest of the day. The fields then stay
 * null, which turns resume, pause, hide and destroy into no-ops. Callers forward lifecycle events
 * to resume, pause and destroy.
 */
package com.module.voicerecorder.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.module.voicerecorder.settings.PrefsHelper;

public class BannerAdManager {
    private AdView adView;
    private RelativeLayout container;
    private RelativeLayout.LayoutParams layoutParams;

    public BannerAdManager(Context context, RelativeLayout container, AdSize size){
        // Reads the time that RewardedAdManager stores when a reward is earned.
        if(DateUtils.isToday(PrefsHelper.getShowAdVideoTime(context))) return;
        
        this.container = container;
        if(adView == null){
            adView = new AdView(context);
            adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
            adView.setAdSize(size);
            // The ad wraps its own size and is centred horizontally in the container.
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errCode){
                    if(BannerAdManager.this.container != null)
                        try {
                            // On failure the container height is set to WRAP_CONTENT instead of
                            // the ad's pixel height. Any exception here is ignored.
                            BannerAdManager.this.container.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        }catch (Exception e) {

                        }

                }

                @Override
                public void onAdLoaded(){
                    if(BannerAdManager.this.container == null) return;

                    // The container takes the ad's pixel height for this context before the ad is
                    // added. removeAllViews clears whatever it showed before, so only the ad
                    // remains.
                    BannerAdManager.this.container.getLayoutParams().height = BannerAdManager.this.adView.getAdSize().getHeightInPixels(context);
                    BannerAdManager.this.container.removeAllViews();
                    BannerAdManager.this.container.addView(BannerAdManager.this.adView, layoutParams);
                }
            });
        }
        adView.loadAd(new AdRequest.Builder().build());
    }
    
    public void resume() { if(adView != null) adView.resume(); }
    public void destroy(){
        // Clearing the container reference makes any later load callback return without touching
        // the layout.
        if(this.container != null){
            this.container.removeAllViews();
            this.container = null;
        }
        if(adView != null){
            adView.destroy();
            adView = null;
        }
    }
    public void hide() { if(this.container != null) this.container.setVisibility(View.GONE); }
    public void pause() { if(adView != null) adView.pause(); }
}
