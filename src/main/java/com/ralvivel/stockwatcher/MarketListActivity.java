/*
 * Shows an expandable list with countries as groups and market names as children, and opens
 * MarketStatsActivity for the tapped market. The intent carries the market's code, its display
 * name and the volume-leader list type. Three parallel arrays drive the screen: countries gives
 * the groups, markets_name gives the children that MarketAdapter shows, and markets_key gives the
 * codes sent on click, all matched by the same group and child indexes. onCreate also starts an
 * analytics tracker and records a page view, and onDestroy stops it.
 */
package com.ralvivel.stockwatcher;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class MarketListActivity extends ExpandableListActivity {

	private ExpandableListAdapter adapter;
	
	/**
	 * These are the group labels, and their count is the group count, so markets_name and
	 * markets_key each need one row per entry, in the same order.
	 */
	protected String[] countries = 
	{ "US", "Canada", "UK", "Germany", "France", "Spain", "Italy", "Europe", "Australia", "New Zealand" , "Singapore", "India", "Mexico", "Brasil","Argentina"};

	/**
	 * Row i lists the markets shown under countries[i], and each row's length is the child count
	 * the adapter reports for that group.
	 */
	protected String[][] markets_name  = {
		{"US", "NASDAQ", "AMEX", "NYSE" }, 
		{"TSX", "TSX Venture"}, 
		{"London", "FTSE 100", "FTSE 250", "Fledgling", "All Share", "AIM"}, 
		{"DAX", "MDAX", "SDAX"} , 
		{"CAC 40", "SBF 80", "SBF 250", "IT CAC", "CAC IT 20"}, 
		{"MC", "Ibex 35", "Madrid", "Ibex Comp"}, 
		{"FTSE MIB", "All Share", "Star", "Mid Cap", "Small Cap"}, 
		{"EuroStoxx50"}, 
		{"ASX"},
		{"NZX"},
		{"SGX"},
		{"BSE","NSE"},
		{"Mexico IPC"},
		{"Bovespa"},
		{"Merval"}
		};
	
	/**
	 * These are the codes sent as the market extra. They must match markets_name row for row and
	 * column for column, because the click handler reads both arrays at the same indexes. The last
	 * three rows hold literal codes with no IndexStatsParser constant.
	 */
	private String[][] markets_key  = {
		{IndexStatsParser.US_US, IndexStatsParser.US_NASDAQ, IndexStatsParser.US_AMEX, IndexStatsParser.US_NYSE }, 
		{IndexStatsParser.Canada_TSX, IndexStatsParser.Canada_TSXVenture}, 
		{IndexStatsParser.UK_London, IndexStatsParser.UK_FTSE100, IndexStatsParser.UK_FTSE250, IndexStatsParser.UK_Fledgling, IndexStatsParser.UK_AllShare, IndexStatsParser.UK_AIM}, 
		{IndexStatsParser.Germany_DAX, IndexStatsParser.Germany_MDAX, IndexStatsParser.Germany_SDAX} , 
		{IndexStatsParser.France_CAC40, IndexStatsParser.France_SBF80, IndexStatsParser.France_SBF250, IndexStatsParser.France_ITCAC, IndexStatsParser.France_CACIT20}, 
		{IndexStatsParser.Spain_MC, IndexStatsParser.Spain_Ibex35, IndexStatsParser.Spain_Madrid, IndexStatsParser.Spain_IbexComp}, 
		{IndexStatsParser.Italy_FtseMib, IndexStatsParser.Italy_AllShare, IndexStatsParser.Italy_Star, IndexStatsParser.Italy_MidCap, IndexStatsParser.Italy_SmallCap}, 
		{IndexStatsParser.Europe_EuroStoxx50}, 
		{IndexStatsParser.Australia_ASX} , 
		{IndexStatsParser.NewZealand_NZX} , 
		{IndexStatsParser.Singapore_SGX} , 
		{IndexStatsParser.India_BSE, IndexStatsParser.India_NSE},
		{"MX"},
		{"SA"},
		{"ba"}

		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MarketAdapter();
		setListAdapter(adapter);
		ExpandableListView list = getExpandableListView();

		registerForContextMenu(list);

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

	        @Override
	        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	                int childPosition, long id) {
	        	
	        	Intent myIntent = new Intent(getApplicationContext(), MarketStatsActivity.class);
	        	// The list only offers children counted from markets_name, so a markets_key row
	        	// shorter than its markets_name row would throw ArrayIndexOutOfBoundsException
	        	// here.
	        	myIntent.putExtra("market", markets_key[groupPosition][childPosition]);
	        	myIntent.putExtra("marketName", markets_name[groupPosition][childPosition]);
	        	myIntent.putExtra("type", IndexStatsParser.Type_VolumeLeader);
	        	
	        	startActivity(myIntent);

	        	// Returning true tells the list view the click was handled.
	        	return true;
	        }


	    });
	    
	    this.tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is a shared singleton; start takes an account id, a dispatch period of 30
		// and this activity as its context.
		tracker.start("UA-00000000-0", 30, this);
		// Custom variable slot 3 records the orientation at creation time as one of two labels,
		// and the final 3 is the variable's scope.
		tracker.setCustomVar(3, "orientation",this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "potrait": "landscape", 3);
		tracker.trackPageView("/MarketList");

	}

	/**
	 * This field is assigned in onCreate, and onDestroy relies on it being set by then.
	 */
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with tracker.start in onCreate, so the tracker's session ends with the
		// activity.
		tracker.stop();
	}

	/**
	 * The adapter reads straight from the outer arrays and never copies them. Group and child ids
	 * are plain positions, and hasStableIds reports true.
	 */
	private class MarketAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return markets_name[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions within the group, so children of different groups share ids.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return markets_name[groupPosition].length;
		}

		/** Creates a plain text row for the expandable list */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);
			// The outer activity is the view's context; each call builds a new view with a fixed
			// height of 64 and a left padding of 36.
			TextView textView = new TextView(MarketListActivity.this);
			textView.setLayoutParams(lp);
			// Left-align the text and center it vertically
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A fresh TextView is built for every row and convertView is not reused.
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return countries[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return countries.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child is selectable, which lets the child click listener in onCreate fire for
			// every market.
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
