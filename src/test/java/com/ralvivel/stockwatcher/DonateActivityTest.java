package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J20 and J21: the donate screen against the billing stand-in, which answers as a store where
 * nothing was bought, and the ad strip of the main and detail screens, which the ad-free box that
 * only a purchase unlocks turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

	/** Opens the donate screen once the main screen's own billing check has answered. */
	private static DonateActivity openDonate(StockWatcherActivity main) throws Exception {
		Screens.waitFor(() -> !main.getSharedPreferences("wetzr1212", 0).getString("enbl", "nonono").equals("nonono"));
		shadowOf(main).clickMenuItem(R.id.donate);
		DonateActivity donate = Screens.follow(main, DonateActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return donate;
	}

	/** True when the screen's ad strip is shown with an ad loaded in it. */
	private static boolean showsAd(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return screen.findViewById(R.id.adlayout).getVisibility() == View.VISIBLE
				&& screen.findViewById(R.id.ad).getHeight() > 0;
	}

	/**
	 * Starts the app, waits for the first quotes, opens the first row's details screen and counts
	 * its tabs that show an ad.
	 */
	private static StockWatcherActivity startAndOpenDetails(int[] tabsWithAd) throws Exception {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		Screens.waitFor(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		DetailsTabActivity details = Screens.follow(main, DetailsTabActivity.class);
		TabHost tabs = (TabHost) details.findViewById(android.R.id.tabhost);
		tabsWithAd[0] = 0;
		for (String tab : new String[] { "Details", "News", "Twitter", "Chart", "More.." }) {
			tabs.setCurrentTabByTag(tab);
			tabsWithAd[0] += showsAd(details.getLocalActivityManager().getCurrentActivity()) ? 1 : 0;
		}
		return main;
	}

	@Test
	public void billingStandInAnswersUnpaidAndTheAdFreeBoxStaysLocked() throws Exception {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		DonateActivity donate = openDonate(main);
		assertEquals("Billing service is supported.", Screens.text(donate, R.id.upgrade_text));
		assertFalse(donate.findViewById(R.id.checkbox).isEnabled());

		donate.findViewById(R.id.donate5_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Purchase canceled", Screens.text(donate, R.id.upgrade_text));
		assertFalse(openDonate(main).findViewById(R.id.checkbox).isEnabled());
	}

	@Test
	public void adsShowOnMainAndDetailScreensUntilAPurchaseUnlocksTheAdFreeBoxAndItIsTicked() throws Exception {
		int[] tabsWithAd = new int[1];
		StockWatcherActivity main = startAndOpenDetails(tabsWithAd);
		assertTrue(showsAd(main));
		assertEquals(5, tabsWithAd[0]);

		DonateActivity donate = openDonate(main);
		assertTrue(ResponseHandler.purchaseResponseForTest("donate.10", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Donate '$9.99' State Changed : PURCHASED", Screens.text(donate, R.id.upgrade_text));

		CheckBox adFree = (CheckBox) openDonate(main).findViewById(R.id.checkbox);
		assertTrue(adFree.isEnabled());
		adFree.performClick();

		main = startAndOpenDetails(tabsWithAd);
		assertFalse(showsAd(main));
		assertEquals(0, tabsWithAd[0]);
	}
}
