// Stand-in for Google Mobile Ads' InterstitialAd (ad services are not rebuilt): no ad is ever filled,
// every load ends in onAdFailedToLoad(no fill) on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdListener target = listener;
		if (target != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// 3 is the no-fill code, AdRequest.ERROR_CODE_NO_FILL in Google Mobile Ads.
					target.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
