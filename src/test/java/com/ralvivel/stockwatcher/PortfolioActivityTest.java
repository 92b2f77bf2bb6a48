/*
 * Drives the portfolio management screen under Robolectric: it is opened from the main screen's
 * menu, portfolios are added, renamed, reordered and deleted through menus and dialogs, and the
 * test checks the "Metadata" shared preferences and what the main screen shows once the result is
 * returned. The helpers build on each other: open follows the intent the main screen started, add
 * and answer type into the latest dialog and press Ok, pick taps a row and chooses from its menu,
 * and names reads the stored names back in order. Every action idles the main looper so the
 * screen's handlers have run before any assertion reads state.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: the Portfolios screen, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {

	/**
	 * Clicks the main screen's portfolios menu item, then builds the screen from the intent that
	 * the click started, so main must already be set up.
	 */
	static PortfolioActivity open(StockWatcherActivity main) {
		shadowOf(main).clickMenuItem(R.id.portfolios);
		return Screens.follow(main, PortfolioActivity.class);
	}

	/**
	 * Opens the add dialog from the options menu and answers it; the name is passed as given, so a
	 * caller can check how surrounding spaces are stored.
	 */
	private static void add(PortfolioActivity screen, String name) {
		shadowOf(screen).clickMenuItem(R.id.p_add);
		answer(name);
	}

	/** Types into the shown dialog's field and presses Ok. */
	private static void answer(String text) {
		// The cast assumes the latest dialog's custom view is the EditText itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling after the click runs whatever the button's handler posted, so callers can assert
		// right after press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a row opens the row's menu. */
	static void pick(PortfolioActivity screen, int position, int itemId) {
		ListView list = (ListView) screen.findViewById(R.id.portfolio_list);
		// Screens.row scrolls the row into sight so that its view exists, and the position is
		// passed as both position and id.
		list.performItemClick(Screens.row(list, position), position, position);
		Screens.pickContextItem(itemId);
	}

	static String names(SharedPreferences metadata) {
		StringBuilder s = new StringBuilder();
		// Stops at the first missing "nameN" key, so an empty Metadata file gives "" and a gap in
		// the indexes hides every later name.
		for (int i = 0; metadata.contains("name" + i); i++) {
			s.append(i == 0 ? "" : ", ").append(metadata.getString("name" + i, ""));
		}
		return s.toString();
	}

	@Test
	public void addRenameMoveDeleteAndTheMainScreenShowsTheResult() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		PortfolioActivity screen = open(main);
		SharedPreferences metadata = screen.getSharedPreferences("Metadata", 0);

		// The three seeded portfolios plus the new one at index 3, stored trimmed as "Tech" with
		// its file "StockList3".
		add(screen, " Tech ");
		assertEquals("Watch List, Index, Currency, Tech", names(metadata));
		assertEquals("StockList3", metadata.getString("portfolio3", ""));
		pick(screen, 0, R.id.rename);
		// The rename dialog is prefilled with the current name.
		assertEquals("Watch List", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("Mine");
		// After the rename the order is Mine, Index, Currency, Tech, so moving row 3 to the top
		// gives Tech, Mine, Index, Currency.
		pick(screen, 3, R.id.movetop);
		assertEquals("Tech, Mine, Index, Currency", names(metadata));
		// Traced: Mine to the bottom gives Tech, Index, Currency, Mine; Tech down gives Index,
		// Tech, Currency, Mine; Mine up gives Index, Tech, Mine, Currency.
		pick(screen, 1, R.id.movebottom);
		pick(screen, 0, R.id.movedown);
		pick(screen, 3, R.id.moveup);
		assertEquals("Index, Tech, Mine, Currency", names(metadata));
		pick(screen, 0, R.id.delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tech, Mine, Currency", names(metadata));
		// Deleting Index also empties its stock file, StockList1.
		assertEquals("", StockWatcherActivityTest.symbols("StockList1"));
		assertEquals(3, ((ListView) screen.findViewById(R.id.portfolio_list)).getAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.p_finish);
		Screens.returnResult(main, screen);
		// The main screen now shows the first portfolio, Tech, which holds no stocks, and the next
		// one is Mine, which kept the watch list's four stocks.
		assertEquals("Tech", Screens.text(main, R.id.portfolioName));
		assertEquals(0, ((ListView) main.findViewById(R.id.ListView01)).getAdapter().getCount());
		main.findViewById(R.id.imageNext).performClick();
		assertEquals("Mine", Screens.text(main, R.id.portfolioName));
		assertEquals(4, ((ListView) main.findViewById(R.id.ListView01)).getAdapter().getCount());
	}

	/**
	 * Three seeded portfolios plus P4 to P10 make ten, so the eleventh add shows the limit
	 * message, and lastIndex is 9, the tenth's index.
	 */
	@Test
	public void noMoreThanTenPortfoliosAndTheLastOneStays() throws Exception {
		PortfolioActivity screen = open(StockWatcherActivityTest.start());
		for (int i = 4; i <= 10; i++) {
			add(screen, "P" + i);
		}
		shadowOf(screen).clickMenuItem(R.id.p_add);
		assertEquals("Maximum number of portfolio is 10.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		SharedPreferences metadata = screen.getSharedPreferences("Metadata", 0);
		assertEquals(9, metadata.getInt("lastIndex", 0));

		// Deleting row 0 nine times leaves only P10, and a tenth delete is refused with a message
		// instead of a confirmation.
		for (int i = 0; i < 9; i++) {
			pick(screen, 0, R.id.delete);
			press(AlertDialog.BUTTON_POSITIVE);
		}
		pick(screen, 0, R.id.delete);
		assertEquals("At least one portfolio must exist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("P10", names(metadata));
	}

	/**
	 * With Index deleted, Currency sits at index 1 and still uses StockList2, so the new portfolio
	 * at index 2 must get a different file. Currency's five symbols must survive, and lastIndex
	 * becomes 2.
	 */
	@Test
	public void aNewPortfolioNeverTakesTheFileOfAListedOne() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		PortfolioActivity screen = open(main);
		pick(screen, 1, R.id.delete);
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(screen).clickMenuItem(R.id.p_finish);
		Screens.returnResult(main, screen);

		screen = open(main);
		add(screen, "New");
		SharedPreferences metadata = screen.getSharedPreferences("Metadata", 0);
		assertEquals("Watch List, Currency, New", names(metadata));
		assertNotEquals(metadata.getString("portfolio1", ""), metadata.getString("portfolio2", ""));
		assertEquals("EURUSD=X GBPUSD=X USDJPY=X AUDUSD=X USDSGD=X", StockWatcherActivityTest.symbols("StockList2"));
		assertEquals(2, metadata.getInt("lastIndex", 0));
	}

	/**
	 * A GOOG share is stored for the file "StockList" before start. After a round trip through the
	 * portfolio screen that started from the next portfolio, the main screen shows Watch List and
	 * its one share.
	 */
	@Test
	public void backFromPortfoliosTheSharesAreThoseOfTheShownPortfolio() throws Exception {
		StockWatcherActivityTest.storeShare("StockList", 0, "GOOG", 10, 500, 5);
		StockWatcherActivity main = StockWatcherActivityTest.start();
		main.findViewById(R.id.imageNext).performClick();
		PortfolioActivity screen = open(main);
		shadowOf(screen).clickMenuItem(R.id.p_finish);
		Screens.returnResult(main, screen);

		assertEquals("Watch List", Screens.text(main, R.id.portfolioName));
		assertEquals(1, ((ListView) main.findViewById(R.id.ListView2)).getAdapter().getCount());
		// The value is 10 shares × 572.50 = 5,725; waitFor is used because the quotes arrive from
		// a background load.
		Screens.waitFor(() -> Screens.text(main, R.id.currentvalue).equals("5,725"));
	}
}
