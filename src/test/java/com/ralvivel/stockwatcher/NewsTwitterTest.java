/*
 * Checks the News and Twitter tabs of the details screen, using DetailsTabActivityTest's helpers
 * to open the screen, switch tabs and pick dialog entries. Rows are read through the adapter, so
 * every row is seen, not only the ones laid out on screen. The Twitter test follows a search from
 * the stock to a hashtag and then to a user. On the way it loads a further page while held
 * background work shows when that page joins, opens a tweet's web link, and resets to the stock.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The News and Twitter tabs against the stub server's headlines.txt and tweets.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTwitterTest {

	/** The text of each row's view with the given id, or of the row itself when it has none. */
	static List<String> rows(ListView list, int id) {
		// Each row view is built fresh by getView with a null convertView.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View text = row.findViewById(id);
			// When the row has no view with the id, the row itself must be a TextView, or the cast
			// fails.
			rows.add(((TextView) (text == null ? row : text)).getText().toString());
		}
		return rows;
	}

	@Test
	public void newsShowTheSymbolsHeadlinesAndOpenTheirLinks() throws Exception {
		DetailsTabActivity details = DetailsTabActivityTest.open(0, 0, "GOOG");
		Activity tab = DetailsTabActivityTest.showTab(details, "News");
		ListView list = (ListView) tab.findViewById(R.id.NewsListView);
		// A set adapter is the sign that the headlines have loaded.
		Screens.waitFor(() -> list.getAdapter() != null);

		assertEquals(List.of("Google shares rise after cloud unit posts record quarter",
				"Google faces new antitrust questions in Europe", "Analysts lift price targets on Google ahead of earnings"),
				rows(list, R.id.n_title));
		// The second headline has an empty description.
		assertEquals("", rows(list, R.id.n_description).get(1));
		// Tapping a headline starts a view of its link.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("http://finance.yahoo.com/news/google-antitrust-europe.html",
				shadowOf(tab).getNextStartedActivity().getDataString());

		details.findViewById(R.id.imageNext).performClick();
		Screens.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Microsoft dividend raised by eight percent", rows(list, R.id.n_title).get(1));
		// Clearing the adapter means the wait after the refresh can pass only once the refresh has
		// set a new one.
		list.setAdapter(null);
		shadowOf(tab).clickMenuItem(R.id.n_refresh);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void symbolWithoutNewsShowsAnEmptyList() throws Exception {
		// Portfolio 1 is the Index list, and its second row has no headlines.
		DetailsTabActivity details = DetailsTabActivityTest.open(1, 1, "^IXIC");
		Activity tab = DetailsTabActivityTest.showTab(details, "News");
		ListView list = (ListView) tab.findViewById(R.id.NewsListView);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Taps a tweet and picks the entry of its links menu with the given title. */
	static void pickLink(ListView list, int position, String title) {
		list.performItemClick(list.getChildAt(position), position, position);
		// The tap shows a dialog listing the tweet's links; idling lets it appear before pick
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		DetailsTabActivityTest.pick(title);
	}

	@Test
	public void twitterSearchesTheStockAndTheLinksOfItsTweets() throws Exception {
		// With the dollar prefix off, the search shown is the plain symbol.
		DetailsTabActivityTest.setting("twitter_dollar_symbol", false);
		DetailsTabActivity details = DetailsTabActivityTest.open(0, 0, "GOOG");
		Activity tab = DetailsTabActivityTest.showTab(details, "Twitter");
		ListView list = (ListView) tab.findViewById(R.id.TwitterListView);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals("GOOG", Screens.text(tab, R.id.t_current));
		assertEquals(List.of("chartguru: Google Inc. earnings call tonight, options pricing a 5% move $GOOG",
				"techtrader: $GOOG breaking out above resistance, watching 575 next #GOOG #stocks", "More..."),
				rows(list, R.id.t_tweet));
		assertEquals("2 hours ago", rows(list, R.id.t_update).get(0));

		pickLink(list, 1, "#stocks");
		Screens.waitFor(() -> Screens.text(tab, R.id.t_current).equals("#stocks"));
		// The hashtag search fills 21 rows.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("fxdesk: @marketwatcher closing bell recap for #stocks at http://news.example.com/closing-bell",
				rows(list, R.id.t_tweet).get(1));
		// The next page is answered, but it joins the list only on the UI thread.
		PausedExecutorService loads = Screens.holdLoads();
		shadowOf(tab).clickMenuItem(R.id.t_more);
		shadowOf(Looper.getMainLooper()).idle();
		loads.runAll();
		assertEquals(21, list.getAdapter().getCount());
		// Resetting the async task shadow drops the held executor, so the wait below sees the page
		// join: 21 rows grow to 24.
		ShadowPausedAsyncTask.reset();
		Screens.waitFor(() -> list.getAdapter().getCount() == 24);
		assertTrue(rows(list, R.id.t_tweet).get(22).startsWith("techtrader: $GOOG breaking out"));

		pickLink(list, 1, "Visit http://news.example.com/closing-bell");
		assertEquals("http://news.example.com/closing-bell", shadowOf(tab).getNextStartedActivity().getDataString());
		pickLink(list, 1, "@marketwatcher");
		Screens.waitFor(() -> Screens.text(tab, R.id.t_current).equals("@marketwatcher"));
		// A user search shows only that user's tweets, apart from the "More..." row.
		assertTrue(rows(list, R.id.t_tweet).stream().allMatch(t -> t.startsWith("marketwatcher: ") || t.equals("More...")));

		shadowOf(tab).clickMenuItem(R.id.t_reset);
		Screens.waitFor(() -> Screens.text(tab, R.id.t_current).equals("GOOG"));
		// Reset returns to the stock's own search with its first 3 rows.
		assertEquals(3, list.getAdapter().getCount());
	}
}
