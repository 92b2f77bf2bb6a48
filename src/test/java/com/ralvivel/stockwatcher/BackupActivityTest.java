/*
 * Tests the backup screen, opened from the main menu, in three cases: backing chosen portfolios up
 * to an XML file, restoring a file as new portfolios, and a backup path that is a file rather than
 * a folder. A backup passes through a portfolio-choice dialog and then a file-name dialog, each
 * confirmed with BUTTON_NEGATIVE. A restore picks a file name from a list dialog and returns to
 * the main screen, where the lists and totals are checked. The tests write files under dir() and
 * read them back directly, so both the file contents and the restored shared preferences are
 * checked.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7: backup of chosen portfolios to an XML file and its restore as new portfolios. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	/** Where the screen keeps its files (under Robolectric, a folder of the test's own). */
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "stockwatcher_backup");
	}

	/**
	 * Opens the backup screen through the main menu's restore item.
	 */
	private static BackupActivity open(StockWatcherActivity main) {
		shadowOf(main).clickMenuItem(R.id.restore);
		return Screens.follow(main, BackupActivity.class);
	}

	/**
	 * Opens the file list, taps the entry whose text equals file, then returns the result to main
	 * so it reloads.
	 */
	private static void restore(StockWatcherActivity main, BackupActivity screen, String file) {
		screen.findViewById(R.id.restore).performClick();
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(files).clickOnItem(Arrays.asList(shadowOf(files).getItems()).indexOf(file));
		Screens.returnResult(main, screen);
	}

	private static ListView list(StockWatcherActivity main, int id) {
		return (ListView) main.findViewById(id);
	}

	@Test
	public void chosenPortfoliosAreBackedUpAndRestoredAsNewOnesWithStocksAndShares() throws Exception {
		// Gives GOOG in the first portfolio a share entry, so that the backup must write a share
		// element.
		StockWatcherActivityTest.storeShare("StockList", 0, "GOOG", 10, 500, 5);
		StockWatcherActivity main = StockWatcherActivityTest.start();
		main.findViewById(R.id.imageNext).performClick();
		BackupActivity screen = open(main);

		screen.findViewById(R.id.backup).performClick();
		// Confirming with no portfolio chosen is refused with a toast.
		PortfolioActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Please choose at least one portfolio to backup", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.backup).performClick();
		// Chooses the first portfolio, the Watch List.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PortfolioActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The suggested file name is "SW " plus a timestamp of date and time, with dashes between
		// the time parts, and ".xml".
		assertTrue(name.getText().toString().matches("SW \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.xml"));
		// Surrounding spaces are trimmed, so the file is written as mine.xml.
		name.setText(" mine.xml ");
		PortfolioActivityTest.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Status: Backup succeeded. The backup file stored in \"mine.xml\"", Screens.text(screen, R.id.status_backup));
		String xml = new String(Files.readAllBytes(new File(dir(), "mine.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<Portfolio label=\"Watch List\"><stock label=\"GOOG\" name=\"Google Inc.\" type=\"Equity\" />"));
		assertTrue(xml, xml.contains("<share stock=\"GOOG\" numberofshare=\"10.0\" costpershare=\"500.0\" fee=\"5.0\" /></Portfolio></HeadStock>"));
		// Only the chosen portfolio is written, so the file has exactly one Portfolio element.
		assertEquals(1, xml.split("<Portfolio ").length - 1);

		restore(main, screen, "mine.xml");
		SharedPreferences metadata = main.getSharedPreferences("Metadata", 0);
		// The restore appends a new portfolio after the three existing ones and stores it under
		// StockList3.
		assertEquals("Watch List, Index, Currency, Watch List", PortfolioActivityTest.names(metadata));
		assertEquals("StockList3", metadata.getString("portfolio3", ""));
		assertEquals("GOOG MSFT YHOO AAPL", StockWatcherActivityTest.symbols("StockList3"));
		assertEquals(4, list(main, R.id.ListView01).getAdapter().getCount());
		assertEquals(1, list(main, R.id.ListView2).getAdapter().getCount());
		// Waits for the share value, which appears only after the quotes load.
		Screens.waitFor(() -> Screens.text(main, R.id.currentvalue).equals("5,725"));
		// The next portfolio is also named Watch List and also shows one share.
		main.findViewById(R.id.imageNext).performClick();
		assertEquals("Watch List", Screens.text(main, R.id.portfolioName));
		assertEquals(1, list(main, R.id.ListView2).getAdapter().getCount());
	}

	@Test
	public void restoreAfterADeleteKeepsTheFilesOfTheListedPortfolios() throws Exception {
		dir().mkdirs();
		// The label " Tech " has spaces to trim, the cost "180,5" uses a comma and the fee "1 0"
		// has a space, and a second share has the count "x".
		Files.write(new File(dir(), "tech.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><HeadStock>"
				+ "<Portfolio label=\" Tech \"><stock label=\"IBM\" name=\"International Business Machines\" type=\"Equity\" />"
				+ "<share stock=\"IBM\" numberofshare=\"5\" costpershare=\"180,5\" fee=\"1 0\" /><share stock=\"IBM\" numberofshare=\"x\" costpershare=\"1\" fee=\"0\" />"
				+ "</Portfolio></HeadStock>").getBytes("UTF-8"));
		StockWatcherActivity main = StockWatcherActivityTest.start();
		PortfolioActivity portfolios = PortfolioActivityTest.open(main);
		// Deletes the portfolio at position 1 (Index) before the restore, leaving Watch List and
		// Currency.
		PortfolioActivityTest.pick(portfolios, 1, R.id.delete);
		PortfolioActivityTest.press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(portfolios).clickMenuItem(R.id.p_finish);
		Screens.returnResult(main, portfolios);

		restore(main, open(main), "tech.xml");
		SharedPreferences metadata = main.getSharedPreferences("Metadata", 0);
		assertEquals("Watch List, Currency, Tech", PortfolioActivityTest.names(metadata));
		// The restored Tech portfolio gets a preferences file of its own, and the Currency list in
		// StockList2 keeps its five symbols.
		assertNotEquals(metadata.getString("portfolio1", ""), metadata.getString("portfolio2", ""));
		assertEquals("EURUSD=X GBPUSD=X USDJPY=X AUDUSD=X USDSGD=X", StockWatcherActivityTest.symbols("StockList2"));
		// The restored portfolio is the one shown; only one share row is listed, so the share with
		// count "x" is not among them.
		assertEquals("Tech", Screens.text(main, R.id.portfolioName));
		assertEquals(1, list(main, R.id.ListView2).getAdapter().getCount());
		// The cost reads 5 × 180.5 + 10 = 912.5, so "180,5" is read as 180.5 and "1 0" as 10.
		Screens.waitFor(() -> Screens.text(main, R.id.originalcost).equals("912.5"));
	}

	@Test
	public void restoreWhereTheBackupFolderCannotBeListedOffersNoFiles() throws Exception {
		// a file where the folder should be, so listing it gives nothing
		dir().getParentFile().mkdirs();
		// An empty file at the folder's path makes listing it give nothing.
		Files.write(dir().toPath(), new byte[0]);
		try {
			BackupActivity screen = open(StockWatcherActivityTest.start());
			screen.findViewById(R.id.restore).performClick();
			assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		} finally {
			// Removes the file so that later tests can create the folder there.
			dir().delete();
		}
	}
}
