// Stand-in for Google Mobile Ads' banner AdView (ad services are not rebuilt): an empty view that
// draws nothing and takes no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Takes zero height unless the parent fixes the size, unlike Google's AdView, which
		// measures its banner.
		setMeasuredDimension(resolveSize(0, widthSpec), resolveSize(0, heightSpec));
	}
}
