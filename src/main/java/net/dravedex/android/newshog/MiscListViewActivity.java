/*
 * Shows up to 200 articles from the content provider, filtered to saved items, liked items or a
 * title search, in a list, grid or staggered grid layout chosen in onCreate from Utilities flags.
 * onCreate sets up the header buttons, the adapter and the click listeners, then starts a load
 * unless the view opens in search mode. loadArticlesFromProvider runs LoadArticlesTask, which
 * queries into its own buffer in the background and then, on the UI thread, moves the rows into
 * the shared articles list behind the adapter. Opening an article passes every loaded id to
 * ArticleViewActivity, and onActivityResult applies the returned read, like and save changes,
 * dropping rows that no longer fit the view.
 */
package net.dravedex.android.newshog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.StaggeredGridView;
import android.support.v4.widget.StaggeredGridView.OnItemClickListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.RssListAdapter;
import net.dravedex.android.newshog.util.Utilities;

/**
 * miscListViewType and isShowRead together decide which rows the query returns and which returned
 * changes remove rows from the list.
 */
public class MiscListViewActivity extends Activity {


	/**
	 * Caps the query limit sent to the provider and both copy loops. For example, with 250
	 * matching rows the query asks for 200, and the loops stop at 200 even if more come back.
	 */
	public static final int maxLoad = 200;

	/**
	 * Set by loadArticlesFromProvider and doInBackground, cleared by onPostExecute or onCancelled;
	 * the read-filter button ignores taps while it is true.
	 */
	public boolean isLoading = false;
	
	/**
	 * Intent extra key for the view type; it is read in onCreate and also sent to
	 * RSSTextToSpeechService so the service can rebuild the same list.
	 */
	public static final String MISCLISTVIEWTYPE = "MISCLISTVIEWTYPE";
	
	public static final String ISFROMMISCLISTVIEW = "ISFROMMISCLISTVIEW";
	
	public static final String MISCLISTSEARCHSTRING = "MISCLISTSEARCHSTRING";
	
	/**
	 * Request code that onActivityResult matches before reading the article view's result extras.
	 */
	private static final int ARTICLEVIEWACTIVITY = 20000;
	
	/**
	 * Action ids given to the overflow ActionItems and matched in the click switch of
	 * createOverFlowMenu.
	 */
	private static final int MENU_SOURCES = 1;
	private static final int MENU_PREFERENCES = 2;
	private static final int MENU_INFO = 3;
	
	/**
	 * performSearch also sets this to 2. It selects the WHERE clause in LoadArticlesTask and
	 * decides whether un-like or un-save results remove rows.
	 */
	private int miscListViewType = 0; // 0 = Saved (default), 1 = Liked, 2 = Search
	
	/**
	 * When false, the query adds an unread filter, and articles reported as read are removed
	 * instead of being marked.
	 */
	private boolean isShowRead = true;
	
	/**
	 * Set only by performSearch, to a trimmed non-empty term, which the query wraps in %
	 * wildcards.
	 */
	private String searchString = null;
	
	ProgressBar pBarDownload;
	TextView tvEmptyListview;

	SharedPreferences sharedPrefs;
	
	private RssListAdapter rssAdapter;
	
	/**
	 * Holds a GridView or a ListView; articleSGridView is used instead in the staggered layout, so
	 * only one of the two is assigned.
	 */
	AbsListView articleListView = null;
	
	StaggeredGridView articleSGridView = null;
	
	private LinearLayout bannerAdView = null;

