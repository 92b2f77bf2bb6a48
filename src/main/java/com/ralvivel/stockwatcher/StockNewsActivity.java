/*
 * Shows a list of news headlines for the stock symbol in the launching Intent, and opens a tapped
 * headline in a browser. Headlines are fetched off the main thread. A posted Runnable cancels any
 * running LoadNewsTask and starts a fresh one. The task calls loadNews in the background and wraps
 * the outcome in a MyResult. Back on the UI thread, it either shows an error toast or hands the
 * items to NewsAdapter, toggling the parent tab activity's progress bar around each load. The
 * server preference read in onCreate is shared by loadNews and the headlines link in the options
 * menu.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StockNewsActivity extends Activity {

	/* News variables */
	private NewsAdapter adapter;
	/**
	 * Replaced on each successful load; the item click listener indexes this array by list
	 * position, so it must stay the same array the adapter shows.
	 */
	private NewsItem[] news = new NewsItem[0];

	/* View Variables */
	private ListView newsList;
	private TextView n_Load;
	private LinearLayout n_Progress;
	private ProgressBar progressBar;
	private LoadNewsTask asyncTask;

	/*
	 * Variable string that store company symbol passed from Intent from parent
	 * activity
	 */
	private String symbol;

	/* Variable stores the parent of this activity */
	private DetailsTabActivity parent;

	/**
	 * Static, so every instance shares it; it holds "download" until readDefaultPreference
	 * overwrites it in onCreate.
	 */
	private static String server = "download";

	/* Google Analytics */
	GoogleAnalyticsTracker tracker;

	/* Handler */
	private Handler mHandler = new Handler();
	/**
	 * Every load goes through this Runnable, so at most one task this activity started is left
	 * running.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (asyncTask != null
					&& asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				// Only a task still RUNNING is cancelled; a cancelled AsyncTask does not get
				// onPostExecute, so a stale result never overwrites newer news.
				asyncTask.cancel(true);
			}
			// An AsyncTask instance can execute only once, so each load needs a new task.
			asyncTask = new LoadNewsTask();
			asyncTask.execute(symbol);
		}
	};

	/* AD Variables */
	private LinearLayout adLayout;
	private AdView ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Loading default preference set for the Application */
		readDefaultPreference();

		setContentView(R.layout.news);

		/* Gets the parent for this activity */
		parent = (DetailsTabActivity) getParent();

		/* News ViewS */
		n_Progress = (LinearLayout) findViewById(R.id.n_Progress);
		progressBar = (ProgressBar) findViewById(R.id.n_progress_small);
		n_Load = (TextView) findViewById(R.id.n_load);

		adapter = new NewsAdapter(this);
		newsList = (ListView) findViewById(R.id.NewsListView);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				String url = news[position].getLink();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(StockNewsActivity.this,
							"Couldn't open web page", Toast.LENGTH_SHORT).show();
				}

			}
		});

		/* Ad initialization */
		adLayout = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);
		checkAdsFree();

		// The Runnable reads this field when it runs, so it must be set before the post below.
		symbol = getIntent().getStringExtra("symbol");

		String type = getIntent().getStringExtra("type");

		/* HANDLER */
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Removing first keeps a repeated post from queuing two loads; post runs the load after
		// onCreate returns to the looper.
		mHandler.post(mUpdateTimeTask);

		/* GOOGLE ANALYTICS */
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", 30, this);

		tracker.setCustomVar(5, "server", server, 3);
		tracker.setCustomVar(3, "orientation",
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "potrait"
						: "landscape", 3);
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		tracker.setCustomVar(4, "stockType", type, 3);
		tracker.trackPageView("/StockNews");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/* Google Analytics Stopping */
		tracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Reload when the parent has switched to another symbol than the one shown */
		if (!getIntent().getStringExtra("symbol").equals(symbol))
			reloadActivity();
	}

	/**
	 * Shows the progress indicators and reloads the news
	 */
	public void reloadActivity() {
		progressBar.setVisibility(View.VISIBLE);
		n_Progress.setVisibility(View.VISIBLE);
		n_Load.setVisibility(View.VISIBLE);

		// Re-read before posting so the Runnable fetches the new symbol rather than the old one.
		symbol = getIntent().getStringExtra("symbol");

		/* HANDLER */
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.newsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.n_refresh:
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		case R.id.n_link:
			String url = "http://[server]finance.yahoo.com/q/h?s=[symbol]+Headlines";
			if (server.contentEquals("download"))
				url = url.replace("[server]", "");
			else
				url = url.replace("[server]", server + ".");
			url = url.replace("[symbol]", symbol);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Couldn't open web page",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		// Reports the selection handled for any item, including ids the switch does not match.
		return true;
	}

	private void readDefaultPreference() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		server = sharedPreferences.getString("server", "download");
	}

	/**
	 * Any failure from StockNews propagates unchanged and is turned into a MyResult error by
	 * doInBackground.
	 */
	private NewsItem[] loadNews(String sym) throws Exception {
		StockNews stockNews = new StockNews(sym, server);
		try {
			return stockNews.getNews();
		} catch (Exception e) {
			throw e;
		}
	}

	private class LoadNewsTask extends AsyncTask<String, Void, MyResult> {
		protected void onPreExecute() {
			parent.showProgressBar(true);
			super.onPreExecute();
		}

		protected void onPostExecute(MyResult result) {
			// doInBackground sets exception and success together, so both conditions hold for
			// every failed load.
			if (result.exception != null && result.success == false) {
				parent.showProgressBar(false);
				Toast.makeText(StockNewsActivity.this,
						"Something went wrong. Couldn't retrieve data from server.",
						Toast.LENGTH_LONG).show();
			} else {
				/* Hide progressBar and load news when done loading */
				if (progressBar.getVisibility() == View.VISIBLE) {
					// The in-page indicators are visible only on the first load or after
					// reloadActivity; later refreshes show only the parent's progress bar.
					progressBar.setVisibility(View.GONE);
					n_Progress.setVisibility(View.GONE);
					n_Load.setVisibility(View.GONE);
				}

				// Refresh the TabHost UI
				parent.showProgressBar(false);

				news = result.news;
				adapter.setNews(news);
				// The adapter is attached only once data exists, because getCount reads
				// news.length and the adapter's array is null until setNews.
				if (newsList.getAdapter() == null) {
					newsList.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(String... params) {

			// Starts as a success; on failure news stays null and exception holds the cause.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;

			try {
				result.news = loadNews(params[0]);
			} catch (Exception e) {
				result.exception = e;
				result.success = false;
			}

			return result;
		}
	}

	private class MyResult {
		public Exception exception;
		public Boolean success;
		public NewsItem[] news;
	}

	/**
	 * The ad banner keeps its layout visibility unless the stored "arcs" value equals the compared
	 * string; only then is it shown and an ad requested, with the emulator registered as a test
	 * device.
	 */
	private void checkAdsFree() {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"wetzr1212", 0);
		String resultValue = "oraono";
		resultValue = sharedPreferences.getString("arcs", resultValue);
		if (resultValue.contentEquals("121212")) {
			adLayout.setVisibility(View.VISIBLE);
			ad.loadAd(new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build());
		}
	}

	/**
	 * Static so it holds no reference to the activity; it renders whatever array setNews last gave
	 * it and must receive one before being attached.
	 */
	private static class NewsAdapter extends BaseAdapter {

		private NewsItem[] news;
		private LayoutInflater mInflater;

		public NewsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setNews(NewsItem[] news) {
			this.news = news;
		}

		@Override
		public int getCount() {
			return news.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the NewsItem; callers read news[position] directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and looks up the three TextViews only for new rows; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newsitem, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.n_title);
				holder.description = (TextView) convertView
						.findViewById(R.id.n_description);
				holder.pubDate = (TextView) convertView
						.findViewById(R.id.n_pubdate);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(news[position].getTitle());
			holder.description.setText(news[position].getDescription());
			holder.pubDate.setText(news[position].getPubDate());

			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView description;
			TextView pubDate;
		}
	}

}
