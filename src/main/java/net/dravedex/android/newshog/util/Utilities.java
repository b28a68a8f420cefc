/*
 * Keeps app-wide static state and helpers for a news reader: device and screen classification,
 * layout and colour preferences, country and language selection with asset-based translation
 * tables, ad settings, one shared banner AdView with handler-driven callbacks, and file, network,
 * image and location helpers. The class has only static members, so the check*, set* and load*
 * methods must run before their get* counterparts, which just return the last cached value.
 * setCountryCodeAndChannels fills the country fields that readDialogTranslationFile and the
 * callers of the load*Translation methods rely on, and resetCountryCode clears that state so the
 * next call resolves it again. Ad settings set with a Context are also written to the private
 * "MISCSAVEDPREFS" preferences file, and their getters can read them back from it.
 */
package net.dravedex.android.newshog.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.dravedex.android.newshog.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Utilities 
{	
	/**
	 * Default preferences cached by setSharedPrefs; setCountryCodeAndChannels calls setSharedPrefs
	 * before reading it, while the other preference checks open their own local instance under the
	 * same name.
	 */
	private static SharedPreferences sharedPrefs;
	
	/**
	 * Colour schemes chosen by checkColorScheme; every drawable getter below maps the current
	 * value to a resource, and Black is also what any unknown preference value becomes.
	 */
	public enum BGColor 
	{
		White,
		Lilac,
		Grey,
		Black
	}
	
	/**
	 * getMarket returns AndroidMarket in every case, so only the first of the per-market ad
	 * switches in createAdMobAdRequest can ever block a request.
	 */
	public enum Market 
	{
		AndroidMarket,
		AmazonMarket,
		BarnesMarket,
		NokiaStore
	}
	
	/**
	 * Cached results of the check* methods; each stays false until its check has run at least
	 * once, and the matching get* method only reads it.
	 */
	private static boolean isKindle = false;
	private static boolean isNook = false;
	private static boolean isLargeScaling = false;
	private static boolean isLargeScreen = false;
	private static boolean isGridLayout = false;
	private static boolean isCountryCodeSet = false;
	private static boolean isLargeImage = false;
	private static boolean isXLargeScreen = false;
	private static boolean isSGridLayout = false;
	private static boolean isEnableSummary = true;
	/**
	 * Shorter side of the display in pixels, written by checkIfLargeScreen in both of its
	 * branches; it holds 100 until that method runs.
	 */
	private static int screenWidth = 100;
	
	/**
	 * Starts as Lilac although checkColorScheme falls back to "white", so the scheme before and
	 * after the first check can differ.
	 */
	private static BGColor bgColor = BGColor.Lilac;
	/**
	 * Ad settings held in memory; plain setters change only these fields, while setters taking a
	 * Context also persist the value to MISCSAVEDPREFS. adFormatTyp 1 selects the SMART_BANNER
	 * branch, adFlickrInt is the repost delay in milliseconds of adMobAdRunnable, and adFlickrCnt
	 * 0 keeps onAdLoaded from starting it.
	 */
	private static int adNetworkNm = 0;
	private static int adFrequency = 0;
	private static int adTrgtLocal = 0;
	private static int adTrgtKeywd = 0;
	private static int adFormatTyp = 1;
	private static int adInWebView = 0;
	private static int adFlickrInt = 200;
	private static int adFlickrCnt = 0;
	private static int adNtwrkRtio = 0;
	private static int adModAdType = 1;
	private static int adOnPlayStr = 0;
	private static int adOnAmznStr = 0;
	private static int adOnNookStr = 0;
	private static int voteOnGPlay = 0;
	private static int voteOnAmazn = 0;
	private static int voteOnBNook = 0;
	private static int inNetworkNm = 0;
	private static int inNtwrkRtio = 0;
	private static int interAdType = 1;
	private static int adAnimation = 0;
	/**
	 * Default of 30 matches the fallback getInterAdIntr uses when it reads the value from
	 * MISCSAVEDPREFS.
	 */
	private static int interAdIntr = 30;
	private static int intOnLaunch = 0;
	private static int natAdinArtV = 0;
	
	/**
	 * Keys of the int entries stored in the MISCSAVEDPREFS file by the persisting setters.
	 */
	public static final String ADONPLAYSTR = "ADONPLAYSTR";
	public static final String ADONAMZNSTR = "ADONAMZNSTR";
	public static final String ADONNOOKSTR = "ADONNOOKSTR";
	public static final String INNETWORKNM = "INNETWORKNM";
	public static final String INNTWRKTRIO = "INNTWRKTRIO";
	public static final String INTERADTYPE = "INTERADTYPE";
	public static final String INTERADINTR = "INTERADINTR";
	public static final String INTONLAUNCH = "INTONLAUNCH";
	public static final String ADTRGTLOCAL = "ADTRGTLOCAL";
	public static final String ADTRGTKEYWD = "ADTRGTKEYWD";
	public static final String NATIVEADENB = "NATIVEADENB";
	public static final String MOPUBADENAB = "MOPUBADENAB";
	public static final String INTERSTITIALSHOWNTIME = "INTERSTITIALSHOWNTIME";
	
	/**
	 * Home country defaults; the country fields below start with the same values, and
	 * setCountryCodeAndChannels restores them whenever no table row matches or the table cannot be
	 * read.
	 */
	public static final String HOMECOUNTRYCODEGOOGLE = "us";
	public static final String HOMECOUNTRYCODEISO = "US";
	public static final String HOMECOUNTRYLANGISO = "en";

	/**
	 * Overwritten row by row while countrychannels.txt is scanned, so after a scan they hold the
	 * matching row or the US fallback.
	 */
	private static String countryCodeISO = "US";
	private static String countryCodeGoogle = "us";
	private static String countryLangISO = "en";
	/**
	 * The multi-language flag of the last row read, 1 meaning the country has several language
	 * rows.
	 */
	private static int isMultiLangCountry = 0;
	
	/**
	 * countryChannelNames holds the tab-separated header line of countrychannels.txt;
	 * isSpecificChannel holds the trailing integer columns of the last row read, which is the
	 * matching row when one is found.
	 */
	private static ArrayList<String> countryChannelNames = new ArrayList<String> ();
	private static ArrayList<Integer> isSpecificChannel = new ArrayList<Integer> ();
	
	/**
	 * The single banner shared by every screen; created once by createAdMobAdRequest and reused
	 * until destroyAdMobAdView drops it.
	 */
	private static AdView adMobAdView = null;
	/**
	 * Number of times adMobAdRunnable has run in the current cycle; reset to 0 when the cycle
	 * ends.
	 */
	private static int adFlickerCntr = 0;
	
	/**
	 * Translation maps stay null until loaded; while null, the lookups return the input text
	 * (upper-cased for channels).
	 */
	private static Map<String, String> channelTranslateMap = null;
	private static Map<String, String> menuTranslateMap = null;
	private static Map<String, String> toastTranslateMap = null;
	
	/**
	 * LOADEDARTICLESFILE lives in getStorageDir; COUNTRYCHANNELSFILE is read from the app assets.
	 */
	public static final String LOADEDARTICLESFILE = "loadedarticles.txt";
	public static final String COUNTRYCHANNELSFILE = "countrychannels.txt";
	
	
	/**
	 * A Handler made with no Looper argument binds to the Looper of the thread that first
	 * initialises this class and throws if that thread has none, so the class must first be
	 * touched on a Looper thread such as the main thread.
	 */
	private static Handler adMobAdHandler = new Handler ();
	
	/**
	 * Reposts itself every adFlickrInt ms while a banner exists. The post-increment compares the
	 * old counter, so with adFlickrCnt 2 it runs with counters 0, 1, 2 and 3, posting three times,
	 * and stops on the fourth run once 3 > 2, resetting the counter.
	 */
	private static Runnable adMobAdRunnable = new Runnable ()
	{
		public void run() 
		{
			    if (adMobAdView != null)
			    {
			    	if (adFlickerCntr++ > adFlickrCnt)
			    	{
			    		adFlickerCntr = 0;
			    		// Removing callbacks here also drops a copy that may still be queued when
			    		// run() was called directly from onAdLoaded.
			    		adMobAdHandler.removeCallbacks(adMobAdRunnable);
			    	}
			    	else
			    	{
			    		// Keeps the cycle going; it ends on its own once the counter passes
			    		// adFlickrCnt or when removeAdMobAnimation cancels it.
			    		adMobAdHandler.postDelayed(adMobAdRunnable, adFlickrInt);
			    	}
			    }
		}
	};

	private static Handler adMobAnimationHandler = new Handler ();
	
	/**
	 * Runs a zero-length animation and chains adMobAnimatorEnd as its end action. withEndAction
	 * needs API 16, hence the lint suppression and the isJellyBeanOrUp guard in onAdLoaded before
	 * scheduling this.
	 */
	private static Runnable adMobAnimatorBegin = new Runnable ()
	{
		@SuppressLint("NewApi")
		public void run() 
		{
		    if (adMobAdView != null)
		    {
		    	adMobAdView.animate().setDuration (0).translationYBy(0).withEndAction(adMobAnimatorEnd);
		    }
		}
	};
	
	/**
	 * Second stage: a 3000 ms animation with a translation of 0, started when the first stage
	 * ends.
	 */
	private static Runnable adMobAnimatorEnd = new Runnable ()
	{
		@SuppressLint("NewApi")
		public void run() 
		{
		    if (adMobAdView != null)
		    {
		    	adMobAdView.animate().setDuration (3000).translationYBy(0);
		    }
		}
	};

	
	/**
	 * This method allows to search in a string array.
	 * 
	 * 
	 * @param   keyword the string to search for.
	 * @return  the index in the string array.
	 */
	public static int searchStringArray(String slist[],String keyword) 
	{
		// Linear scan that returns the index of the first element equal to keyword, or -1; for
		// {"a","b","a"} and "a" it returns 0. A null element throws a NullPointerException, while
		// a null keyword simply never matches.
		int i;

		for(i=0;i<slist.length;i++) 
		{
			if(slist[i].equals(keyword))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * This method allows to search in a string array list.
	 * 
	 * 
	 * @param   keyword the string to search for.
	 * @return  the index in the string array list.
	 */
	public static int searchStringArray(ArrayList<String> slist,String keyword) 
	{
		// Same first-match scan over a list; the index refers to the list order and -1 means not
		// found.
		int i;

		for(i=0;i<slist.size();i++) 
		{
			if(slist.get(i).equals(keyword))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public static String toHex(String arg) 
	{
	    // Treats the string's bytes in the default charset as one signed big-endian number and
	    // prints it in hex, so "A" (byte 0x41) gives "41" and leading zero bytes vanish. An empty
	    // string gives an empty byte array, which BigInteger rejects with a NumberFormatException.
	    return String.format("%x", new BigInteger(arg.getBytes()));
	}

	public static void appendLog(String text)
	{  
	   // Appends one line per call; the path has no leading slash, so it is resolved against the
	   // process working directory. I/O failures are printed and never thrown to the caller.
	   File logFile = new File("sdcard/newshog.log");
	   if (!logFile.exists())
	   {
	      try
	      {
	         // A failure here only prints; FileWriter below also creates the file if it is still
	         // missing.
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.flush();
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	}
	
	public static Market getMarket()
	{
		// Fixed market; the other Market values are never returned from here.
		Market market = Market.AndroidMarket;
		
		return market;		
	}
	
	/**Check if the current device is a Kindle device*/
	public static boolean checkIfKindle()
	{
		// Case-sensitive substring test on Build.MODEL; the result is cached in isKindle for
		// getIsKindle and the combined device checks.
		if (Build.MODEL.contains("Kindle Fire"))
		{
			isKindle = true;
		}
		else
		{
			isKindle = false;
		}
		
		return isKindle;
	}
	
	public static boolean getIsKindle()
	{
		return isKindle;
	}
	
	/**Check if the current device is a Nook device*/
	public static boolean checkIfNook()
	{
		// Case-sensitive substring test on Build.PRODUCT, cached in isNook.
		if (Build.PRODUCT.contains("NOOK"))
		{
			isNook = true;
		}
		else
		{
			isNook = false;
		}
		
		return isNook;
	}
	
	public static boolean getIsNook()
	{
		return isNook;
	}
	
	/**Check if the user has opted for Large Scaling option */
	public static boolean checkIfLargeScaling(Context context)
	{
		String scaling = null;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The option is stored as a string with default "normal"; only the exact, case-sensitive
		// value "large" turns scaling on, unlike the layout and colour checks, which ignore case.
		scaling = sharedPrefs.getString(context.getResources().getString(R.string.PREF_SCALING_OPTION), "normal");
		
		if (scaling.equals("large"))
		{
			isLargeScaling = true;
		}
		else
		{
			isLargeScaling = false;
		}
		
		return isLargeScaling;
	}
	
	public static boolean getIsLargeScaling()
	{
		return isLargeScaling;
	}
	
	/**Check if device is a Kindle or Nook and is below Android 3.0 */
	public static boolean checkIfSpecialDevice()
	{
		// Both device flags are refreshed before they are combined, so this result never depends
		// on an earlier call.
		checkIfKindle();
		checkIfNook();
		
		if ((getIsKindle() || getIsNook()) && !isHoneyCombOrUp())	
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static boolean getIsSpecialDevice()
	{
		// Uses the cached flags only; before checkIfKindle and checkIfNook have run both are false
		// and this returns false.
		if ((getIsKindle() || getIsNook()) && !isHoneyCombOrUp())	
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**Check if device is a Kindle or Nook and is below Android 3.0 or Check if the user has opted for Large Scaling option */
	public static boolean checkScalingOrSpecialDevice(Context context)
	{
		checkIfKindle();
		checkIfNook();
		// All three flags are refreshed; the result is true when large scaling is chosen, or on a
		// flagged device running below API 11.
		checkIfLargeScaling(context);
		
		if (isLargeScaling || ((isKindle || isNook) && !isHoneyCombOrUp()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static boolean getScalingOrSpecialDevice()
	{
		// Cached form of checkScalingOrSpecialDevice, read by setSGridNumCols; it is only current
		// after that check or the individual checks have run.
		if (isLargeScaling || ((isKindle || isNook) && !isHoneyCombOrUp()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android 4.4 or greater */
	public static boolean isKitKatOrUp()
	{
		// Version checks compare Build.VERSION.SDK_INT against platform constants: KITKAT is API
		// 19, JELLY_BEAN 16, HONEYCOMB 11 and GINGERBREAD 9.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android 4.1 or greater */
	public static boolean isJellyBeanOrUp()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android 3.0 or greater */
	public static boolean isHoneyCombOrUp()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android 2.3 or greater */
	public static boolean isGingerBreadOrUp()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android 2.1 or lower */
	public static boolean isEclairOrLess()
	{
		// True at API 7 or lower; getUniqueID uses it to skip android.util.Base64, which first
		// appeared in API 8.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the device is on Android O or greater */
	public static boolean isOreoOrUp()
	{
		// O is API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Check if the screen size is large */
	public static boolean checkIfLargeScreen (Context context)
	{
		// The size bits of screenLayout are ordered small < normal < large < xlarge, so >= LARGE
		// accepts large and xlarge configurations. Only those devices get the physical diagonal
		// measured; all others are classified not large.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=  Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			
			// Taking the smaller side makes the width independent of the current orientation.
			screenWidth = Math.min (dm.widthPixels, dm.heightPixels);
			
			// Pixels divided by dots per inch gives inches per axis (int divided by float, so no
			// truncation). For 1200 x 1920 at 240 dpi that is 5 and 8 inches, a diagonal of
			// sqrt(25 + 64) ≈ 9.43.
			double x = Math.pow (dm.widthPixels / dm.xdpi, 2);
		    double y = Math.pow (dm.heightPixels / dm.ydpi, 2);
		    double screenInches = Math.sqrt (x + y);
		    
		    Log.i ("Screen inches", String.valueOf (screenInches));
		    
		    // At 6.5 inches or more the screen counts as large and at 8.5 or more also as extra
		    // large, so the 9.43-inch example sets both flags.
		    if (screenInches >= 6.5)
		    {
		    	isLargeScreen = true;
		    }
		    else
		    {
		    	isLargeScreen = false;
		    }
		    
		    if (screenInches >= 8.5)
		    {
		    	isXLargeScreen = true;
		    }
		    else
		    {
		    	isXLargeScreen = false;
		    }
			
			return isLargeScreen;
		}
		else
		{
			// Small or normal layouts still refresh screenWidth but clear both size flags without
			// measuring the diagonal.
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			
			screenWidth = Math.min (dm.widthPixels, dm.heightPixels);
			
			isLargeScreen = false;
			isXLargeScreen = false;
			
			return isLargeScreen;
		}
	}
	
	public static int getScreenWidth ()
	{
		return screenWidth;
	}
	
	public static boolean getIsLargeScreen()
	{
		return isLargeScreen;
	}
	
	public static boolean getIsXLargeScreen()
	{
		return isXLargeScreen;
	}
	
	/** Check if the grid layout option is set */
	public static void checkIfGridLayout(Context context)
	{
		String cViewLayout = null;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "rgrid" and "sgrid" (any case) select the two grid flags; any other value, including the
		// "rlist" default, leaves both false, so at most one grid flag is ever true.
		cViewLayout = sharedPrefs.getString(context.getResources().getString(R.string.PREF_MAIN_LAYOUT_OPTION), "rlist");
		
		if (cViewLayout.equalsIgnoreCase("rgrid"))
		{
			isGridLayout = true;
			isSGridLayout = false;
		}
		else if (cViewLayout.equalsIgnoreCase("sgrid"))
		{
			isGridLayout = false;
			isSGridLayout = true;
		}
		else
		{
			isGridLayout = false;
			isSGridLayout = false;
		}
	}
	
	public static boolean getIsGridLayout()
	{
		return isGridLayout;
	}
	
	public static boolean getIsSGridLayout()
	{
		return isSGridLayout;
	}
	
	public static boolean getIsListLayout()
	{
		// List layout is derived: it is true exactly when neither grid flag is set.
		if (isGridLayout || isSGridLayout)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/** Check if the large image layout option is set */
	public static boolean checkIfLargeImage(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to off when the preference has never been saved.
		if (sharedPrefs.getBoolean(context.getResources().getString(R.string.PREF_ENABLE_LARGEIMAGE), false))
		{
			isLargeImage = true;
		}
		else
		{
			isLargeImage = false;
		}
		
		return isLargeImage;
	}
	
	public static boolean getIsLargeImage()
	{
		return isLargeImage;
	}
	
	/** Set the country code based on device SIM or Network Code or Locale */
	public static void setCountryCodeAndChannels(Context context)
	{
		// Runs once until resetCountryCode clears the flag. The order is: detect country from SIM,
		// network or locale, apply a manual override, take the US shortcut, otherwise scan
		// countrychannels.txt.
		if (isCountryCodeSet == false)
		{
			setSharedPrefs(context);
			
			String targetCountryCodeISO = getUserCountryCode(context);
			// The language comes from the configuration locale, not from the SIM or network.
			String targetCountryLangISO = context.getResources().getConfiguration().locale.getLanguage();
			
			if (targetCountryCodeISO == null)
			{
				targetCountryCodeISO = "US";
				targetCountryLangISO = "en";
			}
			
			// With the manual option on, the stored code is either a plain country code or a
			// longer form whose first two characters are the language and whose text from index 3
			// on is the country; "fr_CA" gives language "fr" and country "CA", and the character
			// at index 2 is ignored.
			if (sharedPrefs.getBoolean(context.getResources().getString(R.string.PREF_MANUAL_GNEWS_REGIONAL), false))
			{
				targetCountryCodeISO = sharedPrefs.getString(context.getResources().getString(R.string.PREF_COUNTRY_CODE_ISO), "US");
				if (targetCountryCodeISO.length() > 2)
				{
					targetCountryLangISO = targetCountryCodeISO.substring(0, 2);
					targetCountryCodeISO = targetCountryCodeISO.substring(3);
				}
			}
			
			// The US shortcut sets the home values without opening the asset, so the channel lists
			// keep whatever they already held.
			if (targetCountryCodeISO.equals("US"))
			{
				countryCodeISO = "US";
				countryCodeGoogle = "us";
				countryLangISO = "en";
				
				isCountryCodeSet = true;
			}
			else
			{
		  		boolean isCountryCodeFound = false;
		  		
		  		try 
			  	{
		  			// Both lists are cleared so a repeat scan after resetCountryCode does not
		  			// append to the earlier data.
		  			countryChannelNames.clear();
			  		isSpecificChannel.clear();

					InputStream fis = context.getResources().getAssets().open(COUNTRYCHANNELSFILE);
					
					InputStreamReader inputReader = new InputStreamReader ( fis ); 
		            BufferedReader buffReader = new BufferedReader ( inputReader ); 
		            
		            String lineStr = null;
		            StringTokenizer strTokens = null;
		            
		            // The first line is a header of tab-separated channel names.
		            if ((lineStr = buffReader.readLine()) != null)
		            {
		            	strTokens = new StringTokenizer (lineStr, "\t"); 
		            	
		            	while (strTokens.hasMoreTokens())
			            {
			            	String tmp = strTokens.nextToken();
			            	countryChannelNames.add(tmp);
			            }
		            }

		            // Each data row holds ISO code, Google code, multi-language flag,
		            // last-language flag, language, then integer channel columns. A row shorter
		            // than five fields or a non-numeric flag throws, which lands in the catch
		            // below.
		            while ((lineStr = buffReader.readLine()) != null)
		            {
		            	// Cleared per row so the list only ever holds the columns of the row just
		            	// read.
		            	isSpecificChannel.clear();
		            	
		            	strTokens = new StringTokenizer (lineStr, "\t");
		            	
		            	countryCodeISO = strTokens.nextToken();
		            	countryCodeGoogle = strTokens.nextToken();
		            	isMultiLangCountry = Integer.valueOf (strTokens.nextToken());
		            	int isLastLanguageforCountry = Integer.valueOf (strTokens.nextToken());
		            	
		            	countryLangISO = strTokens.nextToken();
		            	
		            	while (strTokens.hasMoreTokens())
			            {
			            	String tmp = strTokens.nextToken();
			            	isSpecificChannel.add(Integer.valueOf(tmp));
			            }
		            	
		            	// A single-language country matches on the code alone. A multi-language
		            	// country also needs the language to match (ignoring case) or the row to
		            	// be marked last, so that row acts as fallback: with rows CA/en (last 0)
		            	// and CA/fr (last 1), target CA/de picks the fr row.
		            	if (countryCodeISO.equals(targetCountryCodeISO))
		            	{
		            		if (isMultiLangCountry == 1)
		                  	{
		            			if (countryLangISO.equalsIgnoreCase(targetCountryLangISO) || (isLastLanguageforCountry == 1))
		                  		{
		                  			isCountryCodeFound = true;
		                  			break;
		                  		}
		                  	}
		            		else
		            		{
		            			isCountryCodeFound = true;
		            			break;
		            		}
		            	}
		            }
		            
		            fis.close();
		           
		            // Without a match the country fields still hold the last row read, so they are
		            // put back to the US values.
		            if (!isCountryCodeFound)
		            {
		            	countryCodeISO = "US";
						countryCodeGoogle = "us";
						countryLangISO = "en";
		            }
			  	} 
			  	catch (Exception e)
			  	{
			  		countryCodeISO = "US";
					countryCodeGoogle = "us";
					countryLangISO = "en";
					
			  		e.printStackTrace();
			  	} 

		  		// Set even after a failed scan, so no retry happens until resetCountryCode is
		  		// called.
		  		isCountryCodeSet = true;
			}
		}
	}
	
	public static String getCountryCodeGoogle()
	{
		return countryCodeGoogle;
	}
	
	public static String getCountryCodeISO()
	{
		return countryCodeISO;
	}
	
	/**
	 * Clears the flag and drops all three translation maps; the next setCountryCodeAndChannels
	 * resolves the country again and the next load*Translation calls reread their files.
	 */
	public static void resetCountryCode ()
	{
		isCountryCodeSet = false;
		
		if (channelTranslateMap != null)
		{
			channelTranslateMap.clear();
			channelTranslateMap = null;
		}
		
		if (menuTranslateMap != null)
		{
			menuTranslateMap.clear();
			menuTranslateMap = null;
		}
		
		if (toastTranslateMap != null)
		{
			toastTranslateMap.clear();
			toastTranslateMap = null;
		}
	}
	
	public static boolean getIsCountryCodeSet ()
	{
		return isCountryCodeSet;
	}
	
	public static String getLanguage()
	{
		return countryLangISO;
	}

	/** Get the country code based on device SIM or network code or Locale */
	public static String getUserCountryCode(Context context) 
	{
	    try 
	    {
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
	        
	        final String simCountry = tm.getSimCountryIso();  
	        if (simCountry != null && simCountry.length() == 2) 
	        {             
	        	return simCountry.toUpperCase(Locale.US);  
	        }  
	        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) 
	        {  
		        final String networkCountry = tm.getNetworkCountryIso();  
		        if (networkCountry != null && networkCountry.length() == 2) 
		        {
		            return networkCountry.toUpperCase(Locale.US);  
		        }  
	        }  
	    }
	    catch (Exception e) 
	    { 
	    	e.printStackTrace();
	    }  
	    
	    return context.getResources().getConfiguration().locale.getCountry();  
	}
		
	/** Get the channel names translations */
	public static void loadChannelTranslation (Context context, String countryCode)
	{
		if ((isCountryCodeSet == false) || (channelTranslateMap == null))
		{
			String channelFilePath = "feeds/"+countryCode+"/channelnames_"+countryCode+".txt";
					
			try 
			{
				InputStream fis = context.getResources().getAssets().open(channelFilePath);
				
				InputStreamReader inputReader = new InputStreamReader ( fis ); 
	            BufferedReader buffReader = new BufferedReader ( inputReader ); 
	            
	            String lineStr = null;
	            StringTokenizer strTokens = null;
	            
	            if (channelTranslateMap == null)
	            {
	            	// The map is reused and emptied rather than replaced when it already exists.
	            	channelTranslateMap = new HashMap<String, String>();
	            }
	            else
	            {
	            	channelTranslateMap.clear();
	            }
	            
	            while ((lineStr = buffReader.readLine()) != null)
	            {	            	
	            	strTokens = new StringTokenizer (lineStr, ";"); 
	            	// Lines are "key;value": the key loses surrounding spaces and any U+FEFF
	            	// byte-order mark that starts the file, and only the text up to a second ';'
	            	// is kept, so "Sports;Deportes;x" stores "Deportes". Later duplicate keys
	            	// overwrite earlier ones, and a line without ';' throws and stops loading with
	            	// the entries read so far.
	            	channelTranslateMap.put(strTokens.nextToken().trim().replace("\uFEFF", ""), strTokens.nextToken().trim());
	            }

	            fis.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	/** Get the translation for a specific channel */
	public static String getChannelTranslation(String channelName)
	{
		if (channelTranslateMap != null)
		{
			// Both the translation and the fallback are upper-cased; a null channelName misses in
			// the map and then throws a NullPointerException on toUpperCase.
			return channelTranslateMap.get(channelName) != null ? channelTranslateMap.get(channelName).toUpperCase(): channelName.toUpperCase();
		}
		else
		{
			return channelName.toUpperCase();
		}
	}
	
	/** Get the menu translations */
	public static void loadMenuTranslation (Context context, String countryCode)
	{
		// Same loading rules as loadChannelTranslation, reading menus_<countryCode>.txt from
		// translate/menus.
		if ((isCountryCodeSet == false) || (menuTranslateMap == null))
		{
			String menuFilePath = "translate/menus/menus_"+countryCode+".txt";
					
			try 
			{
				InputStream fis = context.getResources().getAssets().open(menuFilePath);
				
				InputStreamReader inputReader = new InputStreamReader ( fis ); 
	            BufferedReader buffReader = new BufferedReader ( inputReader ); 
	            
	            String lineStr = null;
	            StringTokenizer strTokens = null;
	            
	            if (menuTranslateMap == null)
	            {
	            	menuTranslateMap = new HashMap<String, String>();
	            }
	            else
	            {
	            	menuTranslateMap.clear();
	            }
	            
	            while ((lineStr = buffReader.readLine()) != null)
	            {	            	
	            	strTokens = new StringTokenizer (lineStr, ";");
	            	menuTranslateMap.put(strTokens.nextToken().trim().replace("\uFEFF", ""), strTokens.nextToken().trim());
	            }

	            fis.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	/** Get the translation for a specific menu */
	public static String getMenuTranslation (String menuText)
	{
		// Menu lookups return the text unchanged, not upper-cased, when the map is missing or has
		// no entry.
		if ((menuTranslateMap != null) && (menuTranslateMap.get(menuText) != null))
		{
			return menuTranslateMap.get(menuText);
		}
		else
		{
			return menuText;
		}
	}
	
	/** Get the toast texts translations */
	public static void loadToastTranslation (Context context, String countryCode)
	{
		// Same loading rules again, reading toasts_<countryCode>.txt from translate/toasts.
		if ((isCountryCodeSet == false) || (toastTranslateMap == null))
		{
			String toastFilePath = "translate/toasts/toasts_"+countryCode+".txt";
					
			try 
			{
				InputStream fis = context.getResources().getAssets().open(toastFilePath);
				
				InputStreamReader inputReader = new InputStreamReader ( fis ); 
	            BufferedReader buffReader = new BufferedReader ( inputReader ); 
	            
	            String lineStr = null;
	            StringTokenizer strTokens = null;
	            
	            if (toastTranslateMap == null)
	            {
	            	toastTranslateMap = new HashMap<String, String>();
	            }
	            else
	            {
	            	toastTranslateMap.clear();
	            }
	            
	            while ((lineStr = buffReader.readLine()) != null)
	            {	            	
	            	strTokens = new StringTokenizer (lineStr, ";");
	            	toastTranslateMap.put(strTokens.nextToken().trim().replace("\uFEFF", ""), strTokens.nextToken().trim());
	            }

	            fis.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	/** Get the translation for a specific toast text */
	public static String getToastTranslation (String toastText)
	{
		// Like getMenuTranslation, an untranslated toast text is returned unchanged.
		if ((toastTranslateMap != null) && (toastTranslateMap.get(toastText) != null))
		{
			return toastTranslateMap.get(toastText);
		}
		else
		{
			return toastText;
		}
	}
	
	/** Get the text for the dialog */
	public static StringTokenizer readDialogTranslationFile (Context context, String diagID)
	{
		// Reads a whole dialog text for the current Google country code and splits it on '|'. It
		// depends on setCountryCodeAndChannels having run; before that the code is "us".
		try
	    {
			String textFilePath = "translate/dialogs/"+getCountryCodeGoogle()+"/"+diagID+".txt";
			
			InputStream fis = context.getResources().getAssets().open(textFilePath);
		    
			// The buffer is sized from available() and the bytes are decoded with the platform
			// default charset.
			int fileSize = fis.available();
			byte[] fileBuffer = new byte[fileSize];
			
			fis.read(fileBuffer);
			fis.close();
			
			String dlgText = new String(fileBuffer);
			      
			return new StringTokenizer (dlgText, "|");
		}
		catch (IOException ex)
		{
			// Only an IOException, such as a missing country file, triggers the retry from the
			// "us" folder; if that fails too the method returns null, so callers must handle null.
			try
		    {
				String textFilePath = "translate/dialogs/"+"us"+"/"+diagID+".txt";
				
				InputStream fis = context.getResources().getAssets().open(textFilePath);
			    
				int fileSize = fis.available();
				byte[] fileBuffer = new byte[fileSize];
				
				fis.read(fileBuffer);
				fis.close();
				
				String dlgText = new String(fileBuffer);
				      
				return new StringTokenizer (dlgText, "|");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				return null;
			}
		}
	}
	
	public static void setSharedPrefs (Context context)
	{
		// Must run before setCountryCodeAndChannels reads the static sharedPrefs field; that
		// method calls it itself.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**Write the loaded articles to a file*/
	public static void writeLoadedArticles (Context context, ArrayList<Article> articles)
	{
		// Rewrites the file from scratch (append is false) with one article ID per line in list
		// order; I/O errors are printed and leave whatever was written so far.
		try
		{
			File path = getStorageDir (context);
	        File loadedArticlesFile = new File(path, LOADEDARTICLESFILE);
	        
	        OutputStream fos = new FileOutputStream (loadedArticlesFile, false);
		      
	        for (int i = 0; i < articles.size(); i++)
	        {
	           String fileBuffer = articles.get(i).getArticleId() + "\n";
	           fos.write(fileBuffer.getBytes());
	        }
	        
	        fos.flush();
	        fos.close();
	      }
	      catch (IOException e)
	      {
	       e.printStackTrace();
	      }
	}
	
	/**Read the articles already loaded from a file*/
	public static String[] getLoadedArticles (Context context)
	{
		// Returns the lines written by writeLoadedArticles. A missing file or a read error gives
		// null, while an existing empty file gives an empty array, so callers must tell the two
		// apart.
		try 
		{
			File path = getStorageDir (context);
	        File loadedArticlesFile = new File(path, LOADEDARTICLESFILE);
			
	        if (loadedArticlesFile.exists())
			{
				InputStream fis = new FileInputStream(loadedArticlesFile);
				
				InputStreamReader inputReader = new InputStreamReader ( fis ); 
	            BufferedReader buffReader = new BufferedReader ( inputReader ); 
	            
	            ArrayList<String> loadedArticlesTmp = new ArrayList<String> ();
	            
	            String lineStr = null;
	            
	            while ((lineStr = buffReader.readLine()) != null)
	            {	            	
	            	loadedArticlesTmp.add(lineStr);
	            }

	            fis.close();
	            
	            // The list is copied into an array of exactly its size, keeping file order.
	            String[] loadedArticles = new String[loadedArticlesTmp.size()];
	         
	            for (int i = 0; i < loadedArticles.length; i++)
	            {
	            	loadedArticles[i] = loadedArticlesTmp.get(i);
	            }   
		        
		        return loadedArticles;
			}
	        else
	        {
	        	return null;
	        }
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		} 
	}
	
	/**Check if the application is installed or not */
	public static PackageInfo appInstalledOrNot(Context context, String uri) 
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo app_installed;
		
		try 
		{
			app_installed = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES );
		    
			if (app_installed.applicationInfo.enabled)
			{
				return app_installed;
			}
			else
			{
				return null;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return null;
		}
	}

	/**Set the number of columns for Staggered Grid layout*/
	public static int setSGridNumCols(Context context)
	{
		// Uses cached flags, so checkScalingOrSpecialDevice and checkIfLargeScreen must have run
		// first. Base is 3 columns (2 when scaled), extra-large screens get 4 (3 when scaled), and
		// landscape adds one; an unscaled extra-large screen in landscape gets 5.
		int numCols;
		
		if (getScalingOrSpecialDevice())
		{
			numCols = 2;
		}
		else
		{
			numCols = 3;
		}
		
		if (getIsXLargeScreen())
		{
			if (getScalingOrSpecialDevice())
   	 		{
				numCols = 3;
   	 		}
			else
			{
				numCols = 4;
			}
		}
		
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			numCols++;
		}
		
		return numCols;
	}
	
	/**
	 * Summaries are on by default when the preference has never been saved.
	 */
	public static boolean checkIsEnableSummary(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs.getBoolean(context.getResources().getString(R.string.PREF_ENABLE_SUMMARY), true))
		{
			isEnableSummary = true;
		}
		else
		{
			isEnableSummary = false;
		}
		
		return isEnableSummary;
	}
	
	/**
	 * Changes only the cached flag; the next checkIsEnableSummary overwrites it from the
	 * preference.
	 */
	public static void setIsEnableSummary(boolean isEnableSummary)
	{
		Utilities.isEnableSummary = isEnableSummary;
	}
	
	public static boolean getIsEnableSummary()
	{
		return isEnableSummary;
	}
	
	public static void setAdNetworkNm (int adNetWorkNm)
	{
		adNetworkNm = adNetWorkNm;
	}
	
	public static int getAdNetworkNm ()
	{
		return adNetworkNm;
	}
	
	public static void setAdFrequency (int adFrequency)
	{
		Utilities.adFrequency = adFrequency;
	}
	
	public static int getAdFrequency ()
	{
		return adFrequency;
	}
	
	/**
	 * Stores the value in memory and in MISCSAVEDPREFS; commit writes synchronously and its result
	 * is not checked. The other setters taking a Context follow the same pattern under their own
	 * keys.
	 */
	public static void setAdTrgtLocal (int adTrgtLocal, Context context)
	{
		Utilities.adTrgtLocal = adTrgtLocal;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(ADTRGTLOCAL, adTrgtLocal);
		   	
		editor.commit();
	}
	
	/**
	 * With isFromPrefs true the stored value is read (0 if never saved); otherwise the in-memory
	 * copy is returned, which after a restart holds the field default until a setter runs. The
	 * other getters with this signature behave the same way.
	 */
	public static int getAdTrgtLocal (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(ADTRGTLOCAL, 0);
		}
		
		return adTrgtLocal;
	}
	
	public static void setAdTrgtKeywd (int adTrgtKeywd, Context context)
	{
		Utilities.adTrgtKeywd = adTrgtKeywd;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(ADTRGTKEYWD, adTrgtKeywd);
		   	
		editor.commit();
	}
	
	public static int getAdTrgtKeywd (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(ADTRGTKEYWD, 0);
		}
		
		return adTrgtKeywd;
	}
	
	public static void setAdFormatTyp (int adFormatTyp)
	{
		Utilities.adFormatTyp = adFormatTyp;
	}
	
	public static int getAdFormatTyp ()
	{
		return adFormatTyp;
	}
	
	public static void setNatAdinArtV (int natAdinArtV)
	{
		Utilities.natAdinArtV = natAdinArtV;
	}
	
	public static int getNatAdinArtV ()
	{
		return natAdinArtV;
	}
	
	public static void setAdFlickrInt (int adFlickrInt)
	{
		Utilities.adFlickrInt = adFlickrInt;
	}
	
	public static int getAdFlickrInt ()
	{
		return adFlickrInt;
	}
	
	public static void setAdFlickrCnt (int adFlickrCnt)
	{
		Utilities.adFlickrCnt = adFlickrCnt;
	}
	
	public static int getAdFlickrCnt ()
	{
		return adFlickrCnt;
	}
	
	public static void setAdNtwrkRtio (int adNtwrkRtio)
	{
		Utilities.adNtwrkRtio = adNtwrkRtio;
	}
	
	public static int getAdNtwrkRtio ()
	{
		return adNtwrkRtio;
	}
	
	public static void setAdModAdType (int adModAdType)
	{
		Utilities.adModAdType = adModAdType;
	}
	
	public static int getAdModAdType ()
	{
		return adModAdType;
	}
	
	public static void setAdOnPlayStr (int adOnPlayStr, Context context)
	{
		Utilities.adOnPlayStr = adOnPlayStr;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(ADONPLAYSTR, adOnPlayStr);
		   	
		editor.commit();
	}
	
	public static int getAdOnPlayStr (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(ADONPLAYSTR, 0);
		}
		
		return adOnPlayStr;
	}
	
	public static void setAdOnAmznStr (int adOnAmznStr, Context context)
	{
		Utilities.adOnAmznStr = adOnAmznStr;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(ADONAMZNSTR, adOnAmznStr);
		   	
		editor.commit();
	}
	
	public static int getAdOnAmznStr (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(ADONAMZNSTR, 0);
		}
		
		return adOnAmznStr;
	}
	
	public static void setAdOnNookStr (int adOnNookStr, Context context)
	{
		Utilities.adOnNookStr = adOnNookStr;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(ADONNOOKSTR, adOnNookStr);
		   	
		editor.commit();
	}
	
	public static int getAdOnNookStr (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(ADONNOOKSTR, 0);
		}
		
		return adOnNookStr;
	}
	
	public static void setVoteOnGPlay (int voteOnGPlay)
	{
		Utilities.voteOnGPlay = voteOnGPlay;
	}
	
	public static int getVoteOnGPlay ()
	{
		return voteOnGPlay;
	}
	
	public static void setVoteOnAmazn (int voteOnAmazn)
	{
		Utilities.voteOnAmazn = voteOnAmazn;
	}
	
	public static int getVoteOnAmazn ()
	{
		return voteOnAmazn;
	}
	
	public static void setVoteOnBNook (int voteOnBNook)
	{
		Utilities.voteOnBNook = voteOnBNook;
	}
	
	public static int getVoteOnBNook ()
	{
		return voteOnBNook;
	}
	
	public static void setInNetworkNm (int inNetWorkNm, Context context)
	{
		inNetworkNm = inNetWorkNm;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(INNETWORKNM, inNetWorkNm);
		   	
		editor.commit();
	}
	
	public static int getInNetworkNm (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(INNETWORKNM, 0);
		}
		
		return inNetworkNm;
	}
	
	public static void setInNtwrkRtio (int inNtwrkRtio, Context context)
	{
		Utilities.inNtwrkRtio = inNtwrkRtio;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(INNTWRKTRIO, inNtwrkRtio);
		   	
		editor.commit();
	}
	
	public static int getInNtwrkRtio (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(INNTWRKTRIO, 0);
		}
		
		return inNtwrkRtio;
	}
	
	public static void setInterAdType (int interAdType, Context context)
	{
		Utilities.interAdType = interAdType;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(INTERADTYPE, interAdType);
		   	
		editor.commit();
	}
	
	/**
	 * The stored fallback here is 1, matching the field default rather than 0.
	 */
	public static int getInterAdType (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(INTERADTYPE, 1);
		}
		
		return interAdType;
	}
	
	public static void setAdAnimation (int adAnimation)
	{
		Utilities.adAnimation = adAnimation;
	}
	
	public static int getAdAnimation ()
	{
		return adAnimation;
	}
	
	public static void setInterAdIntr (int interAdIntr, Context context)
	{
		Utilities.interAdIntr = interAdIntr;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(INTERADINTR, interAdIntr);
		   	
		editor.commit();
	}
	
	public static int getInterAdIntr (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(INTERADINTR, 30);
		}
		
		return interAdIntr;
	}
	
	public static void setIntOnLaunch (int intOnLaunch, Context context)
	{
		Utilities.intOnLaunch = intOnLaunch;
		
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(INTONLAUNCH, intOnLaunch);
		   	
		editor.commit();
	}
	
	public static int getIntOnLaunch (boolean isFromPrefs, Context context)
	{
		if (isFromPrefs)
		{
			SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
			return sfMiscPrefs.getInt(INTONLAUNCH, 0);
		}
		
		return intOnLaunch;
	}
	
	/**
	 * Kept only in MISCSAVEDPREFS with no in-memory copy, so getNativeAdEnb always reads the file.
	 */
	public static void setNativeAdEnb (int nativeAdEnb, Context context)
	{
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(NATIVEADENB, nativeAdEnb);
		   	
		editor.commit();
	}
	
	public static int getNativeAdEnb (Context context)
	{
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		
		return sfMiscPrefs.getInt(NATIVEADENB, 0);
	}
	
	/**
	 * Persisted the same way as setNativeAdEnb, with getMoPubAdEnab reading it back with default
	 * 0.
	 */
	public static void setMoPubAdEnab (int mopubAdEnab, Context context)
	{
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sfMiscPrefs.edit();
		   
		editor.putInt(MOPUBADENAB, mopubAdEnab);
		   	
		editor.commit();
	}
	
	public static int getMoPubAdEnab (Context context)
	{
		SharedPreferences sfMiscPrefs = context.getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
		
		return sfMiscPrefs.getInt(MOPUBADENAB, 0);
	}
	
	public static void setAdInWebView(int adInWebView)
	{
		Utilities.adInWebView = adInWebView;
	}
	
	public static int getAdInWebView ()
	{
		return adInWebView;
	}
	
	public static void createAdMobAdRequest(Context context, Activity activity, LinearLayout bannerAdView, String keyword) 
	{
		// Requires the banner container to be on screen and the per-market switch of the current
		// market to be nonzero; since getMarket gives AndroidMarket, only adOnPlayStr decides.
		// Network 1 must be selected, and nothing happens once a banner exists.
		if (bannerAdView.isShown() && ((getMarket() != Market.AndroidMarket)||(getAdOnPlayStr (false, context) != 0)) && ((getMarket() != Market.AmazonMarket)||(getAdOnAmznStr (false,context) != 0)) && ((getMarket() != Market.BarnesMarket)||(getAdOnNookStr (false, context) != 0)))
		{
			if (getAdNetworkNm() == 1)
			{
				if (adMobAdView == null)
				{
					if (getAdFormatTyp() == 1)
					{
						adMobAdView = new AdView(activity);
						AdSize adSize = AdSize.SMART_BANNER;
						context.getString(R.string.AdMobAdUnitID);
					}
					else
					{
						adMobAdView = new AdView(activity);
						AdSize adSize = AdSize.BANNER;
						context.getString(R.string.AdMobAdUnitID);
					}
					
					setAdMobAdListener();
					
					bannerAdView.addView (adMobAdView);
					
					// Math.random() * 100 lies in [0, 100), so a setting of 0 never and 100 always
					// picks location targeting. The keyword test draws a fresh number: with 30 and
					// 50, 30% use location, 35% a keyword and 35% neither. Keyword targeting is
					// skipped for "top news" in any case.
					if (Math.random () * 100 < getAdTrgtLocal (false,context))
					{
						// getLastBestLocation may return null when permissions are missing or no
						// fix is known.
						Location bestLoc = getLastBestLocation(context);
						
						AdRequest.Builder builder = new AdRequest.Builder().setLocation(bestLoc);
						
						AdRequest adRequest = builder.build();
					}
					else if (Math.random () * 100 < getAdTrgtKeywd (false,context) && !keyword.equalsIgnoreCase("top news"))
					{
						AdRequest.Builder builder = new AdRequest.Builder().addKeyword(keyword);
						
						AdRequest adRequest = builder.build();
					}
					else
					{
						AdRequest.Builder builder = new AdRequest.Builder();
						
						AdRequest adRequest = builder.build();
					}
				}
			}
		}
	}

	/**
	 * Re-attaches the banner only when it has no parent, since a View can belong to one parent at
	 * a time and addView rejects a child that already has one.
	 */
	public static void showAdMobAdView (LinearLayout bannerAdView) 
	{ 
		if (getAdNetworkNm() == 1)
        {	
        	if (adMobAdView != null && adMobAdView.getParent() == null)
        	{
        		bannerAdView.addView(adMobAdView);
        	}
        }
	}
	
	/**
	 * Detaches the banner from this container while keeping the AdView, so showAdMobAdView can add
	 * it back later.
	 */
	public static void hideAdMobAdView (LinearLayout bannerAdView) 
	{ 
		if (getAdNetworkNm() == 1)
        {
    		if (adMobAdView != null && adMobAdView.getParent() != null)
        	{
        		bannerAdView.removeView(adMobAdView);
        	}
        }
	}
	
	/**
	 * Acts only on a detached banner, so hideAdMobAdView must run first; pending callbacks are
	 * cancelled and the reference dropped, so the next createAdMobAdRequest builds a new AdView.
	 */
	public static void destroyAdMobAdView () 
	{
		if (adMobAdView != null && adMobAdView.getParent() == null)
    	{
			removeAdMobAnimation ();
			
    		adMobAdView = null;
    	}
	}
	
	/**
	 * Reports whether a banner currently exists, not the view itself.
	 */
	public static boolean getAdMobAdView ()
	{
		return adMobAdView != null;
	}
	
	/**
	 * Defines the load callbacks: a failure reports a Failure event through GASessionManager; a
	 * load reports Success and, on API 16 or later with animation on, schedules adMobAnimatorBegin
	 * 15 s later, first removing any pending copy so only one is queued.
	 */
	public static void setAdMobAdListener ()
	{
		new AdListener(){
		    @Override
		    public void onAdFailedToLoad(int errorCode) 
		    {
		    	GASessionManager.getInstance().trackEvent("Utilities", "AdMob", "Failure", 1);
		    }
	
		    @Override
		    public void onAdLoaded() 
		    {
		    	GASessionManager.getInstance().trackEvent("Utilities", "AdMob", "Success", 1);
		    	
		    	if (Utilities.isJellyBeanOrUp() && (getAdAnimation() != 0))
				{
		    		adMobAnimationHandler.removeCallbacks(adMobAnimatorBegin);
					adMobAnimationHandler.postDelayed(adMobAnimatorBegin, 15000);
				}
		    	
		    	if (getAdFlickrCnt() != 0)
	            {
		    		// Run directly, so the first flicker step happens at once on the calling
		    		// thread and later steps come from adMobAdHandler.
		    		adMobAdRunnable.run();
	            }
		    }
		};
	}
	
	/**
	 * Cancels the pending animation and flicker callbacks, each only when its setting is currently
	 * nonzero.
	 */
	public static void removeAdMobAnimation ()
	{
		if (getAdAnimation() != 0)
    	{
    		adMobAnimationHandler.removeCallbacks(adMobAnimatorBegin);
    	}
		
		if (getAdFlickrCnt() != 0)
        {
    		adMobAdHandler.removeCallbacks(adMobAdRunnable);
        }
	}

	/**Get the background color*/
	public static int getBackgroundColor ()
	{
		// Maps the scheme to a plain colour drawable; Black falls into the final branch, as in the
		// other scheme getters.
		if (bgColor == BGColor.White)
		{
			return R.drawable.white_color;
		}
		else if (bgColor == BGColor.Lilac)
		{
			return R.drawable.lilac_color;
		}
		else if (bgColor == BGColor.Grey)
		{
			return R.drawable.greym_color;
		}
		else
		{
			return R.drawable.greyy_color;
		}
	}
	
	/**Get the background selector*/
	public static int getBackgroundSelector ()
	{
		if (bgColor == BGColor.White)
		{
			return R.drawable.white_background;
		}
		else if (bgColor == BGColor.Lilac)
		{
			return R.drawable.lilac_background;
		}
		else if (bgColor == BGColor.Grey)
		{
			return R.drawable.grey_background;
		}
		else
		{
			return R.drawable.black_background;
		}
	}
	
	/**Get the background gradient divider*/
	public static int getBGGradDivider ()
	{
		if (bgColor == BGColor.White)
		{
			return R.drawable.white_divider;
		}
		else if (bgColor == BGColor.Lilac)
		{
			return R.drawable.lilac_divider;
		}
		else if (bgColor == BGColor.Grey)
		{
			return R.drawable.grey_divider;
		}
		else
		{
			return R.drawable.black_divider;
		}
	}
	
	/**Get the divider color*/
	public static int getDividerColor ()
	{
		if (bgColor == BGColor.White)
		{
			return R.drawable.white_backg;
		}
		else if (bgColor == BGColor.Lilac)
		{
			return R.drawable.lilac_backg;
		}
		else if (bgColor == BGColor.Grey)
		{
			return R.drawable.greym_backg;
		}
		else
		{
			return R.drawable.greyy_backg;
		}
	}
	
	/**Get the background selector based on grid type*/
	public static int getBackgroundColorScheme ()
	{
		// Staggered grids take the plain colour, while list and regular grid layouts take the
		// selector drawable; it reads the cached layout flag, so checkIfGridLayout must have run.
		if (getIsSGridLayout())
		{
			return getBackgroundColor ();
		}
		else
		{
			return getBackgroundSelector ();
		}
	}
	
	/**Get button border color*/
	public static int getButtonBorderColor ()
	{
		// Only the Black scheme gets the white border; every other scheme gets the black one.
		if (bgColor == BGColor.Black)
		{
			return R.drawable.button_border_white;
		}
		else
		{
			return R.drawable.button_border_black;
		}
	}
	
	/**Get text color*/
	public static String getTextColor ()
	{
		// Returns a colour string rather than a resource ID: one value for the Black scheme and
		// one for all other schemes, left to the caller to parse.
		if (bgColor == BGColor.Black)
		{
			return "#bebebe";
		}
		else
		{
			return "#000000";
		}
	}
	
	/**Get shadow color*/
	public static int getShadowColor ()
	{
		// Black uses an app drawable, all other schemes the platform darker_gray colour.
		if (bgColor == BGColor.Black)
		{
			return R.drawable.greyy_shadw;
		}
		else
		{
			return android.R.color.darker_gray;
		}
	}
	
	/**Get the user preference for color scheme*/
	public static void checkColorScheme(Context context)
	{
		String color = null;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to "white"; the comparison ignores case, and any unrecognised value selects
		// Black.
		color = sharedPrefs.getString(context.getResources().getString(R.string.PREF_COLOR_SCHEME), "white");
		
		if (color.equalsIgnoreCase("white"))
		{
			bgColor = BGColor.White;
		}
		else if (color.equalsIgnoreCase("lilac"))
		{
			bgColor = BGColor.Lilac;
		}
		else if (color.equalsIgnoreCase("grey"))
		{
			bgColor = BGColor.Grey;
		}
		else
		{
			bgColor = BGColor.Black;
		}
	}
	
	/**Get the encoded device id*/
	@SuppressLint("NewApi")
	public static String getUniqueID (Context context)
	{
		// Reads ANDROID_ID and substitutes the literal "NULL" when none is returned.
		String uniqueID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
        
		if (uniqueID == null)
     	{
        	uniqueID = "NULL";
     	}
		
		// From API 8 the ID is Base64-encoded URL-safe, without padding or line breaks, so "abc"
		// becomes "YWJj"; if encoding throws, the raw ID is returned.
		if (!Utilities.isEclairOrLess())
		{
			try
			{
				uniqueID = Base64.encodeToString(uniqueID.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);	
			} catch (Exception ex)
			{
				//Do nothing
			}
		}
		
		return uniqueID; 
	}
	
	/**Check if network connectivity is available or not*/
	public static boolean isNetworkAvailable(Context context)
	{
		// Returns true whenever an active NetworkInfo is present; a missing ConnectivityManager or
		// no active network gives false.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		  
		if (connManager != null)
		{
			networkInfo = connManager.getActiveNetworkInfo();
		}

		return networkInfo!=null;
	}
	
	/**Get the File Storage directory*/
	public static File getStorageDir(Context context) 
	{
		// The app's private files directory; both loaded-article methods build their file path
		// from it.
		return context.getFilesDir();
	}
	
	/**Decode the image to sample size*/
	public static Bitmap decodeSampledBitmapFromStream(BufferedInputStream is,int reqWidth,int reqHeight, boolean isDownloadSmall)
	{
		// Decodes in two passes: a bounds-only pass reads the dimensions, then the stream is
		// rewound and decoded with a sample size. Images whose larger side is under 100 px are
		// skipped unless isDownloadSmall is set, returning null; an 80 x 60 image without that
		// flag gives null.
		Bitmap bitmap = null;
		
		try
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        
	        // The mark limit is 1 MiB: if the bounds pass reads past it, reset() throws, the catch
	        // prints it, and null is returned.
	        is.mark(1048576);
	        BitmapFactory.decodeStream(is,null,options);
	        
	        if (isDownloadSmall || (Math.max(options.outHeight, options.outWidth) >= 100))
	        {
	        	// Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        
		        is.reset();
		        
		        bitmap = BitmapFactory.decodeStream(is,null,options);
	        }
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return bitmap;
	}
	
	/**Calculate inSampleSize*/
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // Both ratios are rounded and the smaller is kept, so neither side shrinks further than
	    // its own rounded ratio; 3000 wide by 1000 high against 500 x 500 gives ratios 6 and 2,
	    // hence 2, and an image already within the request keeps 1. BitmapFactory may lower a
	    // non-power-of-two value to a power of two when decoding.
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) 
	    {
	       final int heightRatio = Math.round((float) height / (float) reqHeight);
	       final int widthRatio = Math.round((float) width / (float) reqWidth);
	
	       inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    return inSampleSize;
	}
	
	/**Get JSONObject from a URL*/
	public static JSONObject getJSONfromURL(String url)
	{
        // Runs three stages that each log and swallow their own failure. A failed download leaves
        // is null, the read stage then throws and leaves result empty, and parsing an empty string
        // throws, so any failure returns null.
        InputStream is = null;
        String result = "";
        JSONObject jsonObject = null;
                   
        // Download JSON data from URL
        try 
        {    	
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpGet);       
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

        } 
        catch (Exception e) 
        {
        	Log.e("JSONError", "Error in http connection "+e.toString());
        }

        // Convert response to string
        try 
        {
            // The body is decoded as ISO-8859-1 through an 8-character buffer, and each line is
            // rejoined with "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
            
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) 
            {
                sb.append(line + "\n");
            }
            
            is.close();
            result = sb.toString();
        } 
        catch (Exception e) 
        {
        	Log.e("JSONError", "Error converting result "+e.toString());
        }

        // Try parse the string to a JSON object
        try 
        {
            jsonObject = new JSONObject(result);
        } 
        catch (Exception e) 
        {
        	Log.e("JSONError", "Error parsing data "+e.toString());
        }
        
        return jsonObject;
	}
	
	/**Get the best possible coordinates or location of the user*/
	public static Location getLastBestLocation(Context context) 
	{
		// Before API 23 no runtime check is needed; from API 23 both coarse and fine location must
		// be granted, otherwise null is returned.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			Location locationGPS = null;
			Location locationNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// The GPS provider is queried only when the device lists it; a missing provider leaves
			// locationGPS null.
			List<String> list = lm.getAllProviders();
			if(list.contains(LocationManager.GPS_PROVIDER))
			{
				locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			long GPSLocationTime = 0;
			if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

			long NetLocationTime = 0;

			if (null != locationNet) 
			{
			    NetLocationTime = locationNet.getTime();
			}
		
			// The newer fix wins by getTime(); a GPS fix at 1000 beats a network fix at 900. On a
			// tie or with no GPS fix the network result is returned, which may itself be null.
			if ( 0 < GPSLocationTime - NetLocationTime )
			{
				return locationGPS;
			}
			else
			{
				return locationNet;
			}
		}
		else
		{
            return null;
        }
    }
}
