/*
 * Shows the channel list for the current country edition and saves it to text files in app
 * storage. The user can tick which channels are current, drag them into a new order, add keyword
 * or location channels, and remove added ones. loadChannels builds the shared channels list, which
 * also backs the adapter, so adapter edits change it directly. The full order goes to a
 * per-country list file, added channels go to a separate custom file, and the ticked set goes to
 * two parallel files of names and types. Writing the ticked set broadcasts CURRCHANNELSCHANGED,
 * and the activity's own receiver answers it by reloading the list from those files.
 */
package net.dravedex.android.newshog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.Utilities;

public class ChannelListActivity extends Activity {
	
	/**
	 * Name of the bundled asset under feeds/<country code>/ that lists built-in channels as name,
	 * tab, icon file.
	 */
	public static final String CHANNELLISTFILE = "channellist.txt"; 
	/**
	 * Storage file of user-added channels, one line each of name, tab, type; only channels whose
	 * type is not 0 are written to it.
	 */
	public static final String CUSTCHANNELSFILE = "customchannels.txt";
	/**
	 * Icon asset under icons/ given to keyword channels (type 1).
	 */
	public static final String CUSTCHANNELSICON = "MC900442030.png";
	/**
	 * Icon asset under icons/ given to every added channel whose type is not 1, which covers
	 * location channels (type 2).
	 */
	public static final String LOCLCHANNELSICON = "MC900036771.png";
	/**
	 * Selected channel names, one per line, in storage; the same name is read from the bundled
	 * assets while no storage copy exists.
	 */
	public static final String CURRCHANNELSFILE = "currentchannels.txt";
	/**
	 * Types of the selected channels, one integer per line, kept index-aligned with
	 * CURRCHANNELSFILE.
	 */
	public static final String CURRCHNLTYPEFILE = "currchanneltype.txt";
	/**
	 * Broadcast action sent after the selected-channel files are rewritten; ChannelListReceiver
	 * reloads the list when it arrives.
	 */
	public static final String CURRCHANNELSCHANGED = "CURRCHANNELSCHANGED";  
	private static final int MENU_PREFERENCES = 2;					// Menu Id for Preferences Menu Item...
	private static final int MENU_INFO = 3;							// Menu Id for Info Menu Item...
	/**
	 * Key in the MISCSAVEDPREFS store; true or absent means the custom channel help dialog is
	 * still shown.
	 */
	public static final String ISSHOWCUSTOMCHANNELHELP = "ISSHOWCUSTOMCHANNELHELP";
	
	/**
	 * Every channel shown, in display order; ChannelListAdapter is built on this same list, so the
	 * adapter's insert and remove change it too.
	 */
	private ArrayList<Channel> channels = new ArrayList<Channel>();
    /**
     * Names read from CURRCHANNELSFILE; loadChannels uses them only to decide each channel's
     * isSelected, so they must be set before it runs.
     */
    private String[] currChnlNames = null;
    
    private ChannelListAdapter channelListAdapter = null;
    private ChannelListReceiver channelListReceiver = null;
    
	private QuickAction quickAction = null;
	/**
	 * Private MISCSAVEDPREFS store that holds the help-dialog flag.
	 */
	SharedPreferences sfMiscPrefs;
	/**
	 * Default app preferences, read here for the lock-screen setting.
	 */
	SharedPreferences sharedPrefs;
	
