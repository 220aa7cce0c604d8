// Stand-in for Google Mobile Ads' AdMob adapter: StartActivity only names its class.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
