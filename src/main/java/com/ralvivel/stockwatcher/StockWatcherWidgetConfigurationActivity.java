/*
 * Lets the user pick one stock for a newly placed home-screen widget, fetches its quote and draws
 * the widget. On creation it writes default portfolios into preferences if they are absent, reads
 * the portfolio list from the "Metadata" file and fills the list from the first portfolio. The
 * menu cycles through the portfolios. Tapping a row fills the shared stock field and runs a
 * background task that loads the quote. viewWidget then renders the widget, saves symbol, type and
 * name under keys ending in the widget id in the "widget" file, returns RESULT_OK and closes; the
 * widget provider reads those same keys to refresh the widget later.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StockWatcherWidgetConfigurationActivity extends Activity {
	/**
	 * Prefixes for per-widget keys in the "widget" preferences file; the widget id is appended,
	 * e.g. symbol_42, and the provider uses the same prefixes to read and delete them.
	 */
	private static final String SYMBOL_KEY = "symbol_";
	private static final String TYPE_KEY = "type_";
	private static final String NAME_KEY = "name_";
	/**
	 * Set from default preferences in onCreate; it is passed to the loader and also picks the
	 * clock format in getRemoteViews.
	 */
	private static String server;
	private LookupAdapter adapter;
	private LoadStockSummaryTask asyncTask;
	/**
	 * Stays 0, which is INVALID_APPWIDGET_ID, if the launching intent carries no extras, and that
	 * makes onCreate finish.
	 */
	int mAppWidgetId;
	private ListView listView;
	/**
	 * Shared state: the click handler builds it, the background task fills it through loadStock,
	 * and viewWidget renders and saves it.
	 */
	private StockSummary stock;
	private ProgressDialog progressDialog;
	/**
	 * Parallel lists, where index i in symbols, names and types describes the same row of the
	 * current portfolio; each portfolio read replaces them and hands them to the adapter by
	 * reference.
	 */
	private ArrayList<String> symbols = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> types = new ArrayList<String>();
	/**
	 * Preference file names and display names of the portfolios, kept parallel by index;
	 * currentIndex points into both.
	 */
	private ArrayList<String> portfolios = new ArrayList<String>();
	private ArrayList<String> portfoliosName = new ArrayList<String>();

	private int currentIndex = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.widgetconfmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Other menu ids fall through and are still reported as handled.
		switch (item.getItemId()) {
		case R.id.w_previous:
			switchToPreviousPortfolio();
			break;
		case R.id.w_next:
			switchToNextPortfolio();
			break;
		}
		return true;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widgetsettings);
		adapter = new LookupAdapter(this);
		listView = (ListView) findViewById(R.id.ws_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View v,
					int position, long id) {
				// The position indexes the parallel lists directly, since the adapter's rows
				// follow the same order.
				String symbol = symbols.get(position);
				String type = types.get(position);
				stock = new StockSummary(symbol, type);
				stock.setName(names.get(position));
				// A pending or running task is cancelled first, so its onPostExecute does not run
				// and only the latest selection reaches viewWidget; stock is already reassigned
				// above, so the new task loads the new choice.
				if (asyncTask != null) {
					if (asyncTask.getStatus() == Status.RUNNING
							|| asyncTask.getStatus() == Status.PENDING)
						asyncTask.cancel(true);
				}
				asyncTask = new LoadStockSummaryTask();
				asyncTask.execute();

			}
		});

		adapter = new LookupAdapter(this);
		listView.setAdapter(adapter);
		// Order matters: server is read first, default data is seeded before it is read, and
		// portfolio metadata must be loaded before readStockArrayListFromPreference(0) indexes
		// into portfolios.
		readDefaultPreference();
		checkSharedPreference();
		readPortfolioMetadataFromPreference();
		readStockArrayListFromPreference(0);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// With no valid widget id there is nothing to configure, and the CANCELED result set above
		// is returned.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}

	/**
	 * Logs and rethrows so that doInBackground can record the failure in MyResult.
	 */
	private void loadStock() throws Exception {
		try {
			StockSummaryLoader.load(stock, server);
		} catch (Exception exc) {
			Log.d("StockWatcher", "StockWatcher : " + exc.getMessage());
			throw exc;
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. It draws the widget, saves the selection so later
	 * provider updates can reload it, then returns the widget id with RESULT_OK to confirm the
	 * placement and finishes the activity.
	 */
	private void viewWidget(Boolean success) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		RemoteViews views = getRemoteViews(success);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
		SharedPreferences pref = getSharedPreferences("widget",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(SYMBOL_KEY + mAppWidgetId, stock.getSymbol());
		edit.putString(TYPE_KEY + mAppWidgetId, stock.getType());
		edit.putString(NAME_KEY + mAppWidgetId, stock.getName());
		edit.commit();

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Starts from the plain layout that holds only the symbol; only on success is it replaced by a
	 * green or red layout chosen by the sign of the change. A failed load keeps the plain layout
	 * but still attaches the click intent.
	 */
	private RemoteViews getRemoteViews(Boolean success) {
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.swwidget);
		views.setTextViewText(R.id.wg_symbol, stock.getSymbol());
		if (success) {
			try {
				Double change = stock.getChangeDouble();
				// The symbol length plus the printed change length picks the "light" variant: AAPL
				// with change 1.25 gives 4 + 4 = 8, which uses the normal layout; ^GDAXI with
				// -123.456 gives 6 + 8 = 14, above 12, which uses the light layout.
				int textlength = stock.getSymbol().length();
				textlength = textlength + String.valueOf(change).trim().length();
				if (change >= 0.0) {				
					if (textlength > 12) {
						views = new RemoteViews(getPackageName(),
								R.layout.swwidgetgreenlight);
					} else {
						views = new RemoteViews(getPackageName(),
								R.layout.swwidgetgreen);
					}
					// The new RemoteViews replaces the one built above, so the symbol has to be
					// set again.
					views.setTextViewText(R.id.wg_symbol, stock.getSymbol());
				} else if (change < 0.0) {
					if (textlength > 12) {
						views = new RemoteViews(getPackageName(),
								R.layout.swwidgetredlight);
					} else {
						views = new RemoteViews(getPackageName(),
								R.layout.swwidgetred);
					}
					views.setTextViewText(R.id.wg_symbol, stock.getSymbol());
				}

				views.setTextViewText(R.id.wg_value, stock.getLastTrade());
				views.setTextViewText(R.id.wg_tradeTime, stock.getLastTradeDateOrTime());								
				views.setTextViewText(R.id.wg_change, stock.getChange()
						+ " (" + stock.getPercentChange() + ")");

				SimpleDateFormat formatter;
				Date now = new Date();				
				// A 12-hour clock with an AM/PM marker is used for the "download" and "ca" server
				// settings, and a 24-hour clock otherwise; the stamp is the local time of this
				// refresh, not the trade time.
				if(server.contentEquals("download") || server.contentEquals("ca")) {
					formatter = new SimpleDateFormat("MMM dd|hh:mma");
				}
				else {
					formatter = new SimpleDateFormat("MMM dd|HH:mm");
				}

				views.setTextViewText(R.id.wg_lastupdate, formatter.format(now));
				
				// A change that prints as the text "null" is blanked instead of being shown
				// together with its percent.
				if (stock.getChange() != null && stock.getChange().trim().equals("null")) {
					views.setTextViewText(R.id.wg_change, "");
				}
			} catch (Exception e) {
				if (stock.getChange() == null){
					views.setTextViewText(R.id.wg_change, "");
				}else if(stock.getChange().trim().equals("null")){
					views.setTextViewText(R.id.wg_change, "");
				}
			}
		}
		Intent myIntent = new Intent(this, DetailsTabActivity.class);
		myIntent.putExtra("symbol", stock.getSymbol());
		myIntent.putExtra("type", stock.getType());
		myIntent.putExtra("name", stock.getName());
		myIntent.putExtra("viewOnly", true);
		// The widget id as request code keeps one PendingIntent per widget; with flags 0 an
		// existing matching PendingIntent is reused unchanged, so distinct request codes stop
		// widgets from sharing one set of extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId,
				myIntent, 0);

		views.setOnClickPendingIntent(R.id.widget, pendingIntent);
		return views;
	}

	private void readDefaultPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Falls back to "download" when no server has been chosen.
		server = prefs.getString("server", "download");
	}

	/**
	 * Shows symbol and name for each row from lists the activity passes in by reference; getCount
	 * follows symbols, so names must be at least as long.
	 */
	private static class LookupAdapter extends BaseAdapter {
		private ArrayList<String> symbols = new ArrayList<String>();
		private ArrayList<String> names = new ArrayList<String>();
		private LayoutInflater mInflater;

		public LookupAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setSymbols(ArrayList<String> symbols) {
			this.symbols = symbols;
		}

		public void setNames(ArrayList<String> names) {
			this.names = names;
		}

		@Override
		public int getCount() {
			return symbols.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the activity looks up row data in its own lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: the holder caches the two TextViews in the view's tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.widgetitem, null);
				holder = new ViewHolder();
				holder.symbol = (TextView) convertView
						.findViewById(R.id.ws_symbol);
				holder.name = (TextView) convertView.findViewById(R.id.ws_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.symbol.setText(symbols.get(position));
			holder.name.setText(names.get(position));
			return convertView;
		}

		static class ViewHolder {
			TextView symbol;
			TextView name;
		}
	}

	/**
	 * Loads the selected stock off the UI thread while a non-cancelable progress dialog covers the
	 * screen.
	 */
	private class LoadStockSummaryTask extends
			AsyncTask<Void, Void, MyResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			progressDialog = new ProgressDialog(StockWatcherWidgetConfigurationActivity.this);
			progressDialog.setMessage("Loading data...");		
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(MyResult result) {
			// Only a recorded exception with success false gives the failure layout; loadStock
			// either completes or throws, so the two fields always agree here.
			if (result.exception != null && !result.success) {
				viewWidget(false);
			}
			else{
				viewWidget(true);
			}	
			// viewWidget has already called finish, so the dialog is dismissed after it.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(Void... params) {
			MyResult result = new MyResult();
			// Starts as a success; any exception from loadStock flips both fields.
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
	 * Carries the outcome from doInBackground to onPostExecute.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
	}
	
	/**
	 * Seeds data on first run. It writes a four-stock "StockList" portfolio if its stock0 key is
	 * missing. If "Metadata" has no portfolio0, it writes entries for two portfolios plus a
	 * thirteen-entry "StockList1" file. The two checks are independent, and each entry N is stored
	 * as stockN, typeN and nameN.
	 */
	private void checkSharedPreference() {
		SharedPreferences pref = getSharedPreferences("StockList",
				MODE_PRIVATE);
		if (!pref.contains("stock0")) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("stock0", "GOOG");
			edit.putString("stock1", "MSFT");
			edit.putString("stock2", "YHOO");			
			edit.putString("stock3", "AAPL");			
			edit.putString("type0", "Equity");
			edit.putString("type1", "Equity");
			edit.putString("type2", "Equity");
			edit.putString("type3", "Equity");
			edit.putString("name0", "Google Inc.");
			edit.putString("name1", "Microsoft Corporation");
			edit.putString("name2", "Yahoo Inc.");
			edit.putString("name3", "Apple Inc.");			
			edit.commit();
		}

		SharedPreferences metadata = getSharedPreferences("Metadata",
				MODE_PRIVATE);
		if (!metadata.contains("portfolio0")) {
			SharedPreferences.Editor edit = metadata.edit();
			edit.putString("portfolio0", "StockList");
			edit.putString("name0", "Watch List");
			edit.putString("portfolio1", "StockList1");
			edit.putString("name1", "Index");		
			edit.putInt("lastIndex", 1);				
			edit.commit();

			pref = getSharedPreferences("StockList1", MODE_PRIVATE);
			edit = pref.edit();
			edit.putString("stock0", "^DJI");
			edit.putString("stock1", "^IXIC");
			edit.putString("stock2", "^GSPC");
			edit.putString("stock3", "^NYA");
			edit.putString("stock4", "^FTSE");
			edit.putString("stock5", "^GDAXI");
			edit.putString("stock6", "^FCHI");
			edit.putString("stock7", "^N225");
			edit.putString("stock8", "^HSI");
			edit.putString("stock9", "^STI");
			edit.putString("stock10", "^BSESN");
			edit.putString("stock11", "^AORD");	
			edit.putString("stock12", "^NZ50");
			edit.putString("type0", "Index");
			edit.putString("type1", "Index");
			edit.putString("type2", "Index");
			edit.putString("type3", "Index");
			edit.putString("type4", "Index");
			edit.putString("type5", "Index");
			edit.putString("type6", "Index");
			edit.putString("type7", "Index");
			edit.putString("type8", "Index");
			edit.putString("type9", "Index");
			edit.putString("type10", "Index");
			edit.putString("type11", "Index");
			edit.putString("type12", "Index");
			edit.putString("name0", "Dow Jones Industrial Average");
			edit.putString("name1", "Nasdaq Composite");
			edit.putString("name2", "S&P 500 INDEX,RTH");
			edit.putString("name3", "NYSE COMPOSITE INDEX (NEW METHO");
			edit.putString("name4", "FTSE 100");
			edit.putString("name5", "DAX");
			edit.putString("name6", "CAC 40");
			edit.putString("name7", "NIKKEI 225");
			edit.putString("name8", "HANG SENG INDEX");
			edit.putString("name9", "STRAITS TIMES INDEX");
			edit.putString("name10", "BSE SENSEX");	
			edit.putString("name11", "ALL ORDINARIES");
			edit.putString("name12", "NZX 50 INDEX GROSS");
			edit.commit();
		}
	}

	private void readPortfolioMetadataFromPreference() {
		SharedPreferences pref = getSharedPreferences("Metadata",
				MODE_PRIVATE);
		String portfolio;
		portfolios = new ArrayList<String>();
		portfoliosName = new ArrayList<String>();
		// Reads portfolioN and nameN for N = 0, 1, 2 and so on, and stops at the first index with
		// no portfolio key, so the entries must be numbered without gaps.
		for (int i = 0;; i++) {
			portfolio = pref.getString("portfolio" + i, "");
			if (portfolio == "")
				break;
			portfolios.add(portfolio);
			portfoliosName.add(pref.getString("name" + i, ""));
		}
	}

	/**
	 * Advances with wrap-around: with two portfolios, index 1 goes back to 0.
	 */
	private void switchToNextPortfolio() {
		int indexCount = portfolios.size();
		if (currentIndex < indexCount - 1) {
			currentIndex += 1;
		} else {
			currentIndex = 0;
		}

		readStockArrayListFromPreference(currentIndex);
		// The adapter now holds the new lists and has to be told to redraw.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Steps back with wrap-around: with two portfolios, index 0 goes to 1.
	 */
	private void switchToPreviousPortfolio() {
		int indexCount = portfolios.size();
		if (currentIndex == 0) {
			currentIndex = indexCount - 1;
		} else {
			currentIndex -= 1;
		}
		readStockArrayListFromPreference(currentIndex);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the three parallel lists from the portfolio's preference file, reading stockN,
	 * nameN and typeN until the first missing stockN. It then retitles the activity and hands the
	 * new lists to the adapter; portfolioIndex must be a valid index into portfolios.
	 */
	private void readStockArrayListFromPreference(int portfolioIndex) {

		SharedPreferences pref = getSharedPreferences(portfolios
				.get(portfolioIndex), MODE_PRIVATE);

		String stockSymbol;
		symbols = new ArrayList<String>();
		names = new ArrayList<String>();
		types = new ArrayList<String>();
		for (int i = 0;; i++) {
			stockSymbol = pref.getString("stock" + i, "");
			if (stockSymbol == "")
				break;
			symbols.add(stockSymbol);
			names.add(pref.getString("name" + i, ""));
			types.add(pref.getString("type" + i, ""));
		}
		setTitle("Select from portfolio : '"
				+ portfoliosName.get(portfolioIndex) + "'");
		adapter.setSymbols(symbols);
		adapter.setNames(names);
	}
}
