// Stand-in for the Google Mobile Ads SDK's InterstitialAd: never has an ad loaded, so never shows one.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Never called back: no ad is ever shown or closed. */
    public void setAdListener(AdListener listener) {
    }

    /** No ad service: nothing is loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() { return false; }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {
    }
}
