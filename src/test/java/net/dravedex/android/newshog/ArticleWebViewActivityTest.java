/*
 * Drives the in-app browser screen under Robolectric. Each test starts it through open with the
 * same page, source name and a chosen channel, then checks what the screen does: the URL it loads,
 * its back and forward buttons, the reader help dialog, the reader button and mobilizer URL that
 * depend on the channel, and its menu and logo navigation. setUp resets the country code held in
 * Utilities and sets it again from the app's settings. Each test therefore starts from the edition
 * those settings give, not one computed in an earlier test.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticleWebViewActivityTest {

	/**
	 * Fixed article URL that every test opens; the mobilizer assertion checks its percent-encoded
	 * form.
	 */
	private static final String PAGE = "http://rss.newsfeeds.example/story/102";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Utilities.resetCountryCode();
		Utilities.setCountryCodeAndChannels(app);
	}

	/** Opens the page as the article view's web button does. */
	private ArticleWebViewActivity open(String channel) {
		// The extras are keyed as the screen reads them. ARTICLEURL is loaded, SOURCENAME fills
		// the source label, and CHANNELNAME decides whether the reader button shows.
		Intent intent = new Intent(app, ArticleWebViewActivity.class);
		intent.putExtra("ARTICLEURL", PAGE);
		intent.putExtra("SOURCENAME", "Daily Wire 102");
		intent.putExtra("CHANNELNAME", channel);
		ArticleWebViewActivity activity = Robolectric.buildActivity(ArticleWebViewActivity.class, intent).setup().get();
		// setup() runs create, start and resume. Idling the main looper afterwards lets posted
		// tasks, such as showing the help dialog, run before the caller inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView web(ArticleWebViewActivity activity) {
		return (WebView) activity.findViewById(R.id.wvArticleWebView);
	}

	@Test
	public void pageOpensAndBackAndForwardWalkItsHistory() {
		ArticleWebViewActivity browser = open("top news");
		WebView web = web(browser);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		assertEquals("Daily Wire 102", ((TextView) browser.findViewById(R.id.tvSourceName)).getText().toString());
		// The test pushes each visited page into the shadow's history so the back and forward
		// buttons have entries to walk.
		shadow.pushEntryToHistory(PAGE);
		// A link tapped in the page opens in this view.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "/more"));
		// Returning true means the client handled the link itself by loading it into the same
		// WebView, as the last loaded URL shows.
		assertEquals(PAGE + "/more", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(PAGE + "/more");
		// Finishing the page load must hide the progress bar.
		shadow.getWebViewClient().onPageFinished(web, PAGE + "/more");
		assertEquals(View.GONE, browser.findViewById(R.id.pbWebProgress).getVisibility());

		// History is PAGE then PAGE/more. The first back reaches PAGE. The second back has no
		// earlier entry and leaves PAGE in place. The count of one goBack call below expects the
		// button to skip goBack when there is nothing to go back to.
		browser.findViewById(R.id.ibWebBack).performClick();
		assertEquals(PAGE, web.getUrl());
		browser.findViewById(R.id.ibWebBack).performClick();
		assertEquals(PAGE, web.getUrl());
		browser.findViewById(R.id.ibWebFwrd).performClick();
		assertEquals(PAGE + "/more", web.getUrl());
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
	}

	@Test
	public void readerHelpShowsUntilGotIt() {
		// Removing the flag makes the help count as never dismissed, so it shows on each of the
		// first two openings.
		app.getSharedPreferences("MISCSAVEDPREFS", 0).edit().remove("ISSHOWREADERHELP").commit();
		// Cancel (bNeutral) closes the dialog but lets it return next time. Only Got It
		// (bPostitive) stops it for good, which the third opening checks by finding no dialog.
		for (int id : new int[] {R.id.bNeutral, R.id.bPostitive}) {
			// Resetting means getLatestDialog returns only a dialog shown by this opening, or null
			// when none is shown.
			ShadowDialog.reset();
			open("top news");
			Dialog help = ShadowDialog.getLatestDialog();
			assertEquals("Reader Mode", ((TextView) help.findViewById(R.id.tvAppName)).getText().toString());
			assertEquals(id == R.id.bPostitive ? "Got It" : "Cancel",
					((TextView) help.findViewById(id)).getText().toString());
			help.findViewById(id).performClick();
			assertFalse(help.isShowing());
		}
		ShadowDialog.reset();
		open("top news");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void keywordChannelHidesReaderAndMayUseTheMobilizer() throws Exception {
		// Two parallel files, one line per channel: top news has type 0 and space race has type 1.
		// Only the type 1 channel hides the reader button.
		ChannelListActivityTest.write("currentchannels.txt", "top news\nspace race\n");
		ChannelListActivityTest.write("currchanneltype.txt", "0\n1\n");
		assertEquals(View.VISIBLE, open("top news").findViewById(R.id.ibReader).getVisibility());
		ArticleWebViewActivity browser = open("space race");
		assertEquals(View.GONE, browser.findViewById(R.id.ibReader).getVisibility());
		assertEquals(PAGE, shadowOf(web(browser)).getLastLoadedUrl());

		// With the custom mobilize preference on, the type 1 channel loads the page through the
		// mobilizer URL, with the article URL percent-encoded as its u parameter. The type 0
		// channel still loads the page itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_ENABLE_CUST_MOBILIZE", true).commit();
		assertEquals("http://www.google.com/gwt/x?u=http%3A%2F%2Frss.newsfeeds.example%2Fstory%2F102",
				shadowOf(web(open("space race"))).getLastLoadedUrl());
		assertEquals(PAGE, shadowOf(web(open("top news"))).getLastLoadedUrl());
	}

	@Test
	public void overflowMenuAndLogoLeadToTheOtherScreens() {
		ArticleWebViewActivity browser = open("top news");
		// Menu rows and the screens they start are paired by index.
		String[] rows = {"Channels", "Preferences", "Info/Help"};
		Class<?>[] screens = {ChannelListActivity.class, Preferences.class, InformationActivity.class};
		for (int i = 0; i < rows.length; i++) {
			ArticleViewActivityTest.menu(browser, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// The logo returns to the launcher. SINGLE_TOP with CLEAR_TOP reuses an existing
		// RssActivity and drops the screens above it, and this screen finishes.
		browser.findViewById(R.id.ibLogo).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(RssActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		assertTrue(browser.isFinishing());
	}
}
