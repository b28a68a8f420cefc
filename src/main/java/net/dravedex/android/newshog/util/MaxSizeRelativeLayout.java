package net.dravedex.android.newshog.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * Sets the maximum size of the dialog
 * 
 */
public class MaxSizeRelativeLayout extends RelativeLayout {
	
	// Maximum width of the dialog
	private static final int MAX_WIDTH = 338;
	
	// Maximum height of the dialog excluding head
	private static final int MAX_HEIGHT = 504;
	
	// Height of the head in dp. It is added
	// separately when height is adjusted
	private static final int HEAD_HEIGHT = 41;
	
	// DPI of the monitor for a 1:1 scale
	private static final float MONITOR_DPI = 102;

	public MaxSizeRelativeLayout(Context context) {
		super(context);
	}

	public MaxSizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Get density details for the device
		DisplayMetrics dm = getResources().getDisplayMetrics();
			
		// Calculate width and height in pixels for this device
		int relMaxWidth = (int) (MAX_WIDTH * dm.densityDpi / MONITOR_DPI);
		// Width and body height scale from a 102 dpi reference, while the head height is in dp and
		// scales from 160 dpi. At 320 dpi width is 338*320/102 = 1060 px and height 504*320/102 +
		// 41*2 = 1663 px.
		int relMaxHeight = (int) (MAX_HEIGHT * dm.densityDpi / MONITOR_DPI + HEAD_HEIGHT * dm.densityDpi / 160.0F);
	
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
	    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
	    
	    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);     
	    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int adjustedWidth = Math.min(measuredWidth, relMaxWidth);
	    int adjustedHeight = Math.min(measuredHeight, relMaxHeight);
	    
	    // Scale height to keep the aspect ratio
		// if both adjusted height and width are
		// less than calculated maximums
	    if (adjustedWidth < relMaxWidth && adjustedHeight < relMaxHeight) {
	    	
	    	// adjustedWidth based on the target sized
			// using aspect ratio for adjusted height
	    	int aWTgt = adjustedHeight * relMaxWidth / relMaxHeight;
	    	
			// Set the smaller size for al compatibitily
			// for both landscape and portrait
			if (aWTgt < adjustedWidth) {
				
				adjustedWidth = aWTgt;

			} else {

				// Re-adjust height with new width
				adjustedHeight = adjustedWidth * relMaxHeight / relMaxWidth;
			}
	    }
	    
	    // Scale width to fit if width is changed
     	// per maximum but not vertical height
	    if (adjustedWidth == relMaxWidth && adjustedHeight < relMaxHeight) {
	    	
	    	// Re-adjust width with new height
			adjustedWidth = adjustedWidth * adjustedHeight / relMaxHeight;
	    }
	    
	    // Adjust height to fit if height is changed  
     	// per max but not horizontal width
	    if (adjustedHeight == relMaxHeight && adjustedWidth < relMaxWidth) {
	    	
	    	// Re-adjust height with new width
			adjustedHeight = adjustedHeight * adjustedWidth / relMaxWidth;
	    }
	    
	    // Now set the new measured width and height
	    int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, modeWidth);
	    // The original measure modes are kept; only the sizes change.
	    int adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, modeHeight);

	    super.onMeasure(adjustedWidthMeasureSpec, adjustedHeightMeasureSpec);
	}
}
