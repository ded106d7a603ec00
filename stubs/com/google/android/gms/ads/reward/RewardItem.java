/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): what a rewarded video grants.
 * The app reads none of it.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
