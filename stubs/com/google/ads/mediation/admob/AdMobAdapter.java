// Stand-in for Google Mobile Ads, which is not served here: the AdMob adapter, used only as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
