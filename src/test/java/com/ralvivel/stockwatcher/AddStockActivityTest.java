/*
 * Drives the add-stock screen, opened from the main screen's menu, under Robolectric and checks
 * where the picked or typed symbols are stored. Each test starts the main screen and opens the add
 * screen through open. It then acts on the add screen's views and, when a stock is added, hands
 * the result back with Screens.returnResult before reading the lists from shared preferences.
 * Lookup results arrive later rather than at once, so the assertions wait with Screens.waitFor
 * instead of reading the list right away.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: Add stock from the main screen's menu, by lookup against the stub server or by symbol. */
@RunWith(RobolectricTestRunner.class)
public class AddStockActivityTest {

	/**
	 * Taps the menu's add item and returns the AddStockActivity it started, found through
	 * Screens.follow.
	 */
	private static AddStockActivity open(StockWatcherActivity main) {
		shadowOf(main).clickMenuItem(R.id.add);
		return Screens.follow(main, AddStockActivity.class);
	}

	/**
	 * Text of the newest alert dialog, used both for the confirmation and for the empty-symbol
	 * error.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void lookupByButtonAndByTypingThenPickAddsToTheCurrentPortfolio() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		// Moves on to the next portfolio first, so the added stock must land in StockList1 and
		// leave the first list alone.
		main.findViewById(R.id.imageNext).performClick();
		AddStockActivity add = open(main);
		EditText search = (EditText) add.findViewById(R.id.search);
		ListView results = (ListView) add.findViewById(R.id.ListLookup);

		search.setText("micro");
		// With the checkbox still unchecked, setting the text alone has filled no list yet.
		assertNull(results.getAdapter());
		add.findViewById(R.id.searchbutton).performClick();
		Screens.waitFor(() -> results.getAdapter() != null);
		assertEquals(1, results.getCount());
		assertEquals("MSFT", Screens.text(Screens.row(results, 0), R.id.LookupSymbol));
		search.setText("s&p");
		add.findViewById(R.id.searchbutton).performClick();
		// Waits for the count to change from 1, because the adapter is already set after the first
		// lookup.
		Screens.waitFor(() -> results.getCount() != 1);
		assertEquals(List.of("SPY", "^GSPC", "^GSPTSE"), NewsTwitterTest.rows(results, R.id.LookupSymbol));

		((CheckBox) add.findViewById(R.id.checkbox)).setChecked(true);
		// Now that the checkbox is checked, typing alone starts a lookup, and no button press
		// follows.
		search.setText("yahoo");
		Screens.waitFor(() -> "YHOO".equals(Screens.text(Screens.row(results, 0), R.id.LookupSymbol)));
		// Tapping the first row asks for confirmation before anything is stored.
		results.performItemClick(Screens.row(results, 0), 0, 0);
		assertEquals("Are you sure you want to add 'YHOO' to the watch list?", message());
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		Screens.returnResult(main, add);

		// 14 rows, with YHOO stored as stock13 together with its type and name, so the list held
		// stock0 to stock12 before.
		assertEquals(14, ((ListView) main.findViewById(R.id.ListView01)).getCount());
		SharedPreferences index = main.getSharedPreferences("StockList1", 0);
		assertEquals("YHOO", index.getString("stock13", ""));
		assertEquals("Equity", index.getString("type13", ""));
		assertEquals("Yahoo Inc.", index.getString("name13", ""));
		// The first portfolio keeps its four symbols unchanged.
		assertEquals("GOOG MSFT YHOO AAPL", StockWatcherActivityTest.symbols("StockList"));
	}

	@Test
	public void rowTappedWhileTheNextLookupIsUnshownIsTheStockItShows() throws Exception {
		AddStockActivity add = open(StockWatcherActivityTest.start());
		EditText search = (EditText) add.findViewById(R.id.search);
		ListView results = (ListView) add.findViewById(R.id.ListLookup);
		((CheckBox) add.findViewById(R.id.checkbox)).setChecked(true);
		search.setText("micro");
		Screens.waitFor(() -> results.getAdapter() != null && results.getCount() == 1);
		View shown = Screens.row(results, 0);

		// The next lookup is answered, but the UI thread has not run since.
		PausedExecutorService lookups = Screens.holdLoads();
		search.setText("yahoo");
		lookups.runAll();
		// Taps the row view captured before the yahoo lookup was answered; the confirmation has to
		// name MSFT, the stock that row shows, and not the newer result.
		results.performItemClick(shown, 0, 0);
		assertEquals("Are you sure you want to add 'MSFT' to the watch list?", message());
	}

	@Test
	public void addSymbolTabAddsTheTypedSymbolWithItsTypeAndRefusesAnEmptyOne() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		AddStockActivity add = open(main);
		((TabHost) add.findViewById(R.id.tabhost)).setCurrentTabByTag("Add Symbol");

		// Add with an empty symbol shows an error and leaves the screen open.
		add.findViewById(R.id.add_button).performClick();
		assertEquals("Please enter symbol", message());
		assertFalse(add.isFinishing());
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);

		((EditText) add.findViewById(R.id.t_symbol)).setText("spy");
		((Spinner) add.findViewById(R.id.t_spinner)).setSelection(1);
		// The lowercase "spy" with spinner item 1 is stored as SPY with type ETF at index 4, after
		// the four existing symbols.
		add.findViewById(R.id.add_button).performClick();
		Screens.returnResult(main, add);

		assertEquals("GOOG MSFT YHOO AAPL SPY", StockWatcherActivityTest.symbols("StockList"));
		assertEquals("ETF", main.getSharedPreferences("StockList", 0).getString("type4", ""));
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// The name was never typed; the row shows it only once the quote load fills it in.
		Screens.waitFor(() -> "SPDR S&P 500 ETF Trust".equals(Screens.text(Screens.row(list, 4), R.id.StockName)));
	}
}
