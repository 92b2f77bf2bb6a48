/*
 * Main screen of a stock watcher. It keeps several portfolios, each a list of watched symbols plus
 * a list of share lots, and shows them in two tabs with running gain and loss totals. Portfolio
 * metadata and each portfolio's lists live in SharedPreferences files, and indexed keys are read
 * into the shared stocks and shares lists, which the two adapters display by reference.
 * mUpdateTimeTask repeatedly starts a LoadStockSummaryTask on a copy of the list; its
 * onPostExecute sorts, redraws and calls updateShares to price the lots. Menus, swipes and
 * sub-activity results edit the lists in place, save them through the write methods for
 * currentIndex, and restart the refresh chain by removing and reposting the runnable.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;

public class StockWatcherActivity extends Activity 
{

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; the
	 * details screen is started with 0, which matches none of them.
	 */
	private final int ADD_STOCK = 1;
	private final int PREFERENCE = 2;
	private final int PORTFOLIO = 3;
	private final int ADD_SHARE = 4;
	private final int EDIT_SHARE = 5;
	private final int BACKUP_RESTORE = 6;
	
	/**
	 * Values of viewMode, which the tab listener sets and onPrepareOptionsMenu reads to choose the
	 * options menu.
	 */
	private static final int VIEW_PORTFOLIO = 0;
	private static final int VIEW_SHARES = 1;
	
	/**
	 * Region code from the default preferences. It selects number separators, the clock format and
	 * the quote source passed to the loader. It is static so the static SharesAdapter can read it.
	 */
	private static String server = "download";
	/**
	 * Refresh period in seconds. Zero stops mUpdateTimeTask from rescheduling itself, so loads run
	 * only when the runnable is posted directly.
	 */
	private static int interval = 20;
	/**
	 * Automatic sort code, one of the SORT_ constants below; the empty code keeps the user's
	 * manual order.
	 */
	private static String sort = "";
	private static final String SORT_NONE="";
	private static final String SORT_SYMBOL_ASC = "sa";
	private static final String SORT_SYMBOL_DESC = "sd";
	private static final String SORT_NAME_ASC = "na";
	private static final String SORT_NAME_DESC = "nd";
	private static final String SORT_CHANGE_ASC = "ca";
	private static final String SORT_CHANGE_DESC = "cd";
	private static final String SORT_PERCENT_CHANGE_ASC = "pca";
	private static final String SORT_PERCENT_CHANGE_DESC = "pcd";

	/**
	 * Both adapters hold the very same list objects as stocks and shares, so those lists are
	 * cleared and refilled in place, never replaced, once the adapters are set.
	 */
	private StockAdapter adapter;
	private SharesAdapter sharesAdapter;
	private ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
	private ArrayList<StockShare> shares = new ArrayList<StockShare>();

	/**
	 * Parallel lists: portfolios holds the preference file name and portfoliosName the display
	 * name for the same index; currentIndex selects an entry in both.
	 */
	private ArrayList<String> portfolios = new ArrayList<String>();
	private ArrayList<String> portfoliosName = new ArrayList<String>();
	private int currentIndex = 0;
	/**
	 * Value of the "lastIndex" key in the metadata file, used to pick a portfolio after a backup
	 * restore.
	 */
	private int lastIndex;

	/**
	 * The load in flight, if any; every path that starts a new one cancels a running one first.
	 */
	private LoadStockSummaryTask asyncTask;
	/**
	 * Posts mUpdateTimeTask on the UI thread; every caller removes pending posts before posting,
	 * so only one refresh chain exists.
	 */
	private Handler mHandler = new Handler();

	private TabHost tabHost;

	private ListView stockListView;
	private ListView sharesListView;

	private ProgressBar progressBar;
	private TextView timeView;
	private TextView portfolioNameView;

	private TextView dayChangeView;
	private TextView percentDayChangeView;
	private TextView gainLossView;
	private TextView percentGainLossView;
	private TextView originalCostView;
	private TextView currentValueView;
	private ImageView previousView;
	private ImageView nextView;
	private ImageView infoView;
	private LinearLayout dayChangelayout;
	private LinearLayout gainlayout;
	private LinearLayout mainlayout;
	private LinearLayout adLayout;
	private AdView ad;

	private int viewMode = VIEW_PORTFOLIO;

	/**
	 * Billing objects built by checkBilling on the background thread; cfHandler is created on the
	 * UI thread in checkAdsFree before that task starts.
	 */
	private BillingService mBillingService;
	private StockWatcherPurchaseObserver mStockWatcherPurchaseObserver;
	private Handler cfHandler;

	GoogleAnalyticsTracker tracker;

	/* Creates the menu items */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is rebuilt each time it is prepared; without clear the inflated items would
		// pile up on every opening. The tab in view picks which resource is used.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		if (viewMode == VIEW_PORTFOLIO)
		{
			inflater.inflate(R.menu.mainmenu, menu);
		}
		else
		{
			inflater.inflate(R.menu.mainmenushares, menu);
		}
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each item that opens another screen first removes the pending refresh. For screens
		// started for a result, onActivityResult posts it again; for the others, onResume does.
		// The about dialog leaves the refresh running.
		switch (item.getItemId()) 
		{
		case R.id.add:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent addStockIntent = new Intent(getApplicationContext(), AddStockActivity.class);
			startActivityForResult(addStockIntent, ADD_STOCK);
			break;
		case R.id.portfolios:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent portfolioIntent = new Intent(getApplicationContext(), PortfolioActivity.class);
			startActivityForResult(portfolioIntent, PORTFOLIO);
			break;
		case R.id.addshare:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent shareIntent = new Intent(getApplicationContext(), AddShareActivity.class);
			// The add-share screen gets the current portfolio's preference file name as "pref".
			shareIntent.putExtra("pref", portfolios.get(currentIndex));
			startActivityForResult(shareIntent, ADD_SHARE);
			break;
		case R.id.restore:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent restoreIntent = new Intent(getApplicationContext(), BackupActivity.class);
			startActivityForResult(restoreIntent, BACKUP_RESTORE);
			break;
		case R.id.refresh:
			mHandler.removeCallbacks(mUpdateTimeTask);
			// Removing then posting runs a load at once; the runnable then schedules its own next
			// run.
			mHandler.post(mUpdateTimeTask);
			break;
		case R.id.indices:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent indicesIntent = new Intent(getApplicationContext(), IndexMarketListActivity.class);
			startActivity(indicesIntent);
			break;
		case R.id.market:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent marketIntent = new Intent(getApplicationContext(), MarketListActivity.class);
			startActivity(marketIntent);
			break;
		case R.id.feedback:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent feedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.donate:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent donateIntent = new Intent(getApplicationContext(), DonateActivity.class);
			startActivity(donateIntent);
			break;
		case R.id.sw2:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent sw2Intent = new Intent(getApplicationContext(), Sw2PromoActivity.class);
			startActivity(sw2Intent);
			break;			
		case R.id.about:
			AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
			String about = getResources().getString(R.string.about);
			aboutBuilder.setMessage(about).setCancelable(true);
			AlertDialog aboutAlert = aboutBuilder.create();
			aboutAlert.show();
			break;
		case R.id.settings:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent settingsIntent = new Intent(getApplicationContext(), Preferences.class);
			startActivityForResult(settingsIntent, PREFERENCE);
			break;
		}
		return true;
	}

	/* Handles when a sub-activity is finished and the result is returned to main activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Every case ends by reposting mUpdateTimeTask, since the refresh was removed when the
		// sub-activity was launched; OK results repost it at once and cancels after one full
		// interval.
		switch (requestCode) 
		{
		case ADD_STOCK:
			if (resultCode == RESULT_OK) 
			{
				// Symbols match by exact, case-sensitive content. A symbol already in the list is
				// not added twice, but the refresh still restarts.
				String sym = data.getStringExtra("symbol");

				Boolean exist = false;
				for (StockSummary s : stocks)
				{
					if (sym.contentEquals(s.getSymbol()))
					{
						exist = true;
						break;
					}
				}

				if (!exist)
				{
					String typeResult = data.getStringExtra("type");
					String nameResult = data.getStringExtra("name");
					StockSummary ss = new StockSummary(sym, typeResult);
					ss.setName(nameResult);
					stocks.add(ss);
					adapter.notifyDataSetChanged();
					// The whole list is rewritten to the current portfolio's file, so the new
					// symbol keeps its position at the end.
					writeStockArrayListToPreference(currentIndex);
				}
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			else
			{
				mHandler.removeCallbacks(mUpdateTimeTask);
				// A cancelled add resumes the timer after a full interval instead of loading at
				// once; with a manual interval of 0 the delay is zero and a single load runs right
				// away.
				mHandler.postDelayed(mUpdateTimeTask, interval * 1000);
			}
			break;
		case PREFERENCE:
			// Settings may have changed the static server, interval and sort, so they are reread
			// before the summary toast and the restart.
			readDefaultPreference();
			String serverName = "";
			// Maps the region code to a display label; a code not listed leaves the label empty.
			if (server.contentEquals("download")) serverName = "United States (US)";
			else if (server.contentEquals("uk")) serverName = "United Kingdom (UK)";
			else if (server.contentEquals("de")) serverName = "Germany";
			else if (server.contentEquals("fr")) serverName = "France";
			else if (server.contentEquals("it")) serverName = "Italy";
			else if (server.contentEquals("es")) serverName = "Spain";
			else if (server.contentEquals("au")) serverName = "Australia";
			else if (server.contentEquals("nz")) serverName = "New Zealand";
			else if (server.contentEquals("sg")) serverName = "Singapore";
			else if (server.contentEquals("in")) serverName = "India";
			else if (server.contentEquals("ca")) serverName = "Canada";
			else if (server.contentEquals("mx")) serverName = "Mexico";
			else if (server.contentEquals("br")) serverName = "Brasil";
			else if (server.contentEquals("ar")) serverName = "Argentina";

			// Same mapping for the sort code, for the toast only.
			String sortName = "";
			if (sort.contentEquals(SORT_NONE)) sortName = "None";
			else if (sort.contentEquals(SORT_SYMBOL_ASC)) sortName = "Symbol Asc.";
			else if (sort.contentEquals(SORT_SYMBOL_DESC)) sortName = "Symbol Desc.";
			else if (sort.contentEquals(SORT_NAME_ASC)) sortName = "Name Asc.";
			else if (sort.contentEquals(SORT_NAME_DESC)) sortName = "Name Desc.";
			else if (sort.contentEquals(SORT_CHANGE_ASC)) sortName = "Change Asc.";
			else if (sort.contentEquals(SORT_CHANGE_DESC)) sortName = "Change Desc.";
			else if (sort.contentEquals(SORT_PERCENT_CHANGE_ASC)) sortName = "Percent Change Asc.";
			else if (sort.contentEquals(SORT_PERCENT_CHANGE_DESC)) sortName = "Percent Change Des.";

			// An interval of 0 is shown as manual because the runnable then never reschedules.
			if (interval > 0)
				Toast.makeText(this, "Server : " + serverName + "\nRefresh rate : " + interval + " seconds" + "\nAuto Sort by : " + sortName, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Server : " + serverName + "\nRefresh rate : manual" + "\nAuto Sort by : " + sortName, Toast.LENGTH_SHORT).show();

			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		case PORTFOLIO:
			// Whatever the result code, the metadata is reread and the screen goes back to the
			// first portfolio, both lists loaded from its files.
			readPortfolioMetadataFromPreference();
			readStockArrayListFromPreference(0);
			readStockSharesFromPreference(0);
			currentIndex = 0;
			adapter.notifyDataSetChanged();
			sharesAdapter.notifyDataSetChanged();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		case ADD_SHARE:			
			// The three amounts come back as text, and each is normalised before parsing.
			if (resultCode == RESULT_OK) 
			{
				String symbol = data.getStringExtra("symbol");
				String numOfShareString = data.getStringExtra("numberOfShare");
				String costPerShareString = data.getStringExtra("costPerShare");
				String feeString = data.getStringExtra("fee");

				// Comma decimals become dots and spaces are dropped, so for example "1 000,5"
				// becomes "1000.5", which Float.parseFloat accepts.
				if (numOfShareString.contains(","))
				{
					numOfShareString = numOfShareString.replace(",", ".");
				}
				if (costPerShareString.contains(","))
				{
					costPerShareString = costPerShareString.replace(",", ".");
				}
				if (feeString.contains(","))
				{
					feeString = feeString.replace(",", ".");
				}
				if (numOfShareString.contains(" "))
				{
					numOfShareString = numOfShareString.replace(" ", "");
				}
				if (costPerShareString.contains(" "))
				{
					costPerShareString = costPerShareString.replace(" ", "");
				}
				if (feeString.contains(" "))
				{
					feeString = feeString.replace(" ", "");
				}

				// If any of the three fails to parse, a toast is shown and no lot is added or
				// saved; the refresh restarts either way.
				try {
					float numberOfShare = Float.parseFloat(numOfShareString);
					float costPerShare = Float.parseFloat(costPerShareString);
					float fee = Float.parseFloat(feeString);

					StockShare sh = new StockShare(symbol);
					sh.setNumberOfShare(numberOfShare);
					sh.setCostPerShare(costPerShare);
					sh.setFee(fee);

					shares.add(sh);
					// Sorting before saving keeps the stored order the same as the ShareComparer
					// order shown in the list.
					Collections.sort(shares, new ShareComparer());
					sharesAdapter.notifyDataSetChanged();
					writeStockSharesToPreference(currentIndex);
				}
				catch(Exception e)
				{
					Toast.makeText(this, "Number format error. Can not add shares", Toast.LENGTH_SHORT).show();
				}

				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			else
			{
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, interval * 1000);
			}
			break;
		case EDIT_SHARE:
			if (resultCode == RESULT_OK) 
			{
				// -1 is the default for a missing position, and then only the timer resumes.
				int pos = data.getIntExtra("position",-1);
				if (pos != -1)
				{
					String numOfShareString = data.getStringExtra("numberOfShare");
					String costPerShareString = data.getStringExtra("costPerShare");
					String feeString = data.getStringExtra("fee");

					if (numOfShareString.contains(","))
					{
						numOfShareString = numOfShareString.replace(",", ".");
					}
					if (costPerShareString.contains(","))
					{
						costPerShareString = costPerShareString.replace(",", ".");
					}
					if (feeString.contains(","))
					{
						feeString = feeString.replace(",", ".");
					}
					if (numOfShareString.contains(" "))
					{
						numOfShareString = numOfShareString.replace(" ", "");
					}
					if (costPerShareString.contains(" "))
					{
						costPerShareString = costPerShareString.replace(" ", "");
					}
					if (feeString.contains(" "))
					{
						feeString = feeString.replace(" ", "");
					}

					try {
						float numberOfShare = Float.parseFloat(numOfShareString);
						float costPerShare = Float.parseFloat(costPerShareString);
						float fee = Float.parseFloat(feeString);

						// The lot at the returned position is changed in place. That position
						// indexes the shares list as it stood when the editor was opened.
						StockShare sh = shares.get(pos);
						sh.setNumberOfShare(numberOfShare);
						sh.setCostPerShare(costPerShare);
						sh.setFee(fee);

						sharesAdapter.notifyDataSetChanged();
						writeStockSharesToPreference(currentIndex);
					}
					catch(Exception e)
					{
						Toast.makeText(this, "Number format error. Can not edit shares", Toast.LENGTH_SHORT).show();
					}

					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
				}
				else
				{
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, interval * 1000);
				}
			}
			else
			{
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, interval * 1000);
			}
			break;
		case BACKUP_RESTORE:
			// A restore can replace the metadata and lists, so everything is reread and the
			// portfolio named by the restored lastIndex is shown.
			readPortfolioMetadataFromPreference();
			readStockArrayListFromPreference(lastIndex);
			readStockSharesFromPreference(lastIndex);
			currentIndex = lastIndex;
			adapter.notifyDataSetChanged();
			sharesAdapter.notifyDataSetChanged();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		}
	}

	/* This runs when the application is paused */
	protected void onPause() 
	{
		// Only the pending runnable is removed; a load already running still finishes and updates
		// the views.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onPause();
	}

	/* This runs when the application is resuming */
	protected void onResume() 
	{          
		super.onResume();
		// Removing before posting matters here because the runnable reschedules itself; posting
		// alone could leave two chains refreshing side by side.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);		
	}

	/**
	 * Picks the menu by which list was long-pressed. The stock list uses a second resource when
	 * automatic sorting is on. Any other view also gets that second resource.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v == stockListView)
		{
			if (sort.contentEquals(SORT_NONE))
				inflater.inflate(R.menu.contextmenu, menu);
			else
				inflater.inflate(R.menu.contextmenuauto, menu);
		}
		else if (v == sharesListView)
		{
			inflater.inflate(R.menu.sharescontextmenu, menu);
		}
		else
		{
			inflater.inflate(R.menu.contextmenuauto, menu);
		}
		menu.setHeaderTitle("Select an action");
		menu.setHeaderIcon(R.drawable.more);
	}

	/* Handles item selections */
	public boolean onContextItemSelected(MenuItem item) 
	{
		// position is the adapter row that was long-pressed, an index into stocks or shares
		// depending on the list. It is final so the dialog listeners below can use it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;
		boolean result = true;
		switch (item.getItemId()) 
		{
		case R.id.open:
			Intent detailsIntent = new Intent(getApplicationContext(), DetailsTabActivity.class);
			// The whole list goes along as three parallel arrays at matching indexes, together
			// with the chosen position.
			detailsIntent.putExtra("symbol", stocks.get(position).getSymbol());
			detailsIntent.putExtra("type", stocks.get(position).getType());
			detailsIntent.putExtra("name", stocks.get(position).getName());
			detailsIntent.putExtra("position", position);
			detailsIntent.putExtra("stockSymbols", getStockSymbols());
			detailsIntent.putExtra("stockTypes", getStockTypes());
			detailsIntent.putExtra("stockNames", getStockNames());
			detailsIntent.putExtra("selectedTab", "Details");
			startActivityForResult(detailsIntent, 0);
			break;
		case R.id.moveup:
			// The first row has nowhere to move up.
			if (position > 0)
			{
				// A load in progress would sort the list when it ends. It is cancelled before the
				// list is reordered, and a fresh load is started after the change is saved.
				if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					asyncTask.cancel(true);
				}
				// Swaps the row with the one above it, then saves the new order to the current
				// portfolio's file.
				StockSummary temp = stocks.get(position - 1);
				stocks.set(position - 1, stocks.get(position));
				stocks.set(position,temp);
				adapter.notifyDataSetChanged();
				writeStockArrayListToPreference(currentIndex);

				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			break;
		case R.id.movedown:
			// The last row has nowhere to move down.
			if (position < stocks.size() - 1)
			{
				if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					asyncTask.cancel(true);
				}
				// Swaps the row with the one below it.
				StockSummary temp = stocks.get(position + 1);
				stocks.set(position + 1, stocks.get(position));
				stocks.set(position,temp);
				adapter.notifyDataSetChanged();
				writeStockArrayListToPreference(currentIndex);

				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			break;
		case R.id.movetop:
			if (position > 0)
			{
				if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					asyncTask.cancel(true);
				}
				// Removing then inserting at index 0 shifts the rows above it down by one; for
				// example [A,B,C] with position 2 becomes [C,A,B].
				StockSummary temp = stocks.get(position);
				stocks.remove(position);
				stocks.add(0,temp);
				adapter.notifyDataSetChanged();
				writeStockArrayListToPreference(currentIndex);

				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			break;
		case R.id.movebottom:
			if (position < stocks.size() - 1)
			{
				if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					asyncTask.cancel(true);
				}
				// Moved to the end, so [A,B,C] with position 0 becomes [B,C,A].
				StockSummary temp = stocks.get(position);
				stocks.remove(position);
				stocks.add(temp);
				adapter.notifyDataSetChanged();
				writeStockArrayListToPreference(currentIndex);

				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
			}
			break;
		case R.id.delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Deleting a symbol also removes every lot with the same symbol from the shares list,
			// after a confirmation.
			builder.setMessage("Are you sure you want to delete '" + stocks.get(position).getSymbol() + "' and all shares associated with it?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					// Matching indexes are pushed in ascending order and popped highest first, so
					// each removal leaves the indexes still waiting valid. For example, matches at
					// 1 and 3 remove 3, then 1.
					Stack<Integer> deletedItems = new Stack<Integer>();
					for (int i = 0 ; i < shares.size() ; i++)
					{
						if (stocks.get(position).getSymbol().contentEquals(shares.get(i).getSymbol()))
						{
							deletedItems.push(i);
						}
					}
					while(!deletedItems.isEmpty())
					{
						// intValue() makes this call remove(int), by index; passing the Integer
						// itself would call remove(Object) and look for an equal element.
						shares.remove(deletedItems.pop().intValue());
					}
					sharesAdapter.notifyDataSetChanged();

					// The stock is removed only after the loop above, which reads
					// stocks.get(position) on every pass.
					stocks.remove(position);
					adapter.notifyDataSetChanged();

					// Both files are rewritten, since both lists changed.
					writeStockArrayListToPreference(currentIndex);
					writeStockSharesToPreference(currentIndex);
					if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
					{
						asyncTask.cancel(true);
					}
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.sh_edit:
			mHandler.removeCallbacks(mUpdateTimeTask);
			Intent shareIntent = new Intent(getApplicationContext(), EditShareActivity.class);
			// Current values go to the editor as strings; the EDIT_SHARE result writes the new
			// ones back at the same position.
			shareIntent.putExtra("symbol",shares.get(position).getSymbol());
			shareIntent.putExtra("position", position);
			shareIntent.putExtra("numberOfShare",String.valueOf(shares.get(position).getNumberOfShare()));
			shareIntent.putExtra("costPerShare",String.valueOf(shares.get(position).getCostPerShare()));
			shareIntent.putExtra("fee",String.valueOf(shares.get(position).getFee()));
			startActivityForResult(shareIntent, EDIT_SHARE);
			break;
		case R.id.sh_delete:
			AlertDialog.Builder builderSh = new AlertDialog.Builder(this);
			String decimal = "";
			String thousands = "";
			// The separators follow the region code. Each listed code sets both; charAt(0) below
			// needs non-empty strings, so server must be one of these codes.
			if (server.contentEquals("download"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("uk"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("de"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("fr"))
			{
				decimal = ",";
				thousands = " ";
			}
			else if (server.contentEquals("es"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("it"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("au"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("nz"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("sg"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("in"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("ca"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("mx"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("br"))
			{
				decimal = ".";
				thousands = ".";
			}
			else if (server.contentEquals("ar"))
			{
				decimal = ".";
				thousands = ".";
			}

			DecimalFormatSymbols dec = new DecimalFormatSymbols();
			dec.setDecimalSeparator(decimal.charAt(0));
			dec.setGroupingSeparator(thousands.charAt(0));
			// "#,##0.##" groups by thousands and keeps at most two decimals; with "de" separators,
			// 1234.567 prints as "1.234,57".
			NumberFormat frm = new DecimalFormat("#,##0.##", dec);


			builderSh.setMessage("Are you sure you want to delete '" + shares.get(position).getSymbol() + " : " + frm.format(shares.get(position).getNumberOfShare()) + " shares'" + " ?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					// Removes only the one lot at this row, then saves and restarts the load.
					shares.remove(position);
					sharesAdapter.notifyDataSetChanged();

					writeStockSharesToPreference(currentIndex);
					if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
					{
						asyncTask.cancel(true);
					}
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
			AlertDialog alertSh = builderSh.create();
			alertSh.show();
			break;
		default:
			// Items not handled here go to the default handling, and its result is returned.
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/* Check if shared_preference is set */
	private void checkSharedPreference()
	{
		//Watch list preference
		SharedPreferences pref = getSharedPreferences("StockList", MODE_PRIVATE);
		// The watch list is seeded only when "stock0" is missing. A list the user emptied is saved
		// with no keys at all, so it is seeded again on the next start.
		if (!pref.contains("stock0"))
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("stock0", "GOOG");
			edit.putString("stock1", "MSFT");
			edit.putString("stock2", "YHOO");
			edit.putString("stock3", "AAPL");

			// Keys follow the stockN, typeN, nameN pattern, dense from 0, which the read loops
			// expect.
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

		//Portfolio metadata
		SharedPreferences metadata = getSharedPreferences("Metadata", MODE_PRIVATE);
		// First run: three portfolios are created, backed by the files StockList, StockList1 and
		// StockList2, and lastIndex is set to 2.
		if (!metadata.contains("portfolio0"))
		{
			SharedPreferences.Editor edit = metadata.edit();

			edit.putString("portfolio0", "StockList");
			edit.putString("name0", "Watch List");
			edit.putString("portfolio1", "StockList1");
			edit.putString("name1", "Index");
			edit.putString("portfolio2", "StockList2");
			edit.putString("name2", "Currency");
			edit.putInt("lastIndex", 2);

			edit.commit();

			//Index preference
			SharedPreferences pref1 = getSharedPreferences("StockList1", MODE_PRIVATE);
			SharedPreferences.Editor edit1 = pref1.edit();
			edit1.putString("stock0", "^DJI");
			edit1.putString("stock1", "^IXIC");
			edit1.putString("stock2", "^GSPC");
			edit1.putString("stock3", "^NYA");
			edit1.putString("stock4", "^FTSE");
			edit1.putString("stock5", "^GDAXI");
			edit1.putString("stock6", "^FCHI");
			edit1.putString("stock7", "^N225");
			edit1.putString("stock8", "^HSI");
			edit1.putString("stock9", "^STI");
			edit1.putString("stock10", "^BSESN");
			edit1.putString("stock11", "^AORD");
			edit1.putString("stock12", "^NZ50");

			edit1.putString("type0", "Index");
			edit1.putString("type1", "Index");
			edit1.putString("type2", "Index");
			edit1.putString("type3", "Index");
			edit1.putString("type4", "Index");
			edit1.putString("type5", "Index");
			edit1.putString("type6", "Index");
			edit1.putString("type7", "Index");
			edit1.putString("type8", "Index");
			edit1.putString("type9", "Index");
			edit1.putString("type10", "Index");
			edit1.putString("type11", "Index");
			edit1.putString("type12", "Index");

			edit1.putString("name0", "Dow Jones Industrial Average");
			edit1.putString("name1", "Nasdaq Composite");
			edit1.putString("name2", "S&P 500 INDEX,RTH");
			edit1.putString("name3", "NYSE COMPOSITE INDEX (NEW METHO");
			edit1.putString("name4", "FTSE 100");
			edit1.putString("name5", "DAX");
			edit1.putString("name6", "CAC 40");
			edit1.putString("name7", "NIKKEI 225");
			edit1.putString("name8", "HANG SENG INDEX");
			edit1.putString("name9", "STRAITS TIMES INDEX");
			edit1.putString("name10", "BSE SENSEX");
			edit1.putString("name11", "ALL ORDINARIES");
			edit1.putString("name12", "NZX 50 INDEX GROSS");

			edit1.commit();


			//Currency preference
			SharedPreferences pref2 = getSharedPreferences("StockList2", MODE_PRIVATE);
			SharedPreferences.Editor edit2 = pref2.edit();
			edit2.putString("stock0", "EURUSD=X");
			edit2.putString("stock1", "GBPUSD=X");
			edit2.putString("stock2", "USDJPY=X");
			edit2.putString("stock3", "AUDUSD=X");
			edit2.putString("stock4", "USDSGD=X");

			edit2.putString("type0", "Currency");
			edit2.putString("type1", "Currency");
			edit2.putString("type2", "Currency");
			edit2.putString("type3", "Currency");
			edit2.putString("type4", "Currency");

			edit2.putString("name0", "EUR/USD");
			edit2.putString("name1", "GBP/USD");
			edit2.putString("name2", "USD/JPY");
			edit2.putString("name3", "AUD/USD");
			edit2.putString("name4", "USD/SGD");

			edit2.commit();
		}
		else if (metadata.getInt("lastIndex", 0) == 1)
		{
			SharedPreferences.Editor edit = metadata.edit();

			edit.putString("portfolio2", "StockList2");
			edit.putString("name2", "Currency");
			edit.putInt("lastIndex", 2);

			edit.commit();

			//Currency preference
			SharedPreferences pref2 = getSharedPreferences("StockList2", MODE_PRIVATE);
			SharedPreferences.Editor edit2 = pref2.edit();
			edit2.putString("stock0", "EURUSD=X");
			edit2.putString("stock1", "GBPUSD=X");
			edit2.putString("stock2", "USDJPY=X");
			edit2.putString("stock3", "AUDUSD=X");
			edit2.putString("stock4", "USDSGD=X");

			edit2.putString("type0", "Currency");
			edit2.putString("type1", "Currency");
			edit2.putString("type2", "Currency");
			edit2.putString("type3", "Currency");
			edit2.putString("type4", "Currency");

			edit2.putString("name0", "EUR/USD");
			edit2.putString("name1", "GBP/USD");
			edit2.putString("name2", "USD/JPY");
			edit2.putString("name3", "AUD/USD");
			edit2.putString("name4", "USD/SGD");

			edit2.commit();
		}
	}

	/**
	 * Reads portfolioN and nameN pairs from the metadata file until the first missing portfolio
	 * key, so a gap in the numbering ends the list. New list objects are made here because no
	 * adapter holds them.
	 */
	private void readPortfolioMetadataFromPreference()
	{
		SharedPreferences pref = getSharedPreferences("Metadata", MODE_PRIVATE);
		portfolios = new ArrayList<String>();
		portfoliosName = new ArrayList<String>();
		int i = 0;

		while(true)
		{			
			String portfolioKey = pref.getString("portfolio" + i, "");
			if (portfolioKey != "")
			{
				portfolios.add(portfolioKey);
				portfoliosName.add(pref.getString("name" + i, ""));
			}
			else
			{
				break;
			}
			i++;
		}
		// lastIndex defaults to 0 when the key is absent.
		lastIndex = pref.getInt("lastIndex", 0);
	}

	/**
	 * Moves to the next portfolio, wrapping around: with three portfolios, index 2 goes to 0. It
	 * reloads both lists in place, redraws, restarts the load and reports the view to the tracker.
	 */
	private void switchToNextPortfolio()
	{
		int indexCount = portfolios.size();

		if (currentIndex < indexCount-1)
		{
			currentIndex++;
		}
		else
		{
			currentIndex = 0;
		}

		readStockArrayListFromPreference(currentIndex);
		readStockSharesFromPreference(currentIndex);

		adapter.notifyDataSetChanged();
		sharesAdapter.notifyDataSetChanged();

		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		// Custom variables are set before the page view, so the view is recorded with the current
		// region, orientation and portfolio name.
		tracker.setCustomVar(5, "server", server,3);
		tracker.setCustomVar(3, "orientation", this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?"potrait":"landscape",3);
		tracker.setCustomVar(1, "portfolio", portfoliosName.get(currentIndex),3);
		tracker.trackPageView("/");
	}

	/**
	 * Mirror of switchToNextPortfolio: index 0 wraps to the last portfolio.
	 */
	private void switchToPreviousPortfolio()
	{
		int indexCount = portfolios.size();

		if (currentIndex == 0)
		{
			currentIndex = indexCount - 1;
		}
		else
		{
			currentIndex--;
		}

		readStockArrayListFromPreference(currentIndex);
		readStockSharesFromPreference(currentIndex);

		adapter.notifyDataSetChanged();
		sharesAdapter.notifyDataSetChanged();

		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		tracker.setCustomVar(5, "server", server,3);
		tracker.setCustomVar(3, "orientation", this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?"potrait":"landscape",3);
		tracker.setCustomVar(1, "portfolio", portfoliosName.get(currentIndex),3);
		tracker.trackPageView("/");
	}

	/* Read stock data from stock_preference */
	private void readStockArrayListFromPreference(int portfolioIndex)
	{
		// The portfolio's file is named by its entry in portfolios. The list is cleared rather
		// than replaced so the adapter's reference stays valid.
		SharedPreferences pref = getSharedPreferences(portfolios.get(portfolioIndex), MODE_PRIVATE);
		if (stocks == null)
			stocks = new ArrayList<StockSummary>();
		else
			stocks.clear();

		int i = 0;

		while(true)
		{
			// Reading stops at the first index with no stockN key; a missing type or name reads as
			// an empty string.
			String symbol = pref.getString("stock" + i, "");

			if (symbol != "")
			{
				StockSummary stock = new StockSummary(symbol, pref.getString("type" + i, ""));
				stock.setName(pref.getString("name" + i, ""));
				stocks.add(stock);
			}
			else
			{
				break;
			}
			i++;
		}

		// Sets the header to the name at the same index as the file just read.
		portfolioNameView.setText(portfoliosName.get(portfolioIndex));
	}

	/* Read shares data from shares_preference */
	private void readStockSharesFromPreference(int portfolioIndex)
	{
		// A portfolio's lots live in a second file named "shares." followed by the portfolio's
		// file name.
		SharedPreferences pref = getSharedPreferences("shares." + portfolios.get(portfolioIndex), MODE_PRIVATE);
		if (shares == null)
			shares = new ArrayList<StockShare>();
		else
			shares.clear();

		int i = 0;

		while(true)
		{
			String symbol = pref.getString("stock" + i, "");

			if (symbol != "")
			{
				StockShare share = new StockShare(symbol);
				// Missing amounts read as 0.
				share.setNumberOfShare(pref.getFloat("numberOfShare" + i, 0));
				share.setCostPerShare(pref.getFloat("costPerShare" + i, 0));
				share.setFee(pref.getFloat("fee" + i, 0));

				shares.add(share);
			}
			else
			{
				break;
			}
			i++;
		}

		// Freshly read lots have no prices yet, so the totals are zeroed until updateShares runs
		// after the next load.
		clearSharesSummary();

		portfolioNameView.setText(portfoliosName.get(portfolioIndex));
	}


	/**
	 * Resets the six summary fields to zero and both summary backgrounds to the neutral drawable.
	 */
	private void clearSharesSummary()
	{
		dayChangeView.setText("0");
		percentDayChangeView.setText(" (0%)");
		gainLossView.setText("0");
		percentGainLossView.setText(" (0%)");
		originalCostView.setText("0");
		currentValueView.setText("0");
		dayChangelayout.setBackgroundResource(R.drawable.blackradius);
		gainlayout.setBackgroundResource(R.drawable.blackradius);
	}

	/* Reads preference */
	private void readDefaultPreference()
	{
		// refreshRate is stored as text; a value that is not an integer makes parseInt throw. The
		// defaults are the "download" region, 20 seconds and no automatic sort.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		server = prefs.getString("server", "download");
		interval = Integer.parseInt(prefs.getString("refreshRate", "20"));
		sort = prefs.getString("automaticSorting", "");
	}

	/* Saves stock data to stock_preference */
	private void writeStockArrayListToPreference(int portfolioIndex)
	{
		SharedPreferences pref = getSharedPreferences(portfolios.get(portfolioIndex), MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Clearing first drops keys past the new size. Without it, shrinking from five stocks to
		// four would leave stock4 in the file, and it would be read back next time.
		edit.clear();

		int size = stocks.size();

		// The list is written at indexes 0 to size-1 with no gaps, matching the stop rule of the
		// read loop.
		for ( int i = 0; i < size; i++ )
		{
			edit.putString("stock" + i, stocks.get(i).getSymbol());
			edit.putString("type" + i, stocks.get(i).getType());
			edit.putString("name" + i, stocks.get(i).getName());
		}
		edit.commit();
	}

	/* Saves shares data to shares_preference */
	private void writeStockSharesToPreference(int portfolioIndex)
	{
		SharedPreferences pref = getSharedPreferences("shares." + portfolios.get(portfolioIndex), MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// The same clear-then-rewrite as for stocks, so removed lots do not come back.
		edit.clear();

		int size = shares.size();

		for ( int i = 0; i < size; i++ )
		{
			edit.putString("stock" + i, shares.get(i).getSymbol());
			edit.putFloat("numberOfShare" + i, shares.get(i).getNumberOfShare());
			edit.putFloat("costPerShare" + i, shares.get(i).getCostPerShare());
			edit.putFloat("fee" + i, shares.get(i).getFee());
		}
		edit.commit();
	}

	/* Called when application is created */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Views are looked up before the preference reads below, which set the header and summary
		// fields. The adapters are created after the reads, so they get the filled lists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("Portfolio");   
		TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("Shares");

		firstTabSpec.setIndicator(new TabIndicator(this, "Portfolio")).setContent(R.id.tab1);
		secondTabSpec.setIndicator(new TabIndicator(this, "Shares")).setContent(R.id.tab2);

		tabHost.addTab(firstTabSpec);
		tabHost.addTab(secondTabSpec);

		// The tab id decides which options menu onPrepareOptionsMenu inflates.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId) 
			{
				if (tabId == "Portfolio")
					viewMode = VIEW_PORTFOLIO;
				else
					viewMode = VIEW_SHARES;
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_small);
		timeView = (TextView) findViewById(R.id.datetime);
		portfolioNameView = (TextView) findViewById(R.id.portfolioName);

		dayChangeView = (TextView) findViewById(R.id.daychange);
		percentDayChangeView = (TextView) findViewById(R.id.percentdaychange);
		gainLossView = (TextView) findViewById(R.id.gainloss);
		percentGainLossView = (TextView) findViewById(R.id.percentgainloss);
		originalCostView = (TextView) findViewById(R.id.originalcost);
		currentValueView = (TextView) findViewById(R.id.currentvalue);
		dayChangelayout = (LinearLayout) findViewById(R.id.ly_daychange);
		gainlayout =  (LinearLayout) findViewById(R.id.ly_gainloss);

		previousView = (ImageView) findViewById(R.id.imagePrev);
		nextView = (ImageView) findViewById(R.id.imageNext);
		infoView = (ImageView) findViewById(R.id.info);

		// The arrow images page through the portfolios, and the info image opens the promotion
		// screen.
		previousView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switchToPreviousPortfolio();				
			}
		});

		nextView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switchToNextPortfolio();				
			}
		});

		infoView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent sw2Intent = new Intent(getApplicationContext(), Sw2PromoActivity.class);
				startActivity(sw2Intent);				
			}
		});


		//Create share preference if it's not existed yet
		checkSharedPreference();

		//Read metadata from preference		
		readPortfolioMetadataFromPreference();

		//Read stock data from preference
		readStockArrayListFromPreference(0);
		// This uses the summary views found above through clearSharesSummary, so those views must
		// be looked up before this call.
		readStockSharesFromPreference(0);

		//Read default settings
		readDefaultPreference();

		// The adapter keeps the stocks reference itself, so later in-place changes show after
		// notifyDataSetChanged.
		adapter = new StockAdapter(this);
		adapter.setStocks(stocks);
		stockListView = (ListView) findViewById(R.id.ListView01);
		stockListView.setAdapter(adapter);
		registerForContextMenu(stockListView);

		// A tap opens the details screen for the row, with the same symbol, name and parallel
		// arrays as the context menu's open item.
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Intent detailsIntent = new Intent(getApplicationContext(), DetailsTabActivity.class);
				detailsIntent.putExtra("symbol", stocks.get(position).getSymbol());
				detailsIntent.putExtra("name", stocks.get(position).getName());
				detailsIntent.putExtra("position", position);
				detailsIntent.putExtra("stockSymbols", getStockSymbols());
				detailsIntent.putExtra("stockTypes", getStockTypes());
				detailsIntent.putExtra("stockNames", getStockNames());
				detailsIntent.putExtra("selectedTab", "Details");
				startActivityForResult(detailsIntent, 0);
			}
		});

		// The shares list is wired the same way and also gets a context menu for editing and
		// deleting lots.
		sharesAdapter = new SharesAdapter(this);
		sharesAdapter.setShares(shares);
		sharesListView = (ListView) findViewById(R.id.ListView2);
		sharesListView.setAdapter(sharesAdapter);
		registerForContextMenu(sharesListView);

		adLayout = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);

		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		// Swipe handling for the main layout; it returns true for every event, so the layout
		// consumes the whole gesture.
		mainlayout.setOnTouchListener(new View.OnTouchListener() 
		{
			private float mX;

			private Boolean slideable = true;

			public boolean onTouch(View v, MotionEvent event) 
			{                
				int action = event.getAction();
				float x = event.getX();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mX = x;
					slideable = true;
					break;
				case MotionEvent.ACTION_UP:                             
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_MOVE:
					// dx is the move since the previous event as a share of the view width,
					// because mX is updated on every move. On a 480-pixel-wide view, one step of
					// more than 48 pixels switches portfolio: right goes to next, left to
					// previous.
					float dx = (x - mX)/v.getWidth();
					// slideable is reset only on ACTION_DOWN, so one gesture switches at most
					// once.
					if (slideable)
					{
						if (dx > 0.1)
						{
							switchToNextPortfolio();
							slideable = false;
						}
						else if (dx < -0.1)
						{
							switchToPreviousPortfolio();
							slideable = false;
						}
					}
					mX = x;
					break;
				}
				return true;
			}
		});		

		// Starts the first load and the periodic chain; onResume, which follows, removes and posts
		// again.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		showFirstNotification();

		checkAdsFree();

		// Get a GoogleAnalyticsTracker instance:
		tracker = GoogleAnalyticsTracker.getInstance();

		// Start the tracker, sending batched requests every 30 seconds
		tracker.start("UA-XXXXXXXX-X", 30, this);

		// Custom variables sent with the first page view: region, app version, orientation and the
		// first portfolio's name.
		tracker.setCustomVar(5, "server", server,3);
		tracker.setCustomVar(2, "version", this.getResources().getString(R.string.app_version),3);
		tracker.setCustomVar(3, "orientation", this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?"potrait":"landscape",3);
		tracker.setCustomVar(1, "portfolio", portfoliosName.get(currentIndex),3);
		tracker.trackPageView("/");
	}

	/**
	 * Opens the promotion screen once for each app version. The flag key contains the version
	 * string, so a new version shows it again.
	 */
	private void showFirstNotification()
	{
		SharedPreferences pref = getSharedPreferences("FirstNotification", MODE_PRIVATE);
		Boolean notified = pref.getBoolean("notification_" + getResources().getString(R.string.app_version), false);

		if (!notified)
		{
			Intent sw2Intent = new Intent(getApplicationContext(), Sw2PromoActivity.class);
			startActivity(sw2Intent);

			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("notification_" + getResources().getString(R.string.app_version), true);
			edit.commit();
		}
	}

	//Update shares
	private void updateShares()
	{
		// Lots are re-sorted, then each is priced from the first stock whose symbol matches. Lots
		// with no matching stock keep their old values and stay out of the totals.
		Collections.sort(shares, new ShareComparer());
		double totalOriginalCost = 0;
		double totalDayGain = 0;
		double totalMarketValue = 0;
		double totalPrevDayValue = 0;

		for (StockShare sh : shares)
		{
			StockSummary matchedStock = null;
			for (StockSummary st : stocks)
			{
				if (st.getSymbol().contentEquals(sh.getSymbol()))
				{
					matchedStock = st;
					break;
				}
			}

			if (matchedStock != null)
			{
				sh.setLastTrade(matchedStock.getLastTradeDouble());
				sh.setChange(matchedStock.getChangeDouble());
				sh.setPercentChange(matchedStock.getPercentChangeDouble());
				sh.calculateGainLoss();
				totalOriginalCost += sh.getOriginalCost();
				totalDayGain += sh.getDayGainLoss();
				totalMarketValue += sh.getCurrentMarketValue();
				// The value at the previous close is the current value minus today's change. For
				// example, value 1100 and day gain 100 give 1000, so the day's percent is 10.
				totalPrevDayValue += sh.getCurrentMarketValue() - sh.getDayGainLoss();
			}
		}
		sharesAdapter.notifyDataSetChanged();

		// Overall gain against cost; for example, value 1100 on cost 800 gives 300, which is 37.5
		// percent. Both percentages stay 0 when the divisor is 0.
		double totalGain = totalMarketValue - totalOriginalCost;
		double percentDayGain = 0;
		if (totalPrevDayValue != 0) 
			percentDayGain = 100 * totalDayGain / totalPrevDayValue;
		double percentTotalGain = 0;
		if (totalOriginalCost != 0) 
			percentTotalGain = 100 * totalGain  / totalOriginalCost;

		// Separators for the totals, chosen by region code as in the other number displays.
		String decimal = "";
		String thousands = "";
		if (server.contentEquals("download"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("uk"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("de"))
		{
			decimal = ",";
			thousands = ".";
		}
		else if (server.contentEquals("fr"))
		{
			decimal = ",";
			thousands = " ";
		}
		else if (server.contentEquals("es"))
		{
			decimal = ",";
			thousands = ".";
		}
		else if (server.contentEquals("it"))
		{
			decimal = ",";
			thousands = ".";
		}
		else if (server.contentEquals("au"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("nz"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("sg"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("in"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("ca"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("mx"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("br"))
		{
			decimal = ".";
			thousands = ",";
		}
		else if (server.contentEquals("ar"))
		{
			decimal = ".";
			thousands = ",";
		}

		DecimalFormatSymbols dec = new DecimalFormatSymbols();
		dec.setDecimalSeparator(decimal.charAt(0));
		dec.setGroupingSeparator(thousands.charAt(0));
		NumberFormat frm = new DecimalFormat("#,##0.##", dec);


		dayChangeView.setText(frm.format(totalDayGain));
		percentDayChangeView.setText(" (" + frm.format(percentDayGain) + "%)");		
		gainLossView.setText(frm.format(totalGain));
		percentGainLossView.setText(" (" + frm.format(percentTotalGain) + "%)");
		originalCostView.setText(frm.format(totalOriginalCost));
		currentValueView.setText(frm.format(totalMarketValue));

		// Totals longer than ten characters once formatted get a smaller font.
		if (frm.format(totalDayGain).trim().length() > 10)
		{
			dayChangeView.setTextSize(12);
		}
		else
		{
			dayChangeView.setTextSize(14);
		}

		if (frm.format(totalGain).trim().length() > 10)
		{
			gainLossView.setTextSize(12);
		}
		else
		{
			gainLossView.setTextSize(14);
		}

		// The background turns green for a rise, red for a fall and neutral for exactly zero.
		if (totalDayGain > 0) {
			dayChangelayout.setBackgroundResource(R.drawable.greenradius);
		}
		else if (totalDayGain < 0) {
			dayChangelayout.setBackgroundResource(R.drawable.redradius);
		}
		else {
			dayChangelayout.setBackgroundResource(R.drawable.blackradius);
		}
		if (totalGain > 0) {
			gainlayout.setBackgroundResource(R.drawable.greenradius);
		}
		else if (totalGain < 0) {
			gainlayout.setBackgroundResource(R.drawable.redradius);
		}
		else {
			gainlayout.setBackgroundResource(R.drawable.blackradius);
		}


	}

	/* Loads the stock values in the background and refreshes the UI when done */
	private class LoadStockSummaryTask extends AsyncTask<Void, Void, MyResult> 
	{      
		// A copy taken on the UI thread when the task is made: the background load walks this
		// copy, while the UI keeps editing, sorting and switching the list itself.
		private ArrayList<StockSummary> loading = new ArrayList<StockSummary>(stocks);

		/**
		 * Runs on the UI thread before the background work and shows the small progress spinner.
		 */
		@Override
		protected void onPreExecute() 
		{
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyResult result) 
		{
			// Called only for a task that was not cancelled; a cancelled load leaves sorting,
			// totals and the spinner to the next load that completes. A failed load still stamps
			// the time and redraws.
			if (result.exception != null && !result.success)
			{
				Toast.makeText(StockWatcherActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			}
			Date now = new Date();
			SimpleDateFormat formatter;
			// The US and Canada regions get a 12-hour clock with AM/PM; every other code gets a
			// 24-hour clock.
			if ((server.contentEquals("download")) || (server.contentEquals("ca")))
				formatter = new SimpleDateFormat("dd MMM yyyy | hh:mm:ss a");
			else
				formatter = new SimpleDateFormat("dd MMM yyyy | HH:mm:ss");
			timeView.setText(formatter.format(now));
			// Sorted here, on the UI thread, right before the list view is told of the change.
			performSorting();
			adapter.notifyDataSetChanged();

			updateShares();
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected MyResult doInBackground(Void... params) 
		{
			// Any exception from the load is caught into the result, so onPostExecute always gets
			// a result and the task never ends with an error.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;

			try
			{
				loadStock(loading);
			}
			catch (Exception e)
			{
				result.exception = e;
				result.success = false;
			}
			return result;
		}
	}

	/* Represents the result of the asynchronous task that loads all stocks from network */
	private class MyResult 
	{
		/**
		 * exception holds what the load threw; success is false exactly when it threw.
		 */
		public Exception exception;
		public Boolean success;
	}

	/* Loads the stock values; onPostExecute applies the automatic sorting */
	private void loadStock(ArrayList<StockSummary> stocks) throws Exception
	{
		// The exception is rethrown unchanged to doInBackground, which stores it in the result.
		try
		{
			// This runs on the background thread, on the task's copy of the list. The quotes land
			// in the same stock objects that the list shows.
			StockSummaryLoader.batchLoadYql(stocks, server);
		}
		catch (Exception e)
		{

			throw e;
		}
	}

	/**
	 * Sorts the list in place by the current sort code. The empty code, or any code not listed,
	 * leaves the order as it is. The sorted order is not saved, so the file keeps the manual
	 * order.
	 */
	private void performSorting()
	{
		if (sort.contentEquals(SORT_SYMBOL_ASC))
		{
			Collections.sort(stocks, new SymbolAscComparer());
		}
		else if (sort.contentEquals(SORT_SYMBOL_DESC))
		{
			Collections.sort(stocks, new SymbolDescComparer());
		}
		else if (sort.contentEquals(SORT_NAME_ASC))
		{
			Collections.sort(stocks, new NameAscComparer());
		}
		else if (sort.contentEquals(SORT_NAME_DESC))
		{
			Collections.sort(stocks, new NameDescComparer());
		}
		else if (sort.contentEquals(SORT_CHANGE_ASC))
		{
			Collections.sort(stocks, new ChangeAscComparer());
		}
		else if (sort.contentEquals(SORT_CHANGE_DESC))
		{
			Collections.sort(stocks, new ChangeDescComparer());
		}
		else if (sort.contentEquals(SORT_PERCENT_CHANGE_ASC))
		{
			Collections.sort(stocks, new PercentChangeAscComparer());
		}
		else if (sort.contentEquals(SORT_PERCENT_CHANGE_DESC))
		{
			Collections.sort(stocks, new PercentChangeDescComparer());
		}
	}


	/**
	 * These three builders return arrays with the same length and index order as stocks, so the
	 * details screen can match symbol, type and name by position.
	 */
	private String[] getStockSymbols()
	{
		String[] result = new String[stocks.size()];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = stocks.get(i).getSymbol();
		}		
		return result;
	}

	private String[] getStockTypes()
	{
		String[] result = new String[stocks.size()];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = stocks.get(i).getType();
		}		
		return result;
	}

	private String[] getStockNames()
	{
		String[] result = new String[stocks.size()];
		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = stocks.get(i).getName();
		}		
		return result;
	}

	/* BaseAdapter implementation for custom listview */
	private static class StockAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<StockSummary> stocks;

		/**
		 * The inflater keeps the context; getView also uses it to look up colours.
		 */
		public StockAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the caller's list itself, not a copy, so edits to it show after
		 * notifyDataSetChanged.
		 */
		public void setStocks(ArrayList<StockSummary> stocks)
		{
			this.stocks = stocks;
		}

		public int getCount() 
		{
			return stocks.size();
		}


		/**
		 * Returns the position, not the stock.
		 */
		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			// A recycled row already carries its view holder as its tag; a new row is inflated and
			// gets one, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem, null);

				holder = new ViewHolder();
				holder.symbol = (TextView) convertView.findViewById(R.id.StockSymbol);
				holder.name = (TextView) convertView.findViewById(R.id.StockName);
				holder.value = (TextView) convertView.findViewById(R.id.StockValue);
				holder.change = (TextView) convertView.findViewById(R.id.StockChange);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.update = (TextView) convertView.findViewById(R.id.lastUpdate);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.symbol.setText(stocks.get(position).getSymbol());
			String name = stocks.get(position).getName();

			// The name is read as HTML and cut to 25 characters plus ".."; for example, a
			// 30-character name shows its first 25.
			if ((name != null) && (name != "") )
			{
				SpannableString spannabletext = new SpannableString(Html.fromHtml(name));
				String st;
				if (spannabletext.length()>25)
					st = (SpannableString)spannabletext.subSequence(0, 25) + "..";
				else
					st = spannabletext.toString();
				holder.name.setText(st);
			}
			else
			{
				holder.name.setText("");
			}

			String lastTrade = stocks.get(position).getLastTrade();

			if ((lastTrade != null) && (lastTrade != "") )
			{
				holder.value.setText(lastTrade);
			}
			else
			{
				holder.value.setText("");
			}	

			String lastUpdate = stocks.get(position).getLastTradeDateOrTime();

			if ((lastUpdate != null) && (lastUpdate != "") )
			{
				holder.update.setText(lastUpdate);
			}
			else
			{
				holder.update.setText("");
			}

			String change = stocks.get(position).getChange();

			if ((change != null) && (change != "") )
			{
				// The change and percent strings are shown as they came from the quote, for
				// example "+1.20 (+0.5%)".
				holder.change.setText(stocks.get(position).getChange() + " (" + stocks.get(position).getPercentChange() + ")");
			}
			else
			{
				holder.change.setText("");
			}

			// The colour follows the sign of the change string, with a comma read as a decimal
			// point. A NaN numeric change, an empty string or a string that does not parse gives
			// neutral text and no arrow image.
			double ch = stocks.get(position).getChangeDouble();
			if ((!Double.isNaN(ch)) && (change != null) && (change != "") )
			{
				if (change.contains(","))
				{
					change = change.replace(",", ".");
				}
				try
				{
					double parsedChange = Double.parseDouble(change);

					if (parsedChange > 0)
					{
						holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
						holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
						holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
						holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
						holder.image.setImageResource(R.drawable.up);
					}
					else if (parsedChange < 0)
					{
						holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
						holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
						holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
						holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
						holder.image.setImageResource(R.drawable.down);
					}
					else
					{
						holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
						holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
						holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
						holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
						holder.image.setImageResource(R.drawable.zero);
					}
				}
				catch(Exception e)
				{
					holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
					holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
					holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
					holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
					holder.image.setImageBitmap(null);
				}
			}
			else
			{
				holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.image.setImageBitmap(null);
			}
			return convertView;
		}

		/**
		 * Row views found once in getView and kept on the row as its tag.
		 */
		static class ViewHolder 
		{
			TextView symbol;
			TextView name;
			TextView value;
			TextView change;
			ImageView image;
			TextView update;
		}
	}

	/* BaseAdapter implementation for custom listview for shares */
	private static class SharesAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<StockShare> shares;

		/**
		 * Same construction as StockAdapter, for the share lot rows.
		 */
		public SharesAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the caller's shares list by reference, as setStocks does for stocks.
		 */
		public void setShares(ArrayList<StockShare> shares)
		{
			this.shares = shares;
		}

		public int getCount() 
		{
			return shares.size();
		}


		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitemshare, null);

				holder = new ViewHolder();
				holder.symbol = (TextView) convertView.findViewById(R.id.ls_symbol);
				holder.numberOfShare = (TextView) convertView.findViewById(R.id.ls_numOfShare);
				holder.costPerShare = (TextView) convertView.findViewById(R.id.ls_costPerShare);
				holder.fee = (TextView) convertView.findViewById(R.id.ls_fee);
				holder.originalCost = (TextView) convertView.findViewById(R.id.ls_originalCost);
				holder.dayGainLoss = (TextView) convertView.findViewById(R.id.ls_dayGain);
				holder.percentDayGainLoss = (TextView) convertView.findViewById(R.id.ls_percentDayGain);
				holder.totalGainLoss = (TextView) convertView.findViewById(R.id.ls_totalGain);
				holder.percentTotalGainLoss = (TextView) convertView.findViewById(R.id.ls_percentTotalGain);
				holder.currentMarketValue = (TextView) convertView.findViewById(R.id.ls_marketValue);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The separators are worked out again for every row, from the same region code the
			// other number displays use.
			String decimal = "";
			String thousands = "";
			if (server.contentEquals("download"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("uk"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("de"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("fr"))
			{
				decimal = ",";
				thousands = " ";
			}
			else if (server.contentEquals("es"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("it"))
			{
				decimal = ",";
				thousands = ".";
			}
			else if (server.contentEquals("au"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("nz"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("sg"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("in"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("ca"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("mx"))
			{
				decimal = ".";
				thousands = ",";
			}
			else if (server.contentEquals("br"))
			{
				decimal = ".";
				thousands = ".";
			}
			else if (server.contentEquals("ar"))
			{
				decimal = ".";
				thousands = ".";
			}

			DecimalFormatSymbols dec = new DecimalFormatSymbols();
			dec.setDecimalSeparator(decimal.charAt(0));
			dec.setGroupingSeparator(thousands.charAt(0));
			NumberFormat formatter = new DecimalFormat("#,##0.##", dec);

			holder.symbol.setText(shares.get(position).getSymbol());
			// Short prefixes label the amounts: s shares, c cost per share, f fee, o original
			// cost, m market value.
			holder.numberOfShare.setText("s: " + formatter.format(shares.get(position).getNumberOfShare()).trim());
			holder.costPerShare.setText("c: " + formatter.format(shares.get(position).getCostPerShare()).trim());
			holder.fee.setText("f: " + formatter.format(shares.get(position).getFee()).trim());
			holder.originalCost.setText("o: " + formatter.format(shares.get(position).getOriginalCost()).trim());
			holder.dayGainLoss.setText(formatter.format(shares.get(position).getDayGainLoss()).trim());
			holder.percentDayGainLoss.setText("(" + formatter.format(shares.get(position).getPercentDayGainLoss()).trim() + "%)");
			holder.totalGainLoss.setText(formatter.format(shares.get(position).getTotalGainLoss()).trim());
			holder.percentTotalGainLoss.setText("(" + formatter.format(shares.get(position).getPercentTotalGainLoss()).trim() + "%)");
			holder.currentMarketValue.setText("m: " + formatter.format(shares.get(position).getCurrentMarketValue()).trim());

			// Symbols longer than seven characters get a smaller font.
			if (shares.get(position).getSymbol().length() > 7)
			{
				holder.symbol.setTextSize(11);
			}
			else
			{
				holder.symbol.setTextSize(13);
			}

			// Any of these four amounts longer than seven characters once formatted gets a smaller
			// font, and the others go back to the normal size.
			if (formatter.format(shares.get(position).getDayGainLoss()).trim().length() > 7)
			{
				holder.dayGainLoss.setTextSize(10);
			}
			else
			{
				holder.dayGainLoss.setTextSize(12);
			}

			if (formatter.format(shares.get(position).getTotalGainLoss()).trim().length() > 7)
			{
				holder.totalGainLoss.setTextSize(10);
			}
			else
			{
				holder.totalGainLoss.setTextSize(12);
			}

			if (formatter.format(shares.get(position).getCurrentMarketValue()).trim().length() > 7)
			{
				holder.currentMarketValue.setTextSize(10);
			}
			else
			{
				holder.currentMarketValue.setTextSize(12);
			}

			if (formatter.format(shares.get(position).getOriginalCost()).trim().length() > 7)
			{
				holder.originalCost.setTextSize(10);
			}
			else
			{
				holder.originalCost.setTextSize(12);
			}

			// The day and total figures and their percentages are coloured by the sign of the
			// amount: dark green, red, or neutral for zero.
			if (shares.get(position).getDayGainLoss() > 0)
			{
				holder.dayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.darkgreen));
				holder.percentDayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.darkgreen));
			}
			else if (shares.get(position).getDayGainLoss() < 0)
			{
				holder.dayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.red));
				holder.percentDayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.red));
			}
			else
			{
				holder.dayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.percentDayGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
			}

			if (shares.get(position).getTotalGainLoss() > 0)
			{
				holder.totalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.darkgreen));
				holder.percentTotalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.darkgreen));
			}
			else if (shares.get(position).getTotalGainLoss() < 0)
			{
				holder.totalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.red));
				holder.percentTotalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.red));
			}
			else
			{
				holder.totalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
				holder.percentTotalGainLoss.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
			}
			return convertView;
		}

		/**
		 * Row views for a share lot, found once and kept as the row's tag.
		 */
		static class ViewHolder 
		{
			TextView symbol;
			TextView numberOfShare;
			TextView costPerShare;
			TextView fee;
			TextView originalCost;
			TextView dayGainLoss;
			TextView percentDayGainLoss;
			TextView totalGainLoss;
			TextView percentTotalGainLoss;
			TextView currentMarketValue;
		}
	}

	/**
	 * The symbol and name comparers use String.compareTo, which is case-sensitive and places
	 * uppercase letters before lowercase.
	 */
	private class SymbolAscComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			return stock1.getSymbol().compareTo(stock2.getSymbol());
		}
	}

	private class SymbolDescComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			return stock2.getSymbol().compareTo(stock1.getSymbol());
		}
	}

	private class NameAscComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			return stock1.getName().compareTo(stock2.getName());
		}
	}

	private class NameDescComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			return stock2.getName().compareTo(stock1.getName());
		}
	}

	private class ChangeAscComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			// Ties on change fall back to symbol order. A NaN change is neither smaller nor larger
			// than any value, so it is also ordered by symbol.
			return (stock1.getChangeDouble() < stock2.getChangeDouble()) ? -1 : (stock1.getChangeDouble() > stock2.getChangeDouble()) ? 1 : ((stock1.getSymbol().compareTo(stock2.getSymbol())));
		}
	}

	private class ChangeDescComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			// Same as the ascending version with the change test reversed; ties are still broken
			// by symbol, ascending.
			return (stock1.getChangeDouble() < stock2.getChangeDouble()) ? 1 : (stock1.getChangeDouble() > stock2.getChangeDouble()) ? -1 : ((stock1.getSymbol().compareTo(stock2.getSymbol())));
		}
	}

	private class PercentChangeAscComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			// Same pattern on percent change, with ties broken by symbol.
			return (stock1.getPercentChangeDouble() < stock2.getPercentChangeDouble()) ? -1 : (stock1.getPercentChangeDouble() > stock2.getPercentChangeDouble()) ? 1 : ((stock1.getSymbol().compareTo(stock2.getSymbol())));
		}
	}

	private class PercentChangeDescComparer implements Comparator<StockSummary>
	{
		@Override
		public int compare(StockSummary stock1, StockSummary stock2) 
		{
			return (stock1.getPercentChangeDouble() < stock2.getPercentChangeDouble()) ? 1 : (stock1.getPercentChangeDouble() > stock2.getPercentChangeDouble()) ? -1 : ((stock1.getSymbol().compareTo(stock2.getSymbol())));
		}
	}

	private class ShareComparer implements Comparator<StockShare>
	{
		@Override
		public int compare(StockShare share1, StockShare share2) 
		{
			// Order is symbol ascending, then larger share count first, then higher cost, then
			// higher fee, then hashCode. Values are compared, not subtracted, so 10.5 shares come
			// before 10.2 and no difference can overflow.
			int result = share1.getSymbol().compareTo(share2.getSymbol());
			if (result == 0)
				result = Float.compare(share2.getNumberOfShare(), share1.getNumberOfShare());
			if (result == 0)
				result = Float.compare(share2.getCostPerShare(), share1.getCostPerShare());
			if (result == 0)
				result = Float.compare(share2.getFee(), share1.getFee());
			if (result == 0)
				result = Integer.compare(share2.hashCode(), share1.hashCode());
			return result;
		}
	}

	/**
	 * Reads two values from its own preference file. While "enbl" still holds its default, a
	 * background billing check is started. "arcs" is compared against two fixed values; any other
	 * value is overwritten with the second one, and only the first value hides the ads.
	 */
	private void checkAdsFree()
	{
		SharedPreferences pref = getSharedPreferences("wetzr1212", 0);
		String key = pref.getString("arcs", "oraono");
		String enabled = pref.getString("enbl", "nonono");
		if (enabled.contentEquals("nonono"))
		{
			// The handler is made here on the UI thread, so it is bound to the main looper when
			// the observer built on the background thread gets it.
			cfHandler = new Handler();
			CheckAdFreeTask cafTask = new CheckAdFreeTask();
			cafTask.execute();
		}

		Boolean adfree = false;
		if (key.contentEquals("787878"))
		{
			adfree = true;
		}
		else if (key.contentEquals("121212"))
		{
			adfree = false;
		}
		else
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("arcs", "121212");
			edit.commit();

			adfree = false;
		}

		if (!adfree)
		{
			adLayout.setVisibility(View.VISIBLE);

			// The ad request registers the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			ad.loadAd(adRequest);
		}
	}

	/**
	 * Only runs checkBilling off the UI thread; the pre and post steps do nothing beyond the
	 * defaults.
	 */
	private class CheckAdFreeTask extends AsyncTask<Void, Void, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result)  
		{
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			checkBilling();
			return null;
		} 
	}

	/**
	 * Registers the observer with ResponseHandler before the two requests, so the replies can be
	 * passed back to it. A false return from either request is only logged.
	 */
	private void checkBilling()
	{
		mStockWatcherPurchaseObserver = new StockWatcherPurchaseObserver(cfHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mStockWatcherPurchaseObserver);

		if (!mBillingService.checkBillingSupported()) 
		{
			Log.i("stockwatcher", "Billing service is not connected");
		}

		if (!mBillingService.restoreTransactions()) 
		{
			Log.i("stockwatcher", "Billing service is not supported");
		}
	}
	/**
	 * Billing replies arrive here; the two successful outcomes each write a new "enbl" value, and
	 * either one keeps checkAdsFree from starting the billing check again.
	 */
	private class StockWatcherPurchaseObserver extends PurchaseObserver 
	{
		public StockWatcherPurchaseObserver(Handler handler) 
		{
			super(StockWatcherActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) 
		{
			if (supported)
			{
				Log.i("StockWatcher", "Billing service is supported.");
			}
			else
			{
				Log.i("StockWatcher", "Billing service is not supported.");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,Consts.ResponseCode responseCode) 
		{
			// A successful restore sets "enbl" to "no".
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				Log.i("StockWatcher", "completed RestoreTransactions request");
				SharedPreferences pref = StockWatcherActivity.this.getSharedPreferences("wetzr1212", 0);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("enbl", "no");
				edit.commit();
			} 
			else 
			{
				Log.i("StockWatcher", "RestoreTransactions error: " + responseCode);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,int quantity, long purchaseTime, String developerPayload) 
		{
			Log.i("StockWatcher","Purchase State Changed : " + purchaseState);
			Log.i("StockWatcher","Item ID : " + itemId);
			// A purchase sets "enbl" to "yes"; the ads decision in checkAdsFree reads only "arcs".
			if (purchaseState == Consts.PurchaseState.PURCHASED) 
			{
				SharedPreferences pref = StockWatcherActivity.this.getSharedPreferences("wetzr1212", 0);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("enbl", "yes");
				edit.commit();
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,Consts.ResponseCode responseCode) 
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				Log.i("StockWatcher", "Purchase was successfully sent to server");
			} 
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
			{
				Log.i("StockWatcher","Purchase canceled");
			} 
			else 
			{
				Log.i("StockWatcher", "Purchase failed");
			}
		}
	}

	/**
	 * One refresh step: it cancels a running load, starts a new one if the list has stocks, then
	 * schedules itself again after interval seconds. Callers remove it before posting to keep a
	 * single chain.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run() 
		{
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				asyncTask.cancel(true);
			}

			// With an empty list no load starts, so the list and totals are left as they are.
			if (stocks.size() > 0)
			{
				asyncTask = new LoadStockSummaryTask();
				asyncTask.execute();
			}

			if (interval > 0)
			{
				// Scheduled on uptime, which does not advance while the device is in deep sleep.
				long now = SystemClock.uptimeMillis();
				mHandler.postAtTime(this, now + (interval * 1000));
			}
		}
	};

	/* Called when the activity is destroyed */
	@Override
	protected void onDestroy()
	{
		// The tracker started in onCreate is stopped when the activity is destroyed.
		super.onDestroy();
		// Stop the tracker when it is no longer needed.
		tracker.stop();
	}	


	/* Helper class that creates custom tab indicator */
	public static class TabIndicator extends LinearLayout
	{
		/**
		 * Inflates the tab layout into this LinearLayout and sets its label text.
		 */
		public TabIndicator(Context context, String label) 
		{
			super(context);
			View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_indicator_bottom, this);
			TextView tv = (TextView) tabIndicator.findViewById(R.id.tab_label);
			tv.setText(label);
		}
	}
}
