/*
 * Lets the user manage the list of weather locations: reorder, remove and tick saved entries, and
 * add new ones found through a web location search. Saved entries come from a tab-separated file
 * in app storage, or from a bundled asset on first run, and the ticked names come from a second
 * file with one name per line. Both lists are kept in memory as WeatherLocation objects and drawn
 * by two ArrayAdapters. Leaving the screen, dropping a dragged row or removing a row writes the
 * files back. Searches run on a background AsyncTask that fills the results panel when it
 * finishes.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

import org.json.JSONArray;

public class WeatherLocationActivity extends Activity 
{
	/**
	 * File names live under Utilities.getStorageDir, and bundled defaults live under the
	 * "weather/" asset folder; the icon names live under "icons/".
	 */
	public static final String LOCATIONLISTFILE = "locationlist.txt"; 
	public static final String CURRENTLOCATIONICON = "currentlocation.png";
	public static final String SAVEDLOCATIONICON = "savedlocation.png";
	public static final String LOCATIONSEARCHICON = "locationsearch.png";
	/**
	 * The XXX placeholder is replaced by the URL-encoded search term in performSearch.
	 */
	public static final String locationSearchQuery = "http://api2.worldweatheronline.com/premium/v1/search.ashx?query=XXX&num_of_results=10&format=json&key=YOUR_API_KEY";
	public static final String CURRLOCATIONSCHANGED = "CURRLOCATIONSCHANGED";
	public static final String CURRLOCATIONSFILE = "currentlocations.txt";
	private final static int MENU_PREFERENCES = 2;	
	private final static int MENU_INFO = 3;
	/**
	 * Holds the last built search URL; the background task reads it, so it must be set before the
	 * task starts.
	 */
	private String locationSearchQueryTemp = null;
	ProgressBar pBarDownload;
	private ArrayList<WeatherLocation> weatherLocations = new ArrayList<WeatherLocation>();
	/**
	 * Names ticked as current locations, loaded before the saved list so that
	 * readWeatherLocationsFile can mark matches as selected.
	 */
	private String[] currLocations = null;
	SharedPreferences sharedPrefs,sfMiscPrefs;	
	private WeatherLocationListAdapter weatherLocationListAdapter = null;
	/**
	 * Shared with SearchResultsListAdapter; the task clears it in onPreExecute and refills it in
	 * onPostExecute, both on the UI thread.
	 */
	private ArrayList<WeatherLocation> searchResults = new ArrayList<WeatherLocation>();
	private SearchResultsListAdapter searchResultsListAdapter = null;
	private RelativeLayout rlSearchResults = null;
	private RelativeLayout rlSavedLocations = null;
	private QuickAction quickAction = null;
	private SearchResultsTask searchResultsTask = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both preference stores are fetched before the Utilities checks, which later code in this
		// method relies on to choose the layout and colors.
		sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", MODE_PRIVATE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.checkColorScheme(getApplication());
		if(Utilities.getScalingOrSpecialDevice())
			setContentView(R.layout.weatherlocations_k);
		else
			setContentView(R.layout.weatherlocations_a);
		RelativeLayout rlWeatherLocations = (RelativeLayout) findViewById(R.id.rlWeatherLocations);
		rlWeatherLocations.setBackgroundResource(Utilities.getDividerColor());		
		TextView tvSearchResults = (TextView) findViewById(R.id.tvSearchResults);
		tvSearchResults.setTextColor(Color.parseColor(Utilities.getTextColor()));
		tvSearchResults.setText(Utilities.getMenuTranslation("Search Results"));
		TextView tvSavedLocations = (TextView) findViewById(R.id.tvSavedLocations);
		tvSavedLocations.setTextColor(Color.parseColor(Utilities.getTextColor()));
		tvSavedLocations.setText(Utilities.getMenuTranslation("Saved Locations"));
		// Keeps the activity shown over the lock screen only when the preference is on and the
		// device is not flagged as special.
		if(!Utilities.getIsSpecialDevice() && sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final EditText etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setVisibility(View.INVISIBLE);
		etSearch.setHint(Utilities.getMenuTranslation("City OR Zipcode"));
		// Search keyboard action runs the search and returns true so the keyboard event is
		// consumed.
		etSearch.setOnEditorActionListener(new EditText.OnEditorActionListener()  
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					performSearch();
					handled = true;
				} 
				return handled;
			}
		});
		pBarDownload = (ProgressBar) findViewById(R.id.pbDownload);
		pBarDownload.setVisibility(View.INVISIBLE);
		createOverFlowMenu();
		// Paired with decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());
		DragSortListView weatherLocationsListView = (DragSortListView) findViewById(R.id.listView2);	
		weatherLocationsListView.setBackgroundResource(Utilities.getDividerColor());
		weatherLocationsListView.setDropListener(onDSLVDrop);
		weatherLocationsListView.setRemoveListener(onDSLVRemove);
		// Must come before loadLocations, since reading each saved line checks its name against
		// currLocations.
		currLocations = getCurrentLocations(this);
		loadLocations();
		ListView searchResultsListView = (ListView) findViewById(R.id.listView1);	
		searchResultsListView.setBackgroundResource(Utilities.getDividerColor());
		rlSearchResults = (RelativeLayout)  findViewById(R.id.rlSearchResults);
		rlSearchResults.setVisibility(View.GONE);
		rlSavedLocations = (RelativeLayout) findViewById(R.id.rlSavedLocations);
		// Width MATCH_PARENT, height 0 and weight 10, so the saved list takes its share by weight
		// while the results panel is GONE; onPostExecute lowers this weight to 4 once results
		// show.
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 10);
		rlSavedLocations.setLayoutParams(lParam);
		TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
		// App name and logo both save the list and the ticked names, then close, the same as the
		// back key.
		tvNewsHog.setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				writeWeatherLocationList();
				setCurrentLocations();
				GASessionManager.getInstance().trackEvent("WeatherLocationList", "Button", "newshog", 1);
				finish();
			}
		});
		if(Utilities.getIsLargeScreen())
			tvNewsHog.setVisibility(View.VISIBLE);
		else
			tvNewsHog.setVisibility(View.GONE);
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				writeWeatherLocationList();
				setCurrentLocations();
				GASessionManager.getInstance().trackEvent("WeatherLocationList", "Button", "Logo", 1);
				finish();
			}
		});
		ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
		ibOverFlow.setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				quickAction.show(v);
				GASessionManager.getInstance().trackEvent("WeatherLocationList", "Button", "OverFlow", 1);
			}
		});
		ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
		// First tap reveals an empty search field; a tap while the field is visible runs the
		// search.
		ibSearch.setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{					
				if(etSearch.getVisibility()==View.VISIBLE)
					performSearch();
				else
				{
					etSearch.setVisibility(View.VISIBLE);
					etSearch.setText("");
				}
				GASessionManager.getInstance().trackEvent("WeatherLocationList", "Button", "Search Location", 1);
			}
		});			
		weatherLocationListAdapter = new WeatherLocationListAdapter(this, weatherLocations);	
		weatherLocationsListView.setAdapter(weatherLocationListAdapter);
		weatherLocationListAdapter.notifyDataSetChanged();
		searchResultsListAdapter = new SearchResultsListAdapter(this, searchResults);
		searchResultsListView.setAdapter(searchResultsListAdapter);
		searchResultsListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Prefers the user's saved file and falls back to the bundled asset; a failure to open either
	 * is logged, leaving the list empty.
	 */
	private void loadLocations()
	{
		try
		{
			InputStream fis;
			File path = Utilities.getStorageDir(this);
			File locationListFile = new File(path, LOCATIONLISTFILE); 
			if(locationListFile.exists())
			{
				fis = new FileInputStream(locationListFile);	
				readWeatherLocationsFile(fis);
			}
			else
			{
				AssetManager assetManager = getResources().getAssets();
				fis = assetManager.open("weather/"+LOCATIONLISTFILE);
				readWeatherLocationsFile(fis);
			}			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses lines of the form name, type, latitude, longitude separated by tabs, e.g.
	 * "Paris\t1\t48.85\t2.35" becomes a type 1 entry with the saved-location icon. A line with too
	 * few tokens or a non-numeric type throws, which ends reading but keeps the entries already
	 * added.
	 */
	private void readWeatherLocationsFile(InputStream fis)
	{
		InputStreamReader inputReader = new InputStreamReader( fis );
		BufferedReader buffReader = new BufferedReader( inputReader );
		String lineStr;
		try 
		{
			while (( lineStr = buffReader.readLine()) != null ) 
			{
				StringTokenizer strTokens = new StringTokenizer(lineStr,"\t");
				WeatherLocation newWeatherLocation = new WeatherLocation();
				newWeatherLocation.locationName = strTokens.nextToken();
				newWeatherLocation.locationType = Integer.valueOf(strTokens.nextToken());
				// Type 0 is the current-location kind and gets its own icon; every other type gets
				// the saved-location icon.
				if(newWeatherLocation.locationType==0)
					newWeatherLocation.locationIcon = new BitmapDrawable(getResources().getAssets().open("icons/"+CURRENTLOCATIONICON));
				else
					newWeatherLocation.locationIcon = new BitmapDrawable(getResources().getAssets().open("icons/"+SAVEDLOCATIONICON));
				newWeatherLocation.latitude = strTokens.nextToken();
				newWeatherLocation.longitude = strTokens.nextToken();
				if(Utilities.searchStringArray(currLocations,newWeatherLocation.locationName)!=-1)
					newWeatherLocation.isSelected = true;
				weatherLocations.add(newWeatherLocation);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Closed whether the lines were all read or a bad line stopped the reading.
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the whole file in list order, in the same tab-separated format
	 * readWeatherLocationsFile parses; region, country, icon and the ticked state are not written,
	 * ticks go to the file written by setCurrentLocations.
	 */
	private void writeWeatherLocationList()
	{
		try 
		{
			File path = Utilities.getStorageDir(getApplication());
			File locationListFile = new File(path, LOCATIONLISTFILE); 
			OutputStream fos = new FileOutputStream(locationListFile, false);
			for (int i = 0; i < weatherLocations.size(); i++)
			{
				String fileBuffer = "";
				fileBuffer = weatherLocations.get(i).locationName+"\t"+weatherLocations.get(i).locationType+"\t"+weatherLocations.get(i).latitude+"\t"+weatherLocations.get(i).longitude+"\n";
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
	
	@Override
	protected void onDestroy() 
	{
		GASessionManager.decrementActivityCount();
		super.onDestroy();		
	}
	
	/**
	 * Reads one name per line from the stored file or the bundled default and copies them into an
	 * array, so "Paris\nRome" gives ["Paris", "Rome"]. Returns null if opening or reading fails.
	 */
	public static String[] getCurrentLocations(Context context)
	{
		File path,currLocationsFile;
		InputStream fis;
		BufferedReader buffReader;
		InputStreamReader inputReader;
		try 
		{		
			path = Utilities.getStorageDir(context);
			currLocationsFile = new File(path, CURRLOCATIONSFILE); 
			if(currLocationsFile.exists())
				fis = new FileInputStream(currLocationsFile);
			else
			{
				AssetManager assetManager = context.getResources().getAssets();
				fis = assetManager.open("weather/"+CURRLOCATIONSFILE);				
			}
			inputReader = new InputStreamReader( fis );
			buffReader = new BufferedReader( inputReader );
			String lineStr;
			ArrayList<String> currLocationsTmp = new ArrayList<String>();
			while (( lineStr = buffReader.readLine()) != null ) 
			{
				currLocationsTmp.add(lineStr);
			}						
			fis.close();				
			String[] currLocationNames = new String[currLocationsTmp.size()];	

			for (int i = 0; i < currLocationNames.length; i++)
			{
				currLocationNames[i] = currLocationsTmp.get(i);
			}
			return currLocationNames;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saving both files before super.onBackPressed ensures they are written before the activity
	 * finishes.
	 */
	@Override
	public void onBackPressed() 
	{
		writeWeatherLocationList();
		setCurrentLocations();
		super.onBackPressed();   
	}
	
	/**
	 * Writes the names of ticked entries, one per line, replacing the file's contents.
	 */
	public void setCurrentLocations()
	{
		File path,currLocationsFile;
		try 
		{		
			OutputStream fosCurrLocations;
			path = Utilities.getStorageDir(getApplication());
			currLocationsFile = new File(path, CURRLOCATIONSFILE); 
			fosCurrLocations = new FileOutputStream(currLocationsFile, false);			
			String fileBuffer = "";
			boolean isHasAtleastOneLocation = false;
			for (int i = 0; i < weatherLocations.size(); i++)
			{
				if(weatherLocations.get(i).isSelected)
				{
					fileBuffer = weatherLocations.get(i).locationName+"\n";
					fosCurrLocations.write(fileBuffer.getBytes());
					isHasAtleastOneLocation = true;
				}
			}
			// Expects the list to hold at least one entry, since index 0 is read when nothing is
			// ticked.
			if(!isHasAtleastOneLocation)//Default to the first Current Location
			{
				fileBuffer = weatherLocations.get(0).locationName+"\n";
				fosCurrLocations.write(fileBuffer.getBytes());
			}
			fosCurrLocations.flush();
			fosCurrLocations.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}	

	}
	
	/**
	 * Builds the search URL from the trimmed field text, hides the field and keyboard, and starts
	 * a new SearchResultsTask only when none is running; a search requested while one is in
	 * progress is dropped.
	 */
	@SuppressLint("NewApi")
	public void performSearch()
	{
		final EditText etSearch = (EditText) findViewById(R.id.etSearch);
		String searchTerm = etSearch.getText().toString().trim();
		if(!searchTerm.equalsIgnoreCase(""))
		{
			try 
			{
				// URLEncoder turns spaces into '+', so "New York" fills the placeholder as
				// "New+York". If encoding throws, the previous URL is kept.
				locationSearchQueryTemp = locationSearchQuery.replace("XXX", URLEncoder.encode(searchTerm,"UTF-8"));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			etSearch.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			// AsyncTask instances run only once, so a new task object is made for each search.
			if(searchResultsTask==null || searchResultsTask.getStatus().equals(AsyncTask.Status.FINISHED)) 
			{
				searchResultsTask = new SearchResultsTask();
				pBarDownload.setVisibility(View.VISIBLE);
				// On Honeycomb and later, executeOnExecutor asks for the thread pool explicitly;
				// older versions use execute.
				if(Utilities.isHoneyCombOrUp())
					searchResultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				else
					searchResultsTask.execute(new Void[0]);		
			}	
		}
		else
		{
			Toast.makeText(getApplication(), Utilities.getToastTranslation("Please enter a valid search term"), Toast.LENGTH_SHORT).show();
		}				
	}
	
 	/**
 	 * Moves the dragged entry by removing it and inserting it at the target index, then saves the
 	 * new order; the ticked-names file is not touched because the ticks do not change.
 	 */
 	private DropListener onDSLVDrop = new DropListener() 
	{
        @Override
        public void drop(int from, int to) 
        {
        	if (from != to) 
        	{
	            WeatherLocation item = weatherLocationListAdapter.getItem(from);
	            weatherLocationListAdapter.remove(item);
	            weatherLocationListAdapter.insert(item, to);
	            writeWeatherLocationList();
        	}
        }
    };
    
    /**
     * Saves both files after removing the row, then turns the removed object back into a
     * search-result entry (type 2 with the search icon). A location added from search is the same
     * object held in searchResults, so refreshing that adapter shows it as addable again.
     */
    private RemoveListener onDSLVRemove = new RemoveListener() 
    {
		@Override
		public void remove(int which) 
		{
			// Fetched before removal, because the index no longer points to it afterwards.
			WeatherLocation currentLocation = weatherLocationListAdapter.getItem(which);
			weatherLocationListAdapter.remove(weatherLocationListAdapter.getItem(which));				
			writeWeatherLocationList();
			setCurrentLocations();
			currentLocation.locationType = 2;
			try
			{
				currentLocation.locationIcon = new BitmapDrawable(getResources().getAssets().open("icons/"+LOCATIONSEARCHICON));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if(searchResultsListAdapter!=null)
				searchResultsListAdapter.notifyDataSetChanged();
		}
	};
    
	/**
	 * Builds the overflow popup with two items whose ids are MENU_PREFERENCES and MENU_INFO; the
	 * click switch matches on those ids, not on position.
	 */
	public void createOverFlowMenu()
	{
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
	    ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
        quickAction.addActionItem(aiPreferences);
        quickAction.addActionItem(aiInfo);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
        {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
                switch(actionId)
                {
	            	case MENU_PREFERENCES:
	            	{
	            		Intent prefIntent = new Intent(getApplication(), Preferences.class);
						startActivity(prefIntent);
						GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Preferences", 1);
	            		break;
	            	}
	            	case MENU_INFO:
	            	{
	            		Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
						startActivity(infoIntent);
						GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Info", 1);
	            		break;
	            	}
                }               
            }
        });		
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Dismisses the popup before the configuration change is handled, so it is not left
    	// anchored to an outdated view.
    	quickAction.dismiss();
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	boolean isEventHandled = false;
    	// The hardware menu key opens the same popup as the overflow button, anchored to it.
    	if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP)
    	{    		
    		ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
    		quickAction.show(ibOverFlow);
    		isEventHandled = true;
    	}
        else
        	isEventHandled = super.onKeyUp(keyCode, event);
        return isEventHandled;
    }
	
	/**
	 * Shared by the saved list and the search results. Type 0 is a current location, 1 a saved one
	 * and 2 a search result; region and country are filled only by search.
	 */
	public static class WeatherLocation
	{
		public String locationName = null;
		public String region = null;
		public String country = null;
		public BitmapDrawable locationIcon = null;
		public boolean isSelected = false;
		public int locationType = 0;
		public String latitude = null;
		public String longitude = null;
	}	
	
	/**
	 * Rows show name, icon and a tick box; the remove icon is hidden for type 0 rows, so those
	 * cannot be removed from the row.
	 */
	private class WeatherLocationListAdapter extends ArrayAdapter<WeatherLocation>
	{
		Activity activity = null;
		public WeatherLocationListAdapter(Activity activity,ArrayList<WeatherLocation> weatherLocations)
		{
			super(activity, 0, weatherLocations);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			WeatherLocation currentLocation = getItem(position);			
	        // Each row view's id is set to the type of the entry it was inflated for, and a
	        // recycled view of another type is discarded and inflated again.
	        if (convertView != null && convertView.getId()!=currentLocation.locationType) 
	            convertView = null;
	        
	        if (convertView == null) 
	        {        
	        	activity = (Activity) getContext();
	    		LayoutInflater inflater = activity.getLayoutInflater();
	    		if(Utilities.getScalingOrSpecialDevice())
	    			convertView = inflater.inflate(R.layout.channellistitem_k, parent, false);
	    		else
	    			convertView = inflater.inflate(R.layout.channellistitem_a, parent, false);	        	
	    		convertView.setBackgroundResource(Utilities.getBackgroundColorScheme());
	    		convertView.setId(currentLocation.locationType);
	        } 	        
	        TextView tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
	        ImageView ivChannelIcon = (ImageView) convertView.findViewById(R.id.ivChannelIcon);
	        CheckBox cbChannelSel = (CheckBox) convertView.findViewById(R.id.cbChannelSel);
	        ImageView ivRemoveChannel = (ImageView) convertView.findViewById(R.id.ivRemoveChannel);
	        
	        if(currentLocation.locationType == 0)
	        	ivRemoveChannel.setVisibility(View.GONE);
	        else
	        	ivRemoveChannel.setVisibility(View.VISIBLE);
	        
	        tvChannelName.setTextColor(Color.parseColor(Utilities.getTextColor()));
	        // The listener is replaced before setChecked, so a recycled view's old listener, bound
	        // to another position, is not fired by this row's state. Tick changes stay in memory
	        // until the files are saved.
	        cbChannelSel.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					weatherLocations.get(position).isSelected = isChecked; 	
				}
			});            
	        tvChannelName.setText(currentLocation.locationName);
	        ivChannelIcon.setImageDrawable(currentLocation.locationIcon);
	        cbChannelSel.setChecked(currentLocation.isSelected);
	        return convertView;			
		}
		
	}	

	/**
	 * Rows show "name, region, country" with an add button that moves the result into the saved
	 * list.
	 */
	private class SearchResultsListAdapter extends ArrayAdapter<WeatherLocation>
	{
		Activity activity = null;
		public SearchResultsListAdapter(Activity activity,ArrayList<WeatherLocation> searchResults)
		{
			super(activity, 0, searchResults);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final WeatherLocation currentLocation = getItem(position);			
	        if (convertView != null && convertView.getId()!=currentLocation.locationType) 
	            convertView = null;
	        
	        if (convertView == null) 
	        {        
	        	activity = (Activity) getContext();
	    		LayoutInflater inflater = activity.getLayoutInflater();
	    		if(Utilities.getScalingOrSpecialDevice())
	    			convertView = inflater.inflate(R.layout.locationsearchitem_k, parent, false);
	    		else
	    			convertView = inflater.inflate(R.layout.locationsearchitem_a, parent, false);	        	
	    		convertView.setBackgroundResource(Utilities.getBackgroundColorScheme());
	    		convertView.setId(currentLocation.locationType);
	        } 	        
	        TextView tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
	        ImageView ivChannelIcon = (ImageView) convertView.findViewById(R.id.ivChannelIcon);
	        ImageButton ivAddLocation = (ImageButton) convertView.findViewById(R.id.ivAddLocation);
	        tvChannelName.setTextColor(Color.parseColor(Utilities.getTextColor()));
	        ivAddLocation.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{ 
					// Names are compared without case, so "paris" is refused when "Paris" is
					// already saved.
					for (int i = 0; i < weatherLocations.size(); i++) 
					{
						if(currentLocation.locationName.equalsIgnoreCase(weatherLocations.get(i).locationName))
						{
							Toast.makeText(getApplication(), Utilities.getToastTranslation("A location with the same name is already saved"), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The same object is added to both lists, so switching its type and icon also
					// changes how its search row looks. It arrives ticked because the search task
					// set isSelected.
					currentLocation.locationType = 1;
					try
					{
						currentLocation.locationIcon = new BitmapDrawable(getResources().getAssets().open("icons/"+SAVEDLOCATIONICON));
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					weatherLocations.add(currentLocation);						
					weatherLocationListAdapter.notifyDataSetChanged();
					searchResultsListAdapter.notifyDataSetChanged();
				}
			});            
	        tvChannelName.setText(currentLocation.locationName+", "+currentLocation.region+", "+currentLocation.country);
	        ivChannelIcon.setImageDrawable(currentLocation.locationIcon);
	        return convertView;			
		}
		
	}

	/**
	 * Runs the HTTP query off the UI thread; parsed entries are typed 2, ticked and given the
	 * search icon.
	 */
	private class SearchResultsTask extends AsyncTask<Void, Void, Void>
	{
		// The results are gathered here in the background and put in the shown list on the UI
		// thread, in onPostExecute.
		private ArrayList<WeatherLocation> found = new ArrayList<WeatherLocation>();
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			searchResults.clear();
			searchResultsListAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{		
				// Expects search_api.result to be an array whose items hold areaName, country and
				// region as arrays of objects with a "value" field, plus latitude and longitude
				// strings. Any parse or network failure stops the loop, keeping the results found
				// so far.
				JSONArray searchResultsJSON = Utilities.getJSONfromURL(locationSearchQueryTemp).getJSONObject("search_api").getJSONArray("result");
				for (int i = 0; i < searchResultsJSON.length(); i++) 
				{
					WeatherLocation weatherLocation = new WeatherLocation();
					weatherLocation.locationName = searchResultsJSON.getJSONObject(i).getJSONArray("areaName").getJSONObject(0).getString("value");
					weatherLocation.country = searchResultsJSON.getJSONObject(i).getJSONArray("country").getJSONObject(0).getString("value");
					weatherLocation.region = searchResultsJSON.getJSONObject(i).getJSONArray("region").getJSONObject(0).getString("value");
					weatherLocation.latitude = searchResultsJSON.getJSONObject(i).getString("latitude");
					weatherLocation.longitude = searchResultsJSON.getJSONObject(i).getString("longitude");
					weatherLocation.isSelected = true;
					weatherLocation.locationType = 2;
					weatherLocation.locationIcon = new BitmapDrawable(getResources().getAssets().open("icons/"+LOCATIONSEARCHICON));
					found.add(weatherLocation);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Reveals the results panel and shrinks the saved list's weight from 10 to 4 so both
			// panels share the screen.
			rlSearchResults.setVisibility(View.VISIBLE);
			pBarDownload.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
			rlSavedLocations.setLayoutParams(lParam);				
			searchResults.addAll(found);
			searchResultsListAdapter.notifyDataSetChanged();
		}
	}	
}
