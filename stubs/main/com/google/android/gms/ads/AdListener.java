/*
 * Stand-in for the ad service (play-services-ads, which no reachable registry serves): it is not
 * rebuilt, and no ad is ever served here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
