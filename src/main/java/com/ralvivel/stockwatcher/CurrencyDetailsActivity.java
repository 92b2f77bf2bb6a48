/*
 * Shows a quote for a six-letter currency pair and converts amounts between its two currencies at
 * the last trade rate. onCreate binds the views, reads the server preference that picks the label
 * language, splits the symbol from the intent into two three-letter codes and posts
 * mUpdateTimeTask. That runnable starts a LoadStockSummaryTask: its background step fills the
 * shared StockSummary through StockSummaryLoader, and its result step calls viewStock on the UI
 * thread to fill the table, store price and seed the two converter fields. Both text watchers read
 * price, so conversions use the rate from the latest completed load.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;

public class CurrencyDetailsActivity extends Activity {
	/**
	 * Replaced with a fresh StockSummary built from the intent extras on each onCreate or
	 * reloadActivity; filled in place by loadStock and read by viewStock and the link menu item.
	 */
	private StockSummary stock;
	private TableLayout tb_Layout;
	private TextView tv_lastTrade;
	private TextView tv_tradeTime;
	private TextView tv_change;
	private TextView tv_daysRange;
	private TextView tv_52wk; 
	private TextView tv_volume;
	private TextView tv_summary; 
	private TextView tv_l_lastTrade;
	private TextView tv_l_tradeTime;
	private TextView tv_l_change;
	private TextView tv_l_daysRange;
	private TextView tv_l_52wk; 
	private TextView tv_l_volume;
	/**
	 * Latest load started by mUpdateTimeTask, kept so a running load can be cancelled before the
	 * next one starts.
	 */
	private LoadStockSummaryTask asyncTask;
	/**
	 * Static, so the preference value read by one instance is seen by every instance; it picks the
	 * label language, the loader's server and the link host.
	 */
	private static String server = "download";
	private DetailsTabActivity parent;
	GoogleAnalyticsTracker tracker;
	private ProgressBar progressBar;
	private TextView dt_Load;
	private LinearLayout dt_Layout;
	private LinearLayout dt_Progress;
	private EditText ed_curr1;
	private EditText ed_curr2;
	private TextView tv_curr1;
	private TextView tv_curr2;
	/**
	 * Units of the second currency per unit of the first, taken from the last successful load; it
	 * stays 0 until viewStock first runs.
	 */
	private double price;
	private LinearLayout ly;
	private AdView ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency);
		// This activity must be hosted inside DetailsTabActivity, or the cast fails. parent
		// supplies the shared progress bar and the title.
		parent = (DetailsTabActivity) this.getParent();
		readDefaultPreference();
		
	    dt_Layout = (LinearLayout) findViewById(R.id.dt_Layout);
	    dt_Progress = (LinearLayout) findViewById(R.id.dt_Progress);
		progressBar = (ProgressBar) findViewById(R.id.s_progress_small);
		dt_Load = (TextView) findViewById(R.id.dt_load);
		tv_lastTrade = (TextView) findViewById(R.id.s_lastTrade);
		tv_tradeTime = (TextView) findViewById(R.id.s_tradeTime);
		tv_change = (TextView) findViewById(R.id.s_change);
		tv_daysRange = (TextView) findViewById(R.id.s_daysRange);
		tv_52wk = (TextView) findViewById(R.id.s_52wk);
		tv_volume = (TextView) findViewById(R.id.s_volume);
		tv_summary = (TextView) findViewById(R.id.s_summary);
		tv_l_lastTrade = (TextView) findViewById(R.id.s_l_lastTrade);
		tv_l_tradeTime = (TextView) findViewById(R.id.s_l_tradeTime);
		tv_l_change = (TextView) findViewById(R.id.s_l_change);
		tv_l_daysRange = (TextView) findViewById(R.id.s_l_daysRange);
		tv_l_52wk = (TextView) findViewById(R.id.s_l_52wk);
		tv_l_volume = (TextView) findViewById(R.id.s_l_volume);
		tv_curr1 = (TextView) findViewById(R.id.tv_curr1);
		tv_curr2 = (TextView) findViewById(R.id.tv_curr2);
		ed_curr1 = (EditText) findViewById(R.id.ed_curr1);
		ed_curr2 = (EditText) findViewById(R.id.ed_curr2);
		ed_curr1.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Only the field the user is typing in converts. The setText on the other field
				// fires that field's watcher, but that field is not focused, so nothing is written
				// back and the two watchers do not loop.
				if(ed_curr1.isFocused()) {
					double cur1val = 0;
					double cur2val;
					// Empty or unparseable text leaves the amount at 0, so clearing one field
					// shows 0 in the other.
					try {
						cur1val = Double.parseDouble(s.toString());
					} catch (Exception e) {
					}
					// With price 1.25, typing 4 gives 4 * 1.25 = 5. The pattern prints at most six
					// decimals and drops trailing zeros, so 5.0 is shown as 5.
					cur2val = cur1val * price;
					DecimalFormat df = new DecimalFormat("#.######");
					ed_curr2.setText(df.format(cur2val));
				}
			}});
		ed_curr2.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(ed_curr2.isFocused()) {
					double cur2val = 0;
					double cur1val;
					try {
						cur2val = Double.parseDouble(s.toString());
					} catch (Exception e) {
					}
					// This is the inverse conversion: with price 1.25, typing 5 gives 5 / 1.25 =
					// 4.
					cur1val = cur2val / price;
					DecimalFormat df = new DecimalFormat("#.######");
					ed_curr1.setText(df.format(cur1val));
				}
			}});
		tb_Layout = (TableLayout) findViewById(R.id.tb_summary);
		ly = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);
		// Both calls need the views bound above, and getlanguage also needs server, which
		// readDefaultPreference has already set.
		checkAdsFree();
		getlanguage();

		String symbol = getIntent().getStringExtra("symbol");
		String type = getIntent().getStringExtra("type");
		String name = getIntent().getStringExtra("name");
		stock = new StockSummary(symbol, type);
		stock.setName(name);

		// The symbol must have at least six characters, or substring throws. For example, EURUSD
		// gives EUR and USD as the labels beside the fields.
		tv_curr1.setText(symbol.substring(0,3));
		tv_curr2.setText(symbol.substring(3,6));
		
		// Removing the callback before posting keeps at most one pending load in the handler
		// queue.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
		// The analytics session uses this activity as its context and is stopped in onDestroy. The
		// custom variables are set before trackPageView so they go out with that page view.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 30, this);
		tracker.setCustomVar(5, "server", CurrencyDetailsActivity.server, 3);
		tracker.setCustomVar(3, "orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "potrait" : "landscape", 3);
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		tracker.setCustomVar(4, "stockType", type, 3);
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
	 * Shows the loading overlay again, rebuilds stock from the current intent extras and queues a
	 * fresh load. The symbol needs the same six characters as in onCreate.
	 */
	public void reloadActivity() {
		progressBar.setVisibility(View.VISIBLE);
		dt_Progress.setVisibility(View.VISIBLE);
		dt_Load.setVisibility(View.VISIBLE);
		dt_Layout.setBackgroundResource(R.drawable.white);
		String symbol = getIntent().getStringExtra("symbol");
		String type = getIntent().getStringExtra("type");
		String name = getIntent().getStringExtra("name");
		stock = new StockSummary(symbol, type);
		stock.setName(name);
		tv_curr1.setText(symbol.substring(0,3));
		tv_curr2.setText(symbol.substring(3,6));
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	private void readDefaultPreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Falls back to download when no server preference is stored.
		server = pref.getString("server", "download"); 
	}

	/**
	 * Maps the server code to a language suffix, then loads each label from the string resource
	 * named key plus suffix. For example, server de gives lastTrade_de, and unknown servers fall
	 * back to en. If no resource matches, getIdentifier returns 0 and getString throws.
	 */
	private void getlanguage() {
		String language = "en";
		if(server.contentEquals("download")) {
			language = "en";
		} else if(server.contentEquals("uk")) {
			language = "en";
		}  else if(server.contentEquals("de")) {
			language = "de";
		} else if(server.contentEquals("fr")) {
			language = "fr";
		} else if(server.contentEquals("es")) {
			language = "es";
		} else if(server.contentEquals("it")) {
			language = "it";
		} else if(server.contentEquals("au")) {
			language = "en";
		} else if(server.contentEquals("nz")) {
			language = "en";
		} else if(server.contentEquals("sg")) {
			language = "en";
		} else if(server.contentEquals("in")) {
			language = "en";
		} else if(server.contentEquals("ca")) {
			language = "en";
		} else if(server.contentEquals("mx")) {
			language = "es";
		} else if(server.contentEquals("br")) {
			language = "pt";
		} else if(server.contentEquals("ar")) {
			language = "es";
		} else {
			language = "en";
		}
		tv_l_lastTrade.setText(this.getResources().getString(this.getResources().getIdentifier("lastTrade_" + language,
				"string", this.getPackageName())));
		tv_l_tradeTime.setText(this.getResources().getString(this.getResources().getIdentifier("tradeTime_" + language,
				"string", this.getPackageName())));
		tv_l_change.setText(this.getResources().getString(this.getResources().getIdentifier("change_"+language,
				"string", this.getPackageName())));
		tv_l_daysRange.setText(this.getResources().getString(this.getResources().getIdentifier("daysRange_"+language,
				"string", this.getPackageName())));
		tv_l_52wk.setText(this.getResources().getString(this.getResources().getIdentifier("week52range_"+language,
				"string", this.getPackageName())));
		tv_l_volume.setText(this.getResources().getString(this.getResources().getIdentifier("volume_"+language,
				"string", this.getPackageName())));
	}

	/**
	 * Runs the network load off the UI thread and hands the outcome to onPostExecute in a
	 * MyResult, because doInBackground cannot touch views.
	 */
	private class LoadStockSummaryTask extends AsyncTask<Void, Void, MyResult> {

		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the parent's shared progress bar can be shown
			// here.
			parent.showProgressBar(true);
		}

		@Override
		protected void onPostExecute(MyResult result) {
			
			// On failure the views keep their previous values and the full-screen loading overlay
			// stays as it was; only the parent's bar is turned off.
			if(result.exception != null && !result.success) {
				// Parent Activity handles turning off progress bar
				parent.showProgressBar(false);
				Toast.makeText(CurrencyDetailsActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			} else {
				viewStock();
				// Hides the loading overlay the first time a load succeeds after onCreate or
				// reloadActivity; later refreshes find it already gone.
				if(progressBar.getVisibility() == View.VISIBLE){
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
			// Starts as success and is flipped only when loadStock throws, so onPostExecute can
			// branch on a single object.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;
			try {
				loadStock();
			} catch (Exception e) {
				result.exception = e;
				result.success = false;
			}
			return result;
		}
	}

	/**
	 * Carries the outcome of doInBackground to onPostExecute; exception stays null when the load
	 * succeeded.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
	}
	
	private Handler mHandler = new Handler();
	// Cancels a running load and starts a new one
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// A cancelled AsyncTask goes to onCancelled instead of onPostExecute, so an older load
			// cannot overwrite the newer one's result. An AsyncTask instance can execute only
			// once, so each load needs a new task.
			if(asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING){
				asyncTask.cancel(true);
			}
			asyncTask = new LoadStockSummaryTask();

			asyncTask.execute();
		}
	};

	/**
	 * Fills stock in place for the current server. Any exception propagates to doInBackground,
	 * which records it in MyResult.
	 */
	private void loadStock() throws Exception {
		try {
			StockSummaryLoader
					.load(stock, server);
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Runs on the UI thread from onPostExecute, after stock has been filled by a successful load.
	 */
	private void viewStock() {
		// price is set before the fields are filled: setText on a focused field runs its watcher,
		// which converts with the new rate.
		price = stock.getLastTradeDouble();
		tv_lastTrade.setText(stock.getLastTrade());
		tv_tradeTime.setText(stock.getLastTradeDateOrTime());
		tv_change.setText(stock.getChange() + " ("
				+ stock.getPercentChange() + ")");
		tv_daysRange.setText(stock.getDaysRange());
		tv_52wk.setText(stock.getWeek52range());
		tv_volume.setText(stock.getVolume());
		tv_summary.setText(stock.getName());
		ed_curr1.setText("1");
		ed_curr2.setText(stock.getLastTrade());

		// A positive change gets green and a negative change gets red. Zero, or a value that
		// compares neither above nor below zero, gets the neutral background.
		Double change = stock.getChangeDouble();
		if (change > 0) {
			tv_summary.setBackgroundResource(R.color.green);
			tb_Layout.setBackgroundResource(R.color.green);
		} else if (change < 0) { 
			tv_summary.setBackgroundResource(R.color.red);
			tb_Layout.setBackgroundResource(R.color.red);
		} else {
			tv_summary.setBackgroundResource(R.drawable.textblack);
			tb_Layout.setBackgroundResource(R.drawable.textblack);
		}
		
		// The converter fields end as 1 and the numeric rate from String.valueOf, for example
		// 1.25, which is the same value the watchers multiply by.
		ed_curr1.setText("1");
		ed_curr2.setText(String.valueOf(stock.getLastTradeDouble()));
		// Sends the name, which the load may have replaced, to the parent for its title.
		parent.setName(stock.getName());
	}

	@Override
	protected void onPause() {
		// Drops a queued load so nothing new starts while paused; a task that is already running
		// still completes.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detailsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Uses the same remove-then-post path as onCreate, so a load in progress is cancelled and
		// restarted.
		case R.id.refresh:
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			return true;
		case R.id.link: {
			// For server download the placeholder is removed to give the bare host. Any other
			// server is inserted as a subdomain prefix, for example de becomes "de." in front of
			// the host.
			String url = "http://[server]finance.yahoo.com/q?s=[symbol]";
			if(server.contentEquals("download")) {
				url = url.replace("[server]", "");
			} else {
				url = url.replace("[server]", server+".");
			}
			url = url.replace("[symbol]", stock.getSymbol());
			Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(openUrl);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Couldn't open web page", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		// Any other item is reported as handled without doing anything.
		default:
			return true;
		}
	}

	/**
	 * Shows the ad container and loads an ad only when the stored string in that preferences file
	 * equals the compared code. The request marks the emulator as a test device.
	 */
	private void checkAdsFree() {
		SharedPreferences scan = getSharedPreferences("wetzr1212", 0);
		String scancode = scan.getString("arcs", "oraono");
		if (scancode.contentEquals("121212")) {
			ly.setVisibility(View.VISIBLE);
	   		 AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		     ad.loadAd(adRequest);
		}
	}

}
