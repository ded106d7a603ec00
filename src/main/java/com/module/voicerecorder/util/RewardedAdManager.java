/*
 * Owns the rewarded video ad for a context and ties its reward to the banner suppression that
 * BannerAdManager checks. A reward stores the current time in preferences, and BannerAdManager
 * skips banners while that time is today. When the video closes, the next one loads unless a
 * reward was already earned today. Callers start the first load with load and check isLoaded
 * before show. They also forward pause, resume and destroy from their own lifecycle.
 */
package com.module.voicerecorder.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.module.voicerecorder.settings.PrefsHelper;

public class RewardedAdManager {
    private Context context;
    private RewardedVideoAd rewardedAd;

    public RewardedAdManager(Context context){
        this.context = context;
        // The listener is attached right away, so reward and close events from every later load
        // are handled.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this.context);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                AppUtils.logInfo("[ADMOB][onRewarded]");
                //보상해주자 : 배너광고를 오늘 더 안본다는 말이니까 flag 세우기
                PrefsHelper.setShowAdVideoTime(RewardedAdManager.this.context, System.currentTimeMillis());
            }
            @Override
            public void onRewardedVideoAdLeftApplication() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoAdLeftApplication]");
            }
            @Override
            public void onRewardedVideoAdClosed() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoAdClosed]");
                //이미받은 보상이 있다면 load하지 말자
                if(!DateUtils.isToday(PrefsHelper.getShowAdVideoTime(RewardedAdManager.this.context)))
                    rewardedAd.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID",new AdRequest.Builder().build());
            }
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                AppUtils.logInfo("[ADMOB][onRewardedVideoAdFailedToLoad] " +errorCode);
            }
            @Override
            public void onRewardedVideoAdLoaded() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoAdLoaded]");
            }
            @Override
            public void onRewardedVideoAdOpened() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoAdOpened]");
            }
            @Override
            public void onRewardedVideoStarted() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoStarted]");
            }
            @Override
            public void onRewardedVideoCompleted() {
                AppUtils.logInfo("[ADMOB][onRewardedVideoCompleted]");
            }
        });
    }

    /**
     * pause and resume pass the same stored context that was used to get the ad instance.
     */
    public void pause(){ if(rewardedAd != null) rewardedAd.pause(this.context); }
    public void load(){
        if(rewardedAd != null)
            rewardedAd.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }
    public void resume(){ if(rewardedAd != null) rewardedAd.resume(this.context); }
    public void show(){ if(rewardedAd != null) rewardedAd.show(); }
    /**
     * After destroy the field is null, so every other method becomes a no-op and isLoaded returns
     * false.
     */
    public void destroy(){
        if(rewardedAd != null){
            rewardedAd.destroy(this.context);
            rewardedAd = null;
        }
    }
    public boolean isLoaded(){
        if(rewardedAd != null) return rewardedAd.isLoaded();
        else return false;
    }
}
