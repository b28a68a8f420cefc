/*
 * Exercises the channel editor: choosing and dragging channels, adding and removing custom keyword
 * or location channels, and filtering the current channel files when the edition changes. The
 * editor keeps its state in plain text files under the app's files dir, which read and write reach
 * directly. Assertions therefore check exact file contents: the current channel names one per
 * line, a parallel file of their types in the same order, and custom channels as name, tab, type.
 * texts and row read only the rows the list has laid out. That is why tests scroll to the end and
 * run frames before looking for custom rows.
 */
package net.dravedex.android.newshog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravedex.android.newshog.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {

	@Before
	public void usEdition() {
		// Resetting the static country code makes each test derive its edition again from the
		// settings. The channel names used below are those of the edition the default settings
		// give.
		Utilities.resetCountryCode();
	}

	/**
	 * Reads a whole file from the app's files dir with the platform default charset, and throws if
	 * the file is missing.
	 */
	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).toPath()));
	}

	/**
	 * Creates or overwrites the file. Other tests also use it to seed channel files before a
	 * screen opens.
	 */
	public static void write(String file, String text) throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).toPath(), text.getBytes());
	}

	/**
	 * Collects the text of each child of parent. With id 0 the child itself must be a TextView;
	 * otherwise the text comes from the view with that id inside the child. Children lacking that
	 * view are skipped, so the result can be shorter than the child count.
	 */
	static List<String> texts(ViewGroup parent, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = id == 0 ? parent.getChildAt(i) : parent.getChildAt(i).findViewById(id);
			if (child != null)
				names.add(((TextView) child).getText().toString());
		}
		return names;
	}

	/**
	 * Finds the laid-out row whose name matches exactly; names show in upper case. Fails the test
	 * if the row is not among the current children, including when it is scrolled out of view.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvChannelName);
			if (tv.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void chosenAndReorderedChannelsAreSavedAndShownOnTheLauncherStrip() throws Exception {
		// The help is switched on so the first opening shows it and Got It can be checked to clear
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MISCSAVEDPREFS", 0).edit()
				.putBoolean(ChannelListActivity.ISSHOWCUSTOMCHANNELHELP, true).commit();
		// The launcher starts first so the editor is opened from its menu and the launcher's strip
		// can be read after returning.
		RssActivity launcher = Robolectric.buildActivity(RssActivity.class).setup().get();
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class,
				UserActions.fromLauncherMenu(launcher, "Channels")).setup().get();

		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.findViewById(R.id.bPostitive).performClick();
		assertFalse(help.isShowing());
		assertNotNull(((ImageView) activity.findViewById(R.id.ivEdition)).getDrawable());

		ListView list = (ListView) activity.findViewById(R.id.listView2);
		// WORLD starts chosen and NATION does not, so these taps drop one and add the other, as
		// the saved strip later shows.
		row(list, "WORLD").findViewById(R.id.cbChannelSel).performClick();
		row(list, "NATION").findViewById(R.id.cbChannelSel).performClick();
		// Drags sports by its icon up over two rows, above business.
		View sports = row(list, "SPORTS");
		// With row height h, a vertical move of -5h/2 carries the icon two and a half rows up in 5
		// steps. For example, with h = 100 the move is -250. SPORTS lands two places higher, at
		// index 4, ahead of BUSINESS and TECHNOLOGY.
		int h = sports.getHeight();
		UserActions.touch(activity.getWindow().getDecorView(), sports.findViewById(R.id.ivChannelIcon), 0, -5 * h / 2, 5);
		assertEquals(Arrays.asList("TOP NEWS", "WORLD", "NATION", "MY STATE", "SPORTS", "BUSINESS", "TECHNOLOGY"),
				texts(list, R.id.tvChannelName).subList(0, 7));

		activity.onBackPressed();
		// Idling runs the launcher's pending work before its strip is read. The strip lists only
		// chosen channels, in the new order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("TOP NEWS", "NATION", "SPORTS", "BUSINESS", "TECHNOLOGY"),
				texts((ViewGroup) launcher.findViewById(R.id.llChannelList), 0));
		// The order stays for the next visit, and the help stays away once got.
		activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		// Index 4 is where the drag put SPORTS, now read back from the saved order.
		assertEquals("SPORTS", texts((ListView) activity.findViewById(R.id.listView2), R.id.tvChannelName).get(4));
		// The latest dialog is still the one from the first opening, now dismissed. The second
		// opening showed none.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Opens the add dialog, sets the spinner index and the name, and taps Create. The dialog is
	 * returned so callers can see whether it stayed open, which marks a rejected name.
	 */
	private static Dialog addChannel(ChannelListActivity activity, int type, String name) {
		activity.findViewById(R.id.ibAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spCustomChannelType)).setSelection(type);
		((EditText) dialog.findViewById(R.id.etCustomChannelName)).setText(name);
		dialog.findViewById(R.id.bCreate).performClick();
		return dialog;
	}

	/** Opens the editor with the custom channel hint already dismissed for good. */
	private static ChannelListActivity openWithoutHint() {
		// Stored as false so the hint dialog cannot be the latest dialog when addChannel looks for
		// the add dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("MISCSAVEDPREFS", 0).edit()
				.putBoolean(ChannelListActivity.ISSHOWCUSTOMCHANNELHELP, false).commit();
		return Robolectric.buildActivity(ChannelListActivity.class).setup().get();
	}

	@Test
	public void customChannelsAreAddedByKeywordOrLocationAndRemovedByTheirRemoveButton() throws Exception {
		ChannelListActivity activity = openWithoutHint();
		ListView list = (ListView) activity.findViewById(R.id.listView2);

		// An empty name, or one the filter empties for a character it refuses, is no channel.
		assertTrue(addChannel(activity, 0, "  ").isShowing());
		assertTrue(addChannel(activity, 0, "birds!").isShowing());
		// An accepted name closes the dialog.
		assertFalse(addChannel(activity, 0, "Angry Birds").isShowing());
		assertFalse(addChannel(activity, 1, "San Francisco CA").isShowing());
		// The duplicate check ignores case and a trailing space: "angry birds " matches "Angry
		// Birds". The dialog closes and a toast reports the clash instead of a second entry being
		// stored.
		assertFalse(addChannel(activity, 0, "angry birds ").isShowing());
		assertEquals("Channel with this name already exists", ShadowToast.getTextOfLatestToast());
		// Spinner index 0 is stored as type 1 and index 1 as type 2. Names are lower-cased and
		// written one name-tab-type line each, in the order added.
		assertEquals("angry birds\t1\nsan francisco ca\t2\n", read(ChannelListActivity.CUSTCHANNELSFILE));

		// Custom rows sit at the end of the list, so the test scrolls there and runs frames until
		// those rows are laid out for row to find.
		list.setSelection(list.getCount() - 1);
		UserActions.frames(5);
		View birds = row(list, "ANGRY BIRDS");
		// A newly added channel starts chosen.
		assertTrue(((CheckBox) birds.findViewById(R.id.cbChannelSel)).isChecked());
		// Only custom rows show the remove control; a built-in row like HEALTH keeps it gone.
		assertEquals(View.GONE, row(list, "HEALTH").findViewById(R.id.ivRemoveChannel).getVisibility());
		// A touch with no movement on the remove icon counts as a tap.
		UserActions.touch(activity.getWindow().getDecorView(), birds.findViewById(R.id.ivRemoveChannel), 0, 0, 0);

		// Eleven rows remain: the built-in channels plus the one custom channel left.
		assertEquals(11, list.getCount());
		// Removal drops the channel from the custom file and from both current files, which stay
		// aligned line for line. The location channel keeps type 2 at its position.
		assertEquals("san francisco ca\t2\n", read(ChannelListActivity.CUSTCHANNELSFILE));
		assertEquals("top news\nworld\nbusiness\ntechnology\nsports\nsan francisco ca\n", read(ChannelListActivity.CURRCHANNELSFILE));
		assertEquals("0\n0\n0\n0\n0\n2\n", read(ChannelListActivity.CURRCHNLTYPEFILE));
	}

	@Test
	public void removingACustomChannelKeepsTheOtherChoicesMadeOnTheScreen() throws Exception {
		ChannelListActivity activity = openWithoutHint();
		ListView list = (ListView) activity.findViewById(R.id.listView2);
		addChannel(activity, 0, "Solar Power");
		addChannel(activity, 1, "Lyon");
		// The unsaved choices made on screen, WORLD off and LYON on, must survive the removal's
		// redraw and reach the file on leaving.
		row(list, "WORLD").findViewById(R.id.cbChannelSel).performClick();

		list.setSelection(list.getCount() - 1);
		UserActions.frames(5);
		UserActions.touch(activity.getWindow().getDecorView(), row(list, "SOLAR POWER").findViewById(R.id.ivRemoveChannel), 0, 0, 0);
		UserActions.frames(5);
		assertTrue(((CheckBox) row(list, "LYON").findViewById(R.id.cbChannelSel)).isChecked());

		activity.onBackPressed();
		assertEquals("top news\nbusiness\ntechnology\nsports\nlyon\n", read(ChannelListActivity.CURRCHANNELSFILE));
	}

	@Test
	public void currentChannelsAreFilteredToTheEditionsChannelsAndCustomOnes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The manual regional setting with DE selects the German edition, whose Google code is the
		// lower-case de.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.PREF_MANUAL_GNEWS_REGIONAL), true)
				.putString(app.getString(R.string.PREF_COUNTRY_CODE_ISO), "DE").commit();
		Utilities.setCountryCodeAndChannels(app);
		assertEquals("de", Utilities.getCountryCodeGoogle());

		write(ChannelListActivity.CUSTCHANNELSFILE, "angry birds\t1\n");
		// nation and my state are not channels of this edition, so they are dropped along with
		// their type lines. angry birds stays because the custom file lists it.
		write(ChannelListActivity.CURRCHANNELSFILE, "nation\nangry birds\nsports\nmy state\n");
		write(ChannelListActivity.CURRCHNLTYPEFILE, "0\n1\n0\n0\n");
		ChannelListActivity.filterCurrentChannelsForRegion(app);
		assertEquals("angry birds\nsports\n", read(ChannelListActivity.CURRCHANNELSFILE));
		assertEquals("1\n0\n", read(ChannelListActivity.CURRCHNLTYPEFILE));
		// Filtering announces the change with a broadcast whose action is CURRCHANNELSCHANGED.
		assertEquals(ChannelListActivity.CURRCHANNELSCHANGED,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// A saved order of the edition is its list; with no current channel left in it the first stays.
		write("channellist_de.txt", "world\t0\tworld.png\n");
		// With world as the only listed channel, sports goes. angry birds, the custom channel on
		// the first line, is kept with its type 1.
		ChannelListActivity.filterCurrentChannelsForRegion(app);
		assertEquals("angry birds\n", read(ChannelListActivity.CURRCHANNELSFILE));
		assertEquals("1\n", read(ChannelListActivity.CURRCHNLTYPEFILE));
	}
}
