// Stand-in for Google Mobile Ads' AdRequest (ad services are not rebuilt): targeting is accepted and
// dropped.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder setLocation(Location location) {
			return this;
		}

		public Builder addKeyword(String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
