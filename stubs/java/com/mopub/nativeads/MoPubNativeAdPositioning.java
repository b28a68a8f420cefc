// Stand-in for MoPub's ad positioning (ad services are not rebuilt): the server positioning is a
// plain token.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
	public static MoPubServerPositioning serverPositioning() {
		return new MoPubServerPositioning();
	}

	public static class MoPubServerPositioning {
	}
}
