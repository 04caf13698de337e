// Stand-in for Google Mobile Ads, an ad service that no registry here serves: callbacks do nothing
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
