// Stand-in for Google Mobile Ads, an ad service that no registry here serves: shows nothing, and a
// show reports the ad closed at once to its listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int shows;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The library shows only a loaded ad, closing on user dismissal.
     */
    public void show() {
        shows++;
        if (listener != null)
            listener.onAdClosed();
    }
}
