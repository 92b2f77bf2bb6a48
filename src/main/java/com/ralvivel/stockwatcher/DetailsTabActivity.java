/*
 * Shows one stock or currency in a five-tab screen (Details, News, Twitter, Chart, More..), each
 * tab hosting its own activity started from an intent that carries symbol, type and name extras.
 * onCreate reads those values from the launching intent, builds the five intents, picks the
 * Details and Chart activities from the symbol and a stored preference, and selects the requested
 * tab. Unless the screen is view-only, the prev and next arrows and a swipe on the title bar step
 * through parallel arrays of stocks with wrap-around. Each step rewrites the extras of all five
 * intents and of the activity's own intent, then reloads only the current tab. Analytics tracking
 * starts in onCreate and stops in onDestroy.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class DetailsTabActivity extends TabActivity {
	private TabHost tabHost;
	private ImageView imgNext;
	private ImageView imgPrev;
	private Intent firstIntent;
	private Intent secondIntent;
	private Intent thirdIntent;
	private Intent fourthIntent;
	private Intent fifthIntent;
	private TextView symbolText;
	private TextView nameText;
	private String symbol;
	private String type;
	private String name;
	/**
	 * Parallel arrays indexed by position; stepping assumes they are non-empty and of equal
	 * length, and they stay null in view-only mode.
	 */
	private String[] stockSymbols;
	private String[] stockTypes;
	private String[] stockNames;
	/**
	 * Index of the shown stock in the three arrays; it wraps at both ends when stepping.
	 */
	private int position;
	private LinearLayout titleLayout;
	private ProgressBar progressBar;
	GoogleAnalyticsTracker tracker;
	/**
	 * True when launched with the "viewOnly" extra; it then disables stepping and ignores
	 * position, the arrays and the selected tab.
	 */
	private Boolean viewOnly;
	/**
	 * Tag of the tab to open; it must equal one of the five tab tags, and null or empty falls back
	 * to "Details".
	 */
	private String selectedTab;
	private boolean pinchZoom;
	private boolean largeChart;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailstab);
		viewOnly = getIntent().getBooleanExtra("viewOnly", false);
		symbol = getIntent().getStringExtra("symbol");
		type = getIntent().getStringExtra("type");
		name = getIntent().getStringExtra("name");
		// Only the browsing mode receives the list to step through and a starting tab.
		if(!viewOnly) {
			position = getIntent().getIntExtra("position", 0);
			stockSymbols = getIntent().getStringArrayExtra("stockSymbols");
			stockTypes = getIntent().getStringArrayExtra("stockTypes");
			stockNames = getIntent().getStringArrayExtra("stockNames");
			selectedTab = getIntent().getStringExtra("selectedTab");
		}
		if(selectedTab == null || selectedTab.length() == 0)
			selectedTab = "Details";
		symbolText = (TextView)findViewById(R.id.tabSymbol);
		nameText = (TextView)findViewById(R.id.tabName);
		symbolText.setText(symbol);
		nameText.setText(name);
		imgPrev = (ImageView)findViewById(R.id.imagePrev);
		imgNext = (ImageView)findViewById(R.id.imageNext);
		// In view-only mode the prev image shows a list icon and no stepping listeners are
		// attached, so the arrays are never read.
		if(viewOnly) {
			imgPrev.setImageResource(R.drawable.list);
			imgNext.setVisibility(View.GONE);
		} else {
			imgPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps back with wrap-around: with five stocks, position 0 becomes 4.
					if(position > 0)
						position--;
					else
						position = stockSymbols.length - 1;
					
					symbol = stockSymbols[position];
					type = stockTypes[position];
					name = stockNames[position];
					symbolText.setText(symbol);
					nameText.setText(name);
					firstIntent.putExtra("symbol", symbol);
					secondIntent.putExtra("symbol", symbol);
					thirdIntent.putExtra("symbol", symbol);
					fourthIntent.putExtra("symbol", symbol);
					fifthIntent.putExtra("symbol", symbol);
					firstIntent.putExtra("type", type);
					secondIntent.putExtra("type", type);
					thirdIntent.putExtra("type", type);
					fourthIntent.putExtra("type", type);
					fifthIntent.putExtra("type", type);
					firstIntent.putExtra("name", name);
					secondIntent.putExtra("name", name);
					thirdIntent.putExtra("name", name);
					fourthIntent.putExtra("name", name);
					fifthIntent.putExtra("name", name);
					// The activity's own intent is updated too, so later reads of getIntent() see
					// the current stock and position.
					getIntent().putExtra("symbol", symbol);
					getIntent().putExtra("type", type);
					getIntent().putExtra("name", name);
					getIntent().putExtra("position", position);

					// Only the visible tab is reloaded here; each other tab reloads when it is shown
					// again, as its symbol then differs from its intent's.
					Activity activeAct = getCurrentActivity();
					if(activeAct instanceof StockDetailsActivity) {
						StockDetailsActivity detailsAct = (StockDetailsActivity)activeAct;
						detailsAct.reloadActivity();
					} else if(activeAct instanceof CurrencyDetailsActivity) {
						CurrencyDetailsActivity currencyAct = (CurrencyDetailsActivity)activeAct;
						currencyAct.reloadActivity();
					} else if(activeAct instanceof StockNewsActivity) {
						StockNewsActivity newsAct = (StockNewsActivity)activeAct;
						newsAct.reloadActivity();
					} else if(activeAct instanceof StockTwitterActivity) {
						StockTwitterActivity twitterAct = (StockTwitterActivity)activeAct;
						twitterAct.reloadActivity();
					} else if(activeAct instanceof StockGraphActivity) {
						StockGraphActivity graphAct = (StockGraphActivity)activeAct;
						graphAct.reloadActivity();
					} else if(activeAct instanceof MultiStockGraphActivity) {
						MultiStockGraphActivity graphAct = (MultiStockGraphActivity)activeAct;
						graphAct.reloadActivity();
					} else if(activeAct instanceof StockMoreActivity) {
						StockMoreActivity moreAct = (StockMoreActivity)activeAct;
						moreAct.reloadActivity();
					}
				}
			});
	
			imgNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps forward with wrap-around: with five stocks, position 4 becomes 0.
					if(position < stockSymbols.length - 1)
						position++;
					else
						position = 0;
					
					symbol = stockSymbols[position];
					type = stockTypes[position];
					name = stockNames[position];
					symbolText.setText(symbol);
					nameText.setText(name);
					firstIntent.putExtra("symbol", symbol);
					secondIntent.putExtra("symbol", symbol);
					thirdIntent.putExtra("symbol", symbol);
					fourthIntent.putExtra("symbol", symbol);
					fifthIntent.putExtra("symbol", symbol);
					firstIntent.putExtra("type", type);
					secondIntent.putExtra("type", type);
					thirdIntent.putExtra("type", type);
					fourthIntent.putExtra("type", type);
					fifthIntent.putExtra("type", type);
					firstIntent.putExtra("name", name);
					secondIntent.putExtra("name", name);
					thirdIntent.putExtra("name", name);
					fourthIntent.putExtra("name", name);
					fifthIntent.putExtra("name", name);
					getIntent().putExtra("symbol", symbol);
					getIntent().putExtra("type", type);
					getIntent().putExtra("name", name);
					getIntent().putExtra("position", position);
					
					// Same reload dispatch as the prev arrow; the current tab is matched by its
					// activity class, so a tab whose class is not listed here is not reloaded.
					Activity activeAct = getCurrentActivity();
					if(activeAct instanceof StockDetailsActivity) {
						StockDetailsActivity detailsAct = (StockDetailsActivity)activeAct;
						detailsAct.reloadActivity();
					} else if(activeAct instanceof CurrencyDetailsActivity) {
						CurrencyDetailsActivity currencyAct = (CurrencyDetailsActivity)activeAct;
						currencyAct.reloadActivity();
					} else if(activeAct instanceof StockNewsActivity) {
						StockNewsActivity newsAct = (StockNewsActivity)activeAct;
						newsAct.reloadActivity();
					} else if(activeAct instanceof StockTwitterActivity) {
						StockTwitterActivity twitterAct = (StockTwitterActivity)activeAct;
						twitterAct.reloadActivity();
					} else if(activeAct instanceof StockGraphActivity) {
						StockGraphActivity graphAct = (StockGraphActivity)activeAct;
						graphAct.reloadActivity();
					} else if(activeAct instanceof MultiStockGraphActivity) {
						MultiStockGraphActivity graphAct = (MultiStockGraphActivity)activeAct;
						graphAct.reloadActivity();
					} else if(activeAct instanceof StockMoreActivity) {
						StockMoreActivity moreAct = (StockMoreActivity)activeAct;
						moreAct.reloadActivity();
					}
				}
			});
			
			titleLayout = (LinearLayout)findViewById(R.id.titleLayout);
			// Swiping across the title bar moves to the next or previous stock
			titleLayout.setOnTouchListener(new View.OnTouchListener() {
				// Last x seen in this gesture; it is updated on every move, so the threshold
				// applies to the change between two move events rather than to the total drag.
				private float mX;
				// Allows at most one step per touch: cleared once a step fires and set again on
				// the next ACTION_DOWN.
				private Boolean slideable = true;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					float x = event.getX();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							mX = x;
							slideable = true;
							break;
						case MotionEvent.ACTION_MOVE:
							// Movement as a fraction of the bar's width; on a 400-pixel bar, a
							// move from x=100 to x=150 gives 0.125, which passes 0.1 and triggers
							// next, while a move to the left past -0.1 triggers prev.
							float dx = (x - mX) / v.getWidth();
							if(slideable) {
								if(dx > 0.1) {
									imgNext.performClick();
									slideable = false;
								} else if(dx < -0.1) {
									imgPrev.performClick();
									slideable = false;
								}
							}
							mX = x;
							break;							
					}
					// Returning true consumes every event so the bar keeps receiving the move
					// events of the gesture.
					return true;
				}
			});
		}
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		progressBar = (ProgressBar)findViewById(R.id.t_progress_small);
		TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("Details");
		TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("News");
		TabHost.TabSpec thirdTabSpec = tabHost.newTabSpec("Twitter");
		TabHost.TabSpec fourthTabSpec = tabHost.newTabSpec("Chart");
		TabHost.TabSpec fifthTabSpec = tabHost.newTabSpec("More..");
		
		// Read default shared preferences
		readDefaultPreference();
		
		// The first tab shows CurrencyDetailsActivity when StockSummaryLoader.isCurrency classes
		// the symbol as a currency, otherwise StockDetailsActivity; this choice is made once here
		// and is not revisited when stepping.
		if(StockSummaryLoader.isCurrency(symbol))
			firstIntent = new Intent(this, CurrencyDetailsActivity.class);
		else
			firstIntent = new Intent(this, StockDetailsActivity.class);
		secondIntent = new Intent(this, StockNewsActivity.class);
		thirdIntent = new Intent(this, StockTwitterActivity.class);
		
		// Relies on readDefaultPreference having run just above; with the preference unset,
		// pinchZoom defaults to true and the chart tab uses MultiStockGraphActivity.
		if(pinchZoom)
			fourthIntent = new Intent(this, MultiStockGraphActivity.class);
		else
			fourthIntent = new Intent(this, StockGraphActivity.class);
		fifthIntent = new Intent(this, StockMoreActivity.class);
		
		// Every tab receives the same three extras; the stepping listeners rewrite these same
		// intent objects, which the tab host keeps as its tab content.
		firstIntent.putExtra("symbol", symbol);
		secondIntent.putExtra("symbol", symbol);
		thirdIntent.putExtra("symbol", symbol);
		fourthIntent.putExtra("symbol", symbol);
		fifthIntent.putExtra("symbol", symbol);
		firstIntent.putExtra("type", type);
		secondIntent.putExtra("type", type);
		thirdIntent.putExtra("type", type);
		fourthIntent.putExtra("type", type);
		fifthIntent.putExtra("type", type);
		firstIntent.putExtra("name", name);
		secondIntent.putExtra("name", name);
		thirdIntent.putExtra("name", name);
		fourthIntent.putExtra("name", name);
		fifthIntent.putExtra("name", name);
		
		// Tags passed to newTabSpec match the indicator labels, and setCurrentTabByTag below looks
		// tabs up by these tags.
		firstTabSpec.setIndicator(new TabIndicator(this, "Details")).setContent(firstIntent);
		secondTabSpec.setIndicator(new TabIndicator(this, "News")).setContent(secondIntent);
		thirdTabSpec.setIndicator(new TabIndicator(this, "Twitter")).setContent(thirdIntent);
		fourthTabSpec.setIndicator(new TabIndicator(this, "Chart")).setContent(fourthIntent);
		fifthTabSpec.setIndicator(new TabIndicator(this, "More..")).setContent(fifthIntent);
		tabHost.addTab(firstTabSpec);
		tabHost.addTab(secondTabSpec);
		tabHost.addTab(thirdTabSpec);
		tabHost.addTab(fourthTabSpec);
		tabHost.addTab(fifthTabSpec);
		
		// Runs only after all five tabs are added, since a tag can be selected only once its tab
		// exists.
		tabHost.setCurrentTabByTag(selectedTab);

		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the shared tracker instance with a dispatch period of 30; onDestroy stops it.
		tracker.start("UA-00000000-1", 30, this);
		tracker.setCustomVar(2, "symbol", symbol, 3);
		// Records orientation as it was at creation; a rotation that does not recreate the
		// activity leaves this value as it was.
		tracker.setCustomVar(3, "orientation", getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT ? "potrait" : "landscape", 3);
		// Slot 1 marks whether the screen was opened in view-only mode or from the main list.
		tracker.setCustomVar(1, "source", viewOnly ? "widget/marketstats" : "home");
		tracker.setCustomVar(4, "pinchZoom", pinchZoom ? "yes" : "no");
		tracker.setCustomVar(5, "largeChart", largeChart ? "yes" : "no");
		tracker.trackPageView("/DetailsTab");
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Stopped after super.onDestroy, matching the start in onCreate.
	    tracker.stop();
	}

	/**
	 * Hiding uses INVISIBLE rather than GONE, so the title layout keeps its space; a null argument
	 * would fail when unboxed.
	 */
	public void showProgressBar(Boolean visible) {
		if(visible)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Changes only the field and the title label; the tab intents keep the old name until the next
	 * stepping action rewrites them.
	 */
	public void setName(String name) {
		this.name = name;
		nameText.setText(name);
	}

	/**
	 * Custom tab header: inflates tab_indicator with this layout as the parent and sets its label
	 * text.
	 */
	public static class TabIndicator extends LinearLayout {
		public TabIndicator(Context context, String label) {
			super(context);
			final LayoutInflater inflater = LayoutInflater.from(context);
			View tabIndicator = inflater.inflate(R.layout.tab_indicator, this);
			final TextView tv = (TextView)tabIndicator.findViewById(R.id.tab_label);
			tv.setText(label);
		}
	}

	/**
	 * Reads both flags from the default shared preferences, each defaulting to true when unset;
	 * pinchZoom picks the chart activity and both flags are reported to analytics.
	 */
	private void readDefaultPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		pinchZoom = prefs.getBoolean("pinchZoom", true);
		largeChart = prefs.getBoolean("largeChart", true);
	}
}
