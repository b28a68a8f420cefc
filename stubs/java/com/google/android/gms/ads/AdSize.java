// Stand-in for Google Mobile Ads' AdSize (ad services are not rebuilt): the two banner sizes named.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