	/**
	 * Setup order matters. The country code and translations are set before loadChannels reads
	 * country-specific files. currChnlNames is read before loadChannels marks selections. The
	 * overflow popup is built before any button or key can show it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
 
        sfMiscPrefs = getApplication().getSharedPreferences("MISCSAVEDPREFS", Context.MODE_PRIVATE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        Utilities.checkScalingOrSpecialDevice(getApplication());
        Utilities.checkIfLargeScreen(getApplication());
        Utilities.checkColorScheme(getApplication());
        
        // Picks one of two layouts from the device check done just above.
        if(Utilities.getScalingOrSpecialDevice())
        	setContentView(R.layout.channellist_k); 
        else
        	setContentView(R.layout.channellist_a);
        
    	// Shows over the lock screen only on non-special devices with the bypass preference turned
    	// on; the flag is never cleared here.
    	if(!Utilities.getIsSpecialDevice()) {
    		if(sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false))
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	}

        createOverFlowMenu();		// Create the overFlow menu...
        
		GASessionManager.incrementActivityCount(getApplication());	// Increment the Activity Count.
        Utilities.setCountryCodeAndChannels(getApplication());
        Utilities.loadChannelTranslation(getApplication(), Utilities.getCountryCodeGoogle());
        
        IntentFilter filter = new IntentFilter(CURRCHANNELSCHANGED);
        channelListReceiver = new ChannelListReceiver();
        // Registered for the whole activity life and unregistered in onDestroy.
        registerReceiver(channelListReceiver, filter);
        
        DragSortListView channelListView = (DragSortListView)findViewById(R.id.listView2); 
        channelListView.setBackgroundResource(Utilities.getDividerColor());
        // Dragging reorders rows and a remove gesture deletes one; see onDSLVDrop and
        // onDSLVRemove.
        channelListView.setDropListener(onDSLVDrop);
        channelListView.setRemoveListener(onDSLVRemove);
        
        currChnlNames = getCurrentChannels(this);
        
        loadChannels();
         
        TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
        tvNewsHog.setOnClickListener(new View.OnClickListener() {

			// Saves the ticked channels before leaving, then returns to RssActivity. CLEAR_TOP
			// with SINGLE_TOP brings back an existing instance below this one instead of stacking
			// a new one.
			@Override
			public void onClick(View arg0) {
				setCurrentChannels();
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "newshog", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
        		
        });
        
        if(Utilities.getIsLargeScreen())
        	tvNewsHog.setVisibility(View.VISIBLE);
        else
        	tvNewsHog.setVisibility(View.GONE);
        
        ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
        ibLogo.setOnClickListener(new View.OnClickListener() {
			
			// Same exit path as the app-name text, tracked under a different label.
			@Override
			public void onClick(View v) {
				setCurrentChannels();
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "Logo", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});

        ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
        ibOverFlow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					quickAction.show(v);	
					GASessionManager.getInstance().trackEvent("ChannelList", "Button", "OverFlow", 1);
			}
		});
        
        ImageButton ibAdd = (ImageButton) findViewById(R.id.ibAdd);
        ibAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createCustomChannelDialog();
				GASessionManager.getInstance().trackEvent("ChannelList", "Button", "Add Channel", 1);
			}
		});
        
        // Created after loadChannels has filled channels; the adapter works on that list rather
        // than a copy.
        channelListAdapter = new ChannelListAdapter(this, channels);
        channelListView.setAdapter(channelListAdapter);
        channelListAdapter.notifyDataSetChanged();
        
        // Shown on every start until the user presses the help dialog's confirm button.
        showCustomChannelHelp();
	}
	
	/**
	 * Appends channels to the list and sets isSelected from currChnlNames. It never clears the
	 * list, so callers that reload must clear it first. When the saved per-country file exists, it
	 * already holds every channel, built-in and added, in the user's order as name, type and icon,
	 * so it is read alone and the method returns. Otherwise the bundled country list gives the
	 * built-in channels (type 0) and the custom file adds the user's channels after them. An
	 * IOException, such as a missing icon asset, stops loading and keeps the channels read so far.
	 */
	private void loadChannels() {
		try {
			InputStream is;
			InputStreamReader ir;
			BufferedReader bur;
			String strLine;
			StringTokenizer strTokens;
			Channel newChannel;
			File path = Utilities.getStorageDir(this);
	        File channelListFile = new File(path, "channellist_" + Utilities.getCountryCodeGoogle() + ".txt");
	        
	        // Written by writeChannelList after any add, remove or reorder, so once it exists the
	        // bundled list and custom file are not read here again.
	        if(channelListFile.exists()) {
	        	is = new FileInputStream(channelListFile);
	        	ir = new InputStreamReader(is);
				bur = new BufferedReader(ir);
				while ((strLine = bur.readLine()) != null) {
					strTokens = new StringTokenizer(strLine, "\t");
					newChannel = new Channel();
					newChannel.channelName = strTokens.nextToken();
					// Lines here hold name, type and icon file separated by tabs; the icon file
					// name is kept so writeChannelList can write it back.
					newChannel.channelType = Integer.valueOf(strTokens.nextToken());
					newChannel.iconFile = strTokens.nextToken();
					newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + newChannel.iconFile));
					if(Utilities.searchStringArray(currChnlNames, newChannel.channelName) != -1)
						newChannel.isSelected = true;
					channels.add(newChannel);
				}
	        	is.close();
	        	return;
	        }
	        
