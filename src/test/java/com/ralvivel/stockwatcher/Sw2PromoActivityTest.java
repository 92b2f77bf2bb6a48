/*
 * Drives the Stock Watcher 2 promotion screen through Robolectric, reaching it from
 * StockWatcherActivity with Screens.follow. The first test checks when the main screen opens the
 * promo by itself and the two ways a user opens it. The other two walk the transfer chain of
 * dialogs: a portfolio choice, then a file name, then a result whose button leads to the store
 * page. BUTTON_NEGATIVE is the button that moves forward at each step.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J22: the Stock Watcher 2 screen, shown once per app version and from the menu and info icon. */
@RunWith(RobolectricTestRunner.class)
public class Sw2PromoActivityTest {

	/**
	 * The free edition's store page, which both the download button and the transfer's final
	 * dialog must open.
	 */
	private static final String STORE_PAGE = "market://details?id=com.ralvivel.stockwatcher2.free";

	/**
	 * Presses a button on the newest dialog, then idles the main looper so that the click's
	 * follow-up, such as showing the next dialog, has run. It returns whatever dialog is newest
	 * afterwards, which is the same dialog when nothing new was shown; the failure test relies on
	 * this.
	 */
	private static AlertDialog clickDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void shownOncePerVersionThenFromMenuAndInfoIcon() {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		Screens.follow(main, Sw2PromoActivity.class);
		// A second start of the main screen must start nothing, because the promo has already been
		// shown once.
		main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(main).clickMenuItem(R.id.sw2);
		Screens.follow(main, Sw2PromoActivity.class);
		main.findViewById(R.id.info).performClick();
		Sw2PromoActivity promo = Screens.follow(main, Sw2PromoActivity.class);

		promo.findViewById(R.id.download).performClick();
		Intent store = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());
		promo.findViewById(R.id.use).performClick();
		assertTrue(promo.isFinishing());
	}

	@Test
	public void transferWritesTheChosenPortfoliosToTheBackupFile() throws Exception {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		Sw2PromoActivity promo = Screens.follow(main, Sw2PromoActivity.class);

		promo.findViewById(R.id.transfer).performClick();
		// Checks the first and third portfolios in the list and leaves the second unchecked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog name = clickDialog(DialogInterface.BUTTON_NEGATIVE);
		((EditText) shadowOf(name).getView()).setText(" sw2.xml ");
		// The name was typed with spaces around it, and the message quotes plain "sw2.xml", so the
		// name is trimmed before the file is written.
		AlertDialog done = clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(done).getMessage().toString().startsWith("Succeeded. The file was stored at \"sw2.xml\""));

		// The backup lands in the stockwatcher_backup folder under external storage, and it is
		// read back as UTF-8.
		String xml = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "stockwatcher_backup/sw2.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<Portfolio label=\"Watch List\"><stock label=\"GOOG\" name=\"Google Inc.\" type=\"Equity\" />"));
		assertTrue(xml, xml.contains("<Portfolio label=\"Currency\"><stock label=\"EURUSD=X\""));
		assertFalse(xml, xml.contains("^DJI"));

		// The result dialog's forward button leads on to the store page.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(STORE_PAGE, shadowOf(promo).getNextStartedActivity().getDataString());
	}

	@Test
	public void transferThatCannotStoreTheFileSaysSoInsteadOfSucceeded() throws Exception {
		// a file where the backup folder should be, so no file can be stored in it
		File folder = BackupActivityTest.dir();
		// Creates the parent folder first so that writing the blocking file cannot fail.
		folder.getParentFile().mkdirs();
		Files.write(folder.toPath(), new byte[0]);
		try {
			StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
			Sw2PromoActivity promo = Screens.follow(main, Sw2PromoActivity.class);
			promo.findViewById(R.id.transfer).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			AlertDialog name = clickDialog(DialogInterface.BUTTON_NEGATIVE);
			// When storing fails, no result dialog follows and the name dialog stays newest; the
			// failure is reported only by a toast.
			assertSame(name, clickDialog(DialogInterface.BUTTON_NEGATIVE));
			assertEquals("Backup failed. The file could not be stored.", ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs in finally, so the blocking file is removed even when an assert fails and
			// cannot outlast the test.
			folder.delete();
		}
	}
}
