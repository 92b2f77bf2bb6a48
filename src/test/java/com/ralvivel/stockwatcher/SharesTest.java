/*
 * Drives the Shares tab of the main screen: a share is added through AddShareActivity, edited
 * through EditShareActivity from the row's context menu and deleted after confirmation. After each
 * step the test checks the totals and the "shares.StockList" preferences. fill types the number,
 * cost and fee and presses add, and totals joins the four total views into one string so that each
 * state is checked in one comparison.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5: the Shares tab of the main screen, its Add Share and Edit screens and its totals. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {

	/**
	 * Does not idle the looper after the click, so a validation dialog is read straight after the
	 * call.
	 */
	private static void fill(android.app.Activity screen, String number, String cost, String fee) {
		((EditText) screen.findViewById(R.id.sh_numbershare)).setText(number);
		((EditText) screen.findViewById(R.id.sh_cost)).setText(cost);
		((EditText) screen.findViewById(R.id.sh_fee)).setText(fee);
		screen.findViewById(R.id.add_button).performClick();
	}

	/** The Shares tab's totals: day change, gain/loss, cost and value. */
	private static String totals(StockWatcherActivity main) {
		// Format: day change and percent, gain or loss and percent, original cost, current value,
		// separated by " | ".
		return Screens.text(main, R.id.daychange) + Screens.text(main, R.id.percentdaychange) + " | "
				+ Screens.text(main, R.id.gainloss) + Screens.text(main, R.id.percentgainloss) + " | "
				+ Screens.text(main, R.id.originalcost) + " | " + Screens.text(main, R.id.currentvalue);
	}

	@Test
	public void sharesAreAddedEditedAndDeletedAndTotalledFromTheQuotes() throws Exception {
		StockWatcherActivity main = StockWatcherActivityTest.start();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("Shares");
		ListView shares = (ListView) main.findViewById(R.id.ListView2);

		shadowOf(main).clickMenuItem(R.id.addshare);
		AddShareActivity add = Screens.follow(main, AddShareActivity.class);
		assertEquals(4, ((Spinner) add.findViewById(R.id.sh_spinner)).getCount());
		// An empty fee is rejected with a dialog, and the add screen stays open.
		fill(add, "10", "500", "");
		assertEquals("Please fill all required fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(add.isFinishing());
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		fill(add, "10", "500", "5");
		Screens.returnResult(main, add);
		Screens.waitFor(() -> Screens.text(main, R.id.currentvalue).equals("5,725"));
		// Traced: value 10 × 572.50 = 5,725; cost 10 × 500 + 5 = 5,005; gain 720, and 720 / 5,005
		// ≈ 14.39%; day change 10 × 6.70 = 67.
		assertEquals("67 (1.18%) | 720 (14.39%) | 5,005 | 5,725", totals(main));
		assertEquals("GOOG", StockWatcherActivityTest.symbols("shares.StockList"));

		Screens.row(shares, 0).performLongClick();
		Screens.pickContextItem(R.id.sh_edit);
		EditShareActivity edit = Screens.follow(main, EditShareActivity.class);
		// The number is stored as a float, so the edit screen shows "10.0".
		assertEquals("10.0", Screens.text(edit, R.id.sh_numbershare));
		fill(edit, "20", "500", "5");
		Screens.returnResult(main, edit);
		Screens.waitFor(() -> Screens.text(main, R.id.currentvalue).equals("11,450"));
		// With 20 shares: value 11,450; cost 10,005; gain 1,445 ≈ 14.44%; day change 134.
		assertEquals("134 (1.18%) | 1,445 (14.44%) | 10,005 | 11,450", totals(main));
		assertEquals(20f, main.getSharedPreferences("shares.StockList", 0).getFloat("numberOfShare0", 0), 0);

		Screens.row(shares, 0).performLongClick();
		Screens.pickContextItem(R.id.sh_delete);
		assertEquals("Are you sure you want to delete 'GOOG : 20 shares' ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		// Deleting empties both the list and the shares file, and the value then falls to 0.
		assertEquals(0, shares.getCount());
		assertEquals("", StockWatcherActivityTest.symbols("shares.StockList"));
		Screens.waitFor(() -> Screens.text(main, R.id.currentvalue).equals("0"));
	}
}
