/*
 * Shows three tabbed lists of market statistics (volume leaders, top gainers, top losers) for the
 * market named in the launching intent. onCreate builds the tabs, list views and adapters, reads
 * the server preference, then starts a LoadStatsTask for the first tab. Other tabs load when first
 * selected, which is detected by their progress bar still being visible. Each task runs loadStats
 * on a background thread, which replaces one of the three stock list fields with the parser's
 * result; onPostExecute then hands that new list to the matching adapter and hides the tab's
 * progress views. Tapping a row opens DetailsTabActivity for that stock.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;

import org.htmlcleaner.XPatherException;

public class MarketStatsActivity extends Activity {
    private TabHost tabHost;
    /**
     * One list per tab, in the same order as that tab's ListView rows; loadStats assigns a new
     * list object here rather than filling the existing one.
     */
    private ArrayList<StockSummary> stocks1 = new ArrayList<StockSummary>();
    private ArrayList<StockSummary> stocks2 = new ArrayList<StockSummary>();
    private ArrayList<StockSummary> stocks3 = new ArrayList<StockSummary>();
    private ListView l1;
    private ListView l2;
    private ListView l3;
    private MarketStatsAdapter adapter1;
    private MarketStatsAdapter adapter2;
    private MarketStatsAdapter adapter3;
    /**
     * market is passed to the parser, while marketName is only displayed as the title and sent to
     * analytics; both come from the launching intent's extras.
     */
    private String market;
    private String marketName;
    /**
     * Filled by readDefaultPreference and passed to every MarketStatsParser, so it has to be set
     * before the first load is started.
     */
    private String server;
    private TextView textTitle;
    /**
     * Holds the most recently started load; the tab listener overwrites it without cancelling an
     * earlier task, so several loads for different tabs can run at once.
     */
    private LoadStatsTask asyncTask;
    /**
     * A progress bar that is still VISIBLE doubles as the flag meaning its tab has not been loaded
     * successfully yet.
     */
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private LinearLayout g_Progress1;
    private LinearLayout g_Progress2;
    private LinearLayout g_Progress3;
    private TextView g_Load1;
    private TextView g_Load2;
    private TextView g_Load3;
    GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketstats);

        tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup();

        // These tags are the tabId values compared in onTabChanged, so a tag and its matching
        // string there must change together.
        TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("Vol. Leaders");
        TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("Top Gainers");
        TabHost.TabSpec thirdTabSpec = tabHost.newTabSpec("Top Losers");


        firstTabSpec.setIndicator(new TabIndicator(this, "Vol. Leaders")).setContent(R.id.tab1);
        secondTabSpec.setIndicator(new TabIndicator(this, "Top Gainers")).setContent(R.id.tab2);
        thirdTabSpec.setIndicator(new TabIndicator(this, "Top Losers")).setContent(R.id.tab3);


        // add all tabs

        tabHost.addTab(firstTabSpec);
        tabHost.addTab(secondTabSpec);
        tabHost.addTab(thirdTabSpec);

        // load a tab's data the first time it is shown (progress bar still visible)
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Switching to Top Gainers while progressBar2 is visible starts a "gainers" load.
                // Once a load succeeds its bar is GONE and revisiting the tab does nothing; a
                // failed load leaves the bar visible, so leaving the tab and coming back retries.
                if(tabId.contentEquals("Vol. Leaders")) {
                    if (progressBar1.getVisibility() == View.VISIBLE) {
                        asyncTask = new LoadStatsTask();
                        asyncTask.execute("actives");
                    }
                } else if (tabId.contentEquals("Top Gainers")) {
                    if (progressBar2.getVisibility() == View.VISIBLE) {
                        asyncTask = new LoadStatsTask();
                        asyncTask.execute("gainers");
                    }
                } else if (tabId.contentEquals("Top Losers")) {
                    if (progressBar3.getVisibility() == View.VISIBLE) {
                        asyncTask = new LoadStatsTask();
                        asyncTask.execute("losers");
                    }
                }
            }
        });

        // cast to ListView
        l1 = (ListView) this.findViewById(R.id.m_list);
        l2 = (ListView) this.findViewById(R.id.m_list2);
        l3 = (ListView) this.findViewById(R.id.m_list3);
        adapter1 = new MarketStatsAdapter(this);
        adapter2 = new MarketStatsAdapter(this);
        adapter3 = new MarketStatsAdapter(this);

        market = getIntent().getStringExtra("market");
        marketName = getIntent().getStringExtra("marketName");
        textTitle = (TextView) findViewById(R.id.markettitle);
        // Shows marketName as the screen title.
        textTitle.setText(marketName);

        //progress
        g_Progress1 = (LinearLayout) this.findViewById(R.id.m_Progress);
        progressBar1 = (ProgressBar) findViewById(R.id.m_progress_small);
        g_Load1 = (TextView) this.findViewById(R.id.m_load);
        g_Progress2 = (LinearLayout) this.findViewById(R.id.m_Progress2);
        progressBar2 = (ProgressBar) findViewById(R.id.m_progress_small2);
        g_Load2 = (TextView) this.findViewById(R.id.m_load2);
        g_Progress3 = (LinearLayout) this.findViewById(R.id.m_Progress3);
        progressBar3 = (ProgressBar) findViewById(R.id.m_progress_small3);
        g_Load3 = (TextView) this.findViewById(R.id.m_load3);

        // Must run before the first LoadStatsTask below, because loadStats builds its parser from
        // server.
        readDefaultPreference();

        // Each adapter starts on the still-empty list, so every ListView shows zero rows until its
        // load finishes and onPostExecute passes the replacement list.
        adapter1.setStocks(stocks1);
        l1.setAdapter(adapter1);
        adapter2.setStocks(stocks2);
        l2.setAdapter(adapter2);
        adapter3.setStocks(stocks3);
        l3.setAdapter(adapter3);

        l1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes stocks1 directly; it is the same list object adapter1 was given
                // in the last onPostExecute, so rows and lookups stay aligned.
                Intent myIntent = new Intent(MarketStatsActivity.this, DetailsTabActivity.class);
                myIntent.putExtra("symbol",stocks1.get(position).getSymbol());
                myIntent.putExtra("type",stocks1.get(position).getType());
                myIntent.putExtra("name", stocks1.get(position).getName());
                myIntent.putExtra("viewOnly", true);
                MarketStatsActivity.this.startActivity(myIntent);
            }
        });

        l2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(MarketStatsActivity.this, DetailsTabActivity.class);
                myIntent.putExtra("symbol",stocks2.get(position).getSymbol());
                myIntent.putExtra("type",stocks2.get(position).getType());
                myIntent.putExtra("name", stocks2.get(position).getName());
                myIntent.putExtra("viewOnly", true);
                MarketStatsActivity.this.startActivity(myIntent);
            }
        });


        l3.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(MarketStatsActivity.this, DetailsTabActivity.class);
                myIntent.putExtra("symbol",stocks3.get(position).getSymbol());
                myIntent.putExtra("type",stocks3.get(position).getType());
                myIntent.putExtra("name", stocks3.get(position).getName());
                myIntent.putExtra("viewOnly", true);
                MarketStatsActivity.this.startActivity(myIntent);
            }
        });

        // Asynchronous load
        if (asyncTask != null) {
            if (asyncTask.getStatus() == AsyncTask.Status.RUNNING || asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                asyncTask.cancel(true);
            }
        }
        asyncTask = new LoadStatsTask();
        asyncTask.execute("actives");

        tracker = GoogleAnalyticsTracker.getInstance();
        // Starts analytics, records the server, market name and screen orientation as custom
        // variables, then logs a view of /MarketStats.
        tracker.start("UA-00000000-0",30, this);
        tracker.setCustomVar(5, "server", server, 3);
        tracker.setCustomVar(1, "market", marketName, 3);
        tracker.setCustomVar(3, "orientation", this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "potrait" : "landscape", 3);
        tracker.trackPageView("/MarketStats");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the tracking session begun in onCreate.
        tracker.stop();
    }

    /**
     * Runs on the background thread from doInBackground. type decides which list field is
     * replaced; any other type still builds a parser but stores nothing. Parser exceptions
     * propagate to doInBackground.
     */
    private void loadStats(String type) throws IOException, XPatherException {
        // create a new parser
        MarketStatsParser parser = new MarketStatsParser(server, type, market);

        // parse the data into the stock list for the requested type
        if(type.contentEquals("actives")) {
            stocks1 = parser.getStockList();
        } else if (type.contentEquals("gainers")) {
            stocks2 = parser.getStockList();
        } else if (type.contentEquals("losers")) {
            stocks3 = parser.getStockList();
        }
    }

    private void readDefaultPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        // Falls back to "download" when no server preference has been saved.
        server = prefs.getString("server", "download");
    }

    private static class MarketStatsAdapter extends BaseAdapter {

        /**
         * Keeps the list reference it is given; getCount and getView read through it on every
         * call, so after loadStats replaces a field, setStocks must be called again before
         * notifyDataSetChanged.
         */
        private ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
        private LayoutInflater mInflater;

        public MarketStatsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setStocks(ArrayList<StockSummary> stocks) {
            this.stocks = stocks;
        }

        @Override
        public int getCount() {
            return stocks.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the stock; the click listeners fetch stocks from
            // the activity's lists instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated only when no recycled view is offered; its TextViews are
            // looked up once and cached in a ViewHolder tag for later reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.marketstatsitem, null);

                holder = new ViewHolder();
                holder.symbol = (TextView) convertView.findViewById(R.id.m_symbol);
                holder.name = (TextView) convertView.findViewById(R.id.m_name);
                holder.value = (TextView) convertView.findViewById(R.id.m_value);
                holder.change = (TextView) convertView.findViewById(R.id.m_change);
                holder.time = (TextView) convertView.findViewById(R.id.m_time);
                holder.volume = (TextView) convertView.findViewById(R.id.m_volume);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.symbol.setText(stocks.get(position).getSymbol());
            holder.name.setText(stocks.get(position).getName());
            holder.value.setText(stocks.get(position).getLastTrade());
            // Change and percent change are joined with a space, e.g. "+1.25 +0.84%" if the parser
            // supplies strings in that form.
            holder.change.setText(stocks.get(position).getChange() + " " + stocks.get(position).getPercentChange());
            holder.time.setText("last trade: " + stocks.get(position).getLastTradeDateOrTime());
            holder.volume.setText("vol: " + stocks.get(position).getVolume());
            // The numeric change picks one colour for all six fields: e.g. 1.25 colours the row
            // green, -0.40 red.
            Double ch = stocks.get(position).getChangeDouble();
            if(ch > 0.0) {
                holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                holder.time.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                holder.volume.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
            } else if (ch < 0.0) {
                holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                holder.time.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                holder.volume.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
            } else {
                holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.time.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.volume.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
            }
            return convertView;
        }

        /**
         * Caches one row's six TextViews so recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView symbol;
            TextView name;
            TextView value;
            TextView change;
            TextView time;
            TextView volume;
        }
    }

    /**
     * Loads one tab's data: execute takes the type string ("actives", "gainers" or "losers"),
     * doInBackground fetches it, and onPostExecute updates that tab on the UI thread.
     */
    private class LoadStatsTask extends AsyncTask<String, Void, MyResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(MyResult result) {
            // doInBackground sets exception and success together, so this branch is the failure
            // case; the tab's progress views stay visible, which lets a later tab switch retry.
            if(result.exception != null && !result.success) {
                Toast toast = Toast.makeText(MarketStatsActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The type carried in the result, not the currently selected tab, decides which
                // adapter and progress views are updated.
                if(result.type.contentEquals("actives")) {
                    adapter1.setStocks(stocks1);
                    adapter1.notifyDataSetChanged();
                    // The visibility check makes hiding happen once, after the first successful
                    // load of the tab.
                    if (progressBar1.getVisibility() == View.VISIBLE) {
                        progressBar1.setVisibility(View.GONE);
                        g_Progress1.setVisibility(View.GONE);
                        g_Load1.setVisibility(View.GONE);
                    }
                } else if(result.type.contentEquals("gainers")) {
                    adapter2.setStocks(stocks2);
                    adapter2.notifyDataSetChanged();
                    if (progressBar2.getVisibility() == View.VISIBLE) {
                        progressBar2.setVisibility(View.GONE);
                        g_Progress2.setVisibility(View.GONE);
                        g_Load2.setVisibility(View.GONE);
                    }
                } else if (result.type.contentEquals("losers")) {
                    adapter3.setStocks(stocks3);
                    adapter3.notifyDataSetChanged();
                    if (progressBar3.getVisibility() == View.VISIBLE) {
                        progressBar3.setVisibility(View.GONE);
                        g_Progress3.setVisibility(View.GONE);
                        g_Load3.setVisibility(View.GONE);
                    }
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected MyResult doInBackground(String... params) {
            // Starts as a success for the requested type; the catch below turns it into a failure.
            MyResult result = new MyResult();
            result.exception = null;
            result.success = true;
            result.type = params[0];
            try {
                loadStats(params[0]);
            } catch (Exception exception) {
                result.exception = exception;
                result.success = false;
            }

            return result;
        }
    }

    /**
     * Carries a load's outcome from the background thread to onPostExecute: the type that was
     * requested and, on failure, the exception.
     */
    private class MyResult{
        public Exception exception;
        public Boolean success;
        public String type;
    }

    /**
     * Custom Tab Indicator with text only
     *
     */
    public static class TabIndicator extends LinearLayout {
        /**
         * Inflates tab_indicator with this view as the root, so the inflated views become its
         * children, then writes the label into tab_label.
         */
        public TabIndicator(Context context, String label){
            super(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View inflatedLayout = inflater.inflate(R.layout.tab_indicator, this);

            final TextView tv = (TextView)inflatedLayout.findViewById(R.id.tab_label);
            tv.setText(label);
        }
    }
}
