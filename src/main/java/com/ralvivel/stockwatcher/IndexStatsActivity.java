/*
 * Shows live quotes for the market indices of one chosen market. The intent's groupId and marketId
 * pick one row of symbols from a fixed nested table. Each symbol becomes a StockSummary
 * placeholder in a list that the activity, the adapter and the background task all share.
 * LoadStatsTask passes that list to StockSummaryLoader, along with the server name read from
 * default preferences. onPostExecute then hands the same list back to the adapter and asks it to
 * redraw. Tapping a row opens DetailsTabActivity for that symbol, and an analytics tracker is
 * started in onCreate and stopped in onDestroy.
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
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class IndexStatsActivity extends Activity {

    private ListView listView;
    private ProgressBar progressBar;
    private StockAdapter adapter;
    private LoadStatsTask asyncTask;
    /**
     * Filled by readDefaultPreference before the load starts, because loadStats passes it to the
     * loader; it is also reported to the tracker.
     */
    private String server;
    GoogleAnalyticsTracker tracker;
    private String market;
    private TextView textTitle;
    /**
     * One list object is used for the whole life of the activity, so click positions, adapter rows
     * and loaded values all refer to the same entries.
     */
    private ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
    /**
     * groupId selects the outer row of indices and marketId the inner one; both default to 0 when
     * the intent lacks the extra, and a value past a row's length throws
     * ArrayIndexOutOfBoundsException in onCreate.
     */
    private int groupId;
    private int marketId;
    /**
     * Fifteen groups, each holding a varying number of symbol rows, with symbols as quote-service
     * tickers or exchange-prefixed codes; for example indices[1][6] gives a one-row list with
     * "^XAU", while indices[1][7] and indices[6][1] through indices[6][5] are empty and give an
     * empty list.
     */
    private String [][][] indices =  { 
        {   { "^DJI", "^IXIC", "^GSPC", "^GSPTSE" },
            { "^MERV", "^BVSP", "^GSPTSE", "^MXX", "^GSPC" },
            { "^ATX", "^BFX", "^FCHI", "^GDAXI", "^AEX", "^OSEAX", "^SMSI", "^OMXSPI", "NASDAQ:SMSI", "^FTSE", "INDEXBME:IB", "FTSEMIB.MI" },
            { "^AORD", "SHA:000001", "^HSI", "INDEXBOM:SENSEX", "^JKSE", "^KLSE", "^N225", "^NZ50", "^STI", "^KS11", "^TWII" }
        }, 
        {   { "DJC", "^DJI", "^DJT", "^DJU" },
            { "^NYA", "^NYI", "^NYY", "^NY", "^NYL" },
            { "^IXBK", "^NBI", "^IXIC", "^IXK", "^IXF", "^IXID", "^IXIS", "^IXFN", "^IXUT", "^IXTR", "^NDX", "^TV.O" },
            { "^OEX", "^MID", "INDEXSP:.INX", "^SPSUPX", "INDEXSP:SP600" },
            { "^XAX", "^NWX", "^XMI", "^PSE", "^SOX", "^RUI", "^RUT", "^RUA" },
            { "^TNX", "^IRX", "^TYX", "^FVX" }, 
            { "^XAU" },
            { } 
        },
        {   {"^GSPTTCS", "^SPTSECP", "^SPTSECP3", "^GSPTTCD", "^GSPTTMN", 
                "^SPTTEN", "^SPTTFS", "^GSPTTHC", "^GSPTTIN", "^SPTTTK", "^GSPTTMT", "^GSPTTRE", "^GSPTTTS", "^GSPTTUT", 
                "^SPTTGD", "^SPTSEM", "^SPTSES", "^TV.TO"
            }, 
            { "^SPCDNX", "^TV.V" } 
        },
        {   { "^FTSE", "^FTLC", "^FTAI", "^FTAS", "^FTMC", "^FTSC", "^FTT1X", "NSX.L" } },
        {   { "^GDAXI", "INDEXDB:D1AA", "^GSUL", "ED6P.DE", "^GEXI", "^GDAXHI", "^MDAXI", "^SDAXI", "^TECDAX" },
            { "^CDAXX", "^CLALL", "^PRIME", "^TECALL" },
            { "^CXPBX", "^CXPCX", "^CXPOX", "^CXPYX", "^CXPVX", "^CXPFX", "^CXPNX", "^CXPIX", "^CXPDX", 
                "^CXPPX", "^CXPEX", "^CXPRX", "^CXPSX", "^CXPHX", "^CXPTX", "^CXPLX", "^CXPUX", "^CXPAX" }
        },
        {   { "^FCHI", "^SBF250", "^MS190", "^CM100", "^CN20", "^CS90", "^SBF120" } },
        {   { "INDEXBME:IB", "INDEXBME:IC", "INDEXBME:IS", "INDEXBME:ID", "INDEXBME:LX", "INDEXBME:LXB", "INDEXBME:LXT" },
            { },{ },{},{},{}
        },
        {   { "ITSC.MI", "ITLMS.MI", "ITMC.MI", "ITSTAR.MI", "FTSEMIB.MI" },
            { "IT3300.MI", "IT1700.MI", "IT1000.MI", "IT3300.MI", "IT1300.MI", "IT2300.MI", "IT5000.MI", "IT3000.MI", 
                "IT8700.MI", "IT8000.MI", "IT3500.MI", "IT4000.MI", "IT4500.MI", "IT2700.MI", "IT2000.MI", 
                "IT8500.MI", "IT5500.MI", "IT0001.MI", "IT0500.MI", "IT3700.MI", "IT9000.MI", "IT6000.MI", "IT7000.MI", "IT8300.MI"
            }
        },
        {   { "^AORD", "^ATOI", "^ATLI", "^AXJO", "^AXKO", "^AFLI", "^AXMD", "^AXSO" },
            { "^AXPJ", "^AXDJ", "^AXSJ", "^AXEJ", "^AXXJ", "^AXFJ", "^AXHJ", "^AXNJ", "^AXIJ", "^AXMJ", "^AXTJ", "^AXUJ" }
        },
        {   { "^NZ10G", "^NZ50", "^NZC50", "^NZGI", "^NZMGC", "^NZSCG" } },
        {   { "^STI", "FSTAS.SI", "FSTAS1000.SI", "FSTICA.SI", "FSTC.SI", "FSTCT.SI", 
                "FSTAS3000.SI", "FSTAS5000.SI", "FSTAS8000.SI", "FSTF.SI", "FSTAS4000.SI", 
                "FSTAS2000.SI", "FSTAM.SI", "FSTM.SI", "FSTAS0001.SI", "FSTAS8630.SI", 
                "FSTAS8600.SI", "FSTAS8670.SI", "FSTS.SI", "FSTAS9000.SI", "FSTAS6000.SI", 
                "FSTAS7000.SI" }
        },
        {   { "INDEXBOM:SENSEX", "INDEXBOM:BSE-100", "INDEXBOM:BSE-200", "INDEXBOM:BSE-500",
                "INDEXBOM:BSE-AUTO", "INDEXBOM:BSE-BANK", "INDEXBOM:BSE-CD", "INDEXBOM:BSE-FMCG", 
                "INDEXBOM:BSE-HC", "INDEXBOM:BSE-IT", "INDEXBOM:BSE-METAL", "INDEXBOM:BSE-MIDCAP", 
                "INDEXBOM:BSE-OILGAS", "INDEXBOM:BSE-SMLCAP", "INDEXBOM:BSE-TECK"
            },
            {   "NSE:NIFTY", "NSE:CNX500", "NSE:BANKNIFTY", "NSE:CNXIT", "NSE:CNXMIDCAP", "NSE:NIFTYJR" }
        },
        {   { "^MXX", "IPCCOMPMX.MX", "IPCMIDCAP.MX", "IRTCOMPMX.MX", "IRTMIDCAP.MX" } },
        {   { "^BVSP", "^IBX50", "^IEE", "^IGCX", "INDX.SA", "^IVBX" } },
        {   { "IBP.BA", "IM25.BA", "IAR.BA", "^MERV" } }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.indexstats);
        
        listView = (ListView) findViewById(R.id.m_list);
        adapter = new StockAdapter(this);
        // Used both as the screen title and as a tracker custom variable; it is null when the
        // extra is absent.
        market = getIntent().getStringExtra("market");
        groupId = getIntent().getIntExtra("groupId", 0);
        marketId = getIntent().getIntExtra("marketId", 0);
        textTitle = (TextView)findViewById(R.id.markettitle);

        textTitle.setText(market);
        progressBar = (ProgressBar) findViewById(R.id.m_progress_small);
        
        // Type "Index" and an empty name are set up front, so the adapter shows a blank name until
        // the loader fills one in.
        for (String symbol : indices[groupId][marketId]) {
            StockSummary stock=new StockSummary(symbol, "Index");
            stock.setName("");
            stocks.add(stock);
        }
        
        // Must run before the task is created, since doInBackground reads server through
        // loadStats.
        readDefaultPreference();
        adapter.setStocks(stocks);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // when clicking on an item from the list, display detail
                Intent myIntent=new Intent(IndexStatsActivity.this,
                        DetailsTabActivity.class);
                // position can index stocks directly because the adapter shows the list in order,
                // one row per entry.
                myIntent.putExtra("symbol", 
                        stocks.get(position).getSymbol());
                myIntent.putExtra("type", 
                        stocks.get(position).getType());
                myIntent.putExtra("name", 
                        stocks.get(position).getName());
                myIntent.putExtra("viewOnly", true);
                IndexStatsActivity.this.startActivity(myIntent);
            }
        });
        
        // Before replacing the field with a new task, any earlier load still pending or running is
        // cancelled.
        if ((this.asyncTask != null) && (this.asyncTask.getStatus() == AsyncTask.Status.RUNNING
                || this.asyncTask.getStatus() == AsyncTask.Status.PENDING)) {
            this.asyncTask.cancel(true); //cancel if running
        }
        
        // A new activity instance, such as one recreated on rotation, builds its own list and
        // starts its own load.
        this.asyncTask = new LoadStatsTask();
        this.asyncTask.execute();
        
        // Track Google Analytics page view
        tracker = GoogleAnalyticsTracker.getInstance();
        // Started here and stopped in onDestroy, so the two calls stay paired with the activity's
        // lifetime.
        tracker.start("UA-00000000-1", 30, this);  
        tracker.setCustomVar(5, "server", server, 3); 
        tracker.setCustomVar(1, "market", market, 3);   
        // The label is taken from the current configuration: portrait gives the first string and
        // any other orientation gives "landscape".
        tracker.setCustomVar(3, "orientation", 
                getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT ? "potrait" : "landscape", 3); 
        tracker.trackPageView("/IndexStats");
    }
    
    /**
     * Carries the outcome of doInBackground to onPostExecute on the UI thread; doInBackground
     * always sets both fields together.
     */
    private class MyResult   {
        public Exception exception;
        public Boolean success;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running must not reach this screen once it is gone.
        if (asyncTask != null)
            asyncTask.cancel(true);
        tracker.stop();
    }
    
    /**
     * The adapter is static and reaches its colours and drawables through the inflater's context
     * instead of the outer activity.
     */
    private static class StockAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<StockSummary> stocks;

        public StockAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Stores the caller's list reference, not a copy, so later changes to that list appear
         * after notifyDataSetChanged; it must be called before the adapter is attached, because
         * getCount reads this field.
         */
        public void setStocks(ArrayList<StockSummary> stocks) {
            this.stocks = stocks;
        }

        @Override
        public int getCount() {
            return stocks.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a new view is inflated and its children are looked up once,
            // then the holder stored in the tag is reused.
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem, null);
                holder = new ViewHolder();

                holder.symbol = (TextView) convertView
                        .findViewById(R.id.StockSymbol);
                holder.name = (TextView) convertView
                        .findViewById(R.id.StockName);
                holder.value = (TextView) convertView
                        .findViewById(R.id.StockValue);
                holder.change = (TextView) convertView
                        .findViewById(R.id.StockChange);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.update = (TextView) convertView
                        .findViewById(R.id.lastUpdate);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every text field and colour below is set on each call, because a recycled view still
            // holds the values from the row it showed before.
            holder.symbol.setText(stocks.get(position).getSymbol());
            String name = stocks.get(position).getName();
            // The name is decoded from HTML and then cut to 25 characters plus "..", so a
            // 30-character name shows as 27 characters.
            if (name!=null && name!=""){
                SpannableString spannabletext = new SpannableString(Html.fromHtml(name)); 
                String shownName;
                if (spannabletext.length()>25)
                    shownName=(spannabletext.subSequence(0, 25)+"..");
                else
                    shownName=spannabletext.toString();
                holder.name.setText(shownName);
            }
            else
                holder.name.setText("");
            // Empty or missing quote fields are written as "" so that a recycled row does not keep
            // another stock's price.
            String lastTrade = stocks.get(position).getLastTrade();
            if ( lastTrade!=null && lastTrade!="")
                holder.value.setText(lastTrade);
            else
                holder.value.setText("");
            String lastUpdate = stocks.get(position).getLastTradeDateOrTime();
            if ( lastUpdate!=null && lastUpdate!="")
                holder.update.setText(lastUpdate);
            else
                holder.update.setText("");
            // The change is shown with the percent in brackets, so a change of "-0.5" and a
            // percent of "-1%" appear as "-0.5 (-1%)".
            String change = stocks.get(position).getChange();
            if ( change!=null &&  change!="")
                holder.change.setText(stocks.get(position).getChange()+
                        " ("+stocks.get(position).getPercentChange()+")");
            else
                holder.change.setText("");
                
            // The double from getChangeDouble only gates this branch by being non-NaN; the sign
            // used for colouring comes from reparsing the change string.
            double changeValue = stocks.get(position).getChangeDouble();
            if (!Double.isNaN(changeValue) && change!=null && change!="") {
                // A decimal comma is turned into a dot so parseDouble accepts it, so "-1,5"
                // becomes -1.5 and takes the red, down-arrow path.
                if (change.contains(","))
                    change=change.replace(",", ".");
                try {
                changeValue=Double.parseDouble(change);
                // A positive change gives green text and an up arrow, a negative change gives red
                // and a down arrow, and exactly zero gives black text with the zero icon.
                if (changeValue > 0) {
                    holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                    holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                    holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                    holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.green));
                    holder.image.setImageResource(R.drawable.up);
                } else

                if (changeValue < 0) {
                    holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                    holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                    holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                    holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.color.red));
                    holder.image.setImageResource(R.drawable.down);
                }
                else {
                    holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.image.setImageResource(R.drawable.zero);
                }
                } catch (Exception e) {
                    // If the change string will not parse, the row falls back to black text with
                    // no arrow.
                    holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                    holder.image.setImageBitmap(null);
                }
            }
            
            else {
                // With no usable change value, the row gets the same neutral style as a parse
                // failure.
                holder.symbol.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.name.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.value.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.change.setTextColor(mInflater.getContext().getResources().getColor(R.drawable.textblack));
                holder.image.setImageBitmap(null);
            }
            
            return convertView;
        }

        static class ViewHolder {
            TextView symbol;
            TextView name;
            TextView value;
            TextView update;
            TextView change;
            ImageView image;
        }
    }
    
    /**
     * The task runs the network load off the UI thread, while its pre and post steps touch views
     * on the UI thread.
     */
    private class LoadStatsTask extends AsyncTask<Void, Void, MyResult> {

        @Override
        protected void onPreExecute() {
            // The progress indicator is shown before the background work begins.
            progressBar.setVisibility(ProgressBar.VISIBLE);
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(MyResult result) {

            // Failure is signalled when an exception was captured and success is false;
            // doInBackground sets both together.
            if (result.exception != null && result.success == false) {
                Toast.makeText(IndexStatsActivity.this, "Something went wrong. Couldn't retrieve data from server.",
                        Toast.LENGTH_LONG).show();
            } else {
                // The same list is set again and redrawn, so any values the loader wrote into its
                // entries become visible.
                adapter.setStocks(stocks);
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
            super.onPostExecute(result);
        }

        @Override
        protected MyResult doInBackground(Void... params) {
            MyResult result = new MyResult();
            result.exception = null;
            result.success = true;
            
            try {
                // Any exception from the loader is caught and stored in the result, so it reaches
                // onPostExecute as a toast instead of escaping the background thread.
                loadStats();
            }
            catch (Exception e){
                result.exception = e;
                result.success = false;
            }
            return result;
        }
    }
    
    private void loadStats() throws Exception {
        // All index symbols in the list are passed in a single call, together with the server name
        // from preferences.
        StockSummaryLoader.batchLoadYql(stocks, server);
    }
    
    private void readDefaultPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "download" is used when the user has never set the server preference.
        server = prefs.getString("server", "download");
    }
}
