/*
 * Exercises the index and market screens opened from the main menu. It covers their expandable
 * lists of groups, the table screen each child opens, and the parsers behind those tables,
 * including the sign of parsed changes and that a row starts details view-only. tapChild turns a
 * group and child into the flat positions the list expects. requests counts entries in the
 * server's log to show that each market tab fetches its table once.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J17 and J18: the index and market lists from the main screen's menu, their tables from the stub
 * server (stubs/server/instruments.txt), and a row opening details view-only.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexAndMarketTest {

	/** Taps group `group`'s child `child` of a market list as a user does: group, then child. */
	private static void tapChild(ExpandableListView list, int group, int child) {
		// The flat position of a group is 1 for each earlier group plus that group's children when
		// it is expanded. For example, with group 0 collapsed and group 1 expanded with 7
		// children, group 2 sits at 1 + 8 = 9.
		int flat = 0;
		for (int g = 0; g < group; g++) {
			flat += 1 + (list.isGroupExpanded(g) ? list.getExpandableListAdapter().getChildrenCount(g) : 0);
		}
		// Clicking a group row toggles it, so the group must start collapsed for the child row to
		// sit right after it.
		list.performItemClick(null, flat, group);
		// The child's flat position is one past its group row plus its index.
		list.performItemClick(null, flat + 1 + child, child);
	}

	/** How many times the stub server has answered this market table (its log, shared by a run). */
	private static int requests(String table) throws Exception {
		// The whole log is read on each call; a missing file makes Files.readString throw.
		String log = Files.readString(Path.of("target/stub-server.log"));
		// With a limit of -1, trailing empty parts are kept, so the number of parts minus one is
		// the number of matches even when the log ends in one. The "?" is escaped for the regex.
		return log.split("ca.finance.yahoo.com/" + table + "\\?e=o ", -1).length - 1;
	}

	private static void assertOpensDetailsViewOnly(Activity from, ListView list, int row, String symbol, String type) {
		// The test checks the started intent instead of following it, so no details screen is
		// built.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent details = shadowOf(from).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(symbol, details.getStringExtra("symbol"));
		assertEquals(type, details.getStringExtra("type"));
		assertTrue(details.getBooleanExtra("viewOnly", false));
	}

	@Test
	public void indicesListGroupsThenShowsTheChosenIndexRowsWithQuotes() throws Exception {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.indices);
		IndexMarketListActivity indices = Screens.follow(main, IndexMarketListActivity.class);

		ExpandableListView groups = indices.getExpandableListView();
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(15, adapter.getGroupCount());
		assertEquals("World", adapter.getGroup(0));
		assertEquals("Europe", adapter.getChild(0, 2));
		assertEquals("Gold & Silver", adapter.getChild(1, 6));

		// Child 3 of group 0 is the Asia/Pacific table.
		tapChild(groups, 0, 3);
		IndexStatsActivity asia = Screens.follow(indices, IndexStatsActivity.class);
		assertEquals("Asia/Pacific", Screens.text(asia, R.id.markettitle));
		ListView list = (ListView) asia.findViewById(R.id.m_list);
		// The adapter holds all 11 rows before their quotes arrive.
		assertEquals(11, list.getAdapter().getCount());
		// Waiting on the second row covers the symbol that fills in from the fallback.
		Screens.waitFor(() -> list.getChildCount() > 1 && !Screens.text(list.getChildAt(1), R.id.StockValue).isEmpty());

		View aord = list.getChildAt(0);
		assertEquals("^AORD", Screens.text(aord, R.id.StockSymbol));
		assertEquals("ALL ORDINARIES", Screens.text(aord, R.id.StockName));
		assertEquals("5487.20", Screens.text(aord, R.id.StockValue));
		assertEquals("-24.40 (-0.44%)", Screens.text(aord, R.id.StockChange));
		// a Google-style symbol, which the CSV names N/A, is filled from the per-symbol fallback
		View shanghai = list.getChildAt(1);
		assertEquals("SHA:000001", Screens.text(shanghai, R.id.StockSymbol));
		assertEquals("SSE Composite Index", Screens.text(shanghai, R.id.StockName));
		assertEquals("2038.68", Screens.text(shanghai, R.id.StockValue));

		assertOpensDetailsViewOnly(asia, list, 0, "^AORD", "Index");
	}

	@Test
	public void marketTabsEachLoadTheirTableOnceAndLosersFall() throws Exception {
		StockWatcherActivity main = Robolectric.buildActivity(StockWatcherActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.market);
		MarketListActivity markets = Screens.follow(main, MarketListActivity.class);
		// The counts are taken before the table opens because the log keeps earlier requests from
		// the run.
		int[] before = { requests("actives"), requests("gainers"), requests("losers") };
		tapChild(markets.getExpandableListView(), 0, 1);
		MarketStatsActivity nasdaq = Screens.follow(markets, MarketStatsActivity.class);
		assertEquals("NASDAQ", Screens.text(nasdaq, R.id.markettitle));

		ListView actives = (ListView) nasdaq.findViewById(R.id.m_list);
		Screens.waitFor(() -> actives.getAdapter().getCount() == 6 && actives.getChildCount() > 0);
		assertEquals("AAPL", Screens.text(actives.getChildAt(0), R.id.m_symbol));
		assertEquals("vol: 45,678,901", Screens.text(actives.getChildAt(0), R.id.m_volume));

		TabHost tabs = (TabHost) nasdaq.findViewById(R.id.tabhost);
		tabs.setCurrentTabByTag("Top Gainers");
		ListView gainers = (ListView) nasdaq.findViewById(R.id.m_list2);
		Screens.waitFor(() -> gainers.getAdapter().getCount() == 3 && gainers.getChildCount() > 0);
		assertEquals("YHOO", Screens.text(gainers.getChildAt(0), R.id.m_symbol));
		assertEquals("0.57 (1.73%)", Screens.text(gainers.getChildAt(0), R.id.m_change));

		tabs.setCurrentTabByTag("Top Losers");
		ListView losers = (ListView) nasdaq.findViewById(R.id.m_list3);
		Screens.waitFor(() -> losers.getAdapter().getCount() == 3 && losers.getChildCount() > 0);
		assertEquals("MSFT", Screens.text(losers.getChildAt(0), R.id.m_symbol));
		assertEquals("-0.37 (-0.89%)", Screens.text(losers.getChildAt(0), R.id.m_change));

		tabs.setCurrentTabByTag("Vol. Leaders");
		tabs.setCurrentTabByTag("Top Gainers");
		// The sleep and idle give a repeated fetch time to reach the log before the counts are
		// compared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before[0] + 1, requests("actives"));
		assertEquals(before[1] + 1, requests("gainers"));
		assertEquals(before[2] + 1, requests("losers"));

		// The row's "type" extra is "Equity" here, against "Index" for the index table.
		assertOpensDetailsViewOnly(nasdaq, gainers, 0, "YHOO", "Equity");
	}

	@Test
	public void indexTableParserReadsTextCellsAndRisesWithoutAStyle() throws Exception {
		// The parser is used directly, with no activity around it.
		ArrayList<StockSummary> gainers = new IndexStatsParser("download", IndexStatsParser.Type_TopGainer,
				IndexStatsParser.US_NASDAQ).getStockList();

		assertEquals(3, gainers.size());
		StockSummary yahoo = gainers.get(0);
		assertEquals("YHOO", yahoo.getSymbol());
		assertEquals("Yahoo Inc.", yahoo.getName());
		assertEquals("0.57", yahoo.getChange());
		// A change read from a cell with no style still parses as a rise, +0.57.
		assertEquals(0.57, yahoo.getChangeDouble(), 1e-9);
	}

	@Test
	public void tableOfADecimalCommaServerGivesFallsNegativeChanges() throws Exception {
		ArrayList<StockSummary> losers = new MarketStatsParser("de", MarketStatsParser.Type_TopLoser,
				MarketStatsParser.Germany_DAX).getStockList();

		assertEquals(1, losers.size());
		StockSummary sap = losers.get(0);
		assertEquals("SAP.DE", sap.getSymbol());
		assertEquals("55,37", sap.getLastTrade());
		assertEquals("-0,52", sap.getChange());
		assertEquals("(-0,93%)", sap.getPercentChange());
		// The "de" table's "-0,52" is read with its decimal comma as -0.52.
		assertEquals(-0.52, sap.getChangeDouble(), 1e-9);
	}
}
