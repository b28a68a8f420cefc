/*
 * Runs a ten-page help tutorial in a ViewPager, with back, forward and done buttons beside it.
 * HelpViewPagerAdapter builds each page on demand from an asset image and a localized text file
 * read by readTextFile, and clears the image when the page is dropped. currentPos is shared state:
 * the button handlers change it before moving the pager, and PageListner compares the newly
 * selected page with it before storing the new value. Both paths set the button visibility, so on
 * the first page back is hidden and on the last page forward gives way to done.
 */
package net.dravedex.android.newshog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

public class HelpViewActivity extends Activity {

	private ViewPager helpViewPager;
	private HelpViewPagerAdapter helpViewPagerAdapter;
	/**
	 * Page count. getCount returns it, and both the buttons and the listener treat numHelpViews -
	 * 1 as the last page. instantiateItem has images only for positions 0 to 9, so any extra page
	 * would get text but no image.
	 */
	private int numHelpViews = 10;
	/**
	 * Index of the page shown. It is read and written by the button handlers and by PageListner,
	 * so all of them must agree on its value.
	 */
	private int currentPos = 0;
	private PageListner helpPageListner;
	/**
	 * Holds the ImageView of every page that is currently instantiated, keyed by position, so
	 * destroyItem can clear that view's background before the page is removed.
	 */
	private Map<Integer, ImageView> imageViewMap = new HashMap<Integer, ImageView>();
	Context context;
	SharedPreferences sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checks for scaling and special devices
		Utilities.checkScalingOrSpecialDevice(getApplication());

		// set the correct layout for large and small screens
		if (Utilities.getScalingOrSpecialDevice()) {
			setContentView(R.layout.helpview_k);
		} else {
			setContentView(R.layout.helpview_a);
		}

		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

		// The window shows over the lock screen only on devices that are not special and only when
		// the preference is set. The preference defaults to false.
		if (!Utilities.getIsSpecialDevice()){
			boolean enableLockScreen = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false);
			if ( enableLockScreen == true ) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		// Track each activity created, for google analytics
		GASessionManager.incrementActivityCount(getApplication());

