// Stand-in for MoPub's ViewBinder (ad services are not rebuilt): the view ids are accepted and
// dropped.
package com.mopub.nativeads;

public class ViewBinder {
	private ViewBinder() {
	}

	public static class Builder {
		public Builder(int layoutId) {
		}

		public Builder mainImageId(int id) {
			return this;
		}

		public Builder titleId(int id) {
			return this;
		}

		public Builder textId(int id) {
			return this;
		}

		public Builder callToActionId(int id) {
			return this;
		}

		public Builder iconImageId(int id) {
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder();
		}
	}
}