			is = getResources().getAssets().open("feeds/" + Utilities.getCountryCodeGoogle() + "/" + CHANNELLISTFILE);
			ir = new InputStreamReader(is);
			bur = new BufferedReader(ir);
			while ((strLine = bur.readLine()) != null) {
				strTokens = new StringTokenizer(strLine, "\t");
				newChannel = new Channel();
				newChannel.channelName = strTokens.nextToken();
				newChannel.iconFile = strTokens.nextToken();
				newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + newChannel.iconFile));
				if(Utilities.searchStringArray(currChnlNames, newChannel.channelName) != -1)
					newChannel.isSelected = true;
				// Bundled channels are always built-in.
				newChannel.channelType = 0;
				channels.add(newChannel);
			}
			is.close();
			
			// User-added channels follow the built-in ones; their lines carry name and type, and
			// the icon is picked from the type.
			File custChnlFile = new File(path, CUSTCHANNELSFILE);
			if(custChnlFile.exists()) {
				is = new FileInputStream(custChnlFile);
				ir = new InputStreamReader(is);
				bur = new BufferedReader(ir);
				while ((strLine = bur.readLine()) != null) {
					strTokens = new StringTokenizer(strLine, "\t");
					newChannel = new Channel();
					newChannel.channelName = strTokens.nextToken();
					if(Utilities.searchStringArray(currChnlNames, newChannel.channelName) != -1)
						newChannel.isSelected = true;
					newChannel.channelType = Integer.valueOf(strTokens.nextToken());
					if(newChannel.channelType == 1) {
						newChannel.iconFile = CUSTCHANNELSICON;
						newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + CUSTCHANNELSICON));
					} else {
						newChannel.iconFile = LOCLCHANNELSICON;
						newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + LOCLCHANNELSICON));
					}
					channels.add(newChannel);
				}
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a dialog to add a keyword or location channel. The existing names are copied into
	 * allChannelNames when the dialog opens, and the new name is checked against that snapshot. On
	 * create, the channel is appended as selected, the adapter is refreshed and the files are
	 * updated. An empty name just returns and leaves the dialog open; a duplicate shows a toast
	 * and closes it.
	 */
	private void createCustomChannelDialog() {
		final EditText input;
		String[] allChannelNames = new String[channels.size()];
		for(int i = 0; i < allChannelNames.length; i++)
			allChannelNames[i] = channels.get(i).channelName;	
		
		// Rejects a whole typed or pasted chunk if any character in it is not a letter, digit,
		// space or double quote: returning an empty string drops the chunk, returning null keeps
		// it. For example, pasting "a-b" inserts nothing because of the hyphen.
		InputFilter textFilter =
			new InputFilter() {
				  public CharSequence filter(CharSequence source, int start, int end,
				    Spanned dest, int dstart, int dend) {
				      for (int i = start; i < end; i++) {
				          if (!Character.isLetterOrDigit(source.charAt(i)) &&
				        		  !Character.isSpaceChar(source.charAt(i)) &&
				        		  source.charAt(i) != '"') {
				              return "";
				          }
				      }
			      return null;
			  }
		};

		final Dialog adCustomChannel = new Dialog(this, R.style.NoTitleBorderDialog);
		adCustomChannel.setContentView(R.layout.customchannel_a);
        // The diag08 translation, when read, gives five tokens in this order: title, create label,
        // cancel label, keyword choice, location choice. Without it the English defaults below
        // stay.
        StringTokenizer strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag08");
        String fromKeyword = "From Keyword";
        String fromLocation = "From Location";
        
        if(strTokensDlg != null) {
        	TextView tvDialogTitle = (TextView) adCustomChannel.findViewById(R.id.tvAppName);
        	tvDialogTitle.setText(strTokensDlg.nextToken().trim());
        	Button bCreate = (Button) adCustomChannel.findViewById(R.id.bCreate);
        	bCreate.setText(strTokensDlg.nextToken().trim());
        	Button bCancel = (Button) adCustomChannel.findViewById(R.id.bCancel);
        	bCancel.setText(strTokensDlg.nextToken().trim());
            fromKeyword = strTokensDlg.nextToken().trim();
            fromLocation = strTokensDlg.nextToken().trim();
        }

		final Spinner spinner = (Spinner) adCustomChannel.findViewById(R.id.spCustomChannelType);
        // Position 0 is the keyword choice and position 1 the location choice; create maps them to
        // types 1 and 2.
        String[] spinnerItems = { fromKeyword, fromLocation };
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item_a, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
		input = (EditText)adCustomChannel.findViewById(R.id.etCustomChannelName);
        input.setHint("Angry Birds");
  		input.setFilters(new InputFilter[] { textFilter });	// Allow only letters, digits, spaces and quotes...    
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(position == 0)
					input.setHint("Angry Birds");
				else
					input.setHint("San Francisco CA");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        Button bCreate = (Button) adCustomChannel.findViewById(R.id.bCreate );
        bCreate.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
				// Trimmed and lower-cased before the duplicate check, so "  Angry Birds " is
				// stored as "angry birds".
				String customChannelName = input.getText().toString().trim().toLowerCase();
				if(customChannelName.length() == 0)
					return;
				if(Utilities.searchStringArray(allChannelNames, customChannelName) != -1) {
					Toast.makeText(getApplication(), Utilities.getToastTranslation("Channel with this name already exists"), Toast.LENGTH_LONG).show();
				} else {					
					Channel newChannel = new Channel();
					newChannel.channelName = customChannelName;
					newChannel.isSelected = true;
					// Spinner position plus one: keyword at 0 becomes type 1, location at 1
					// becomes type 2.
					newChannel.channelType = spinner.getSelectedItemPosition() + 1;
					// Set the default Channel Image
					try {
						if(newChannel.channelType == 1) {
							newChannel.iconFile = CUSTCHANNELSICON;
							newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + CUSTCHANNELSICON));
						} else {
							newChannel.iconFile = LOCLCHANNELSICON;
							newChannel.channelIcon = new BitmapDrawable(getResources().getAssets().open("icons/" + LOCLCHANNELSICON));
						}
					} catch (IOException e) {
						// A failed icon load leaves the row without an image but still adds the
						// channel.
						newChannel.channelIcon = null;
						e.printStackTrace();
					}
					// Must be appended at the end, because addToCustomChannelsFile writes the last
					// element of channels.
					channels.add(newChannel);
					channelListAdapter.notifyDataSetChanged();
					addToCustomChannelsFile();
				}
				adCustomChannel.cancel();
        	}
        	
        });
        
        Button bCancel = (Button) adCustomChannel.findViewById(R.id.bCancel);
        bCancel.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v) {
	      		adCustomChannel.cancel();
        	}
        	
        });
	        
        adCustomChannel.show();
	}
	
	/**
	 * Appends the last channel in the list to the custom file as name, tab, type. It then rewrites
	 * the full per-country list so the new channel keeps its place there too. Callers must add the
	 * new channel at the end of channels first.
	 */
	private void addToCustomChannelsFile() {
		try {
			File path = Utilities.getStorageDir(getApplication());
	        File custChnlFile = new File(path, CUSTCHANNELSFILE);
			OutputStream fos = new FileOutputStream(custChnlFile, true);
			String fileBuffer = channels.get(channels.size() - 1).channelName + "\t" +
								String.valueOf(channels.get(channels.size() - 1).channelType) + "\n";
			fos.write(fileBuffer.getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeChannelList();
	}
	
	/**
	 * Rebuilds the custom file from scratch with every remaining channel whose type is not 0, so a
	 * channel already taken out of the list drops out. It then rewrites the per-country list.
	 */
	private void removeFromCustomChannelsFile() {
		try {
			File path = Utilities.getStorageDir(getApplication());
	        File custChnlFile = new File(path, CUSTCHANNELSFILE);
			OutputStream fos = new FileOutputStream(custChnlFile, false);
			for(int i = 0; i < channels.size(); i++) {
				if(channels.get(i).channelType != 0) {
					String fileBuffer = channels.get(i).channelName + "\t" +
								String.valueOf(channels.get(i).channelType) + "\n";  
					fos.write(fileBuffer.getBytes());
				}
			}
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeChannelList();
	}
	
	/**
	 * Overwrites the per-country list with every channel in current order, as name, type and icon
	 * file separated by tabs; loadChannels reads this format first. Example: a keyword channel
	 * named pizza is written as pizza, tab, 1, tab, the CUSTCHANNELSICON name.
	 */
	private void writeChannelList() {
		try {
			File path = Utilities.getStorageDir(getApplication());
	        File channelListFile = new File(path, "channellist_" + Utilities.getCountryCodeGoogle() + ".txt");
			OutputStream fos = new FileOutputStream(channelListFile, false);
			for(int i = 0; i < channels.size(); i++) {
				String fileBuffer = channels.get(i).channelName + "\t" + String.valueOf(channels.get(i).channelType) + "\t" + channels.get(i).iconFile + "\n"; 
				fos.write(fileBuffer.getBytes());
			}
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
    /**
     * Reloaded on every resume from the current ISO country code; a missing flag asset clears the
     * image instead.
     */
    @Override
    protected void onResume() {
        ImageView ivEdition = (ImageView) findViewById(R.id.ivEdition);
        try {
			InputStream flag = getResources().getAssets().open("flags/" + Utilities.getCountryCodeISO() + ".png");
			ivEdition.setImageDrawable(new BitmapDrawable(flag));
			flag.close();
		} catch (IOException e) {
			ivEdition.setImageDrawable(null);
			e.printStackTrace();
		}
        super.onResume();
    }

	@Override
	protected void onDestroy() {
		GASessionManager.decrementActivityCount();	// Decrement the Activity Count.
		// Pairs with the registration in onCreate.
		unregisterReceiver(channelListReceiver);
		super.onDestroy();
	}

	/**
	 * Saves the ticked channels and broadcasts the change before the default back handling
	 * finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		setCurrentChannels();
		super.onBackPressed();
	}
	
	/**
	 * Rewrites the two selected-channel files in list order. Each ticked channel's name goes to
	 * one file and its type to the other, on the same line index. If nothing is ticked, the first
	 * channel in the list is written, so the files are not left empty. The broadcast goes out even
	 * when writing failed, and this activity's own receiver answers it by rebuilding the list from
	 * storage.
	 */
	public void setCurrentChannels() {
        try {
			File path = Utilities.getStorageDir(getApplication());
	        File currChnlFile = new File(path, CURRCHANNELSFILE);
	        File chnlTypeFile = new File(path, CURRCHNLTYPEFILE);
			OutputStream fosCurrChnl = new FileOutputStream(currChnlFile, false);
			OutputStream fosChnlType = new FileOutputStream(chnlTypeFile, false);
			boolean isHasAtleastOneChannel = false;
			for(int i = 0; i < channels.size(); i++) {
				if(channels.get(i).isSelected) {
					String fileBuffer = channels.get(i).channelName + "\n";
					fosCurrChnl.write(fileBuffer.getBytes());
					fosChnlType.write((String.valueOf(channels.get(i).channelType) + "\n").getBytes());
					isHasAtleastOneChannel = true;
				}
			}
			if(!isHasAtleastOneChannel) {
				String fileBuffer = channels.get(0).channelName + "\n";
				fosCurrChnl.write(fileBuffer.getBytes());
				fosChnlType.write((String.valueOf(channels.get(0).channelType) + "\n").getBytes());
			}
			fosCurrChnl.flush();
			fosCurrChnl.close();
			fosChnlType.flush();
			fosChnlType.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
        getApplication().sendBroadcast(new Intent(CURRCHANNELSCHANGED));
	}
	
	/**
	 * Drops selected channels that do not belong to the current country's channel list. It
	 * collects every channel name for that country, from the saved per-country list when it
	 * exists, or else from the bundled list plus the custom file. It then rewrites both
	 * selected-channel files, keeping only matching names with their types at the same index.
	 * Example: names [a, b, c] with types [0, 1, 0], where only a and c exist in the region,
	 * become [a, c] and [0, 0]. If none match, the first old entry is kept, and the change is
	 * broadcast.
	 */
	public static void filterCurrentChannelsForRegion(Context context) {
		InputStream is;
		InputStreamReader ir;
		BufferedReader bur;
		String strLine;
		StringTokenizer strTokens;
		ArrayList<String> allChannelsTmp;
		String[] allChannels;
		// Read before the output streams below truncate these same files.
		String[] currChannels = getCurrentChannels(context);
		int[] currChannelsTypes = getCurntChnlsType(context);
        try {
            allChannelsTmp = new ArrayList<String>();
			File path = Utilities.getStorageDir(context);
	        File channelListFile = new File(path, "channellist_" + Utilities.getCountryCodeGoogle() + ".txt");
	        
	        if(channelListFile.exists()) {
	        	is = new FileInputStream(channelListFile);
	        	ir = new InputStreamReader(is);
				bur = new BufferedReader(ir);
				while ((strLine = bur.readLine()) != null) {
					strTokens = new StringTokenizer(strLine, "\t");
					// Saved list lines are name, type, icon; only the name is kept and the other
					// two tokens are skipped.
					allChannelsTmp.add(strTokens.nextToken());
					strTokens.nextToken();
					strTokens.nextToken();
				}
	        	is.close();
	        } else {
				is = context.getResources().getAssets().open("feeds/" + Utilities.getCountryCodeGoogle() + "/" + CHANNELLISTFILE);
				ir = new InputStreamReader(is);
				bur = new BufferedReader(ir);
				while ((strLine = bur.readLine()) != null) {
					strTokens = new StringTokenizer(strLine, "\t");
					// Bundled lines are name, icon; only the name is kept.
					allChannelsTmp.add(strTokens.nextToken());
					strTokens.nextToken();
				}
				is.close();
				
		        File custChnlFile = new File(path, CUSTCHANNELSFILE);
		        if(custChnlFile.exists()) {
					is = new FileInputStream(custChnlFile);
					ir = new InputStreamReader(is);
					bur = new BufferedReader(ir);
					while ((strLine = bur.readLine()) != null) {
						strTokens = new StringTokenizer(strLine, "\t");
						// Custom lines are name, type; only the name is kept.
						allChannelsTmp.add(strTokens.nextToken());
						strTokens.nextToken();
					}
					is.close();
				}
	        }
			allChannels = new String[allChannelsTmp.size()];
			for(int i = 0; i<allChannels.length; i++)
				allChannels[i] = allChannelsTmp.get(i);
        	
	        File currChnlFile = new File(path, CURRCHANNELSFILE);
	        File chnlTypeFile = new File(path, CURRCHNLTYPEFILE);
			OutputStream fosCurrChnl = new FileOutputStream(currChnlFile, false);
			OutputStream fosChnlType = new FileOutputStream(chnlTypeFile, false);
			boolean isHasAtleastOneChannel = false;
			for(int i = 0; i<currChannels.length; i++) {
				if(Utilities.searchStringArray(allChannels, currChannels[i]) != -1) {
					fosCurrChnl.write((currChannels[i] + "\n").getBytes());
					fosChnlType.write((currChannelsTypes[i] + "\n").getBytes());
					isHasAtleastOneChannel = true;
				}
			}
			if(!isHasAtleastOneChannel) {
				fosCurrChnl.write((currChannels[0] + "\n").getBytes());
				fosChnlType.write((currChannelsTypes[0] + "\n").getBytes());
			}
			fosCurrChnl.flush();
			fosCurrChnl.close();
			fosChnlType.flush();
			fosChnlType.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        context.sendBroadcast(new Intent(CURRCHANNELSCHANGED));
	}
	
	/**
	 * Returns the selected channel names, one per line, from storage or, before any are saved,
	 * from the bundled default asset. Returns null if reading fails. Empty lines are kept as
	 * entries.
	 */
	public static String[] getCurrentChannels(Context context) {
        try {
			InputStream is;
	        File path = Utilities.getStorageDir(context);
	        File currChnlFile = new File(path, CURRCHANNELSFILE);
		    if(currChnlFile.exists())
				is = new FileInputStream(currChnlFile);
		    else
		    	is = context.getResources().getAssets().open(CURRCHANNELSFILE);
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader bur = new BufferedReader(ir);
			String strLine;
			
			ArrayList<String> currChnlNamesTmp = new ArrayList<String>();
			
			while ((strLine = bur.readLine()) != null) {
				currChnlNamesTmp.add(strLine);
			}
			is.close();
			
			String[] currChannels = new String[currChnlNamesTmp.size()];
			for(int i = 0; i < currChannels.length; i++)
				currChannels[i] = currChnlNamesTmp.get(i);
				
			return currChannels;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Uses the same source rule as getCurrentChannels, but for the type file; each line is parsed
	 * with Integer.valueOf, and null is returned on an IOException. Callers pair the result index
	 * by index with getCurrentChannels.
	 */
	public static int[] getCurntChnlsType(Context context) {
        try {
			InputStream is;
	        File path = Utilities.getStorageDir(context);
	        File chnlTypeFile = new File(path, CURRCHNLTYPEFILE);
		    if(chnlTypeFile.exists())
				is = new FileInputStream(chnlTypeFile);
		    else
		    	is = context.getResources().getAssets().open(CURRCHNLTYPEFILE);
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader bur = new BufferedReader(ir);
			String strLine;
			
			ArrayList<Integer> currChnlTypesTmp = new ArrayList<Integer>();
			
			while ((strLine = bur.readLine()) != null) {
				currChnlTypesTmp.add(Integer.valueOf(strLine));
			}
			is.close();
			
			int[] currChannelsTypes = new int[currChnlTypesTmp.size()];
			for(int i = 0; i < currChannelsTypes.length; i++)
				currChannelsTypes[i] = currChnlTypesTmp.get(i);
				
			return currChannelsTypes;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Looks up a name among the selected channels and returns the type at the same index in the
	 * type file. A name not in the selected list returns 1, the keyword type. Example: selected
	 * [a, b] with types [0, 2] gives 2 for b and 1 for z.
	 */
	public static int getCurntChnlsType(Context context, String currentChannel) {
		String[] channelNames = getCurrentChannels(context);
		int[] channelTypes = getCurntChnlsType(context);
		int chnlIndx =  Utilities.searchStringArray(channelNames, currentChannel); 
		if(chnlIndx != -1)
			return channelTypes[chnlIndx];
		else
			return 1;		// Custom channels...
	}
	
	/**
	 * Moves the dragged row; because the adapter shares channels, the list is reordered and
	 * writeChannelList saves the new order. The selected-channel files are not rewritten here and
	 * keep their old order until setCurrentChannels runs.
	 */
	private DragSortListView.DropListener onDSLVDrop = new DragSortListView.DropListener() {			// Drop Event...
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Channel item = channelListAdapter.getItem(from);
				channelListAdapter.remove(item);
				channelListAdapter.insert(item, to);
				writeChannelList();
			}
		}
	};

	/**
	 * Removes the row from the adapter and the shared list, rewrites the custom file and
	 * per-country list, then saves the selection. The broadcast from setCurrentChannels makes the
	 * receiver reload the list from those files.
	 */
	private DragSortListView.RemoveListener onDSLVRemove = new DragSortListView.RemoveListener() {		// Remove Event...
		@Override
		public void remove(int which) {
			channelListAdapter.remove(channelListAdapter.getItem(which));
			removeFromCustomChannelsFile();
			setCurrentChannels();
		}
	};
	
    /**
     * Builds the overflow popup once, with Preferences and Info/Help items titled through the menu
     * translations; the click handler dispatches on actionId. It must run before the overflow
     * button, the menu key or a configuration change use quickAction.
     */
    public void createOverFlowMenu() {   	
		// Create action item
		ActionItem aiPreferences	= new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo			= new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));

		// create QuickAction. Use QuickAction.VERTICAL or QuickAction.HORIZONTAL param to define layout 
		// orientation
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);

		// add action items into QuickAction
		quickAction.addActionItem(aiPreferences);
		quickAction.addActionItem(aiInfo);

		// Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				// here we can filter which action item was clicked with pos or actionId parameter
				switch (actionId) {
					case MENU_PREFERENCES:
						Intent prefIntent = new Intent(getApplication(), Preferences.class);
						startActivity(prefIntent);
						GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Preferences", 1);
						break;
					case MENU_INFO:
						Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
						startActivity(infoIntent);
						GASessionManager.getInstance().trackEvent("ChannelList", "Menu", "Info", 1);
						break;
				}
			}
		});
    }
       
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	// quickAction is built in onCreate, so it exists whenever a configuration change arrives.
    	quickAction.dismiss();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The menu key opens the same overflow popup, anchored on the overflow button, and is reported
	 * as handled; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP){
			ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
			quickAction.show(ibOverFlow);
		}
		else{
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * Answers CURRCHANNELSCHANGED by rebuilding the list. Clearing first is needed because
	 * loadChannels only appends, and currChnlNames is refreshed so selections match the files just
	 * written.
	 */
	private class ChannelListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase(CURRCHANNELSCHANGED)){
				channels.clear();
				currChnlNames = getCurrentChannels(context);
				loadChannels();
				channelListAdapter.notifyDataSetChanged();
			}
		}					
	}

	/**
	 * Shows the custom-channel help until the confirm button stores false under
	 * ISSHOWCUSTOMCHANNELHELP. The second button only closes it, so it appears again on the next
	 * onCreate. Back cannot dismiss it because it is not cancelable. The diag07 translation, when
	 * read, gives title, HTML message, confirm label and second-button label in that order;
	 * otherwise English defaults are used.
	 */
	public void showCustomChannelHelp() {
		if(sfMiscPrefs.getBoolean(ISSHOWCUSTOMCHANNELHELP, true)) {
			StringTokenizer strTokensDlg;
			final Dialog adReaderHelp = new Dialog(this, R.style.NoTitleBorderDialog);
			adReaderHelp.setCancelable(false);
			adReaderHelp.setContentView(R.layout.custalertdialog);		
			strTokensDlg = Utilities.readDialogTranslationFile(getApplication(), "diag07");

			ImageButton ibLogo = (ImageButton) adReaderHelp.findViewById(R.id.ibLogo);
			ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_add));

			TextView tvRateUsTitle = (TextView) adReaderHelp.findViewById(R.id.tvAppName);
			if(strTokensDlg != null)
				tvRateUsTitle.setText(strTokensDlg.nextToken().trim());
			else 
				tvRateUsTitle.setText("Add Custom Channel");

			TextView tvRateUsMessg = (TextView) adReaderHelp.findViewById(R.id.tvMessage);
			if(strTokensDlg != null)
				tvRateUsMessg.setText(Html.fromHtml(strTokensDlg.nextToken().trim()));
			else
				tvRateUsMessg.setText("Press Custom Channel button to add custom channels for any keyword or location!");

			Button bGotIt = (Button) adReaderHelp.findViewById(R.id.bPostitive);
			if(strTokensDlg != null)
				bGotIt.setText(strTokensDlg.nextToken().trim());
			else
				bGotIt.setText("Got It");

			bGotIt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					SharedPreferences.Editor editor = sfMiscPrefs.edit();	
					editor.putBoolean(ISSHOWCUSTOMCHANNELHELP, false);
					editor.commit();

					adReaderHelp.cancel();
				}
			});

			Button bCancel = (Button) adReaderHelp.findViewById(R.id.bNeutral);
			if(strTokensDlg != null)
				bCancel.setText(strTokensDlg.nextToken().trim());
			else
				bCancel.setText("Cancel");

			bCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adReaderHelp.cancel();
				}
			});

			Button bNevermind = (Button) adReaderHelp.findViewById(R.id.bNegative);
			// The third button is not used by this dialog.
			bNevermind.setVisibility(View.GONE);

			adReaderHelp.show();
		}
	}
	
	/**
	 * Adapter over the shared channels list; its activity field is set from getContext whenever a
	 * row is inflated.
	 */
	private class ChannelListAdapter extends ArrayAdapter<Channel> {
    	Activity activity = null;
		
        public ChannelListAdapter(Activity activity, ArrayList<Channel> channels) {
            super(activity, 0, channels);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	Channel currentChannel = getItem(position);
        			
        	// A recycled row is reused only if the id it was given equals this channel's type;
        	// otherwise a fresh row is inflated, so each row view serves one type.
        	if (convertView != null)
            	if((convertView.getId() != currentChannel.channelType))
            		convertView = null;
        	
            if (convertView == null) {
            	activity = (Activity)this.getContext();
            	LayoutInflater inflater = activity.getLayoutInflater();
            	if(Utilities.getScalingOrSpecialDevice())
            		convertView = inflater.inflate(R.layout.channellistitem_k, parent, false);
            	else 
            		convertView = inflater.inflate(R.layout.channellistitem_a, parent, false);
            	convertView.setBackgroundResource(Utilities.getBackgroundColorScheme());
            	// The row's view id stores the type for the reuse check above.
            	convertView.setId(currentChannel.channelType);
            }
            
            TextView tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
            ImageView ivChannelIcon = (ImageView) convertView.findViewById(R.id.ivChannelIcon);
            CheckBox cbChannelSel = (CheckBox) convertView.findViewById(R.id.cbChannelSel);
            ImageView ivRemoveChannel = (ImageView) convertView.findViewById(R.id.ivRemoveChannel);
            // Built-in channels (type 0) get no remove icon.
            if(currentChannel.channelType == 0)
            	ivRemoveChannel.setVisibility(View.GONE);
            else
            	ivRemoveChannel.setVisibility(View.VISIBLE);
            tvChannelName.setTextColor(Color.parseColor(Utilities.getTextColor()));
            // The listener is replaced before setChecked, so the check change that follows writes
            // to this row's own position, not to one the recycled row showed before.
            cbChannelSel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					channels.get(position).isSelected = isChecked;
				}
			});          
            tvChannelName.setText(Utilities.getChannelTranslation(currentChannel.channelName));
            ivChannelIcon.setImageDrawable(currentChannel.channelIcon);
            cbChannelSel.setChecked(currentChannel.isSelected);
            
            return convertView;
        }     
    }
	
	/**
	 * Holds one row's data; channelIcon is the decoded icon for iconFile, or null when that load
	 * failed in the create dialog.
	 */
	private class Channel {
		public String channelName = null;
		public String iconFile = null;
		public BitmapDrawable channelIcon = null;
		public boolean isSelected = false;
		public int channelType = 0;   // 0 for the built-in channel list, 1 for User Keyword Defined, 2 for User Location Defined...
	}
}
