/*
 * Drives the details screen through Robolectric and checks what its actions start. The tests open
 * it from a main-screen row, read the fields of the shown tab, switch tabs, and step to
 * neighbouring rows by arrow and by swipe, then check the intents and page loads that follow. The
 * static helpers are package-visible so the other tab tests reuse them. A test calls setting
 * before open so the stored value is in place when the app comes up. Checks of loaded data go
 * through Screens.waitFor rather than asserting at once, because the tabs fill their fields only
 * after the screen is shown.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The details screen as the main list opens it: the Details (or currency) tab, the More tab and
 * stepping through the list; the stub server's instruments.txt holds the quotes. The helpers
 * serve the other tabs' tests too (NewsTwitterTest, ChartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTabActivityTest {

	/**
	 * Starts the app, steps the main screen on to the given portfolio (0 Watch List, 1 Index,
	 * 2 Currency), waits for the row's quote and taps it.
	 */
	static DetailsTabActivity open(int portfolio, int row, String symbol) throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		// Each tap on the next arrow moves the main screen one portfolio on, so portfolio 2 taps
		// twice and lands on Currency.
		for (int i = 0; i < portfolio; i++) {
			main.findViewById(R.id.imageNext).performClick();
		}
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// The tap must wait until the row exists, carries the expected symbol and has a non-empty
		// value, so that it lands on the intended row and only after its quote is in.
		Screens.waitFor(() -> list.getChildCount() > row && Screens.text(list.getChildAt(row), R.id.StockSymbol).equals(symbol)
				&& Screens.text(list.getChildAt(row), R.id.StockValue).length() > 0);
		// View, position and id are all the row index, so the list's click listener sees the same
		// number whichever of them it reads.
		list.performItemClick(list.getChildAt(row), row, row);
		// The result is the details activity that the tap started.
		return Screens.follow(main, DetailsTabActivity.class);
	}

	static Activity shownTab(DetailsTabActivity details) {
		// Each tab hosts its own activity, so the local activity manager's current activity is the
		// one whose views belong to the selected tab.
		return details.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The tag must be one the screen registers, such as "Details", "News", "Twitter", "Chart" or
	 * "More..".
	 */
	static Activity showTab(DetailsTabActivity details, String tag) {
		((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		return shownTab(details);
	}

	/** Stores a setting of the Preferences screen before the app starts. */
	static void setting(String key, Object value) {
		// Writes to the default preferences of the Robolectric application, the same store the
		// Preferences screen uses.
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Only Boolean and String values are handled; any other type fails the String cast with a
		// ClassCastException.
		if (value instanceof Boolean) {
			edit.putBoolean(key, (Boolean) value);
		} else {
			edit.putString(key, (String) value);
		}
		// commit writes synchronously, so the value is stored before the next line of the test
		// starts the app.
		edit.commit();
	}

	/** Picks the entry with the given text from the list of the dialog shown last. */
	static void pick(String entry) {
		// The cast assumes the latest dialog is a list-style AlertDialog.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched on their toString text, so the entry text must match exactly.
			if (entries.getItemAtPosition(i).toString().equals(entry)) {
				// The view is null, which is enough to fire the dialog's item listener with the
				// chosen position.
				entries.performItemClick(null, i, i);
				// Running the posted main-looper work makes the effects of the choice visible
				// before the helper returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails the test and names the entry that no row of the list held.
		throw new AssertionError("no " + entry);
	}

	static void waitForText(Activity activity, int id, String expected) throws InterruptedException {
		// Passes only on an exact text match, so a partly filled or differently formatted value
		// keeps the wait going.
		Screens.waitFor(() -> Screens.text(activity, id).equals(expected));
	}

	@Test
	public void detailsShowTheFullQuoteRefreshAndOpenTheQuotePage() throws Exception {
		DetailsTabActivity details = open(0, 0, "GOOG");
		Activity tab = shownTab(details);
		// The last-trade value is the signal that the quote is shown; every field checked below is
		// read straight away after it.
		waitForText(tab, R.id.s_lastTrade, "572.50");

		assertEquals("Last Trade", Screens.text(tab, R.id.s_l_lastTrade));
		// The change carries both the amount and the percentage: 572.50 minus 565.80 gives 6.70,
		// and 6.70 / 565.80 ≈ 0.01184, shown as +1.18%.
		assertEquals("+6.70 (+1.18%)", Screens.text(tab, R.id.s_change));
		assertEquals("565.80", Screens.text(tab, R.id.s_prevClose));
		assertEquals("480.60 - 615.00", Screens.text(tab, R.id.s_52wk));
		assertEquals("2345678", Screens.text(tab, R.id.s_volume));
		assertEquals("191.2B", Screens.text(tab, R.id.s_marketCap));
		assertEquals("19.18", Screens.text(tab, R.id.s_EPS));
		assertEquals("Google Inc.", Screens.text(tab, R.id.s_summary));
		// The title bar of the hosting activity shows the company name as well as the tab.
		assertEquals("Google Inc.", Screens.text(details, R.id.tabName));

		((TextView) tab.findViewById(R.id.s_lastTrade)).setText("");
		shadowOf(tab).clickMenuItem(R.id.refresh);
		waitForText(tab, R.id.s_lastTrade, "572.50");

		shadowOf(tab).clickMenuItem(R.id.link);
		// The link menu item starts an ACTION_VIEW intent for the symbol's quote page.
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://finance.yahoo.com/q?s=GOOG", web.getDataString());
	}

	@Test
	public void germanServerGivesGermanLabelsNumbersAndPage() throws Exception {
		setting("server", "de");
		DetailsTabActivity details = open(0, 1, "MSFT");
		Activity tab = shownTab(details);
		// The "de" server formats numbers with a decimal comma.
		waitForText(tab, R.id.s_lastTrade, "41,35");

		assertEquals("Letzter Kurs", Screens.text(tab, R.id.s_l_lastTrade));
		assertEquals("Vortagesschluss", Screens.text(tab, R.id.s_l_prevClose));
		// The previous close is 41.35 + 0.37 = 41.72, and 0.37 / 41.72 ≈ 0.89%, so both parts of
		// the change show a decimal comma.
		assertEquals("-0,37 (-0,89%)", Screens.text(tab, R.id.s_change));
		shadowOf(tab).clickMenuItem(R.id.link);
		// The quote page's host carries the server's prefix.
		assertEquals("http://de.finance.yahoo.com/q?s=MSFT", shadowOf(tab).getNextStartedActivity().getDataString());
	}

	@Test
	public void currencyConverterFillsEitherFieldAtTheLoadedRate() throws Exception {
		DetailsTabActivity details = open(2, 0, "EURUSD=X");
		Activity tab = shownTab(details);
		waitForText(tab, R.id.s_lastTrade, "1.3612");
		assertEquals("EUR", Screens.text(tab, R.id.tv_curr1));
		assertEquals("USD", Screens.text(tab, R.id.tv_curr2));

		// Typing into the first field fills the second at the loaded rate: 2 × 1.3612 = 2.7224.
		type(tab, R.id.ed_curr1, "2");
		assertEquals("2.7224", Screens.text(tab, R.id.ed_curr2));
		// The conversion runs the other way for the second field: 6.806 / 1.3612 = 5.
		type(tab, R.id.ed_curr2, "6.806");
		assertEquals("5", Screens.text(tab, R.id.ed_curr1));

		// The next arrow steps to the following row of the Currency list, which has a rate of
		// 1.7075.
		details.findViewById(R.id.imageNext).performClick();
		waitForText(tab, R.id.s_lastTrade, "1.7075");
		// the second field still has the focus: the new rate fills the first
		assertEquals("1", Screens.text(tab, R.id.ed_curr1));
		assertEquals("GBP", Screens.text(tab, R.id.tv_curr1));
		assertEquals("USD", Screens.text(tab, R.id.tv_curr2));
		type(tab, R.id.ed_curr1, "2");
		// The result is 2 × 1.7075 = 3.415, shown without a trailing zero.
		assertEquals("3.415", Screens.text(tab, R.id.ed_curr2));
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Focus goes first because the field that holds focus decides which way the screen
		// converts; the asserts after each call show the other field being filled.
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void arrowsAndSwipeStepThroughTheListWrapping() throws Exception {
		DetailsTabActivity details = open(0, 0, "GOOG");
		Activity tab = shownTab(details);
		waitForText(tab, R.id.s_lastTrade, "572.50");

		// Stepping back from the first row wraps to the list's last entry.
		details.findViewById(R.id.imagePrev).performClick();
		assertEquals("AAPL", Screens.text(details, R.id.tabSymbol));
		waitForText(tab, R.id.s_lastTrade, "94.03");
		assertEquals("Apple Inc.", Screens.text(details, R.id.tabName));

		View title = details.findViewById(R.id.titleLayout);
		// A rightward swipe steps forward and wraps from the last row to the first; the leftward
		// swipe after it steps back again.
		swipe(title, 0.3f);
		assertEquals("GOOG", Screens.text(details, R.id.tabSymbol));
		waitForText(tab, R.id.s_lastTrade, "572.50");
		swipe(title, -0.3f);
		assertEquals("AAPL", Screens.text(details, R.id.tabSymbol));
	}

	@Test
	public void tabsOpenedBeforeASwitchShowTheNewStockWhenShownAgain() throws Exception {
		DetailsTabActivity details = open(0, 0, "GOOG");
		// Each tab is visited once so that its activity exists before the switch; the switch
		// itself happens while Details is shown.
		ListView news = (ListView) showTab(details, "News").findViewById(R.id.NewsListView);
		Screens.waitFor(() -> news.getAdapter() != null);
		Activity twitter = showTab(details, "Twitter");
		waitForText(twitter, R.id.t_current, "GOOG");
		Activity chart = showTab(details, "Chart");
		ChartTest.waitForNewChart(chart, null);
		Activity more = showTab(details, "More..");
		showTab(details, "Details");
		details.findViewById(R.id.imageNext).performClick();

		showTab(details, "News");
		// Showing a tab again reloads it for the new stock, which has 2 headlines.
		Screens.waitFor(() -> news.getAdapter().getCount() == 2);
		assertEquals("Microsoft dividend raised by eight percent", NewsTwitterTest.rows(news, R.id.n_title).get(1));
		showTab(details, "Twitter");
		waitForText(twitter, R.id.t_current, "MSFT");
		// The chart's image from before the switch is kept to hand to ChartTest.waitForNewChart.
		Bitmap before = ChartTest.image(chart);
		showTab(details, "Chart");
		ChartTest.waitForNewChart(chart, before);
		chart.findViewById(R.id.g_c_fullscreen).performClick();
		// The fullscreen button starts an activity whose "symbol" extra is the new stock.
		assertEquals("MSFT", shadowOf(chart).getNextStartedActivity().getStringExtra("symbol"));
		showTab(details, "More..");
		// The More tab is checked through the WebView shadow's last loaded URL.
		assertEquals("http://finance.yahoo.com/q/pr?s=MSFT", shadowOf((WebView) more.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** A finger moving across the view by the given fraction of its width. */
	static void swipe(View view, float fraction) {
		// The finger moves from the centre by fraction × width: for a width of 400 and 0.3, it
		// goes from 200 to 320, at y 10 and 10 ms apart.
		float from = view.getWidth() / 2f;
		float to = from + fraction * view.getWidth();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void detailsFromTheIndexTableAreViewOnly() throws Exception {
		// This test builds the main screen directly, because it opens details from the index table
		// rather than from a portfolio row.
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.indices);
		IndexMarketListActivity markets = Screens.follow(main, IndexMarketListActivity.class);
		markets.getExpandableListView().expandGroup(0);
		// The group row is at flat position 0, so flat position 1 is the first child of the
		// expanded group.
		markets.getExpandableListView().performItemClick(null, 1, 1);
		IndexStatsActivity table = Screens.follow(markets, IndexStatsActivity.class);
		ListView rows = (ListView) table.findViewById(R.id.m_list);
		rows.performItemClick(null, 0, 0);
		DetailsTabActivity details = Screens.follow(table, DetailsTabActivity.class);

		assertEquals("^DJI", Screens.text(details, R.id.tabSymbol));
		// A view-only screen hides the next arrow; the tap on the previous arrow and the swipe
		// that follow leave the symbol unchanged.
		assertEquals(View.GONE, details.findViewById(R.id.imageNext).getVisibility());
		details.findViewById(R.id.imagePrev).performClick();
		swipe(details.findViewById(R.id.titleLayout), 0.3f);
		assertEquals("^DJI", Screens.text(details, R.id.tabSymbol));
		waitForText(shownTab(details), R.id.s_lastTrade, "16943.81");
	}

	@Test
	public void morePageChooserLoadsThePageOfTheShownStock() throws Exception {
		DetailsTabActivity details = open(0, 0, "GOOG");
		Activity tab = showTab(details, "More..");
		WebView web = (WebView) tab.findViewById(R.id.webview);
		// The More tab starts on the first page of its chooser.
		assertEquals("http://finance.yahoo.com/q/pr?s=GOOG", shadowOf(web).getLastLoadedUrl());

		Spinner pages = (Spinner) tab.findViewById(R.id.select_info);
		pages.setSelection(1);
		// Idling the looper lets the spinner's selection listener run and load the chosen page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://finance.yahoo.com/q/ks?s=GOOG", shadowOf(web).getLastLoadedUrl());
		shadowOf(tab).clickMenuItem(R.id.m_link);
		assertEquals("http://finance.yahoo.com/q/ks?s=GOOG", shadowOf(tab).getNextStartedActivity().getDataString());

		// Stepping to the next stock keeps the chosen page and swaps in the new symbol.
		details.findViewById(R.id.imageNext).performClick();
		assertEquals("http://finance.yahoo.com/q/ks?s=MSFT", shadowOf(web).getLastLoadedUrl());
		pages.setSelection(12);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://finance.yahoo.com/q/is?s=MSFT", shadowOf(web).getLastLoadedUrl());
	}
}
