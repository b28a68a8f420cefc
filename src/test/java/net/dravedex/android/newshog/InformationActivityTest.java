/*
 * Opens the info screen from the launcher menu and taps each button, checking the intent each one
 * starts. These are a store rating link, feedback and share mails wrapped in a chooser, a message
 * aimed at an installed app, and the help screen. Opening help also closes the info screen.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import net.dravedex.android.newshog.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Taps the button and returns the next activity start the shadow application recorded, or null
	 * if the tap started none.
	 */
	private Intent click(InformationActivity screen, int button) {
		screen.findViewById(button).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void infoButtonsOpenHelpRatingFeedbackMailAndSharing() {
		Utilities.resetCountryCode();
		RssActivity launcher = Robolectric.buildActivity(RssActivity.class).setup().get();
		InformationActivity screen = Robolectric.buildActivity(InformationActivity.class,
				UserActions.fromLauncherMenu(launcher, "Info/Help")).setup().get();

		Intent rate = click(screen, R.id.ibRate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=net.dravedex.android.newshog", rate.getDataString());

		// The mail intents go through a chooser, so the real send intent is read from its
		// EXTRA_INTENT.
		Intent feedback = click(screen, R.id.ibFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", feedback.getType());
		assertArrayEquals(new String[] { "feedback@app-site.example" }, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent mail = click(screen, R.id.ibEmail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("www.app-site.example"));

		// A message goes to the app that sends it, if there is one.
		assertNull(click(screen, R.id.ibTwitter));
		assertEquals("Twitter App is not installed on your device!", ShadowToast.getTextOfLatestToast());
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		twitter.applicationInfo = new ApplicationInfo();
		twitter.applicationInfo.packageName = twitter.packageName;
		shadowOf(app.getPackageManager()).installPackage(twitter);
		Intent message = click(screen, R.id.ibTwitter);
		assertEquals("com.twitter.android", message.getPackage());
		assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("www.app-site.example"));

		assertEquals(HelpViewActivity.class.getName(), click(screen, R.id.ibHelp).getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
