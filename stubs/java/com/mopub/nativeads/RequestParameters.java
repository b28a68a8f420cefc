// Stand-in for MoPub's RequestParameters (ad services are not rebuilt): the location is accepted and
// dropped.
package com.mopub.nativeads;

import android.location.Location;

public class RequestParameters {
	private RequestParameters() {
	}

	public static class Builder {
		public Builder location(Location location) {
			return this;
		}

		public RequestParameters build() {
			return new RequestParameters();
		}
	}
}
