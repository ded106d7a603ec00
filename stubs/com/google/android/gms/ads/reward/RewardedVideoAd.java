/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): a rewarded video that never
 * loads and never rewards by itself. Only a test's own call to grantReward gives a reward.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        AdRequest.reportNoFill(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }

    /** For tests only: hands a reward to the registered listener, as a watched video would. */
    public void grantReward(RewardItem reward) {
        if (listener != null) {
            listener.onRewarded(reward);
        }
    }
}
