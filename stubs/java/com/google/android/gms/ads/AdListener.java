// Stand-in for Google Mobile Ads' AdListener (ad services are not rebuilt): callbacks that do nothing
// unless overridden.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
