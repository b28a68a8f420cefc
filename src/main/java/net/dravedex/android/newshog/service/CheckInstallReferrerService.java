/*
 * Reads a referrer string from the starting intent, extracts the referring device's id from it and
 * records the install in the Parse "REFERRER" class. onStartCommand encodes the extra and starts a
 * CheckReferrerTask; the task fetches a time, then queries Parse for this device's record. Only
 * when that record is missing does it create one and credit the referrer's record with a longer
 * expiry and a higher install count. Parse is initialized in onCreate, before any start command
 * can query it.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import net.dravedex.android.newshog.R;
import net.dravedex.android.newshog.util.Utilities;

public class CheckInstallReferrerService extends Service {

	private Context context = null;
	CheckReferrerTask checkReferrerTask = null;

	public static final String REFERRER = "REFERRER";
	public static final String UNIQUEID = "UNIQUEID";
	public static final String EXPIRYDATE = "EXPIRYDATE";
	public static final String INSTALLCNT = "INSTALLCNT";

	@Override
	public void onCreate() {
		context = this;
		Parse.initialize(this, getString(R.string.ParseAppID),
				getString(R.string.ParseClientD));
		super.onCreate();
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String rawReferrer = intent.getStringExtra(REFERRER);
		// An intent without the extra stops here, so no task is started.
		String fullReferrer = rawReferrer == null ? null : URLEncoder.encode(rawReferrer);
		if (fullReferrer == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// At most one task runs at a time; a start command that arrives while a task is still
		// running is ignored.
		if (checkReferrerTask == null || checkReferrerTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			checkReferrerTask = new CheckReferrerTask();
			if (Utilities.isHoneyCombOrUp()) {
				checkReferrerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullReferrer);
			} else {
				checkReferrerTask.execute(fullReferrer);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class CheckReferrerTask extends AsyncTask<String, Void, Void> {
		private long currentServerTime = 0;

		@Override
		protected Void doInBackground(String... fullReferrer) {
			final String uniqueID = Utilities.getUniqueID(context);

			String referrerTmp = null;
			try {
				// For a raw referrer "ref=abc&x=1", the encoded form is "ref%3Dabc%26x%3D1";
				// splitting on the encoded "&" keeps "ref%3Dabc", and index 1 after the encoded
				// "=" gives "abc". Input with no "=" throws, and referrer stays null.
				referrerTmp = fullReferrer[0].split("%26")[0].split("%3D")[1];
			} catch (Exception e) {
				e.printStackTrace();
			}

			final String referrer = referrerTmp;

			// Skips a device that names itself as referrer.
			if (referrer != null && referrer != null && !uniqueID.equalsIgnoreCase(referrer)) {

				// Get current time from server
				try {
					URL timeUrl = new URL("http://www.timeserver.example/getTime.php");
					InputStreamReader isrGetTime = new InputStreamReader(timeUrl.openStream());
					BufferedReader brGetTime = new BufferedReader(isrGetTime);
					String lineStr = brGetTime.readLine();
					if (lineStr != null) {
						// Server time and the fallback are both in seconds, matching the seconds
						// added to the expiry later; if the request throws, the value stays 0.
						currentServerTime = Long.valueOf(lineStr);
					} else {
						currentServerTime = System.currentTimeMillis() / 1000;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				ParseQuery<ParseObject> query = ParseQuery.getQuery("REFERRER");
				query.whereEqualTo(UNIQUEID, uniqueID);
				query.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, ParseException e) {
						// Credit is given only when this device has no record yet, so a repeated
						// referrer for the same device does not count twice.
						if (object == null) {
							ParseObject refObject = new ParseObject("REFERRER");
							refObject.put(UNIQUEID, uniqueID);
							refObject.put(EXPIRYDATE, currentServerTime);
							refObject.put(INSTALLCNT, 0);
							refObject.saveInBackground();

							ParseQuery<ParseObject> query2 = ParseQuery.getQuery("REFERRER");
							query2.whereEqualTo(UNIQUEID, referrer);
							query2.getFirstInBackground(new GetCallback<ParseObject>() {
								@Override
								public void done(ParseObject object2, ParseException e) {
									if (object2 != null) {
										long expiryDate = object2.getLong(EXPIRYDATE);
										int installCnt = object2.getInt(INSTALLCNT);

										// Extend the referrer's expiry by 60 days (in seconds)
										object2.put(EXPIRYDATE, expiryDate + 5184000L);
										object2.put(INSTALLCNT, installCnt + 1);
										object2.saveInBackground();
									}
								}
							});
						}
					}
				});

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stops the service once doInBackground has returned.
			stopSelf();
			super.onPostExecute(result);
		}
	}
}
