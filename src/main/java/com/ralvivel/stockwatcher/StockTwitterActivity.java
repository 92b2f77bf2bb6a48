/*
 * Shows a list of tweets about one stock, or about a term picked from a tweet, inside a tab of
 * DetailsTabActivity. Every load request comes from creation, resume, the options menu, a context
 * menu or a tap on the trailing "more" row. Each one sets page and loadType and then posts
 * mUpdateTimeTask, which cancels any pending or running LoadTweetTask and starts a new one. The
 * task calls loadTweet off the UI thread, and its onPostExecute either replaces or extends the
 * shared tweets list before handing it to TwitterAdapter. The adapter adds one row after the
 * tweets, which works as the "load more" control.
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
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvivel.stockwatcher.Tweet.ReferenceLink;

import java.util.ArrayList;

public class StockTwitterActivity extends Activity 
{	
	/**
	 * Static search options filled by readDefaultPreference in onCreate and shared by all
	 * instances; they are passed to TwitterLoader for stock-mode loads.
	 */
	private static Boolean searchName, search_sharp_Symbol, search_dollar_Symbol, englishOnly;
	private ListView twitterListView;
	private TextView t_Status, t_Current, t_Load;
	private LinearLayout t_Progress, adLayout; 
	private ProgressBar progressBar;
	private String symbol, name;
	private String query, current;
	private DetailsTabActivity parent;
	private AdView adView;
	private ArrayList<Tweet> tweets = new ArrayList<Tweet>();
	private Handler mHandler = new Handler();
	/**
	 * Page 1 replaces the list, while any higher page appends tweets older than the last one held.
	 */
	private int page = 1;
	/**
	 * LOAD_STOCK searches by symbol and name; LOAD_QUERY searches the query string taken from a
	 * tweet's reference link.
	 */
	private int loadType = LOAD_STOCK;
	public static final int LOAD_STOCK = 0;
	public static final int LOAD_QUERY = 1;
	private TwitterAdapter adapter;
	private LoadTweetTask asyncTask;
	GoogleAnalyticsTracker tracker;
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
    {   
       super.onCreateContextMenu(menu, v, menuInfo);  
       // Positions come from the adapter, where index tweets.size() is the trailing "more" row.
       AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
       int position = info.position;
       if(position<tweets.size())
       {	
	       	menu.setHeaderTitle("Select an action");
	  		menu.setHeaderIcon(R.drawable.more);
	  		ArrayList<ReferenceLink> refLinks = tweets.get(position).getRefLinks();
			// Each item id and order is the link's index in getRefLinks, which
			// onContextItemSelected uses to find the link again.
			for(int i=0; i<refLinks.size(); i++)
				menu.add(Menu.NONE, i, i, refLinks.get(i).title);
       }
       else
       {
    	   	// A long press on the "more" row adds no menu items and instead loads the next page.
    	   	page++;
    	    mHandler.removeCallbacks(mUpdateTimeTask);
	    	mHandler.post(mUpdateTimeTask);
       }
       
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any exception inside is swallowed, and the call still falls through to super.
		try
		{
	        AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	        int position = info.position;
	        int index = item.getItemId(); 
		    if(position<tweets.size())
		    { 
		    	ReferenceLink refLink = tweets.get(position).getRefLinks().get(index);  
			    // Titles starting with "Visit" open the link in a browser; any other title turns
			    // the link into a search query, switches to LOAD_QUERY and restarts from page 1.
			    if(((String)item.getTitle()).startsWith("Visit"))
			    {
			    	String url = refLink.link;
			    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					try
					{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(this, "Couldn't open web page", Toast.LENGTH_SHORT).show();
					}	
			    }
			    else
			    {
			    	loadType = LOAD_QUERY;
			    	query = refLink.link;
			    	// current is the label onPostExecute shows while in query mode.
			    	current = refLink.title;
			    	page = 1;
			    	mHandler.removeCallbacks(mUpdateTimeTask);
			    	mHandler.post(mUpdateTimeTask);
			    }
		    }
		}
		catch(Exception e)
		{
			
		}
	    return super.onContextItemSelected(item);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.twittermenu, menu);
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                    case R.id.t_refresh:
                    	// Refresh keeps the current mode and reloads page 1, reset returns to the
                    	// stock search, and more asks for the next older page.
                    	page = 1;
            	    	mHandler.removeCallbacks(mUpdateTimeTask);
            	    	mHandler.post(mUpdateTimeTask);
                    	break;
                    case R.id.t_reset:
                    	page = 1;
                    	loadType = LOAD_STOCK;
            	    	mHandler.removeCallbacks(mUpdateTimeTask);
            	    	mHandler.post(mUpdateTimeTask);
                    	break;
                    case R.id.t_more:
                    	page++;
            	    	mHandler.removeCallbacks(mUpdateTimeTask);
            	    	mHandler.post(mUpdateTimeTask);
                    	break;
            }
            return true;
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readDefaultPreference();
        setContentView(R.layout.twitter);
        
        // The cast requires this activity to be hosted by DetailsTabActivity, whose progress
        // indicator every load toggles.
        parent = (DetailsTabActivity) getParent();
        t_Progress = (LinearLayout) findViewById(R.id.t_Progress);
        progressBar = (ProgressBar) findViewById(R.id.t_progress_small);
        t_Load = (TextView) findViewById(R.id.t_load);
        t_Status = (TextView) findViewById(R.id.t_status);
        t_Current = (TextView) findViewById(R.id.t_current);
        adapter = new TwitterAdapter(this);
        twitterListView = (ListView) findViewById(R.id.TwitterListView);
        // Registered so that long presses build the per-tweet link menu in onCreateContextMenu.
        registerForContextMenu(twitterListView);
        twitterListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(position<tweets.size())
				{
					// Tapping a tweet opens the same context menu as a long press.
					view.performLongClick();
				}
				else
				{
			    	page++;
			    	mHandler.removeCallbacks(mUpdateTimeTask);
			    	mHandler.post(mUpdateTimeTask);
				}	
			}
        });
        adLayout = (LinearLayout)findViewById(R.id.adlayout);
        adView = (AdView)findViewById(R.id.ad);
        checkAdsFree();
        this.symbol = getIntent().getStringExtra("symbol");
        this.name = getIntent().getStringExtra("name");
        String type = getIntent().getStringExtra("type");
        t_Status.setText(this.symbol);
        loadType = LOAD_STOCK;
    	// Calling removeCallbacks before post keeps at most one pending load runnable in the
    	// queue; the same pair appears at every load trigger.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandler.post(mUpdateTimeTask);
    	
    	// track google analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-1", 30, this);
		int orientation = this.getResources().getConfiguration().orientation;
		String ori = orientation==Configuration.ORIENTATION_PORTRAIT?"potrait":"landscape";
		// Slots 1 to 5 each carry one value, and the search flags are reported as yes or no.
		tracker.setCustomVar(3, "orientation", ori, 3); 
		tracker.setCustomVar(2, "stockSymbol", this.symbol, 3);
		tracker.setCustomVar(4, "stockType", type, 3);
		// Unboxing these Booleans relies on readDefaultPreference having run at the start of
		// onCreate.
		tracker.setCustomVar(5, "twitterSearchName", searchName?"yes":"no", 3);
		tracker.setCustomVar(1, "twitterSearchDollar", search_dollar_Symbol?"yes":"no", 3);
		tracker.trackPageView("/StockTwitter");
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
        if(!getIntent().getStringExtra("symbol").equals(this.symbol))
        	this.reloadActivity();
    }
    
    public void reloadActivity()
    {	
    	// Shows the full-screen loader again until the new symbol's first page arrives and
    	// onPostExecute hides it.
    	progressBar.setVisibility(View.VISIBLE);
		t_Progress.setVisibility(View.VISIBLE);
		t_Load.setVisibility(View.VISIBLE);
		this.symbol = getIntent().getStringExtra("symbol");
		this.name = getIntent().getStringExtra("name");
		t_Status.setText(this.symbol);
		page = 1;
    	loadType = LOAD_STOCK;
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandler.post(mUpdateTimeTask);
    }
    
    private Runnable mUpdateTimeTask = new Runnable() {
		   @Override 
		   public void run() { 
		       // A cancelled task gets onCancelled instead of onPostExecute, so only the newest
		       // task updates the list.
		       if(asyncTask!=null && (asyncTask.getStatus()==Status.RUNNING || asyncTask.getStatus()==Status.PENDING))
		       {
		       		asyncTask.cancel(true);
		       }
		       // An AsyncTask can execute only once, so each load needs a new instance.
		       asyncTask = new LoadTweetTask();
		   	   asyncTask.execute();
		   }
    };

	private void readDefaultPreference()
	{
		// Each option defaults to true when it has never been set.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		searchName = prefs.getBoolean("twitter_name", true);
		search_sharp_Symbol = prefs.getBoolean("twitter_sharp_symbol", true);
		search_dollar_Symbol = prefs.getBoolean("twitter_dollar_symbol", true);
		englishOnly = prefs.getBoolean("twitter_languange", true);
	}
	
	/**
	 * Runs on the background thread and only fetches the given page in the given mode: the tweets
	 * and their loader go back in result, and onPostExecute puts them in the list on the UI thread.
	 */
	private void loadTweet(int page, int loadType, MyResult result)throws Exception
	{	
		try
		{
			// For later pages, maxid is one below the last held tweet's id, so the next page
			// starts strictly before it; for example, a last id of 500 gives 499, and page 1
			// passes 0.
			long maxid = 0;
			if(page>1)
			{
				// An empty list here throws, and doInBackground turns that into a failed result.
				Tweet lastTweet = tweets.get(tweets.size()-1);
				maxid = lastTweet.getId() - 1;
			}
			TwitterLoader twitterLoader = null;
			if(loadType==LOAD_STOCK)
				twitterLoader = new TwitterLoader(this.symbol, this.name, searchName, 
					search_sharp_Symbol, search_dollar_Symbol, englishOnly, maxid);
			else
				twitterLoader = new TwitterLoader(this.query, englishOnly, maxid);
			
			result.tweets = twitterLoader.getTweet();
			result.loader = twitterLoader;
		}
		catch(Exception ex)
		{
			// Rethrown so that doInBackground can record it in MyResult.
			throw ex;
		}
	}
	
	private class LoadTweetTask extends AsyncTask<Void,Void,MyResult>
	{	
		// Taken on the UI thread when the task is made, so a later refresh, query or "more" does
		// not change what this task loads or how its tweets are merged.
		private int taskPage = page;
		private int taskLoadType = loadType;

		@Override 
		 protected void  onPreExecute() {
			
			// Runs on the UI thread before doInBackground starts.
			parent.showProgressBar(true);
			t_Current.setText("Loading...");
	        super.onPreExecute();
		}
		@Override 
		protected void onPostExecute(MyResult result) 
		{	
			// On failure the list and the full-screen loader are left as they are; only the
			// parent's progress indicator is hidden.
			if(result.exception!=null && result.success==false)
			{	
				parent.showProgressBar(false);
				Toast.makeText(StockTwitterActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			}
			else
			{
				if(progressBar.getVisibility()==View.VISIBLE)
				{
					progressBar.setVisibility(View.GONE);
					t_Progress.setVisibility(View.GONE);
					t_Load.setVisibility(View.GONE);
				}
				parent.showProgressBar(false); 
				// If the mode, symbol or query changed while this load ran, the result is dropped
				// rather than mixed into the newer list.
				if(taskLoadType==loadType && (loadType==LOAD_STOCK
						? result.loader.getSymbol().contentEquals(symbol)
						: result.loader.getQuery().contentEquals(query)))
				{	
					// Page 1 swaps in a new list object, so the adapter must receive the reference
					// through setTweets; later pages append in place.
					if(taskPage==1)
						tweets = result.tweets;
					else
						tweets.addAll(result.tweets);
					adapter.setTweets(tweets);
				}
				// The adapter is attached on the first result rather than in onCreate, because its
				// list is unset until setTweets.
				if(twitterListView.getAdapter()==null)
					twitterListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(loadType==LOAD_STOCK)
					t_Current.setText(symbol);
				else
					t_Current.setText(current);
			}
	        super.onPostExecute(result);
		}
		@Override
		protected MyResult doInBackground(Void... params) {
			
			MyResult result = new MyResult();
			// The result starts as a success, and only an exception from loadTweet marks it
			// failed.
			result.exception = null;
			result.success = true;
			try
			{
				loadTweet(taskPage, taskLoadType, result);
			}
			catch(Exception e)
			{
				result.exception = e;
				result.success = false;
			}
			return result;
		}
		
	}
    
	/**
	 * Carries either the tweets or the failure from doInBackground to onPostExecute; loader is
	 * kept so its symbol or query can be compared with the current one.
	 */
	private class MyResult
	{
		public Exception exception;
		public Boolean success;
		public ArrayList<Tweet> tweets;
		public TwitterLoader loader;
	}
	
	/**
	 * Lists the tweets followed by one extra "more" row.
	 */
	private static class TwitterAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<Tweet> tweets;
		
		public TwitterAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		public void setTweets(ArrayList<Tweet> tweets)
		{
			this.tweets = tweets;
		}
		
		@Override
		public int getCount() {
			// The +1 is the "more" row; for example, 20 tweets give 21 rows, and position 20 is
			// "more".
			return tweets.size()+1;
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
			
			ViewHolder holder;
			if(position<tweets.size())
			{
				// The "more" row view carries no tag, so a recycled view without one is inflated
				// again as a tweet row instead of being reused.
				if(convertView==null || convertView.getTag()==null)
				{
					convertView = mInflater.inflate(R.layout.twitteritem, null);
					holder = new ViewHolder();
					holder.update = (TextView) convertView.findViewById(R.id.t_update);
					holder.content = (TextView) convertView.findViewById(R.id.t_tweet);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				holder.content.setText(tweets.get(position).getFormatedText());
				// Only tweets whose type is not "recent" show that type in brackets after the
				// time.
				if(tweets.get(position).getType().contentEquals("recent"))
					holder.update.setText(Html.fromHtml(tweets.get(position).getCreatedAtAgo()));
				else
					holder.update.setText(Html.fromHtml(tweets.get(position).getCreatedAtAgo() + "  ["+tweets.get(position).getType()+"]"));
			}
			else
			{
				// The "more" row is inflated fresh each time and never reuses convertView.
				convertView = mInflater.inflate(R.layout.twittermore, null);
			}
			return convertView;
		}
		
		static class ViewHolder
		{
			TextView update;
			TextView content;
		}
	}
	
	/**
	 * Shows and loads the banner ad only when the stored preference value matches; otherwise
	 * adLayout keeps the visibility set in the layout.
	 */
	private void checkAdsFree()
	{
		SharedPreferences preferences = getSharedPreferences("wetzr1212", MODE_PRIVATE);
		String arcs = preferences.getString("arcs", "oraono");
		if(arcs.contentEquals("121212"))
		{	
			adLayout.setVisibility(View.VISIBLE);	
			// Requests list the emulator as a test device.
			AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(request);
		}
	}
	
}
