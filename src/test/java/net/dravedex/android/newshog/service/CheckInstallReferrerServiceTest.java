/*
 * Checks that the store's install-referrer broadcast starts CheckInstallReferrerService only when
 * it carries a referrer. It also checks that the service stores a REFERRER row for this install
 * and credits the install named in utm_source by adding one to its count and extending its expiry.
 * Backend rows are written with storeInstall and read back with row, both through Parse, against
 * the servers started before each test. The install helper sets the device's Android id, delivers
 * the broadcast, runs the service the receiver asked for and waits until it stops itself.
 */
package net.dravedex.android.newshog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import net.dravedex.android.newshog.TestArticles;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CheckInstallReferrerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Started before each test so every Parse call below, in the helpers and in the service,
		// has a backend to reach.
		standin.StandInServers.start();
	}

	/** The backend's REFERRER row of an install, or null. */
	private static ParseObject row(String uniqueId) {
		// The one-element array lets the callback pass its result out. Idling the main looper
		// below delivers the callback before found[0] is read, and with no matching row found[0]
		// stays null.
		final ParseObject[] found = new ParseObject[1];
		ParseQuery<ParseObject> query = ParseQuery.getQuery("REFERRER");
		query.whereEqualTo(CheckInstallReferrerService.UNIQUEID, uniqueId);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				found[0] = object;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return found[0];
	}

	/** Another install's row, as the backend holds it. */
	private static void storeInstall(String uniqueId, long expiry, int count) {
		ParseObject other = new ParseObject("REFERRER");
		other.put(CheckInstallReferrerService.UNIQUEID, uniqueId);
		other.put(CheckInstallReferrerService.EXPIRYDATE, expiry);
		other.put(CheckInstallReferrerService.INSTALLCNT, count);
		other.saveInBackground();
	}

	/**
	 * Sends the store's install broadcast with this install's Android id, runs the service the
	 * receiver starts, and returns once it has stopped itself.
	 */
	private void install(String androidId, String referrer) throws Exception {
		// Set before the broadcast so the service, and any later getUniqueID call, work from this
		// id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling delivered the broadcast, and getNextStartedService returns the receiver's start
		// of the service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CheckInstallReferrerService.class.getName(), start.getComponent().getClassName());
		final ServiceController<CheckInstallReferrerService> service =
				Robolectric.buildService(CheckInstallReferrerService.class, start).create().startCommand(0, 1);
		// Waits, up to the given limit, until the service has called stopSelf, then idles once
		// more so its last backend callbacks are delivered.
		assertTrue(TestArticles.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void referrerFromAnotherInstallStoresThisOneAndExtendsThatOne() throws Exception {
		storeInstall("b3RoZXItaW5zdGFsbA", 1000, 2);
		install("new-install-1", "utm_source=b3RoZXItaW5zdGFsbA&utm_medium=share");

		ParseObject self = row(Utilities.getUniqueID(app));
		// This install's expiry is the current time in seconds, within 5 seconds, and it has no
		// installs credited yet.
		assertEquals(System.currentTimeMillis() / 1000, self.getLong(CheckInstallReferrerService.EXPIRYDATE), 5);
		assertEquals(0, self.getInt(CheckInstallReferrerService.INSTALLCNT));
		ParseObject other = row("b3RoZXItaW5zdGFsbA");
		// The referring install gains 60 days in seconds, 5,184,000, so 1000 becomes 5,185,000,
		// and its count goes from 2 to 3.
		assertEquals(1000 + 60 * 24 * 60 * 60, other.getLong(CheckInstallReferrerService.EXPIRYDATE));
		assertEquals(3, other.getInt(CheckInstallReferrerService.INSTALLCNT));
	}

	@Test
	public void referrerWithThisInstallsOwnIdOrNoValueChangesNothing() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "new-install-2");
		// Computed after setting this install's Android id, so it is the id the service will see
		// as its own.
		String ownId = Utilities.getUniqueID(app);
		// A row with a different id, which must stay at count 2 if nothing gets credited.
		storeInstall(ownId + "-x", 1000, 2);
		install("new-install-2", "utm_source=" + ownId + "&utm_medium=share");
		// A referrer naming this install itself stores no row for it.
		assertNull(row(ownId));

		install("new-install-2", "utm_source"); // no value to take
		assertNull(row(ownId));
		assertEquals(2, row(ownId + "-x").getInt(CheckInstallReferrerService.INSTALLCNT));
	}

	@Test
	public void installBroadcastWithoutReferrerStartsNoCheck() {
		// Without a referrer extra, the receiver starts no service.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
