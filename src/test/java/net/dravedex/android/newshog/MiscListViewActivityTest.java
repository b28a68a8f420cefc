/*
 * Covers the screen that lists saved, liked or searched articles, picked by the MISCLISTVIEWTYPE
 * extra; the tests use 0 for saved, 1 for liked and 2 for search. Each test seeds four articles
 * through the content provider and sets the layout preference that decides which list view the
 * screen shows. It then opens the screen and waits in loaded until the progress bar leaves view.
 * Loading finishes after the action that starts it. Every reload, such as the unread toggle or a
 * search, must be followed by loaded before rows are read.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import net.dravedex.android.newshog.provider.RSSReaderProvider;
import net.dravedex.android.newshog.service.RSSTextToSpeechService;
import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscListViewActivityTest {

	/** Four articles: 1 saved, 2 saved and read, 3 liked, 4 neither; newest first is 4, 3, 2, 1. */
	@Before
	public void articles() {
		Utilities.resetCountryCode();
		String[] titles = { "Storm reaches the coast", "Coastal towns rebuild", "O'Brien wins the final", "Markets rise" };
		String[] flags = { "isSaved", "isSaved", "isLiked", null };
		for (int i = 0; i < titles.length; i++) {
			TestArticles.insert("top news", i + 1, titles[i], 100 + i);
			ContentValues values = new ContentValues();
			if (flags[i] != null)
				values.put(flags[i], 1);
			values.put("isRead", i == 1 ? 1 : 0);
			// Flags are set by an update on articleId after each insert. Every row gets isRead
			// explicitly, and only the second article gets 1.
			RuntimeEnvironment.getApplication().getContentResolver().update(RSSReaderProvider.CONTENT_URI, values,
					"articleId = ?", new String[] { String.valueOf(i + 1) });
		}
	}

	/**
	 * Stores the layout option: rlist, rgrid and sgrid go with listView1, gridView1 and sGridView1
	 * in these tests. It is set before the screen is created.
	 */
	private static void layout(String option) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.PREF_MAIN_LAYOUT_OPTION), option).commit();
	}

	private static MiscListViewActivity open(Intent intent) throws Exception {
		return open(Robolectric.buildActivity(MiscListViewActivity.class, intent));
	}

	/**
	 * Runs the full setup lifecycle, then waits for the first load.
	 */
	private static MiscListViewActivity open(ActivityController<MiscListViewActivity> controller) throws Exception {
		loaded(controller.setup().get());
		return controller.get();
	}

	private static void loaded(final Activity activity) throws Exception {
		// Polls for up to 5000 ms until the progress bar is no longer visible, then runs frames so
		// the rows are laid out.
		assertTrue(TestArticles.runUntil(() -> activity.findViewById(R.id.pbDownload).getVisibility() != View.VISIBLE, 5000));
		UserActions.frames(5);
	}

	/**
	 * Reuses the row-text helper with the headline id, so only rows currently laid out are
	 * counted.
	 */
	private static List<String> headlines(Activity activity, int list) {
		return ChannelListActivityTest.texts((ViewGroup) activity.findViewById(list), R.id.textHeadline);
	}

	private static Intent type(int type) {
		return new Intent(RuntimeEnvironment.getApplication(), MiscListViewActivity.class)
				.putExtra(MiscListViewActivity.MISCLISTVIEWTYPE, type);
	}

	/**
	 * Sets the term and fires the keyboard's search action.
	 */
	private static void search(Activity activity, String term) {
		EditText etSearch = (EditText) activity.findViewById(R.id.etSearch);
		etSearch.setText(term);
		etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void savedLikedAndSearchListsShowTheirArticlesInListGridAndStaggeredLayouts() throws Exception {
		layout("rlist");
		RssActivity launcher = Robolectric.buildActivity(RssActivity.class).setup().get();
		MiscListViewActivity saved = open(UserActions.fromLauncherMenu(launcher, "Show Saved"));
		// Saved articles, newest first: article 2, then article 1.
		assertEquals(Arrays.asList("Coastal towns rebuild", "Storm reaches the coast"), headlines(saved, R.id.listView1));

		layout("rgrid");
		assertEquals(Arrays.asList("O'Brien wins the final"), headlines(open(type(1)), R.id.gridView1));

		layout("sgrid");
		MiscListViewActivity found = open(type(2));
		assertEquals(View.VISIBLE, found.findViewById(R.id.etSearch).getVisibility());
		search(found, " ");
		// A blank term is refused with a toast.
		assertEquals("Please enter a valid search term", ShadowToast.getTextOfLatestToast());
		found.findViewById(R.id.ibSearch).performClick();
		// Matching ignores case: COAST finds both titles that contain coast.
		search(found, "COAST");
		loaded(found);
		assertEquals(Arrays.asList("Coastal towns rebuild", "Storm reaches the coast"), headlines(found, R.id.sGridView1));

		// Earlier services are cleared so the next started service is the one from the speech
		// button.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		found.findViewById(R.id.ibSpeech).performClick();
		Intent tts = shadowOf(found).getNextStartedService();
		assertEquals(RSSTextToSpeechService.class.getName(), tts.getComponent().getClassName());
		// The speech intent carries the list type 2 and the search term as typed.
		assertTrue(tts.getBooleanExtra(MiscListViewActivity.ISFROMMISCLISTVIEW, false));
		assertEquals(2, tts.getIntExtra(MiscListViewActivity.MISCLISTVIEWTYPE, -1));
		assertEquals("COAST", tts.getStringExtra(MiscListViewActivity.MISCLISTSEARCHSTRING));
	}

	@Test
	public void unreadToggleAndTheArticlePagersResultNarrowTheSavedList() throws Exception {
		layout("rlist");
		ActivityController<MiscListViewActivity> controller = Robolectric.buildActivity(MiscListViewActivity.class, type(0));
		MiscListViewActivity activity = open(controller);
		activity.findViewById(R.id.ibRead).performClick();
		assertEquals("Showing unread articles", ShadowToast.getTextOfLatestToast());
		loaded(activity);
		// Unread only leaves article 1, since article 2 is read; toggling back shows both.
		assertEquals(Arrays.asList("Storm reaches the coast"), headlines(activity, R.id.listView1));
		activity.findViewById(R.id.ibRead).performClick();
		assertEquals("Showing all articles", ShadowToast.getTextOfLatestToast());
		loaded(activity);
		assertEquals(2, headlines(activity, R.id.listView1).size());

		AbsListView list = (AbsListView) activity.findViewById(R.id.listView1);
		// Tapping the second row, article 1, opens the pager with the ids in shown order {2, 1},
		// position 1, and saved flag 1 because this is the saved list.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent pager = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), pager.getComponent().getClassName());
		assertArrayEquals(new long[] { 2, 1 }, pager.getLongArrayExtra("LOADEDARTICLES"));
		assertEquals(1, pager.getIntExtra("CURRENTARTICLE", -1));
		assertEquals(1, pager.getIntExtra("ISARTICLESAVED", -1));
		assertTrue(pager.getBooleanExtra("ISFROMMISCLISTVIEW", false));

		// The pager reports article 1 unsaved and article 2 liked: the saved list drops 1 and marks 2.
		Intent result = new Intent("ARTICLEVIEWRESULT").putExtra("ISUNSAVEDPRESENT", true)
				.putExtra("UNSAVEDARTICLES", new long[] { 1 }).putExtra("ISLIKEDPRESENT", true)
				.putExtra("LIKEDARTICLES", new long[] { 2 });
		// The result is delivered between pause and resume, the order the platform uses. After
		// resume, article 1 leaves the list and article 2 shows the liked mark.
		controller.pause();
		shadowOf(activity).receiveResult(pager, Activity.RESULT_OK, result);
		controller.resume();
		UserActions.frames(5);
		assertEquals(Arrays.asList("Coastal towns rebuild"), headlines(activity, R.id.listView1));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgIsLiked).getVisibility());
	}

	@Test
	public void searchMatchesTitlesHoldingTheTermWhateverItsCaseOrQuotes() throws Exception {
		layout("rlist");
		MiscListViewActivity activity = open(type(2));
		// A lower-case term containing an apostrophe still finds O'Brien.
		search(activity, "o'brien");
		loaded(activity);
		assertEquals(Arrays.asList("O'Brien wins the final"), headlines(activity, R.id.listView1));

		// With unread only, a search leaves read articles out.
		activity.findViewById(R.id.ibRead).performClick();
		loaded(activity);
		activity.findViewById(R.id.ibSearch).performClick();
		// With unread only on, searching coast returns article 1 alone, since article 2 is read.
		search(activity, "coast");
		loaded(activity);
		assertEquals(Arrays.asList("Storm reaches the coast"), headlines(activity, R.id.listView1));
	}
}
