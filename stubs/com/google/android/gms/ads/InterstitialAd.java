// Stand-in for the Google Mobile Ads SDK's InterstitialAd: never has an ad loaded, so never shows one.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
    public String getAdUnitId() { return mAdUnitId; }
    public void setAdListener(AdListener listener) { mAdListener = listener; }
    public AdListener getAdListener() { return mAdListener; }

    /** No ad service: nothing is loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() { return false; }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {
    }
}
