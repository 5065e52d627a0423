/*
 * Stand-in for the ad service (play-services-ads, which no reachable registry serves): it is not
 * rebuilt, and no ad is ever served here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner's place in a layout; it stays empty. */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * The listener is ignored; Google's AdView reports load and close events to it.
     */
    public void setAdListener(AdListener adListener) {
    }
}