	/**
	 * Backing list of rssAdapter. It is changed only on the UI thread: in the button handlers,
	 * performSearch, onActivityResult and onPostExecute.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();
	
	private LoadArticlesTask loadArticlesTask = null;
	
	private QuickAction quickAction = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These checks must run before the layout is picked, because the branches below read the
		// flags they set.
		Utilities.checkIfGridLayout(getApplication());
		Utilities.checkIfLargeImage(getApplication());
		Utilities.checkScalingOrSpecialDevice(getApplication());
		Utilities.checkIfLargeScreen(getApplication());
		Utilities.checkColorScheme(getApplication());
		Utilities.checkIsEnableSummary(getApplication());
		
		// Six layouts are possible: grid, staggered grid or plain list, each with a variant for
		// scaling or special devices.
		if (Utilities.getIsGridLayout()) {

			if (Utilities.getScalingOrSpecialDevice()) {
				setContentView(R.layout.misclistview_x);
			} else {
				setContentView(R.layout.misclistview_m);
			}

		} else if (Utilities.getIsSGridLayout()) {

			if (Utilities.getScalingOrSpecialDevice()) {
				setContentView(R.layout.misclistview_z);
			} else {
				setContentView(R.layout.misclistview_y);
			}

		} else {

			if (Utilities.getScalingOrSpecialDevice()) {
				setContentView(R.layout.misclistview_k);
			} else {
				setContentView(R.layout.misclistview_a);
			}

		}

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

		// Showing over the lock screen needs both a non-special device and the preference turned
		// on.
		if (!Utilities.getIsSpecialDevice()) {
			if (sharedPrefs.getBoolean(getResources().getString(R.string.PREF_ENABLE_LOCKSCREEN_BYPASS), false)) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		// Builds quickAction here so the overflow button and the menu key both have a popup to
		// show.
		createOverFlowMenu();

		// Paired with decrementActivityCount in onDestroy.
		GASessionManager.incrementActivityCount(getApplication());
	
		bannerAdView = (LinearLayout) findViewById(R.id.bannerAdView);
		
		if (Utilities.getIsGridLayout()) {
			articleListView = (GridView) findViewById(R.id.gridView1);
			articleListView.setBackgroundResource(Utilities.getDividerColor());
		} else if (Utilities.getIsSGridLayout()) {
			articleSGridView = (StaggeredGridView) findViewById(R.id.sGridView1);
			articleSGridView.setBackgroundResource(Utilities.getDividerColor());
		} else {
			articleListView = (ListView) findViewById(R.id.listView1);
			articleListView.setBackgroundResource(Utilities.getDividerColor());
		}
		 
		final EditText etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setHint(Utilities.getMenuTranslation("Enter search term"));
		// The keyboard's search action runs the same performSearch as a second tap on the search
		// button.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {	
	            	performSearch();
	            	return true;
	            }
	            return false;
	        } 
		});

		pBarDownload = (ProgressBar) findViewById(R.id.pbDownload);
		pBarDownload.setVisibility(View.INVISIBLE);
		
		tvEmptyListview = (TextView) findViewById(R.id.tvEmptyListview);
		
		// Missing extra falls back to 0, the saved view.
		miscListViewType = this.getIntent().getIntExtra(MISCLISTVIEWTYPE, 0);
		
		final TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
		// Both header buttons finish this screen and bring RssActivity back; CLEAR_TOP with
		// SINGLE_TOP reuses an instance already in the task rather than stacking a new one.
		tvNewsHog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "newshog", 1);
				finish();
				Intent rssActivityIntent = new Intent(getApplication(), RssActivity.class);
				rssActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(rssActivityIntent);
			}
		});
		
		if (Utilities.getIsLargeScreen()) {
			tvNewsHog.setVisibility(View.VISIBLE);
		} else {
			tvNewsHog.setVisibility(View.GONE);
		}
		
		ImageButton ibLogo = (ImageButton) findViewById(R.id.ibLogo);
		ibLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "Logo", 1);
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
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "OverFlow", 1);
			}
		});
		
		
		// Toggles between all and unread-only. Taps during a load are ignored, so the filter and
		// the running query cannot disagree; the icon shows which mode is active.
		final ImageButton ibRead = (ImageButton) findViewById(R.id.ibRead);
		ibRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowRead) {
					
					if (!isLoading) {
						isShowRead = false;
						
						// Bitmaps are recycled before the list is cleared, because clearing would
						// drop the only references to them.
						clearBitmaps();
						articles.clear();
						updateSGridAdapter();
						notifyListviewOfChange();
						
						loadArticlesFromProvider();
						Toast.makeText(getApplication(), Utilities.getToastTranslation("Showing unread articles"), Toast.LENGTH_SHORT).show();
						ibRead.setImageResource(R.drawable.ic_menu_agenda);
					}
					
				} else {
					
					if (!isLoading) {
						isShowRead = true;
						
						clearBitmaps();
						articles.clear();
						updateSGridAdapter();
						notifyListviewOfChange();
						
						loadArticlesFromProvider();
						Toast.makeText(getApplication(), Utilities.getToastTranslation("Showing all articles"), Toast.LENGTH_SHORT).show();
						ibRead.setImageResource(R.drawable.ic_menu_mark);
					}
					
				}
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "Read", 1);
			}
		});
		
		// Sends the view type, plus the search term in search mode, so the service can query the
		// same article set; Oreo and later need startForegroundService to start a service from
		// here.
		final ImageButton ibSpeech = (ImageButton) findViewById(R.id.ibSpeech);
		ibSpeech.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
            @Override
			public void onClick(View v) {
				Intent ttsIntent = new Intent(getApplication(), RSSTextToSpeechService.class);
				ttsIntent.putExtra(ISFROMMISCLISTVIEW, true);
				ttsIntent.putExtra(MISCLISTVIEWTYPE, miscListViewType);
				if (miscListViewType == 2) {
					ttsIntent.putExtra(MISCLISTSEARCHSTRING, searchString);
				}
				if (Utilities.isOreoOrUp()) {
					startForegroundService(ttsIntent);
				} else {
					startService(ttsIntent);
				}
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "TtS", 1);
			}
		});
		
		// The first tap reveals the search field in place of the title, read and speech controls;
		// a tap while the field is visible runs the search.
		final ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
		ibSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etSearch.getVisibility() == View.VISIBLE) {
					
					performSearch();
					
				} else {
					
					tvNewsHog.setVisibility(View.INVISIBLE);
					ibRead.setVisibility(View.INVISIBLE);
					ibSpeech.setVisibility(View.INVISIBLE);
					
					etSearch.setVisibility(View.VISIBLE);
					etSearch.setText("");
					
				}
				GASessionManager.getInstance().trackEvent("MiscListView", "Button", "Search", 1);
			}
		});
				
		if (Utilities.getIsGridLayout()) {
			rssAdapter = new RssListAdapter(this, articles);
			((GridView) articleListView).setAdapter(rssAdapter);
		} else if (Utilities.getIsSGridLayout()) {
			// Converts the column margin from dp to pixels as dp × densityDpi / 160; a margin of 8
			// at 320 dpi gives 16 px.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int numCols = Utilities.setSGridNumCols(getApplication());
			articleSGridView.setColumnCount(numCols);
			articleSGridView.setItemMargin((int) (RssActivity.SGRID_COL_MARGIN * dm.densityDpi / 160.0F));
			rssAdapter = new RssListAdapter(this, articles, 400, numCols);
			articleSGridView.setAdapter(rssAdapter);
		} else {
			rssAdapter = new RssListAdapter(this, articles);
			((ListView) articleListView).setAdapter(rssAdapter);
		}
				
		// Search mode opens with the field showing and nothing loaded; the other modes hide the
		// field and start loading.
		if (miscListViewType == 2) {
	        
			tvNewsHog.setVisibility(View.INVISIBLE);
			ibRead.setVisibility(View.INVISIBLE);
			ibSpeech.setVisibility(View.INVISIBLE);
				
		} else {
			etSearch.setVisibility(View.GONE);
			loadArticlesFromProvider(); // a search loads its articles itself once the term is entered
		}
			

		// The staggered grid has its own listener interface, so each layout is wired separately;
		// both call openArticleOnClick.
		if (!Utilities.getIsSGridLayout()) {
			articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openArticleOnClick(position);
				}
			});
		} else {
			articleSGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
					openArticleOnClick(position);
				}
			});
		}
		
	}


	/**
	 * Copies the ids of all loaded articles in display order and passes the tapped position, so
	 * the article screen pages through the same list. The tapped article's like and save flags go
	 * along, and changes come back through onActivityResult.
	 */
	private void openArticleOnClick(int position) {
		Intent webViewIntent = new Intent(getApplication(), ArticleViewActivity.class);
		
		long[] articleIds = new long[articles.size()];
		for (int j=0; j<articles.size(); j++) {
			articleIds[j] = articles.get(j).getArticleId();
		}
		
		webViewIntent.putExtra("LOADEDARTICLES", articleIds);
		webViewIntent.putExtra("CURRENTARTICLE", position);
		webViewIntent.putExtra("ISARTICLELIKED", articles.get(position).getIsLiked());
		webViewIntent.putExtra("ISARTICLESAVED", articles.get(position).getIsSaved());
		webViewIntent.putExtra("ISFROMMISCLISTVIEW", true);
		startActivityForResult(webViewIntent, ARTICLEVIEWACTIVITY);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Each of the five change groups is guarded by its own presence flag and applied in turn
		// to the articles list.
		if (requestCode == ARTICLEVIEWACTIVITY) {
			if (resultCode == RESULT_OK) {
		
				boolean isReadPresent = data.getBooleanExtra("ISREADPRESENT", false);
	
				// Marks a read id as read when all articles are shown, or removes it when only
				// unread ones are. Iterator.remove allows removal mid-loop, and break stops after
				// the first match. Example: list 5, 7, 9 with read id 7 in unread mode leaves 5,
				// 9.
				if (isReadPresent) {
					long[] tmpIsReadIds = data.getLongArrayExtra("READARTICLES");
					for (Iterator<Article> artcileListIter = articles.iterator(); artcileListIter.hasNext();) {
						Article currArticle = artcileListIter.next();
						for (int j=0; j<tmpIsReadIds.length; j++) {
							if (currArticle.getArticleId() == tmpIsReadIds[j]) {
								if (isShowRead) {
									currArticle.setIsRead(1);
								} else {
									artcileListIter.remove();
								}
								break;
							}
						}
					}
					
				}
				
		
				boolean isLikedPresent = data.getBooleanExtra("ISLIKEDPRESENT", false);
			
				// Liking never takes a row out of any view, so an indexed loop that only sets the
				// flag is enough.
				if (isLikedPresent) {		
					long[] tmpIsLikedIds = data.getLongArrayExtra("LIKEDARTICLES");
					for (int i=0; i<articles.size(); i++) {
						for (int j=0; j<tmpIsLikedIds.length; j++) {
							if (articles.get(i).getArticleId() == tmpIsLikedIds[j]) {
								articles.get(i).setIsLiked(1);
								break;
							}
						}

					}

				}
		
				boolean isUnLikedPresent = data.getBooleanExtra("ISUNLIKEDPRESENT", false);
			
				// In the liked view (type 1) an un-liked article leaves the list; in the other
				// views only its flag is cleared.
				if (isUnLikedPresent) {
					long[] tmpIsUnLikedIds = data.getLongArrayExtra("UNLIKEDARTICLES");
                    for (Iterator<Article> artcileListIter = articles.iterator(); artcileListIter.hasNext();) {
						Article currArticle = artcileListIter.next();
						for (int j=0; j<tmpIsUnLikedIds.length; j++) {
							if (currArticle.getArticleId() == tmpIsUnLikedIds[j]) {
								if (miscListViewType == 1) {
									artcileListIter.remove();
								} else {
									currArticle.setIsLiked(0);
								}
								break;
							}
						}
					}

				}
	
		
				boolean isSavedPresent = data.getBooleanExtra("ISSAVEDPRESENT", false);
	
				// Saving only sets the flag, since no view drops saved rows.
				if (isSavedPresent) {
					long[] tmpIsSavedIds = data.getLongArrayExtra("SAVEDARTICLES");
					for (int i=0; i<articles.size(); i++) {
						for (int j=0; j<tmpIsSavedIds.length; j++) {
							if (articles.get(i).getArticleId() == tmpIsSavedIds[j]) {
								articles.get(i).setIsSaved(1);
								break;
							}
						}

					}

				}
				
		
				boolean isUnSavedPresent = data.getBooleanExtra("ISUNSAVEDPRESENT", false);
				
				// In the saved view (type 0) an un-saved article leaves the list; in the other
				// views only its flag is cleared.
				if (isUnSavedPresent) {
					long[] tmpIsUnSavedIds = data.getLongArrayExtra("UNSAVEDARTICLES");
                    for (Iterator<Article> artcileListIter = articles.iterator(); artcileListIter.hasNext();) {
						Article currArticle = artcileListIter.next();
						for (int j=0; j<tmpIsUnSavedIds.length; j++) {
							if (currArticle.getArticleId() == tmpIsUnSavedIds[j]) {
								if (miscListViewType == 0) {
									artcileListIter.remove();
								} else {
									currArticle.setIsSaved(0);
								}
								break;
							}
						}
					}
				
				}
				
			}
		}
	}

	
    @Override
    public void onResume() {
    	
    	// onActivityResult runs before onResume, so this refresh redraws the rows it changed or
    	// removed.
    	notifyListviewOfChange();
    
    	// The banner is shown on resume and hidden on pause.
    	Utilities.showAdMobAdView(bannerAdView);
    	
    	super.onResume();
    }
    
    
    @Override
    protected void onPause() {
    	
    	Utilities.hideAdMobAdView(bannerAdView);
    	
    	super.onPause();
    }
    
    
    @Override
    protected void onDestroy() {

    	GASessionManager.decrementActivityCount();
    	
    	super.onDestroy();
    }
    
    
    @SuppressLint("NewApi")
	private void loadArticlesFromProvider() {
    	
    	// Because of the trailing !isLoading, a new task starts whenever no load is flagged, even
    	// if the previous task has not reached FINISHED. The flag is therefore set here, before the
    	// task runs, so a second request made meanwhile does not start a second task.
    	if (loadArticlesTask == null || loadArticlesTask.getStatus().equals(AsyncTask.Status.FINISHED) || !isLoading) {
	    	
    		isLoading = true;
    		// Shows the progress bar until onPostExecute or onCancelled hides it.
    		pBarDownload.setVisibility(View.VISIBLE);
    		
    		loadArticlesTask = new LoadArticlesTask();
    		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
    		// this load start without waiting behind other tasks.
    		if (Utilities.isHoneyCombOrUp()) {
    			loadArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    		} else {
        		loadArticlesTask.execute((Void[])null);
    		}
    	}
    	
    }
    
    
    /**
     * Must follow every change to articles. It toggles the empty-list label and tells the adapter
     * to redraw.
     */
    private void notifyListviewOfChange() {
    	if (articles.isEmpty()) {
    		tvEmptyListview.setVisibility(View.VISIBLE);
    	} else {
    		tvEmptyListview.setVisibility(View.GONE);
    	}
    	rssAdapter.notifyDataSetChanged();
    }

    
    /**
     * Recycles each article's image. Null or index exceptions are logged and the loop carries on
     * with the next index.
     */
    private void clearBitmaps() {
    	for (int i=0; i<articles.size(); i++) {
    		try {
    			
    			if (articles.get(i).getArticleImage() != null) {
    				articles.get(i).getArticleImage().recycle();
    			}
    			
    		} catch (NullPointerException ne) {
   				Log.e("RSS Activity clearBitmaps Nullpointer Exception", ne.toString());
   				ne.printStackTrace();
    		} catch (IndexOutOfBoundsException e) {
    			Log.e("RSS Activity  readArticleImages Indexoutofbounds Exception", e.toString());
    			e.printStackTrace();
    		}
    	}
    }
    
    
    /**
     * The staggered grid is reset by setting the adapter again; the other layouts rely on
     * notifyDataSetChanged alone.
     */
    private void updateSGridAdapter() {
    	if (Utilities.getIsSGridLayout()) {	
    		articleSGridView.setAdapter(rssAdapter);
    	}
    }
    
    
    /**
     * A blank term, such as "   " trimmed to "", only shows a toast and keeps the current results
     * and view type. Either way the field is hidden, the header controls come back and the
     * keyboard is dismissed.
     */
    private void performSearch() {
    	EditText etSearch = (EditText) findViewById(R.id.etSearch);
		String searchTerm = etSearch.getText().toString().trim();
		if (!searchTerm.equalsIgnoreCase("")) {
			
			searchString = searchTerm;
			
			clearBitmaps();
			articles.clear();
			updateSGridAdapter();
			notifyListviewOfChange();
			
			// Switching to type 2 makes both the query and the speech service use the new search
			// string.
			miscListViewType = 2;
			
			loadArticlesFromProvider();
			
		} else {
			Toast.makeText(getApplication(), Utilities.getToastTranslation("Please enter a valid search term"), Toast.LENGTH_SHORT).show();
		}
		etSearch.setVisibility(View.GONE);
      	
		TextView tvNewsHog = (TextView) findViewById(R.id.tvAppName);
		if (Utilities.getIsLargeScreen()) {
        	tvNewsHog.setVisibility(View.VISIBLE);
        }
      	final ImageButton ibRead = (ImageButton) findViewById(R.id.ibRead);
      	final ImageButton ibSpeech = (ImageButton) findViewById(R.id.ibSpeech);
      	ibRead.setVisibility(View.VISIBLE);
      	ibSpeech.setVisibility(View.VISIBLE);
      	
      	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }
    
    
    /**
     * Builds a vertical popup with three actions, each opening one activity and logging one event.
     */
    public void createOverFlowMenu() {

		ActionItem aiSources = new ActionItem(MENU_SOURCES, Utilities.getMenuTranslation("Channels"), getResources().getDrawable(R.drawable.ic_menu_database));
		ActionItem aiPreferences = new ActionItem(MENU_PREFERENCES, Utilities.getMenuTranslation("Preferences"), getResources().getDrawable(R.drawable.ic_menu_preferences));
		ActionItem aiInfo = new ActionItem(MENU_INFO, Utilities.getMenuTranslation("Info/Help"), getResources().getDrawable(R.drawable.ic_menu_info_details));
		
		quickAction = new QuickAction(getApplication(), QuickAction.VERTICAL);
		
		quickAction.addActionItem(aiSources);
		quickAction.addActionItem(aiPreferences);
		quickAction.addActionItem(aiInfo);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch (actionId) {
					case MENU_SOURCES: {
						Intent channelIntent = new Intent(getApplication(), ChannelListActivity.class);
						startActivity(channelIntent);
						
						GASessionManager.getInstance().trackEvent("MiscListView", "Menu", "Channels", 1);
						break;
					}
						
					case MENU_PREFERENCES: {
						Intent prefIntent = new Intent(getApplication(), Preferences.class);
						startActivity(prefIntent);
						
						GASessionManager.getInstance().trackEvent("MiscListView", "Menu", "Preferences", 1);
						break;
					}
					
					case MENU_INFO: {
						Intent infoIntent = new Intent(getApplication(), InformationActivity.class);
						startActivity(infoIntent);
						
						GASessionManager.getInstance().trackEvent("MiscListView", "Menu", "Info", 1);
						break;
					}
						
					default:
						break;
				}
				
			}
		});
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Dismisses the popup so it is not left showing across the configuration change.
		quickAction.dismiss();
		
		// Only the staggered grid depends on screen width: the column count is recomputed, the
		// adapter's spans are reset to it, and the adapter is set again to redo the layout.
		if (Utilities.getIsSGridLayout()) {
			int numCols = Utilities.setSGridNumCols(getApplication());
			articleSGridView.setColumnCount(numCols);
			rssAdapter.resetColSpans(numCols);
			articleSGridView.setAdapter(rssAdapter);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean showMenu = true;
		
		// The menu key opens the overflow popup anchored to its button and reports the key as
		// handled; other keys take the default path.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_UP)) {
			ImageButton ibOverFlow = (ImageButton) findViewById(R.id.ibOverFlow);
			quickAction.show(ibOverFlow);
		} else {
			
			showMenu = super.onKeyUp(keyCode, event);
		}
		return showMenu;
	}
    
    
    /**
     * Reads miscListViewType, searchString and isShowRead from the activity on its background
     * thread, and fills only its own tmpArticles until onPostExecute.
     */
    private class LoadArticlesTask extends AsyncTask<Void,Void,Void> {
    	
    	ArrayList<Article> tmpArticles = new ArrayList<Article>();
    	private Cursor cc = null;
    	private ContentResolver cr = null;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		try {
	    		isLoading = true;
	    		
	    		tmpArticles.clear();
	    				    		
	    		// set cr
	    		cr = getContentResolver();
	    		
	    		// init where clause
	        	String where = null;
	        	String[] whereArgs = null;
	        	// The search term is passed as a bound argument, not pasted into the SQL; the term
	        	// rain becomes %rain% and matches any title containing it.
	        	if (miscListViewType == 0) {
	        		where = "isSaved = 1";
	        	} else if (miscListViewType == 1) {
	        		where = "isLiked = 1";
	        	} else if (miscListViewType == 2) {
	        		where = "title LIKE ?";
	        		whereArgs = new String[] { "%" + searchString + "%" };
	        	}
	        	
	        	// Appends the unread filter to whichever clause was chosen above.
	        	if (!isShowRead) {
	        		where = where + " AND isRead = 0";
	        	}
	        
	    		try {    				
	        		Uri cp;
					// The row cap is sent to the provider as a query parameter on the content URI.
					Uri.Builder builder = RSSReaderProvider.CONTENT_URI.buildUpon();
					cp = builder.appendQueryParameter("QUERY_PARAMETER_LIMIT", String.valueOf(maxLoad)).build();
					
					// Sorts newest first by pubTime when the country code is us, and by dndTime
					// otherwise.
					if (Utilities.getCountryCodeGoogle().equalsIgnoreCase("us")) {
						cc = cr.query(cp, null, where, whereArgs, "pubTime DESC");
					} else {
						cc = cr.query(cp, null, where, whereArgs, "dndTime DESC");
					}
					
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    		// Cancellation is checked before and at every row, and the cursor is closed on
	    		// each early return.
	    		if (isCancelled()) {
	    			cc.close();
	    			return null;
	    		}
	    		
	    		if(cc.moveToFirst()) {
	    			do {
	    				
	    				if (isCancelled()) {
	    	    			cc.close();
	    	    			return null;
	    	    		}
	    				
	    				// Columns are read by fixed position in the provider's row, and each
	    				// Article is built with a null image.
	    				String feedName = cc.getString(3);
	    				String title = cc.getString(4);
	    				String summary = cc.getString(5);
	    				String pubDate = cc.getString(8);
	    				String imgLink = cc.getString(7);
	    				long articleId = cc.getLong(1);
	    				String url = cc.getString(9);
	    				int hasImage = cc.getInt(10);
	    				long pubTime = cc.getLong(11);
	    				int isRead = cc.getInt(13);
	    				int isLiked = cc.getInt(14);
	    				int isSaved = cc.getInt(15);
	    				long dndTime = cc.getLong(16);
	    				Article article = new Article(articleId, feedName, title, summary, null, pubDate, imgLink, url, hasImage, pubTime, isRead, isLiked, isSaved, dndTime);
	    				
	    				// Checks the size before adding, so no more than maxLoad rows are kept
	    				// even if the provider ignores the limit.
	    				if (tmpArticles.size() >= maxLoad) {
	    					break;
	    				} else {
	    					tmpArticles.add(article);
	    				}
	    			} while (cc.moveToNext());
	    		}
	    		
	    		cc.close();
	    		    		
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			return null;
    	}
    	
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		// Appends rows to articles until it holds maxLoad, removing each one moved from the
    		// buffer.
    		for (Iterator<Article> artcileListIter = tmpArticles.iterator(); artcileListIter.hasNext();) {
    			Article article = artcileListIter.next();
    			if (articles.size() >= maxLoad) {
    				break;
    			}
    			articles.add(article);
    			artcileListIter.remove();
    		}
    		
    		notifyListviewOfChange();
    		
    		// isLoading belongs to this instance of the activity; it is set when the load starts
    		// and cleared here on the UI thread.
    		isLoading = false;
    		pBarDownload.setVisibility(View.INVISIBLE);
		}
    	
    	/**
    	 * Adds no rows, but clears the loading flag and hides the progress bar as onPostExecute
    	 * does.
    	 */
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		notifyListviewOfChange();
    		
    		isLoading = false;
    		pBarDownload.setVisibility(View.INVISIBLE);
		}
    }
    
  
}
