package com.ralvivel.stockwatcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * The market list's screen over the index lists: countries as groups and their index lists as
 * children. Tapping a list opens IndexStatsActivity with the quotes of those indices.
 */
public class IndexMarketListActivity extends MarketListActivity {

	/**
	 * Group i and child j are passed on as "groupId" i and "marketId" j, which pick the row
	 * indices[i][j] of IndexStatsActivity's table. So groups and children must keep that table's
	 * order. Its empty rows (US 7, Spain 1-5) come last in their groups and get no child here.
	 * The label is also the "market" extra, which IndexStatsActivity shows as its title.
	 */
	{
		countries = new String[] { "World", "US", "Canada", "UK", "Germany", "France", "Spain", "Italy", "Australia", "New Zealand", "Singapore", "India", "Mexico", "Brasil", "Argentina" };
		markets_name = new String[][] {
			{"US & Canada", "Americas", "Europe", "Asia/Pacific"},
			{"Dow Jones", "NYSE", "Nasdaq", "S&P", "Other Indices", "Treasury Rates", "Gold & Silver"},
			{"S&P/TSX", "TSX Venture"},
			{"FTSE"},
			{"DAX", "All Share", "Prime Sectors"},
			{"CAC"},
			{"IBEX"},
			{"FTSE Italia", "FTSE Italia Sectors"},
			{"S&P/ASX", "S&P/ASX 200 Sectors"},
			{"NZX"},
			{"Straits Times"},
			{"BSE", "NSE"},
			{"IPC"},
			{"Bovespa"},
			{"Merval"}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

				Intent myIntent = new Intent(getApplicationContext(), IndexStatsActivity.class);
				myIntent.putExtra("market", markets_name[groupPosition][childPosition]);
				myIntent.putExtra("groupId", groupPosition);
				myIntent.putExtra("marketId", childPosition);

				startActivity(myIntent);
				return true;
			}
		});
		tracker.trackPageView("/IndexMarketList");
	}
}
