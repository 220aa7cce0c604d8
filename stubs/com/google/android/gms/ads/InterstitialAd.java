// Stand-in for Google Mobile Ads' interstitial: no network. It counts as loaded once loadAd has
// been called, and show() reports it closed to its listener at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        // Calls back even when unloaded, unlike the real ad.
        listener.onAdClosed();
    }
}
