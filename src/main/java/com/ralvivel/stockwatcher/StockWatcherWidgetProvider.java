/*
 * Keeps placed stock widgets refreshed. Each update broadcast starts UpdateService with the widget
 * ids. The service looks up the symbol, type and name that the configuration activity stored under
 * per-id keys in the "widget" preferences, batch-loads quotes for all of them on a background
 * task, and redraws each widget with a colour layout and a click intent. Deleting widgets removes
 * their stored keys.
 */
package com.ralvivel.stockwatcher;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class StockWatcherWidgetProvider extends AppWidgetProvider {
	private static final String SYMBOL_KEY = "symbol_";
	private static final String TYPE_KEY = "type_";
	private static final String NAME_KEY = "name_";
	/**
	 * Set by the service before each load and passed to the batch loader.
	 */
	private static String server;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Intent intent = new Intent(context, UpdateService.class);
		// The ids travel in the "ids" extra, which onStartCommand reads back.
		intent.putExtra("ids", appWidgetIds);

		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// When the user deletes the widget, delete the preference associated
		// with
		// it.
		super.onDeleted(context, appWidgetIds);
		SharedPreferences pref = context.getSharedPreferences("widget",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Removes the same three keys the configuration activity writes for each id.
		for (int id : appWidgetIds) {
			edit.remove(SYMBOL_KEY + id);
			edit.remove(TYPE_KEY + id);
			edit.remove(NAME_KEY + id);
		}
		edit.commit();
	}

	public static class UpdateService extends Service {
		/**
		 * stocks and successIds are parallel: element i of stocks belongs to the widget
		 * successIds.get(i).
		 */
		ArrayList<StockSummary> stocks;
		private ArrayList<Integer> successIds;
		private LoadStockSummaryTask asyncTask;
		/**
		 * Set by loadStocks; getRemoteViews reads it to choose between the full widget and the
		 * symbol-only one.
		 */
		private Boolean success;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// The system restarts a sticky service with a null intent, which carries no ids, so
			// nothing is done.
			if (intent != null) {
				readDefaultPreference();
				int[] ids = intent.getIntArrayExtra("ids");
				stocks = getStockFromIds(ids);
				// Only ids with a stored symbol are loaded; an unfinished earlier task is
				// cancelled before the new one starts.
				if (stocks.size() > 0) {
					if (asyncTask != null) {
						if (asyncTask.getStatus() == Status.RUNNING
								|| asyncTask.getStatus() == Status.PENDING)
							asyncTask.cancel(true);
					}
					asyncTask = new LoadStockSummaryTask();
					asyncTask.execute();
				}
			}
			return Service.START_STICKY;
		}

		private ArrayList<StockSummary> getStockFromIds(int[] ids) {
			ArrayList<StockSummary> result = new ArrayList<StockSummary>();
			successIds = new ArrayList<Integer>();

			SharedPreferences pref = getSharedPreferences("widget",
					Context.MODE_PRIVATE);
			for (int id : ids) {
				String symbol = pref.getString(SYMBOL_KEY + id, "");
				String type = pref.getString(TYPE_KEY + id, "");
				String name = pref.getString(NAME_KEY + id, "");
				// Ids with no stored symbol, such as widgets whose configuration never completed,
				// are skipped and get no entry in successIds.
				if (!symbol.contentEquals("")) {
					StockSummary stock = new StockSummary(symbol, type);
					stock.setName(name);
					result.add(stock);
					successIds.add(id);
				}
			}
			return result;
		}

		private class LoadStockSummaryTask extends
				AsyncTask<Void, Void, MyResult> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(MyResult result) {
				// loadStocks catches its own exceptions, so this branch always runs; a failure
				// shows up through the success field in getRemoteViews instead.
				if (result.exception == null || result.success) {
					AppWidgetManager manager = AppWidgetManager
							.getInstance(getBaseContext());
					for (int i = 0; i < stocks.size(); i++) {
						RemoteViews views = getRemoteViews(getBaseContext(),
								stocks.get(i), successIds.get(i));
						manager.updateAppWidget(successIds.get(i), views);
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected MyResult doInBackground(Void... params) {
				MyResult result = new MyResult();
				result.exception = null;
				result.success = true;
				try {
					loadStocks(stocks);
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
		}

		private void readDefaultPreference() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			StockWatcherWidgetProvider.server = prefs.getString("server",
					"download");
		}

		/**
		 * Failure does not propagate: it is recorded in success, which gives every widget the
		 * symbol-only layout.
		 */
		private void loadStocks(ArrayList<StockSummary> stocks)
				throws Exception {
			try {
				StockWatcherWidgetProvider.server = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext())
						.getString("server", "download");
				StockSummaryLoader.batchLoadYql(stocks, StockWatcherWidgetProvider.server);
				this.success = true;
			} catch (Exception exc) {
				this.success = false;
			}
		}

		private RemoteViews getRemoteViews(Context context, StockSummary stock,
				int widgetId) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.swwidget);
			views.setTextViewText(R.id.wg_symbol, stock.getSymbol());
			// Without a successful load the widget keeps only the symbol and gets no click intent.
			if (this.success) {
				try {
					Double change = stock.getChangeDouble();

					int textlength = stock.getSymbol().length();
					// Same rule as the configuration activity: ^N225 with change 250.5 gives 5 + 5
					// = 10, not above 12, so the normal layout is used.
					textlength = textlength
							+ String.valueOf(change).trim().length();

					if (change >= 0.0) {
						if (textlength > 12) {
							views = new RemoteViews(getPackageName(),
									R.layout.swwidgetgreenlight);
						} else {
							views = new RemoteViews(getPackageName(),
									R.layout.swwidgetgreen);
						}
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
					views.setTextViewText(R.id.wg_tradeTime,
							stock.getLastTradeDateOrTime());
					views.setTextViewText(R.id.wg_change, stock.getChange()
							+ " (" + stock.getPercentChange() + ")");
					// Unlike the configuration activity, this always uses a 12-hour clock whatever
					// the server setting.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"MMM dd|hh:mma");
					Calendar cal = Calendar.getInstance();
					String lastUpdateStr = formatter.format(cal.getTime());
					views.setTextViewText(R.id.wg_lastupdate, lastUpdateStr);
					if (stock.getChange() != null
							&& stock.getChange().trim().equals("null")) {
						views.setTextViewText(R.id.wg_change, "");
					}
				} catch (Exception e) {
					if (stock.getChange() == null){
						views.setTextViewText(R.id.wg_change, "");
					}else if(stock.getChange().trim().equals("null")){
						views.setTextViewText(R.id.wg_change, "");
					}											
				}
				Intent myIntent = new Intent(this, DetailsTabActivity.class);
				myIntent.putExtra("symbol", stock.getSymbol());
				myIntent.putExtra("type", stock.getType());
				myIntent.putExtra("name", stock.getName());
				myIntent.putExtra("viewOnly", true);
				// The widget id as request code keeps each widget's details intent separate.
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						widgetId, myIntent, 0);
				views.setOnClickPendingIntent(R.id.widget, pendingIntent);
			}
			return views;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
