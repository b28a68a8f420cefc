package net.dravedex.android.newshog.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Picks an edition as the manual-edition preference does, and loads its texts as the launcher does. */
	private void edition(String iso) {
		// Clearing first makes setCountryCodeAndChannels read the preferences again.
		Utilities.resetCountryCode();
		// With the manual flag set, the stored ISO code chooses the edition.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_MANUAL_GNEWS_REGIONAL", true)
				.putString("PREF_COUNTRY_CODE_ISO", iso).commit();
		Utilities.setCountryCodeAndChannels(app);
		// The texts are loaded by the edition's code, so they can only be loaded after the country
		// is set.
		Utilities.loadChannelTranslation(app, Utilities.getCountryCodeGoogle());
		Utilities.loadMenuTranslation(app, Utilities.getCountryCodeGoogle());
		Utilities.loadToastTranslation(app, Utilities.getCountryCodeGoogle());
	}

	private String dialogTitle(String diagId) {
		// The dialog file's first token is taken, trimmed, as the title.
		return Utilities.readDialogTranslationFile(app, diagId).nextToken().trim();
	}

	@After
	public void tearDown() {
		// The edition chosen here would otherwise stay set for later tests.
		Utilities.resetCountryCode();
	}

	@Test
	public void textsComeFromTheEditionsFilesAndFallBackToEnglish() {
		edition("DE");
		assertEquals("de", Utilities.getCountryCodeGoogle());
		assertEquals("WELT", Utilities.getChannelTranslation("world"));
		assertEquals("Suche", Utilities.getMenuTranslation("Search"));
		assertEquals("Alle Artikel werden angezeigt", Utilities.getToastTranslation("Showing all articles"));
		assertEquals("Vorlese-Wecker", dialogTitle("diag01"));
		// a text the edition's file lacks stays English
		assertEquals("MY STATE", Utilities.getChannelTranslation("my state"));
		assertEquals("Remove Ads", Utilities.getMenuTranslation("Remove Ads"));
		assertEquals("Some new toast", Utilities.getToastTranslation("Some new toast"));

		// "ll_CC" names language and country: Argentina's Spanish edition
		edition("es_AR");
		assertEquals("es_ar", Utilities.getCountryCodeGoogle());
		assertEquals("AR", Utilities.getCountryCodeISO());
		assertEquals("es", Utilities.getLanguage());

		// Italy has menus but no dialog translations: the US dialogs are read
		edition("IT");
		assertEquals("Cerca", Utilities.getMenuTranslation("Search"));
		assertEquals("Text to Speech Alarm", dialogTitle("diag01"));

		// a country with no edition is the US edition, with English texts
		edition("JP");
		assertEquals("us", Utilities.getCountryCodeGoogle());
		assertEquals("US", Utilities.getCountryCodeISO());
		assertEquals("TOP NEWS", Utilities.getChannelTranslation("top news"));
		assertEquals("Search", Utilities.getMenuTranslation("Search"));
		assertEquals("Please Rate Us!", dialogTitle("diag02"));
	}
}
