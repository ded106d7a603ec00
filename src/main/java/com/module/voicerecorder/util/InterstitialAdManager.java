/*
 * Wraps one interstitial ad. The constructor creates it and attaches a listener that only logs
 * each event through AppUtils, while loadAd, isAdLoaded and showAd pass through to it. Nothing
 * reloads after the ad closes, so callers request each new load themselves. showAd does no check
 * of its own, so callers check isAdLoaded before calling it.
 */
package com.module.voicerecorder.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {
    private InterstitialAd ad;

    public InterstitialAdManager(Context context) {
        ad = new InterstitialAd(context);
        ad.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        ad.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                AppUtils.logInfo("[ADMOB][INTERSTITIAL][onAdClosed]");
            }

            @Override
            public void onAdFailedToLoad(int errCode){
                AppUtils.logInfo("[ADMOB][INTERSTITIAL][onAdFailedToLoad] " +errCode);
            }

            @Override
            public void onAdLeftApplication(){
                AppUtils.logInfo("[ADMOB][INTERSTITIAL][onAdLeftApplication]");
            }

            @Override
            public void onAdLoaded(){
                AppUtils.logInfo("[ADMOB][INTERSTITIAL][onAdLoaded]");
            }

            @Override
            public void onAdOpened(){
                AppUtils.logInfo("[ADMOB][INTERSTITIAL][onAdOpened]");
            }
        });
    }

    public boolean isAdLoaded(){
        // False when no ad object exists.
        if(ad != null) return ad.isLoaded();
        else return false;
    }

    public void loadAd(){
        // Each call starts a fresh request built with a default AdRequest.
        if(ad != null) ad.loadAd(new AdRequest.Builder().build());
    }

    public void showAd(){
        if(ad != null) ad.show();
    }
}
