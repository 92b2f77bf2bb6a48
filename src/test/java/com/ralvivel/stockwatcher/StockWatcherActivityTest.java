package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StockWatcherActivityTest {

	@Test
	public void firstStartSeedsPortfoliosAndShowsWatchListQuotes() throws Exception {
		StockWatcherActivity activity = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();

		SharedPreferences metadata = activity.getSharedPreferences("Metadata", 0);
		assertEquals("Watch List", metadata.getString("name0", ""));
		assertEquals("StockList2", metadata.getString("portfolio2", ""));
		assertEquals("^DJI", activity.getSharedPreferences("StockList1", 0).getString("stock0", ""));
		assertEquals("EURUSD=X", activity.getSharedPreferences("StockList2", 0).getString("stock0", ""));

		Screens.waitFor(() -> Screens.text(activity, R.id.datetime).length() > 0);
		assertEquals("Watch List", Screens.text(activity, R.id.portfolioName));
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		assertEquals(4, list.getAdapter().getCount());
		android.view.View first = list.getChildAt(0);
		assertEquals("GOOG", Screens.text(first, R.id.StockSymbol));
		assertEquals("Google Inc.", Screens.text(first, R.id.StockName));
		assertEquals("572.50", Screens.text(first, R.id.StockValue));
		assertEquals("+6.70 (+1.18%)", Screens.text(first, R.id.StockChange));
		assertFalse(Screens.text(first, R.id.lastUpdate).isEmpty());
	}
}
