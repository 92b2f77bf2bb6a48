package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StockWatcherActivityTest {

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartSeedsPortfoliosAndShowsWatchListQuotes() throws Exception {
		StockWatcherActivity activity = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();

		SharedPreferences metadata = activity.getSharedPreferences("Metadata", 0);
		assertEquals("Watch List", metadata.getString("name0", ""));
		assertEquals("StockList2", metadata.getString("portfolio2", ""));
		assertEquals("^DJI", activity.getSharedPreferences("StockList1", 0).getString("stock0", ""));
		assertEquals("EURUSD=X", activity.getSharedPreferences("StockList2", 0).getString("stock0", ""));

		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.datetime).length() > 0);
		assertEquals("Watch List", text(activity.getWindow().getDecorView(), R.id.portfolioName));
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		assertEquals(4, list.getAdapter().getCount());
		android.view.View first = list.getChildAt(0);
		assertEquals("GOOG", text(first, R.id.StockSymbol));
		assertEquals("Google Inc.", text(first, R.id.StockName));
		assertEquals("572.50", text(first, R.id.StockValue));
		assertEquals("+6.70 (+1.18%)", text(first, R.id.StockChange));
		assertFalse(text(first, R.id.lastUpdate).isEmpty());
	}
}
