// Stand-in for Google Mobile Ads' ad listener: only the callback StartActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
