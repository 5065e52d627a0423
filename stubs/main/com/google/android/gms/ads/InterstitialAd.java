/*
 * Stand-in for the ad service (play-services-ads, which no reachable registry serves): it is not
 * rebuilt, and no ad is ever served here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads: isLoaded() answers false. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * The listener is ignored, so onAdLoaded and onAdClosed never fire, unlike Google's class.
     */
    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
