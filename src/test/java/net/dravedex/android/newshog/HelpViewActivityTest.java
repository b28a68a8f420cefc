/*
 * Swipes through the help viewer, comparing each page's text with the matching asset under
 * help/us. Then checks the back, forward and done buttons.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpViewActivityTest {

	/**
	 * Finds the page the pager has placed at the current item's offset: item n of a pager w wide
	 * sits at left n*w, so item 2 is at 2w. Also requires that page's image to have a background.
	 */
	private static String pageText(HelpViewActivity help) {
		ViewPager pager = (ViewPager) help.findViewById(R.id.helpViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				assertNotNull(((ImageView) page.findViewById(R.id.ivHelpImage)).getBackground());
				return ((TextView) page.findViewById(R.id.tvHelpText)).getText().toString();
			}
		}
		throw new AssertionError("page " + pager.getCurrentItem() + " not shown");
	}

	@Test
	public void helpHasTenPagesThatSwipeEachWithItsTextAndCloses() throws Exception {
		HelpViewActivity help = Robolectric.buildActivity(HelpViewActivity.class).setup().get();
		View pager = help.findViewById(R.id.helpViewPager);
		// Pages are numbered 1 to 10 while pager items start at 0. The done button shows only on
		// page 10, and each drag of half the pager width to the left moves to the next page.
		for (int page = 1; page <= 10; page++) {
			InputStream text = RuntimeEnvironment.getApplication().getAssets().open("help/us/text" + page + ".txt");
			// The \A delimiter makes Scanner return the whole stream as one token.
			assertEquals(new Scanner(text).useDelimiter("\\A").next(), pageText(help));
			assertEquals(page == 10 ? View.VISIBLE : View.GONE, help.findViewById(R.id.ibDone).getVisibility());
			UserActions.touch(help.getWindow().getDecorView(), pager, -pager.getWidth() / 2, 0, 5);
		}
		help.findViewById(R.id.ibBack).performClick();
		// Running frames lets the scroll settle one page back, on page 9, where done is hidden.
		// Forward then returns to page 10 and shows it again.
		UserActions.frames(30);
		assertEquals(View.GONE, help.findViewById(R.id.ibDone).getVisibility());
		help.findViewById(R.id.ibForward).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.ibDone).getVisibility());
		help.findViewById(R.id.ibDone).performClick();
		assertTrue(help.isFinishing());
	}
}
