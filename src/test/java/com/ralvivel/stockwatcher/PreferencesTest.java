/*
 * Exercises the settings screen: it is opened from the main menu, list settings are picked in
 * their dialogs and checkbox settings are toggled by tapping their rows. The test then checks the
 * values stored in the default shared preferences, and after the result is returned it checks the
 * main screen's toast, sort order, context menu and refresh. tap finds a setting's row by identity
 * in the screen's list, and choose taps it and clicks the entry whose label matches.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: the settings screen, opened from the main screen's menu; the main screen on its return. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** A tap on the setting's row of the settings screen. */
	private static void tap(Preferences screen, String key) {
		// Rows are matched by identity against the Preference object, and an AssertionError is
		// thrown when no row of the list holds the key's preference.
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				// A null view is passed, and idling lets the dialog open or the toggle be stored
				// before the caller continues.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** Picks an entry of a list setting in its dialog. */
	private static void choose(Preferences screen, String key, String entry) {
		tap(screen, key);
		// The entry label must match exactly; indexOf gives the item position in the dialog.
		int index = Arrays.asList(((ListPreference) screen.findPreference(key)).getEntries()).indexOf(entry);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choicesAreStoredWhereTheCodeReadsThemAndTheMainScreenFollows() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		shadowOf(main).clickMenuItem(R.id.settings);
		Preferences screen = Screens.follow(main, Preferences.class);

		choose(screen, "server", "Germany");
		choose(screen, "refreshRate", "Manual");
		choose(screen, "automaticSorting", "Symbol Desc.");
		choose(screen, "timeSpan", "1 year");
		// Each tap flips a checkbox; the assertions below show pinchZoom and both twitter settings
		// ending false and largeChart ending true.
		tap(screen, "pinchZoom");
		tap(screen, "largeChart");
		tap(screen, "twitter_name");
		tap(screen, "twitter_languange");
		// A multi-select dialog: items 2 and 0 are both checked and Ok stores them, and
		// parseStoredValue reads them back as m5, m20 even though item 2 was clicked first.
		tap(screen, "movingAverage");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("de", settings.getString("server", ""));
		assertEquals("0", settings.getString("refreshRate", ""));
		assertEquals("sd", settings.getString("automaticSorting", ""));
		assertEquals("8", settings.getString("timeSpan", ""));
		assertFalse(settings.getBoolean("pinchZoom", true));
		assertTrue(settings.getBoolean("largeChart", false));
		assertFalse(settings.getBoolean("twitter_name", true));
		assertFalse(settings.getBoolean("twitter_languange", true));
		assertTrue(settings.getBoolean("twitter_dollar_symbol", false));
		assertArrayEquals(new String[] { "m5", "m20" },
				ListPreferenceMultiSelect.parseStoredValue(settings.getString("movingAverage", "")));

		// Finishing the screen and handing its result back makes the main screen show a toast
		// summing up the server, refresh rate and sort choice.
		screen.finish();
		Screens.returnResult(main, screen);
		assertEquals("Server : Germany\nRefresh rate : manual\nAuto Sort by : Symbol Desc.", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// Waits for the reload's spinner to hide, after which the rows are sorted by symbol
		// descending: YHOO, MSFT, GOOG, AAPL.
		Screens.waitFor(() -> main.findViewById(R.id.progress_small).getVisibility() == View.INVISIBLE);
		assertEquals("YHOO", Screens.text(Screens.row(list, 0), R.id.StockSymbol));
		assertEquals("MSFT", Screens.text(Screens.row(list, 1), R.id.StockSymbol));
		assertEquals("AAPL", Screens.text(Screens.row(list, 3), R.id.StockSymbol));

		Screens.row(list, 0).performLongClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		((TextView) main.findViewById(R.id.datetime)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progress_small).getVisibility());
		assertEquals("", Screens.text(main, R.id.datetime));
	}
}
