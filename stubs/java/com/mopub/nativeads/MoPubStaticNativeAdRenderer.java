// Stand-in for MoPub's static native ad renderer (ad services are not rebuilt): subclasses build
// the ad row; no ad is ever filled, so nothing asks for one.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStaticNativeAdRenderer {
	public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
	}

	/**
	 * Returns null, unlike MoPub's renderer, which inflates the ViewBinder's layout.
	 */
	public View createAdView(Context context, ViewGroup parent) {
		return null;
	}
}
