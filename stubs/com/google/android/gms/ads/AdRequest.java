/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): an ad request, which the
 * stand-in never fills. ERROR_CODE_NO_FILL is the code every load fails with.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Runs a load's failure report on the main thread, after the caller's own code returns. */
    public static void reportNoFill(Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
