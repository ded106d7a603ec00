/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): the native ad type whose image
 * asset the app reads.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
