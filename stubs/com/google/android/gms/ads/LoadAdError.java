// Stand-in for Google Mobile Ads, which is not served here: the error of an ad that failed to load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
