package net.dravedex.android.newshog.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * Allows limiting the width of a Relative Layout
 * 
 * 
 */
public class MaxWidthRelativeLayout extends RelativeLayout {
	
	// Maximum width in dip
	private final int mBoundedWidthDP = 400;
	
	public MaxWidthRelativeLayout(Context context) {
		super(context);
	}
	
	public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Get density details for the device
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		 // Calculate the real bound width in pixel
		float mBoundedWidthPX = mBoundedWidthDP * (dm.densityDpi / 160f);
			
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Adjust width on larger devices
		// if it exceeds calculated bound
		if (mBoundedWidthPX < measuredWidth) {
			
			int measureMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) mBoundedWidthPX, measureMode);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
        
}
