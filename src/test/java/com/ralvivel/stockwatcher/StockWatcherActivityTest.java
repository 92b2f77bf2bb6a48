/*
 * Tests the main screen and provides the helpers that the other test classes use: start builds the
 * screen and waits until the datetime view shows text, storeShare writes a share the way the
 * Shares tab does, and symbols reads a portfolio file's symbols back in order. The tests cover
 * first-run seeding, refresh by menu and by timer, switching portfolios by arrows and swipes, the
 * stock context menu, a tap that races an auto-sorted load, and the about dialog. Shares and
 * settings must be stored before start so that the activity reads them when it is created.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StockWatcherActivityTest {

	/**
	 * A first start seeds Metadata and the Index (StockList1) and Currency (StockList2) files, and
	 * shows the watch list's four stocks.
	 */
	@Test
	public void firstStartSeedsPortfoliosAndShowsWatchListQuotes() throws Exception {
		StockWatcherActivity activity = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();

		SharedPreferences metadata = activity.getSharedPreferences("Metadata", 0);
		assertEquals("Watch List", metadata.getString("name0", ""));
		assertEquals("StockList2", metadata.getString("portfolio2", ""));
		assertEquals("^DJI", activity.getSharedPreferences("StockList1", 0).getString("stock0", ""));
		assertEquals("EURUSD=X", activity.getSharedPreferences("StockList2", 0).getString("stock0", ""));

		// A non-empty time is the sign that the first load has finished and been shown.
		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
		assertEquals("Watch List", Screens.text(activity, R.id.portfolioName));
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		assertEquals(4, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("GOOG", Screens.text(first, R.id.StockSymbol));
		assertEquals("Google Inc.", Screens.text(first, R.id.StockName));
		assertEquals("572.50", Screens.text(first, R.id.StockValue));
		assertEquals("+6.70 (+1.18%)", Screens.text(first, R.id.StockChange));
		assertFalse(Screens.text(first, R.id.lastUpdate).isEmpty());
	}

	/** The main screen after its first load, with the settings and shares that were stored before. */
	static StockWatcherActivity start() throws Exception {
		StockWatcherActivity activity = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
		return activity;
	}

	/** Stores a share of the portfolio file as the Shares tab saves it. */
	static void storeShare(String portfolio, int i, String symbol, float number, float cost, float fee) {
		// Keys are "stockN", "numberOfShareN", "costPerShareN" and "feeN" in the file "shares."
		// plus the portfolio; commit writes them before returning.
		RuntimeEnvironment.getApplication().getSharedPreferences("shares." + portfolio, 0).edit()
				.putString("stock" + i, symbol).putFloat("numberOfShare" + i, number)
				.putFloat("costPerShare" + i, cost).putFloat("fee" + i, fee).commit();
	}

	static String symbols(String portfolio) {
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences(portfolio, 0);
		StringBuilder s = new StringBuilder();
		// Stops at the first missing "stockN" key, so an empty or missing file gives "".
		for (int i = 0; pref.contains("stock" + i); i++) {
			s.append(i == 0 ? "" : " ").append(pref.getString("stock" + i, ""));
		}
		return s.toString();
	}

	@Test
	public void menuRefreshAndTheTimerReloadQuotesAndTime() throws Exception {
		// A refresh rate of "10" is stored before start; below, the spinner is still hidden at 9
		// seconds and a reload shows up only after the tenth.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("refreshRate", "10").commit();
		StockWatcherActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.ListView01);

		((TextView) activity.findViewById(R.id.datetime)).setText("");
		((TextView) list.getChildAt(0).findViewById(R.id.StockValue)).setText("");
		// The text fields were cleared first, so their return proves a reload happened.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
		assertEquals("572.50", Screens.text(list.getChildAt(0), R.id.StockValue));

		((TextView) activity.findViewById(R.id.datetime)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_small).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
	}

	@Test
	public void arrowsAndSwipeSwitchPortfoliosWrappingAtBothEnds() throws Exception {
		storeShare("StockList2", 0, "EURUSD=X", 1000, 1.3f, 0);
		StockWatcherActivity activity = start();
		ListView stocks = (ListView) activity.findViewById(R.id.ListView01);
		ListView shares = (ListView) activity.findViewById(R.id.ListView2);

		// Going back from the first portfolio wraps to the last one, Currency, with five stocks
		// and the one stored share.
		activity.findViewById(R.id.imagePrev).performClick();
		assertEquals("Currency", Screens.text(activity, R.id.portfolioName));
		assertEquals(5, stocks.getAdapter().getCount());
		assertEquals(1, shares.getAdapter().getCount());

		// Going forward from the last wraps to Watch List, which has no shares here.
		activity.findViewById(R.id.imageNext).performClick();
		assertEquals("Watch List", Screens.text(activity, R.id.portfolioName));
		assertEquals(0, shares.getAdapter().getCount());

		View main = activity.findViewById(R.id.mainlayout);
		// A left-to-right swipe moves to the next portfolio, Index, with 13 stocks; two
		// right-to-left swipes step back to Watch List and then wrap to Currency.
		swipe(main, 100, 200);
		assertEquals("Index", Screens.text(activity, R.id.portfolioName));
		assertEquals(13, stocks.getAdapter().getCount());
		swipe(main, 200, 100);
		swipe(main, 200, 100);
		assertEquals("Currency", Screens.text(activity, R.id.portfolioName));
		Screens.waitFor(() -> "EURUSD=X".equals(Screens.text(stocks.getChildAt(0), R.id.StockSymbol)));
	}

	/** A finger moved across the header, whose views leave the touches to the main layout. */
	private static void swipe(View main, float fromX, float toX) {
		// Down, move and up at y = 10, at 0, 10 and 20 ms.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void contextMenuOpensMovesAndDeletesAStockWithItsShares() throws Exception {
		// Both shares are stored for the watch list's file, StockList.
		storeShare("StockList", 0, "GOOG", 10, 500, 5);
		storeShare("StockList", 1, "MSFT", 100, 40, 0);
		StockWatcherActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.ListView01);

		// Open starts DetailsTabActivity with the row's symbol and its type display as extras.
		Screens.row(list, 1).performLongClick();
		Screens.pickContextItem(R.id.open);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("MSFT", details.getStringExtra("symbol"));
		assertEquals("Equity", details.getStringExtra("type"));

		// Traced from GOOG MSFT YHOO AAPL: MSFT up, then row 0 to the bottom, then row 0 down,
		// then row 3 to the top, each result checked in turn.
		Screens.row(list, 1).performLongClick();
		Screens.pickContextItem(R.id.moveup);
		assertEquals("MSFT GOOG YHOO AAPL", symbols("StockList"));
		Screens.row(list, 0).performLongClick();
		Screens.pickContextItem(R.id.movebottom);
		assertEquals("GOOG YHOO AAPL MSFT", symbols("StockList"));
		Screens.row(list, 0).performLongClick();
		Screens.pickContextItem(R.id.movedown);
		assertEquals("YHOO GOOG AAPL MSFT", symbols("StockList"));
		Screens.row(list, 3).performLongClick();
		Screens.pickContextItem(R.id.movetop);
		assertEquals("MSFT YHOO GOOG AAPL", symbols("StockList"));

		// Deleting MSFT also drops its share, leaving only GOOG in the shares file and one share
		// row.
		Screens.row(list, 0).performLongClick();
		Screens.pickContextItem(R.id.delete);
		assertEquals("Are you sure you want to delete 'MSFT' and all shares associated with it?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YHOO GOOG AAPL", symbols("StockList"));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("GOOG", symbols("shares.StockList"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.ListView2)).getAdapter().getCount());
	}

	@Test
	public void rowTappedBeforeAnAutoSortedLoadIsShownOpensTheStockItShows() throws Exception {
		// With the automaticSorting value "sa", the loaded list starts with AAPL, but loads are
		// held so that the unsorted rows show first.
		DetailsTabActivityTest.setting("automaticSorting", "sa");
		PausedExecutorService loads = Screens.holdLoads();
		StockWatcherActivity activity = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		View first = list.getChildAt(0);
		assertEquals("GOOG", Screens.text(first, R.id.StockSymbol));

		// The load is answered, but the UI thread has not run since.
		loads.runAll();
		// The row still shows GOOG, because the answered load has not reached the UI thread, and
		// the tap must open GOOG rather than what sorted data would put there.
		list.performItemClick(first, 0, 0);
		assertEquals("GOOG", shadowOf(activity).getNextStartedActivity().getStringExtra("symbol"));
		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
		// Once the looper runs, the sorted result puts AAPL first.
		assertEquals("AAPL", Screens.text(list.getChildAt(0), R.id.StockSymbol));
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		StockWatcherActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.about);
		// The dialog's message must equal the about string resource.
		assertEquals(activity.getString(R.string.about),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
