/*
 * Reads news articles aloud through the platform TextToSpeech engine, either for one channel after
 * another, for a single article, or for a saved, liked or search list. onStartCommand picks the
 * mode from the start intent, and StartTexttoSpeech creates the engine; once it is ready,
 * addArticlesToTextToSpeech fills the articles list through loadArticlesFromProvider and queues
 * tagged utterances. The completion listener then moves the channel, article and sentence
 * positions forward. A notification action, a phone call or a shake can pause playback, which
 * stops the engine and stores currArticleId so that the next queueing resumes there. All of these
 * callbacks share and change the same mutable fields.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.dravedex.android.newshog.ChannelListActivity;
import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.RssActivity;
import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.util.AlarmAlertWakeLock;
import net.dravedex.android.newshog.util.Article;
import net.dravedex.android.newshog.util.GASessionManager;
import net.dravedex.android.newshog.util.NotificationManagerOreo;
import net.dravedex.android.newshog.util.NotificationOreo;
import net.dravedex.android.newshog.util.Utilities;

import org.jsoup.Jsoup;

public class RSSTextToSpeechService extends Service {
    /**
     * One id serves both the foreground placeholder and the later Now Playing notification, so the
     * second replaces the first, and every stop path cancels it.
     */
    public final static int	NOTIFICATION_ID_TTS	= 2;

	public static String	ISTTSFORARTICLE			= "ISTTSFORARTICLE";
	public static String	TTSFORARTICLEID			= "TTSFORARTICLEID";

	/**
	 * These extras are carried by the Play, Pause and Stop notification actions, and
	 * onStartCommand checks them before anything else.
	 */
	public static String	ISPLAYFROMNOTIF			= "ISPLAYFROMNOTIF";
	public static String	ISPAUSFROMNOTIF			= "ISPAUSFROMNOTIF";
	public static String	ISSTOPFROMNOTIF			= "ISSTOPFROMNOTIF";

	/**
	 * Compared with the accelerometer magnitude minus gravity in m/s². onCreate overwrites it from
	 * preferences, and this value is only the default.
	 */
	private static int		SHAKETHRESHOLD			= 15;
	private static float	VOICEPITCH				= 1.0f;

	/**
	 * Time in milliseconds before pauseTimeoutRunnable ends a paused session: 1800000 ms is 30
	 * minutes.
	 */
	private static long		PAUSETIMEOUT			= 1800000l;

	/**
	 * Utterance ids that the completion listener switches on to tell a channel end, a finished
	 * title, a finished sentence and a finished description apart.
	 */
	private String			CHANNELEND				= "CHANNELEND";
	private String			ARTICLEEND				= "ARTICLEEND";
	private String			DESCRIPEND				= "DESCRIPEND";
	private String			DESCRIPCON				= "DESCRIPCON";
	
	private TextToSpeech	textToSpeech			= null;
	/**
	 * True while speech is meant to be playing; each pause, resume and toggle path flips it.
	 */
	private boolean			isTtSOn					= false;

	private String			currentChannel			= null;
	private String[]		channelNames			= null;

	/**
	 * Index into channelNames of the channel being read; it wraps to 0 after the last entry.
	 */
	private int				currentChnlPos			= 0;
	/**
	 * The channel where playback started, so channel cycling stops after one full round.
	 */
	private int				originalChnlPos			= 0;
	/**
	 * Counts finished titles (ARTICLEEND), clamped to the last index, and is reset to 0 on each
	 * reload.
	 */
	private int				currArticlePos			= 0;
	/**
	 * Article saved at pause; loadArticlesFromProvider skips rows until it reaches this id.
	 */
	private long			currArticleId			= 0;
	/**
	 * Sentences finished in the current full-text reading, used to resume mid-article.
	 */
	private int				currDescripPos			= 0;
	private long			ttSForArticleId;
	/**
	 * Set once, from the first article ever queued, and shown in the Now Playing notification.
	 */
	private String			firstArticleTitle		= null;

	private boolean			isTtsForArticle			= false;
	ArrayList<Article>		articles				= new ArrayList<Article>();
	Iterator<Article>		artcileListIter			= null;
	Article					currentArticle			= null;

	/**
	 * When false, the channel and list queries also require isRead = 0.
	 */
	private boolean			isShowRead				= true;
	private boolean			isTtSInitialized		= false;
	/**
	 * Makes the next reload start at currArticleId and announce "resuming"; a channel end clears
	 * it.
	 */
	private boolean			isStartFromPause		= false;
	/**
	 * When true, articles with isLiked == 1 get their full description read after the title.
	 */
	private boolean			isUseLikeForTtS			= true;
	
	/**
	 * Lets the call-idle state resume only playback that a call paused, not a pause made by the
	 * user.
	 */
	private boolean isPausedByCall = false;
	private boolean			isFromMiscListView		= false;
	/**
	 * 0 selects saved articles, 1 liked articles and 2 a title search using searchString.
	 */
	private int				miscListViewType		= 0;
	private String			searchString			= null;

	/**
	 * True from SCREEN_ON until SCREEN_OFF or USER_PRESENT; while true, a shake cannot resume
	 * playback.
	 */
	private boolean			isScreenSwitchedOn		= false;

	ContentResolver			cr;
	Cursor					cc;

	TelephonyManager		telephonyManager;
	PhoneCallListener		phoneCallListener		= null;

	NotificationOreo.Builder notificationBuilder;
	NotificationManagerOreo notificationManager;

	SharedPreferences		sharedPrefs;

	/**
	 * Each map holds one utterance id and is passed to speak so the completion listener gets that
	 * id. Utterances spoken with null params carry no id and the listener does not handle them.
	 */
	HashMap<String, String>	channelEnd				= new HashMap<String, String>();
	HashMap<String, String>	articleEnd				= new HashMap<String, String>();
	HashMap<String, String>	descripEnd				= new HashMap<String, String>();
	HashMap<String, String>	descripCon				= new HashMap<String, String>();

	private SensorManager	sensManager				= null;
	float[]					accs					= new float[3];
	double					totAcc					= 0;

	/**
	 * Debounce flag for shakes, cleared 3 seconds after the last accepted shake.
	 */
	private boolean			justSwitched			= false;
	Handler					justSwitchedHandler		= new Handler();
	Runnable				justSwitchedRunnable	= new Runnable() {
														@Override
														public void run() {
															justSwitched = false;
														}
													};

	Handler					pauseTimeoutHandler		= new Handler();
	/**
	 * Runs only if a shake pause is not followed by a resume within PAUSETIMEOUT; it then removes
	 * the notification and shuts the engine and the service down.
	 */
	Runnable				pauseTimeoutRunnable	= new Runnable() {
														@Override
														public void run() {
															isTtSOn = false;
															notificationManager.cancel(NOTIFICATION_ID_TTS);
															textToSpeech.stop();
															textToSpeech.shutdown();
															stopSelf();
														}
													};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationBuilder = new NotificationOreo.Builder(getApplication());

		// On Oreo and up the service becomes foreground at once with a placeholder title. The Now
		// Playing notification posted later under the same id replaces it.
		if (Utilities.isOreoOrUp()) {
			startForeground(NOTIFICATION_ID_TTS, notificationBuilder.setContentTitle("NewsHog: Starting TTS...").setSmallIcon(R.drawable.notification).setOngoing(true).build());
		}
		
		GASessionManager.incrementActivityCount(getApplication());

		// A snapshot of the channel list taken at creation; channel cycling walks this array.
		channelNames = ChannelListActivity.getCurrentChannels(this);
		channelEnd.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, CHANNELEND);
		articleEnd.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ARTICLEEND);
		descripEnd.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, DESCRIPEND);
		descripCon.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, DESCRIPCON);

		//accelerometer
		sensManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		//phone call handler
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// The preference is stored as a string and parsed here, so a non-integer value would throw
		// NumberFormatException; the current value (15 unless already changed) is the default.
		SHAKETHRESHOLD = Integer.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_TTS_SHAKE_INTENSITY), String.valueOf(SHAKETHRESHOLD)));
		isUseLikeForTtS = sharedPrefs.getBoolean(getResources().getString(R.string.PREF_LIKE_FOR_FULLARTICLE), false);

		VOICEPITCH = Float.valueOf(sharedPrefs.getString(getResources().getString(R.string.PREF_TTS_PITCH), "1.0"));

		// The receiver tracks screen state only to gate shake-resume, and onDestroy unregisters
		// it.
		IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.USER_PRESENT");
		filter.addAction("android.intent.action.SCREEN_OFF");
		screenOnReceiver = new ScreenOnReceiver();
		registerReceiver(screenOnReceiver, filter);

		notificationManager = new NotificationManagerOreo(getApplication());

		Utilities.setCountryCodeAndChannels(getApplication());
		GASessionManager.getInstance().trackPageView("TtSService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationManager.cancel(NOTIFICATION_ID_TTS);
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		sensManager.unregisterListener(mySensorListener);
		if (phoneCallListener != null)
			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(screenOnReceiver);
		GASessionManager.decrementActivityCount();
		AlarmAlertWakeLock.releaseCPUWakeLock();
	}

    @SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notification actions are handled first and return early, so they never reach the mode
		// selection or toggle logic below.
		if (intent != null)
			if (intent.getBooleanExtra(ISPLAYFROMNOTIF, false)) {
				// Play acts only while paused: it cancels the pending timeout and queues again
				// from the saved article.
				if (!isTtSOn) {
					isTtSOn = true;
					pauseTimeoutHandler.removeCallbacks(pauseTimeoutRunnable);
					addArticlesToTextToSpeech();
				}
				return super.onStartCommand(intent, flags, startId);
			} else if (intent.getBooleanExtra(ISPAUSFROMNOTIF, false)) {
				if (isTtSOn) {
					isTtSOn = false;
					pauseTextToSpeech();
				}
				return super.onStartCommand(intent, flags, startId);
			} else if (intent.getBooleanExtra(ISSTOPFROMNOTIF, false)) {
				// Stop shuts down at once whatever the current state.
				isTtSOn = false;
				notificationManager.cancel(NOTIFICATION_ID_TTS);
				if (textToSpeech != null) {
					textToSpeech.stop();
					textToSpeech.shutdown();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

		// The mode is chosen only before the engine has initialized, so later start intents keep
		// the first mode. The three branches are exclusive, with single article taking priority.
		if (intent != null && !isTtSInitialized) {
			if (intent.getBooleanExtra(ISTTSFORARTICLE, false)) {
				isTtsForArticle = true;
				ttSForArticleId = intent.getLongExtra(TTSFORARTICLEID, 0);
				notificationManager.cancel(RSSReaderService.NOTIFICATION_ID);
			} else if (intent.getBooleanExtra("ISFROMMISCLISTVIEW", false)) {
				isFromMiscListView = true;
				miscListViewType = intent.getIntExtra("MISCLISTVIEWTYPE", 0);
				if (miscListViewType == 2)
					searchString = intent.getStringExtra("MISCLISTSEARCHSTRING");

			} else {
				currentChannel = intent.getStringExtra("CHANNELNAME");
				currentChnlPos = Utilities.searchStringArray(channelNames, currentChannel);
				originalChnlPos = currentChnlPos;
			}
		}
		// Any other start acts as a toggle: if speech is playing the whole service stops,
		// otherwise playback starts or resumes.
		if (isTtSOn) {
			isTtSOn = false;
			notificationManager.cancel(NOTIFICATION_ID_TTS);
			if (textToSpeech != null) {
				textToSpeech.stop();
				textToSpeech.shutdown();
			}
			stopSelf();
		} else
			StartTexttoSpeech();
		
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Engine creation is asynchronous, so the first call does its setup inside onInit. Later calls
	 * only cancel the pause timeout and queue again.
	 */
	private void StartTexttoSpeech() {
		isTtSOn = true;
		if (!isTtSInitialized) {
			textToSpeech = new TextToSpeech(getApplication(), new TextToSpeech.OnInitListener() {

				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						textToSpeech.setPitch(VOICEPITCH);
						int result = textToSpeech.setLanguage(new Locale(Utilities.getLanguage()));
						// A missing or unsupported language sends the user to the voice data
						// installer and ends the service.
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("TTS", "Language is not available");
							Toast.makeText(getApplication(), Utilities.getToastTranslation("Text to Speech Voice Data not available, please install it first"), Toast.LENGTH_LONG).show();

							Intent installIntent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
							installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(installIntent);
							stopSelf();
						} else {
							isTtSInitialized = true;
							textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
								@Override
								public void onUtteranceCompleted(final String uttId) {
									// Moves to the next channel, wrapping at the end, and stops on
									// returning to the first channel. Example with 5 channels
									// starting at 3: 3, 4, 0, 1, 2 are read, then the step to 3
									// matches originalChnlPos and the service stops. Clearing
									// isStartFromPause makes the next channel load all its rows.
									if (uttId.equals(CHANNELEND)) {
										isStartFromPause = false;
										if (currentChnlPos == (channelNames.length - 1)) {
											currentChnlPos = 0;
											currentChannel = channelNames[currentChnlPos];
											if (currentChnlPos == originalChnlPos) {
												stopSelf();
											} else {
												addArticlesToTextToSpeech();
											}
										} else {
											currentChnlPos++;
											currentChannel = channelNames[currentChnlPos];
											if (currentChnlPos == originalChnlPos) {
												stopSelf();
											} else {
												addArticlesToTextToSpeech();
											}
										}
									} else if (uttId.equals(ARTICLEEND)) {
										// ARTICLEEND fires after a title, not after its
										// description. Example with 3 articles: successive titles
										// give 1, 2, then min(3, 2) = 2, so the index never runs
										// past the list.
										currArticlePos = Math.min(++currArticlePos, articles.size() - 1);
										if (isTtSOn && Utilities.isJellyBeanOrUp()) {
											notificationBuilder.setContentText(articles.get(currArticlePos).getTitle());
											notificationManager.notify(NOTIFICATION_ID_TTS, notificationBuilder.build());
										}
                                    } else if (uttId.equals(DESCRIPCON)) {
                                        // Counts finished sentences, so a pause in mid-description
                                        // can resume from the next sentence.
                                        currDescripPos++;
                                    } else if (uttId.equals(DESCRIPEND)) {
                                        currDescripPos = 0;
                                        if (isTtsForArticle && isTtSOn) //if single article is read on TTS disable it after completion
											stopSelf();
                                    }
                                }
                            });
							// Queued only after the listener is set, so that every tagged
							// completion is seen.
							addArticlesToTextToSpeech();

						// The three service PendingIntents use request codes 0, 1 and 2 because
						// they differ only in extras, which intent matching ignores. With the same
						// code they would replace each other.
						if (Utilities.isJellyBeanOrUp()) {
							Context context = getApplication();
							Intent startActivityIntent = new Intent(context, RssActivity.class);
							startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent launchIntent = PendingIntent.getActivity(getApplication(), 0, startActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							Intent playIntent = new Intent(context, RSSTextToSpeechService.class);
							playIntent.putExtra(ISPLAYFROMNOTIF, true);
							PendingIntent playIntentPending = PendingIntent.getService(getApplication(), 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							Intent pauseIntent = new Intent(context, RSSTextToSpeechService.class);
							pauseIntent.putExtra(ISPAUSFROMNOTIF, true);
							PendingIntent pauseIntentPending = PendingIntent.getService(getApplication(), 1, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							Intent stopIntent = new Intent(context, RSSTextToSpeechService.class);
							stopIntent.putExtra(ISSTOPFROMNOTIF, true);
							PendingIntent stopIntentPending = PendingIntent.getService(getApplication(), 2, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							notificationBuilder.setContentTitle("NewsHog: Now Playing").setContentText(firstArticleTitle).setSmallIcon(R.drawable.notification)
									.setContentIntent(launchIntent).setAutoCancel(false).setOngoing(true).addAction(R.drawable.ic_menu_play, "Play", playIntentPending)
									.addAction(R.drawable.ic_menu_pause, "Pause", pauseIntentPending).addAction(R.drawable.ic_menu_stop, "Stop", stopIntentPending);

							notificationManager.notify(NOTIFICATION_ID_TTS, notificationBuilder.build());
						}

						// Shake and call handling begin only after a successful init, and
						// onDestroy removes both.
						sensManager.registerListener(mySensorListener, sensManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
						phoneCallListener = new PhoneCallListener();
						telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
						}
					} else {
						Log.e("TTS", "Could not initialize TextToSpeech");
						Toast.makeText(getApplication(), Utilities.getToastTranslation("Could not initialize Text to Speech, please install it first") , Toast.LENGTH_LONG).show();
						Intent installIntent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
						installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// No activity may handle the install action, so the launch is guarded and
						// the service stops anyway.
						try {
							startActivity(installIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						stopSelf();
					}
				}
			});
		} else {
			pauseTimeoutHandler.removeCallbacks(pauseTimeoutRunnable);			
			addArticlesToTextToSpeech();

		}
	}

	/**
	 * Queues the whole session with QUEUE_ADD: an optional channel announcement, then each title
	 * tagged ARTICLEEND, then the optional full text. In channel mode a final CHANNELEND utterance
	 * drives the move to the next channel.
	 */
	private void addArticlesToTextToSpeech() {
		loadArticlesFromProvider();
		if (!isTtsForArticle && !isFromMiscListView)
			if (!isStartFromPause)
				textToSpeech.speak("starting " + currentChannel + " channel", TextToSpeech.QUEUE_ADD, null);
			else
				textToSpeech.speak("resuming " + currentChannel + " channel", TextToSpeech.QUEUE_ADD, null);
		artcileListIter = articles.iterator();
		int firstDescripPos = currDescripPos;
		while (artcileListIter.hasNext()) {
			currentArticle = artcileListIter.next();
			if (firstArticleTitle == null)
				firstArticleTitle = currentArticle.getTitle();
			// Each title is tagged articleEnd so that currArticlePos advances when it has been
			// spoken.
			textToSpeech.speak(currentArticle.getTitle() + " - " + currentArticle.getFeedName() + "..", TextToSpeech.QUEUE_ADD, articleEnd);

			if ((isUseLikeForTtS && currentArticle.getIsLiked() == 1) || isTtsForArticle) {
				textToSpeech.speak("reading full article..", TextToSpeech.QUEUE_ADD, null);

				// The HTML is stripped to plain text and split on periods, and split drops
				// trailing empty strings. Example: "A. B. C" gives ["A", " B", " C"], so two
				// sentences are tagged DESCRIPCON and " C.." is tagged DESCRIPEND.
				String[] descripArray = Jsoup.parse(currentArticle.getDescription()).text().split("\\.");
				// The first article starts at currDescripPos so a resumed article carries on from the
				// last finished sentence. That position goes on counting DESCRIPCON completions until
				// DESCRIPEND resets it, and the start is reset below so later articles start from
				// their first sentence.
				for (int i = firstDescripPos; i < (descripArray.length - 1); i++)
					textToSpeech.speak(descripArray[i], TextToSpeech.QUEUE_ADD, descripCon);
				// The last piece is always spoken, even when firstDescripPos has passed it, so
				// DESCRIPEND always fires and resets the sentence count.
				textToSpeech.speak(descripArray[descripArray.length - 1] + "..", TextToSpeech.QUEUE_ADD, descripEnd);
				firstDescripPos = 0;
			}
		}
		// Only channel mode ends with CHANNELEND; the other modes just stop when the queue is
		// empty.
		if (!isTtsForArticle && !isFromMiscListView)
			textToSpeech.speak("end of " + currentChannel + " channel reached", TextToSpeech.QUEUE_ADD, channelEnd);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Rebuilds articles from the content provider for the current mode and resets currArticlePos.
	 * Values from outside go through sqlEscapeString before they enter the where clause.
	 */
	private void loadArticlesFromProvider() {
		cr = getContentResolver();
		articles.clear();
		boolean isCurrArticleFound = false;
		currArticlePos = 0;
		String where = null;
		Uri cp = null;

		if (isTtsForArticle) {
			where = "articleId = " + DatabaseUtils.sqlEscapeString(String.valueOf(ttSForArticleId));
			cp = RSSReaderProvider.CONTENT_URI;
		} else if (isFromMiscListView) {
			if (miscListViewType == 0)
				where = "isSaved = 1";
			else if (miscListViewType == 1)
				where = "isLiked = 1";
			else if (miscListViewType == 2) //search type
				where = "title LIKE " + DatabaseUtils.sqlEscapeString("%" + searchString + "%");
			if (!isShowRead)
				where += " AND isRead = 0";
			cp = RSSReaderProvider.CONTENT_URI;
		} else {
			//Get all articles of that channel
			try
			{
				where = "channelName = " + DatabaseUtils.sqlEscapeString(currentChannel);
			}catch(Exception e)
			{
				 where = "channelName = " + DatabaseUtils.sqlEscapeString("top news");
				 e.printStackTrace();

			}
			if (!isShowRead)
				where += " AND isRead = 0";
			// Channel mode adds a limit of 100 rows through a query parameter that the provider
			// reads.
			cp = RSSReaderProvider.CONTENT_URI.buildUpon().appendQueryParameter("QUERY_PARAMETER_LIMIT", String.valueOf(100)).build();
		}

		// US ordering uses pubTime, and every other country orders by dndTime, newest first in
		// both cases.
		if(Utilities.getCountryCodeGoogle().equalsIgnoreCase("us"))
			cc = cr.query(cp, null, where, null, "pubTime DESC");
		else
			cc = cr.query(cp, null, where, null, "dndTime DESC");

		// An empty result leaves articles empty, so only the announcements are spoken.
		if (cc.moveToFirst())
			do {
				String feedName = cc.getString(RSSReaderProvider.FEEDNAME_COLUMN);
				String title = cc.getString(RSSReaderProvider.TITLE_COLUMN);
				String summary = cc.getString(RSSReaderProvider.SUMMARY_COLUMN);
				String description = cc.getString(RSSReaderProvider.DESCRIPTION_COLUMN);
				String pubDate = cc.getString(RSSReaderProvider.PUBDATE_COLUMN);
				String imgLink = cc.getString(RSSReaderProvider.IMAGELINK_COLUMN);
				long articleId = cc.getLong(RSSReaderProvider.ARTICLEID_COLUMN);
				String url = cc.getString(RSSReaderProvider.URL_COLUMN);
				int hasImage = cc.getInt(RSSReaderProvider.HASIMAGE_COLUMN);
				long pubTime = cc.getLong(RSSReaderProvider.PUBTIME_COLUMN);
				int isRead = cc.getInt(RSSReaderProvider.ISREAD_COLUMN);
				int isLiked = cc.getInt(RSSReaderProvider.ISLIKED_COLUMN);
				int isSaved = cc.getInt(RSSReaderProvider.ISSAVED_COLUMN);
				long dndTime = cc.getLong(RSSReaderProvider.DNDTIME_COLUMN);
				Article fullArticle = new Article(articleId, feedName, title, summary, description, pubDate, imgLink, url, hasImage, pubTime, isRead, isLiked, isSaved, dndTime);
				// When resuming, rows are skipped until the saved id appears, and that row and all
				// rows after it are added. Example: ids 7, 5, 3 with a saved id of 5 give [5, 3].
				// If the saved id is not found, no rows are added.
				if (currArticleId == articleId)
					isCurrArticleFound = true;
				if (!isStartFromPause)
					articles.add(fullArticle);
				else if (isCurrArticleFound)
					articles.add(fullArticle);
			} while (cc.moveToNext());
		cc.close();
	}

	/**
	 * stop() drops every queued utterance. Resuming depends on the saved id, because the queue is
	 * rebuilt from the provider afterwards.
	 */
	private void pauseTextToSpeech() {
		textToSpeech.stop();
		if (articles.size() > 0) {
			try {
				// Goes back one from currArticlePos to the article whose title finished last,
				// which is the one being read. Example: currArticlePos 2 saves articles[1], and 0
				// gives max(0, -1) = 0.
				currArticleId = articles.get(Math.max(0, currArticlePos - 1)).getArticleId();
			} catch (Exception e) {
				currArticleId = articles.get(0).getArticleId();
				e.printStackTrace();
			}
		}
		isStartFromPause = true;
	}

	/**
	 * Ringing or off-hook pauses active playback and marks it as paused by a call, and idle
	 * resumes only that kind of pause. No timeout is scheduled here.
	 */
	class PhoneCallListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				if(isPausedByCall)
				{
					isTtSOn = true;				
					isPausedByCall = false;
					addArticlesToTextToSpeech();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(isTtSOn)
				{								
					isTtSOn = false;				
					isPausedByCall = true;
					pauseTextToSpeech();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(isTtSOn)
				{								
					isTtSOn = false;				
					isPausedByCall = true;
					pauseTextToSpeech();
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Toggles playback on a shake. At rest the magnitude is near gravity, so totAcc is about 0.
	 * Example: values (0, 0, 25) give 25 - 9.81 ≈ 15.2, which passes the default threshold of 15.
	 */
	private final SensorEventListener mySensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			accs = event.values;
			totAcc = Math.sqrt((accs[0] * accs[0]) + (accs[1] * accs[1]) + (accs[2] * accs[2])) - SensorManager.GRAVITY_EARTH;
			// The justSwitched flag keeps one physical shake, which spans many sensor events, from
			// toggling more than once.
			if (totAcc > SHAKETHRESHOLD && !justSwitched) {
				justSwitched = true;
				if (isTtSOn) {
					isTtSOn = false;
					pauseTextToSpeech();
					// A paused session shuts down and stops the service after PAUSETIMEOUT
					// (1800000 ms = 30 minutes) unless it is resumed first. Every resume path that
					// uses a shake, the notification's Play button or startup cancels this callback.
					pauseTimeoutHandler.postDelayed(pauseTimeoutRunnable, PAUSETIMEOUT);
				} else {
					// Resume by shake happens only when isScreenSwitchedOn is false, meaning the
					// screen is off or already unlocked.
					if (!isScreenSwitchedOn) {
						isTtSOn = true;
						pauseTimeoutHandler.removeCallbacks(pauseTimeoutRunnable);
						addArticlesToTextToSpeech();
					}
				}
				// The old reset is cancelled first, so the 3-second window always counts from the
				// latest accepted shake.
				justSwitchedHandler.removeCallbacks(justSwitchedRunnable);
				justSwitchedHandler.postDelayed(justSwitchedRunnable, 3000); //rate limit shake to 3 sec
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	ScreenOnReceiver screenOnReceiver;

	/**
	 * Turns on isScreenSwitchedOn at SCREEN_ON and turns it off at SCREEN_OFF or USER_PRESENT, so
	 * it holds only while the screen is lit but not yet unlocked.
	 */
	public class ScreenOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				isScreenSwitchedOn = true;
			} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF") || intent.getAction().equals("android.intent.action.USER_PRESENT")) {
				isScreenSwitchedOn = false;
			}
		}
	}

}
