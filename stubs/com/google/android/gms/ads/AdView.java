// Stand-in for Google Mobile Ads, an ad service that no registry here serves: an empty view that
// counts its load requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public int loads;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts only; the library fetches an ad.
     */
    public void loadAd(AdRequest request) {
        loads++;
    }
}
