/*
 * Stand-in for the ad service (play-services-ads, which no reachable registry serves): it is not
 * rebuilt, and no ad is ever served here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
