/*
 * Shows a quote summary for one stock inside a DetailsTabActivity parent, taking symbol, type and
 * name from the launching intent. onCreate binds the views, reads the server preference, sets
 * label text for that server's language, builds a StockSummary and posts mUpdateTimeTask. That
 * runnable starts a LoadStockSummaryTask, whose background step fills the summary through
 * StockSummaryLoader and whose UI step calls viewStock to write the values and color them by the
 * sign of the change. The static server field is shared by label selection, loading and the web
 * link, so it is read before any of them. The parent's progress bar is shown and hidden around
 * each load, and the parent receives the stock name.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StockDetailsActivity extends Activity {

	private TextView tv_lastTrade;
	private TextView tv_tradeTime;
	private TextView tv_change;
	private TextView tv_prevClose;
	private TextView tv_open;
	private TextView tv_bid;
	private TextView tv_ask;
	private TextView tv_1year;
	private TextView tv_daysRange;
	private TextView tv_52wk;
	private TextView tv_volume;
	private TextView tv_averageVol;
	private TextView tv_marketCap;
	private TextView tv_PPE;
	private TextView tv_EPS;
	private TextView tv_divYield;
	private TextView tv_summary;

	private TextView tv_l_lastTrade;
	private TextView tv_l_tradeTime;
	private TextView tv_l_change;
	private TextView tv_l_prevClose;
	private TextView tv_l_open;
	private TextView tv_l_bid;
	private TextView tv_l_ask;
	private TextView tv_l_1year;
	private TextView tv_l_daysRange;
	private TextView tv_l_52wk;
	private TextView tv_l_volume;
	private TextView tv_l_averageVol;
	private TextView tv_l_marketCap;
	private TextView tv_l_PPE;
	private TextView tv_l_EPS;
	private TextView tv_l_divYield;
	
	private TextView tv_dtChange;
	private TextView tv_dtPrice;
	private TextView tv_dtTime;
	
	private LinearLayout dt_Layout;
	private LinearLayout dt_Progress;
	private TextView  dt_Load;
	private ProgressBar progressBar;

	private StockSummary stock;
	/**
	 * Server code from preferences. It is static, so every instance shares the last value read.
	 * "download" is both the default and the value that gives the web link a host with no prefix.
	 */
	private static String server = "download";
	/**
	 * Tab host that owns this activity. onCreate casts getParent() to it, so the activity has to
	 * run inside a DetailsTabActivity.
	 */
	private DetailsTabActivity parent;
	/**
	 * The latest loader, kept so that a new refresh can cancel one that is still running.
	 */
	private LoadStockSummaryTask asyncTask;

	GoogleAnalyticsTracker tracker;
	private TableLayout tb_Layout;
	private LinearLayout ly;
	private AdView ad;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);

		parent = (DetailsTabActivity)this.getParent();
		// Must come before getlanguage and the first load, because both of them read server.
		readDefaultPreference();

		dt_Layout = (LinearLayout)findViewById(R.id.dt_Layout);
		dt_Progress = (LinearLayout)findViewById(R.id.dt_Progress);
		progressBar = (ProgressBar) findViewById(R.id.s_progress_small);
		dt_Load = (TextView) findViewById(R.id.dt_load);
		
		tv_lastTrade 	= (TextView) findViewById(R.id.s_lastTrade);
		tv_tradeTime 	= (TextView) findViewById(R.id.s_tradeTime);
		tv_change 		= (TextView) findViewById(R.id.s_change);
		tv_prevClose 	= (TextView) findViewById(R.id.s_prevClose);
		tv_open 		= (TextView) findViewById(R.id.s_open);
		tv_bid 			= (TextView) findViewById(R.id.s_bid);
		tv_ask 			= (TextView) findViewById(R.id.s_ask);
		tv_1year 		= (TextView) findViewById(R.id.s_1year);
		tv_daysRange 	= (TextView) findViewById(R.id.s_daysRange);
		tv_52wk 		= (TextView) findViewById(R.id.s_52wk);
		tv_volume 		= (TextView) findViewById(R.id.s_volume);
		tv_averageVol 	= (TextView) findViewById(R.id.s_averageVol);
		tv_marketCap 	= (TextView) findViewById(R.id.s_marketCap);
		tv_PPE 			= (TextView) findViewById(R.id.s_PPE);
		tv_EPS 			= (TextView) findViewById(R.id.s_EPS);
		tv_divYield 	= (TextView) findViewById(R.id.s_divYield);
		tv_summary 		= (TextView) findViewById(R.id.s_summary);
		
		tv_l_lastTrade 	= (TextView) findViewById(R.id.s_l_lastTrade);
		tv_l_tradeTime 	= (TextView) findViewById(R.id.s_l_tradeTime);
		tv_l_change 		= (TextView) findViewById(R.id.s_l_change);
		tv_l_prevClose 	= (TextView) findViewById(R.id.s_l_prevClose);
		tv_l_open 		= (TextView) findViewById(R.id.s_l_open);
		tv_l_bid 			= (TextView) findViewById(R.id.s_l_bid);
		tv_l_ask 			= (TextView) findViewById(R.id.s_l_ask);
		tv_l_1year 		= (TextView) findViewById(R.id.s_l_1year);
		tv_l_daysRange 	= (TextView) findViewById(R.id.s_l_daysRange);
		tv_l_52wk 		= (TextView) findViewById(R.id.s_l_52wk);
		tv_l_volume 		= (TextView) findViewById(R.id.s_l_volume);
		tv_l_averageVol 	= (TextView) findViewById(R.id.s_l_averageVol);
		tv_l_marketCap 	= (TextView) findViewById(R.id.s_l_marketCap);
		tv_l_PPE 			= (TextView) findViewById(R.id.s_l_PPE);
		tv_l_EPS 			= (TextView) findViewById(R.id.s_l_EPS);
		tv_l_divYield 	= (TextView) findViewById(R.id.s_l_divYield);
		
		tv_dtChange 	= (TextView) findViewById(R.id.dt_Change);
		tv_dtPrice 		= (TextView) findViewById(R.id.dt_Price);
		tv_dtTime 		= (TextView) findViewById(R.id.dt_Time);
		
		tb_Layout = (TableLayout) findViewById(R.id.tb_summary);
		
		this.ly = (LinearLayout)this.findViewById(R.id.adlayout);	
		
		ad = (AdView) findViewById(R.id.ad);
		// Only Show when ads is open
		checkAdsFree();
		// Runs after the label views are bound, because it sets their text.
		getlanguage();
		
		String symbol = getIntent().getStringExtra("symbol");
		String type = getIntent().getStringExtra("type");
		String name = getIntent().getStringExtra("name");
		
		stock = new StockSummary(symbol, type);
		stock.setName(name);

		// Removing any queued copy before posting leaves at most one pending load in the handler.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 30, this);
		tracker.setCustomVar(5, "server", server,3);
		int orientation = this.getResources().getConfiguration().orientation;
		tracker.setCustomVar(3, "orientation", (orientation == Configuration.ORIENTATION_PORTRAIT) ? "potrait" : "landscape",3);
		tracker.setCustomVar(2, "stockSymbol", symbol,3);
		tracker.setCustomVar(4, "stockType", type,3);
		tracker.trackPageView("/StockDetails");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads when the parent has switched the intent to another symbol than the one shown.
		if(!getIntent().getStringExtra("symbol").equals(stock.getSymbol()))
			reloadActivity();
	}

	/**
	 * Shows the loading overlay again and starts a fresh load for the symbol now in the intent. A
	 * new StockSummary replaces the old one instead of updating it.
	 */
	public void reloadActivity(){

		progressBar.setVisibility(View.VISIBLE);
		dt_Progress.setVisibility(View.VISIBLE);
		dt_Load.setVisibility(View.VISIBLE);
		// The white background marks the loading state until onPostExecute hides the overlay.
		dt_Layout.setBackgroundResource(R.drawable.white);
		
		String symbol = getIntent().getStringExtra("symbol");
		String type = getIntent().getStringExtra("type");
		String name = getIntent().getStringExtra("name");

		stock = new StockSummary(symbol, type);
		stock.setName(name);

		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * Falls back to "download" when the preference was never set.
	 */
	private void readDefaultPreference(){
		server = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("server","download");
	}

	/**
	 * Maps the server code to a language suffix, then sets each label from a string resource whose
	 * name is looked up at run time as base_suffix. For example, server "br" gives "pt", so the
	 * last-trade label reads lastTrade_pt. Codes not in the list give "en". Every base_suffix
	 * resource has to exist for each suffix the mapping can produce, because getIdentifier returns
	 * 0 for a missing name and getString(0) throws.
	 */
	private void getlanguage(){
		String language = "en";
		
		if(server.contentEquals("download")) { language = "en";  }
	    else if(server.contentEquals("uk")) { language = "en";  }
	    else if(server.contentEquals("de")) { language = "de";  }
	    else if(server.contentEquals("fr")) { language = "fr";  }
	    else if(server.contentEquals("es")) { language = "es";  }
	    else if(server.contentEquals("it")) { language = "it";  }
	    else if(server.contentEquals("au")) { language = "en";  }
	    else if(server.contentEquals("nz")) { language = "en";  }
	    else if(server.contentEquals("sg")) { language = "en";  }
	    else if(server.contentEquals("in")) { language = "en";  }
	    else if(server.contentEquals("ca")) { language = "en";  }
	    else if(server.contentEquals("mx")) { language = "es";  }
	    else if(server.contentEquals("br")) { language = "pt";  }
	    else if(server.contentEquals("ar")) { language = "es";  }
		else { language = "en"; }
		
		tv_l_lastTrade.setText(getResources().getString(getResources().getIdentifier(
				"lastTrade"+ "_"+language, "string",getPackageName())));
		
		tv_l_tradeTime.setText(getResources().getString(getResources().getIdentifier(
				"tradeTime"+ "_"+language, "string",getPackageName())));
		
		tv_l_change.setText(getResources().getString(getResources().getIdentifier(
				"change"+ "_"+language, "string",getPackageName())));
		
		tv_l_prevClose.setText(getResources().getString(getResources().getIdentifier(
				"prevClose"+ "_"+language, "string",getPackageName())));
		
		tv_l_open.setText(getResources().getString(getResources().getIdentifier(
				"open"+ "_"+language, "string",getPackageName())));
		
		tv_l_bid.setText(getResources().getString(getResources().getIdentifier(
				"bid"+ "_"+language, "string",getPackageName())));
		
		tv_l_ask.setText(getResources().getString(getResources().getIdentifier(
				"ask"+ "_"+language, "string",getPackageName())));
		
		tv_l_1year.setText(getResources().getString(getResources().getIdentifier(
				"yearTargetEst"+ "_"+language, "string",getPackageName())));
		
		tv_l_daysRange.setText(getResources().getString(getResources().getIdentifier(
				"daysRange"+ "_"+language, "string",getPackageName())));
		
		tv_l_52wk.setText(getResources().getString(getResources().getIdentifier(
				"week52range"+ "_"+language, "string",getPackageName())));
		
		tv_l_volume.setText(getResources().getString(getResources().getIdentifier(
				"volume"+ "_"+language, "string",getPackageName())));
		
		tv_l_averageVol.setText(getResources().getString(getResources().getIdentifier(
				"averageVolume"+ "_"+language, "string",getPackageName())));
		
		tv_l_marketCap.setText(getResources().getString(getResources().getIdentifier(
				"marketCap"+ "_"+language, "string",getPackageName())));
		
		tv_l_PPE.setText(getResources().getString(getResources().getIdentifier(
				"PperE"+ "_"+language, "string",getPackageName())));
		
		tv_l_EPS.setText(getResources().getString(getResources().getIdentifier(
				"EPS"+ "_"+language, "string",getPackageName())));
		
		tv_l_divYield.setText(getResources().getString(getResources().getIdentifier(
				"divYield"+ "_"+language, "string",getPackageName())));
	}
	
	/**
	 * Fills stock in place from the chosen server. Any exception passes up unchanged to
	 * doInBackground, which stores it in the result.
	 */
	private void loadStock() throws Exception {
		try {
			StockSummaryLoader.load(stock, server);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Copies the loaded summary into both the detail table and the header price, change and time
	 * views. It touches views, so it runs on the UI thread; it is called from onPostExecute.
	 */
	private void viewStock() {
		tv_lastTrade.setText(stock.getLastTrade());
		tv_tradeTime.setText(stock.getLastTradeDateOrTime());
		tv_change.setText(stock.getChange() + " (" + stock.getPercentChange() + ")");
		tv_prevClose.setText(stock.getPrevClose());
		tv_open.setText(stock.getOpen());
		tv_bid.setText(stock.getBid());
		tv_ask.setText(stock.getAsk());
		tv_1year.setText(stock.getYearTargetEst());
		tv_daysRange.setText(stock.getDaysRange());
		tv_52wk.setText(stock.getWeek52range());
		tv_volume.setText(stock.getVolume());
		tv_averageVol.setText(stock.getAverageVolume());
		tv_marketCap.setText(stock.getMarketCap());
		tv_PPE.setText(stock.getPPE());
		tv_EPS.setText(stock.getEPS());
		tv_divYield.setText(stock.getDividend() + " (" + stock.getYield() + "%)");
		
		tv_summary.setText(stock.getName());
		
		tv_dtPrice.setText(stock.getLastTrade());
		tv_dtChange.setText(stock.getChange() + " (" + stock.getPercentChange() + ")");
		tv_dtTime.setText(stock.getLastTradeDateOrTime());
		
		// The sign of the numeric change picks the colors: above zero is green, below zero is red,
		// and exactly zero uses the black drawable. For example, a change of -0.35 turns the price
		// and change text red and makes the summary and table backgrounds red.
		Double change = stock.getChangeDouble();
		
		if (change > 0) {
			tv_dtPrice.setTextColor (getBaseContext().getResources().getColor(R.color.green));
			tv_dtChange.setTextColor(getBaseContext().getResources().getColor(R.color.green));
			
			tv_summary.setBackgroundResource(R.color.green);
			tb_Layout.setBackgroundResource(R.color.green);
		} 
		else if (change < 0) {
			tv_dtPrice.setTextColor (getBaseContext().getResources().getColor(R.color.red));
			tv_dtChange.setTextColor(getBaseContext().getResources().getColor(R.color.red));
			
			tv_summary.setBackgroundResource(R.color.red);
			tb_Layout.setBackgroundResource(R.color.red);
		}
		else {
			tv_dtPrice.setTextColor (getBaseContext().getResources().getColor(R.drawable.textblack));
			tv_dtChange.setTextColor(getBaseContext().getResources().getColor(R.drawable.textblack));
			
			tv_summary.setBackgroundResource(R.drawable.textblack);
			tb_Layout.setBackgroundResource(R.drawable.textblack);
		}

		// Passes the name to the tab host so it can show it.
		parent.setName(stock.getName());
	}

	@Override
	protected void onPause() {
		// Drops a queued load so that no new one starts while paused. A task that has already
		// started is not touched here.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detailsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh repeats the same remove-then-post sequence as onCreate.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		case R.id.link:
			// With "download" the placeholder is removed and the host starts at "finance.". Any
			// other code becomes a subdomain prefix, so "de" puts "de." in front of the host.
			String url = "http://[server]finance.yahoo.com/q?s=[symbol]";
			if (server.contentEquals("download"))
				url = url.replace("[server]", "");
			else 
				url = url.replace("[server]", server + ".");
			
			url = url.replace("[symbol]", stock.getSymbol());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Shows a toast instead of crashing when no app can handle the view intent.
			try {
				startActivity(intent);	
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "Couldn't open web page", Toast.LENGTH_SHORT).show();	
			}
			break;
		}
		return true;
	}

	/**
	 * Created during construction on the UI thread, so posted runnables run on that thread, where
	 * AsyncTask.execute must be called.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Cancels only a task that is RUNNING, then starts a new one. Each run therefore replaces the
	 * previous load.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				asyncTask.cancel(true);

			asyncTask = new LoadStockSummaryTask();
			asyncTask.execute();
		}
	};

	/**
	 * Loads on a background thread and reports either success or the caught exception through
	 * MyResult, so no exception escapes doInBackground.
	 */
	private class LoadStockSummaryTask extends AsyncTask<Void, Void, MyResult> {

		@Override
		protected void onPreExecute(){
			super.onPreExecute();	
			parent.showProgressBar(true);
		}
		
		@Override
		protected void onPostExecute(MyResult result) {
			// On failure the loading overlay and the previous values stay on screen; only the
			// parent's bar is hidden and a toast is shown.
			if (result.exception != null && !result.success) {
				parent.showProgressBar(false);
				Toast.makeText(StockDetailsActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			} else {
				viewStock();
				// The overlay is visible only after onCreate or reloadActivity, so later refreshes
				// skip this block.
				if (progressBar.getVisibility() == View.VISIBLE)
					{
					progressBar.setVisibility(View.GONE);
					dt_Progress.setVisibility(View.GONE);
					dt_Load.setVisibility(View.GONE);
					}
				
				parent.showProgressBar(false);
			}

			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(Void... params) {
			// Starts as a success and is switched to failure only if loadStock throws.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;

			try {
				loadStock();
			} catch (Exception ex) {
				result.exception = ex;
				result.success = false;
			}

			return result;
		}
	}

	/**
	 * Carries the outcome from the background thread to onPostExecute.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
	}
	
	/**
	 * Makes the ad area visible and requests an ad only when a stored private preference equals a
	 * fixed value. Otherwise the area keeps its visibility from the layout and no ad is requested.
	 */
	private void checkAdsFree() {
		SharedPreferences stock = this.getSharedPreferences("wetzr1212", Activity.MODE_PRIVATE);
		String status = stock.getString("arcs", "oraono");

		if (status.contentEquals("121212")) {
			ly.setVisibility(LinearLayout.VISIBLE);
			// Registers the emulator as a test device for this request.
			AdRequest request = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
				
		
			ad.loadAd(request);

		}
	}
}