		//set the display to potrait view
		if (!Utilities.isOreoOrUp()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The adapter takes its layout inflater from this field. It must be set before the pager
		// asks the adapter for pages.
		context = this;

		helpViewPagerAdapter = new HelpViewPagerAdapter();

		// find and set the viewpager for the helpview
		helpViewPager = (ViewPager) findViewById(R.id.helpViewPager);
		helpViewPager.setAdapter(helpViewPagerAdapter);

		// set a listener for helpview page changes
		helpPageListner = new PageListner();
		helpViewPager.setOnPageChangeListener(helpPageListner);

		final ImageButton ibForward = (ImageButton) findViewById(R.id.ibForward);
		final ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		// These are the starting states for page 0: nothing to go back to and not yet at the end.
		ibBack.setVisibility(View.INVISIBLE);
		final ImageButton ibDone = (ImageButton) findViewById(R.id.ibDone);
		ibDone.setVisibility(View.GONE);

		//listener for when done img btn is pressed
		ibDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpViewActivity.this.finish();
			}
		});

		//listener for when back img btn is pressed
		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps currentPos from going below 0. The pre-decrement changes
				// currentPos before setCurrentItem, so PageListner sees a position that is not
				// greater than currentPos and takes its backward branch.
				if(currentPos != 0) {
					helpViewPager.setCurrentItem(--currentPos);
				}
				if(currentPos == 0) {
					ibBack.setVisibility(View.INVISIBLE);
				}
				ibForward.setVisibility(View.VISIBLE);
				ibDone.setVisibility(View.GONE);
			}
		});

		//listener for when forward img btn is pressed
		ibForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Worked case on page 8: currentPos becomes 9 before setCurrentItem(9).
				// PageListner then sees 9, which is not greater than 9, so it shows forward and
				// hides done. The lines after this call run last, so on page 9 they hide forward
				// and show done.
				if(currentPos != (numHelpViews - 1)) {
					helpViewPager.setCurrentItem(++currentPos);
				}
				if(currentPos == (numHelpViews - 1)) {
					ibForward.setVisibility(View.INVISIBLE);
					ibDone.setVisibility(View.VISIBLE);
				}
				ibBack.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Cleans up when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		// decrement activity count for google analytics
		GASessionManager.decrementActivityCount();
		// The count decremented above balances the increment made in onCreate.
		super.onDestroy();
	}

	/**
	 * helper method to read a textfile for translations, from the assets folder for the help views 1 - 10
	 * @param dialogID int ID associated with the view text
	 * @return String translated text for the given View 
	 */
	@SuppressWarnings("resource")
	private String readTextFile( int dialogID ) {
		// For dialogID 3 this is help/<country code>/text3.txt. If opening or reading it fails,
		// the catch tries help/us/text3.txt instead.
		String textFilePath = "help/" + Utilities.getCountryCodeGoogle() + "/text" + String.valueOf(dialogID) + ".txt";

		//try to read from the country specific folder then default to the us folder
		String s = null;
		try {
			InputStream fis = getResources().getAssets().open(textFilePath);
			// The buffer is sized from available() and filled with a single read. The String is
			// decoded with the platform default charset.
			int fileSize = fis.available();
			byte[] fileBuffer = new byte[fileSize];
			fis.read(fileBuffer);
			fis.close();
			s = new String(fileBuffer);
		} catch (IOException e) {
			try {
				InputStream fis = getResources().getAssets().open("help/us/text" + String.valueOf(dialogID) + ".txt");
				int fileSize = fis.available();
				byte[] fileBuffer = new byte[fileSize];
				fis.read(fileBuffer);
				fis.close();
				s = new String(fileBuffer);
			} catch (IOException x) {
				x.printStackTrace();
			}
		}

		// Returns null when both the country file and the us file fail.
		return s;	
	}

	/**
	 *  Custom pager adapter for the helpview pager
	 */
	private class HelpViewPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Expects the map to hold this position, which instantiateItem stored. The background
			// is cleared first, then the entry is dropped, so the map holds only live pages.
			imageViewMap.get(position).setBackgroundDrawable(null);
			imageViewMap.remove(position);
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0)	{}

		@Override
		public int getCount() {
			return numHelpViews;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View helpViewHolder;
			// Uses the activity stored in context, which onCreate set before the adapter was
			// attached.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			//inflate the corect view for xlarge and small screens
			if(Utilities.getIsLargeScreen()) {
				helpViewHolder = inflater.inflate(R.layout.helpviewitem_k, null, false);
			} else {
				helpViewHolder = inflater.inflate(R.layout.helpviewitem_a, null, false);
			}
			final ImageView helpView = (ImageView) helpViewHolder.findViewById(R.id.ivHelpImage);
			final TextView helpViewText = (TextView) helpViewHolder.findViewById(R.id.tvHelpText);

			//set the needed image and text for this page
			try {
				// Position n loads help(n+1).jpg, so position 0 gets help1.jpg and position 9 gets
				// help10.jpg.
				if(position == 0) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help1.jpg")));
				} else if (position == 1) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help2.jpg")));					
				} else if (position == 2) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help3.jpg")));			
				} else if (position == 3) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help4.jpg")));
				} else if (position == 4) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help5.jpg")));
				} else if (position == 5) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help6.jpg")));	
				} else if (position == 6) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help7.jpg")));	
				} else if (position == 7) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help8.jpg")));		
				} else if (position == 8) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help9.jpg")));	
				}  else if (position == 9) {
					helpView.setBackgroundDrawable(new BitmapDrawable(getResources().getAssets().open("help/help10.jpg")));
				}
				// Text files are numbered from 1, so position 0 reads text1. This line sits inside
				// the try, so if the image fails to open the page gets no text either.
				helpViewText.setText(readTextFile(position + 1));
			} catch (IOException e) {
				helpView.setBackgroundDrawable(null);
				e.printStackTrace();
			}
			((ViewPager) container).addView(helpViewHolder);
			// Recorded so destroyItem can find and clear this page's image.
			imageViewMap.put(position, helpView);

			return helpViewHolder;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated view itself as the page key, so identity
			// comparison is enough here.
			return (view == object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {}    
	}

	/**
	 * Simple implementation of OnPageChangeListener
	 * sets the correct visibility for the back/forward/done buttons on page change
	 */
	private class PageListner extends SimpleOnPageChangeListener{

		/**
		 * These lookups run when PageListner is constructed, so it must be created after
		 * setContentView, as onCreate does.
		 */
		final ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		final ImageButton ibForward = (ImageButton) findViewById(R.id.ibForward);
		final ImageButton ibDone = (ImageButton) findViewById(R.id.ibDone); 

		@Override
		public void onPageSelected(int position) {
			// The selected page is compared with the old currentPos. Swiping from 8 to 9 takes
			// this branch and shows done, while swiping from 1 to 0 takes the else branch and
			// hides back.
			if(position > currentPos) {
				if(position == (numHelpViews -1 )) {
					ibForward.setVisibility(View.INVISIBLE);
					ibDone.setVisibility(View.VISIBLE);
				}
				ibBack.setVisibility(View.VISIBLE);
			} else {
				if(position == 0) {
					ibBack.setVisibility(View.INVISIBLE);
				}
				ibForward.setVisibility(View.VISIBLE);
				ibDone.setVisibility(View.GONE);
			}
			// Stored last, so the comparison above still sees the page that was shown before.
			currentPos = position;
		}
	}

}
