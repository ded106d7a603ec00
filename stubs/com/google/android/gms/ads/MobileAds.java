/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): hands out one rewarded video ad
 * per context.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public class MobileAds {
    private static final Map<Context, RewardedVideoAd> REWARDED_VIDEO_ADS = new WeakHashMap<>();

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return REWARDED_VIDEO_ADS.computeIfAbsent(context, key -> new RewardedVideoAd());
    }
}
