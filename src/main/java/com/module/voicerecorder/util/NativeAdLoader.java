/*
 * Requests a batch of native ads at construction and reports them when the batch ends. Each
 * delivered ad is appended to one list. Both the success and failure callbacks notify the listener
 * only after the loader stops loading, passing that same list, which holds whichever ads arrived.
 */
package com.module.voicerecorder.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

public class NativeAdLoader {
    private ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<UnifiedNativeAd>();// 디스플레이 네이티브 광고
    private AdLoader adLoader;// admob Ads loader
    private NativeAdListener listener;

    public interface NativeAdListener{void onNativeAdsLoaded(ArrayList<UnifiedNativeAd> nativeAds);}

    public NativeAdLoader(Context context, int count){
        adLoader = new AdLoader.Builder(context, "YOUR_ADMOB_NATIVE_AD_UNIT_ID")
                .forUnifiedNativeAd(ad->{
                    nativeAds.add(ad);
                    // isLoading turns false only after the batch's last request, so the listener
                    // fires for the batch rather than for each ad.
                    if(!adLoader.isLoading()) if(listener != null) listener.onNativeAdsLoaded(nativeAds);
                })
                .withAdListener(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(int errCode){
                        AppUtils.logError("[onAdFailedToLoad] " +errCode);
                        if(!adLoader.isLoading()) if(listener != null) listener.onNativeAdsLoaded(nativeAds);
                    }
                }).build();
        adLoader.loadAds(new AdRequest.Builder().build(), count);
    }
    /**
     * Must be set before the batch ends; results that arrive while it is null are not delivered
     * again.
     */
    public void setListener(NativeAdListener listener) { this.listener = listener; }
}
