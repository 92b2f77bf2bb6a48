/*
 * Lets the user choose a stock for the watch list in two tabs and returns "symbol", "type" and
 * "name" extras with RESULT_OK. The Search tab runs LookupStockTask off the UI thread, started by
 * the search button or, while the checkbox is checked, by each text change. Each new lookup
 * cancels one that is still pending or running, and onPostExecute stores the StockName array in
 * result and hands it to LookupAdapter. Tapping a row asks for confirmation and then returns that
 * entry. The Add Symbol tab returns the typed symbol in upper case, a type picked from a resource
 * array, and an empty name. The checkbox state is kept in the "checkSetting" preferences, and the
 * lookup server comes from the default preferences.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AddStockActivity extends Activity implements TextWatcher {
	
    private EditText searchText;
    private ListView lookupList;
    private LookupAdapter adapter;
    private CheckBox checkbox;
    private Button searchbutton;
    /**
     * Static, so all instances share it. readDefaultPreference reassigns it in each onCreate, and
     * "download" applies when no "server" preference is set.
     */
    private static String server = "download";
	/**
	 * Most recent lookup; it is replaced each time a lookup starts, so only this one can be
	 * cancelled.
	 */
	private LookupStockTask asyncLookupTask;
	private EditText symbolText;
	private Button addbutton;
	private Spinner spinner;
	private TabHost tabHost;
	/**
	 * Starts as an empty array so the list, the click handler and the adapter never see null
	 * before the first lookup. onPostExecute replaces it on the UI thread.
	 */
	private StockName result[] = new StockName[0];
	GoogleAnalyticsTracker tracker;
	
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Must come before setContentView; it enables the title-bar progress indicator that
		 // onPreExecute and onPostExecute toggle.
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		 setContentView(R.layout.addstock);
		
		 // Get TabHost
		 tabHost = (TabHost)findViewById(R.id.tabhost); 
		 // A TabHost found by id must be set up before tabs are added.
		 tabHost.setup();
		 
		 TabSpec spec1 = tabHost.newTabSpec("Search");
		 TabSpec spec2 = tabHost.newTabSpec("Add Symbol");
		 
	     spec1.setIndicator(new TabIndicator(this,"Search")).setContent(R.id.tab1);
	     spec2.setIndicator(new TabIndicator(this,"Add Symbol")).setContent(R.id.tab2);
	     
	     tabHost.addTab(spec1);
	     tabHost.addTab(spec2);
        
	     // Tab 1
	     adapter = new LookupAdapter(this);
	     lookupList = (ListView)findViewById(R.id.ListLookup);
	     lookupList.setOnItemClickListener(new OnItemClickListener(){
	    		// position indexes result directly. This matches the rows because the adapter is
	    		// always given the same array that result holds.
	    		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(AddStockActivity.this);
	    			builder.setMessage("Are you sure you want to add '" + result[position].getSymbol() + "' to the watch list?")
	    			   .setCancelable(false)
	    			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int id) {
	    					   Intent resultIntent = new Intent();
	    					   resultIntent.putExtra("symbol", result[position].getSymbol());
	    					   resultIntent.putExtra("type", result[position].getTypeDisplay());
	    					   resultIntent.putExtra("name", result[position].getName());
	    			    		
	    					   setResult(RESULT_OK, resultIntent);
	    					   finish(); 
	    				   }
	    			   })
	    			   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int id) {
	    					   dialog.cancel();
	    				   }
	    			   });
	    			AlertDialog alert = builder.create();
	    			alert.show();   
	    		}
	    	});
	     
	     checkbox = (CheckBox)findViewById(R.id.checkbox);
	     // Read from setting if checkbox is checked
	     readCheckSetting();
	     
	     checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    	 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		 writeCheckSetting();
	    	 }
	     });
	     
	     searchbutton = (Button)findViewById(R.id.searchbutton);
	     searchbutton.setOnClickListener(new OnClickListener() { 
	            public void onClick(View v) {
	            	 // cancel a lookup that is still pending or running
	            	 if (asyncLookupTask != null) {
	            		// A finished task is left alone; cancel(true) may interrupt the thread
	            		// while it waits on the network.
	            		if (asyncLookupTask.getStatus() == AsyncTask.Status.RUNNING
	            				|| asyncLookupTask.getStatus() == AsyncTask.Status.PENDING) {
	            				asyncLookupTask.cancel(true);
	            		}
	            	 }
	            	 asyncLookupTask = new LookupStockTask();
	            	 // Runs even for empty text, unlike afterTextChanged, which starts no lookup
	            	 // for empty input.
	            	 asyncLookupTask.execute(searchText.getText().toString());  
	             }      
	     });
	     
	     // The search button listener reads searchText only when clicked, after onCreate has
	     // assigned it.
	     searchText = (EditText)findViewById(R.id.search);
	     searchText.addTextChangedListener(this);
	     
	     // Tab 2
	     symbolText = (EditText) findViewById(R.id.t_symbol);	
	     
	     // Create an ArrayAdapter using the string array and a default spinner layout
	     spinner = (Spinner) findViewById(R.id.t_spinner);
	     ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(
	    		 this, R.array.stock_array, android.R.layout.simple_spinner_item);
	     // Specify the layout to use when the list of choices appears
	     arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     // Apply the adapter to the spinner
	     spinner.setAdapter(arrayAdapter);
	     
	     addbutton = (Button) findViewById(R.id.add_button);
	     addbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { 
					if (symbolText.getText().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddStockActivity.this);
						builder.setMessage("Please enter symbol")
						   .setCancelable(false)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   dialog.dismiss();
							   }
						   });
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("symbol",symbolText.getText().toString().toUpperCase());
						// The type is the label currently selected from R.array.stock_array. The
						// name stays empty because no lookup supplied one.
						resultIntent.putExtra("type",(String)spinner.getAdapter().getItem(spinner.getSelectedItemPosition()));
						resultIntent.putExtra("name","");
			    		
						setResult(RESULT_OK, resultIntent);
			    		finish();
					}
				}
	     });
	     
	     // Sets the static server that lookupStock passes to StockLookup.
	     readDefaultPreference();
	     
	     // Start GA tracker, dispatching every 30 seconds
          tracker = GoogleAnalyticsTracker.getInstance();
          tracker.start("UA-XXXXXXXX-X", 30, this);
          tracker.trackPageView("/AddStock");
	 }
	 
	@Override
    protected void onDestroy() {
            super.onDestroy();
            // Stops the tracker started in onCreate.
            tracker.stop();
    }

	 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	 }
	 
	 public void onTextChanged(CharSequence s, int start, int before, int count) {
	 }
	 
	 /**
	  * Auto-search: while the checkbox is checked, every edit starts a lookup for the whole
	  * current text. For example, typing "IBM" starts three lookups, and each earlier one is
	  * cancelled if it is still pending or running. Clearing the text empties the list even when
	  * the checkbox is unchecked.
	  */
	 public void afterTextChanged(Editable s) {
		if (s.length() != 0 && checkbox.isChecked()) {
			// cancel a lookup that is still pending or running
        	if (asyncLookupTask != null) {
        		if (asyncLookupTask.getStatus() == AsyncTask.Status.RUNNING
        				|| asyncLookupTask.getStatus() == AsyncTask.Status.PENDING) {
        				asyncLookupTask.cancel(true);
        		}
        	}
        	
     	 	asyncLookupTask = new LookupStockTask();
            asyncLookupTask.execute(s.toString());
        }
        else if (s.length() == 0) {
        	// a lookup still running would fill the list again for text no longer entered
        	if (asyncLookupTask != null)
        		asyncLookupTask.cancel(true);
        	// A fresh empty array rather than null, because getCount reads its length.
        	result = new StockName[0];
     	 	adapter.setStocksLookup(result);
        	adapter.notifyDataSetChanged();
        }
	 } 
	 
	    /**
	     * Runs on the background thread via doInBackground and returns its output for
	     * onPostExecute. Exceptions propagate so doInBackground can record the failure.
	     */
	    private StockName[] lookupStock(String stock) throws Exception {
	    	
	    	// A new StockLookup is configured and connected on each call, and whatever getLookup
	    	// returns is passed through unchanged.
	    	StockLookup lookup = new StockLookup(stock);
	    	lookup.setServer(server);
	    	try {
	    		lookup.connectToServer();
	    		return lookup.getLookup();
	    	}
	    	catch (Exception e) {
	    		throw e;
	    	}
	    }
	    
	    /**
	     * Takes the search text. onPreExecute and onPostExecute run on the UI thread and may touch
	     * views; doInBackground runs on a worker thread.
	     */
	    private class LookupStockTask extends AsyncTask<String, Void, MyResult> {
        	 
			@Override
        	protected void onPreExecute() {
				// show progress on title bar
				setProgressBarIndeterminateVisibility(true);
				super.onPreExecute();
        	}
        	
        	@Override
            protected void onPostExecute(MyResult lookupResult) {
        		// doInBackground always sets exception and success together, so on failure this
        		// branch is taken and the previous list stays as it was.
        		if (lookupResult.exception != null && lookupResult.success == false) {
        			setProgressBarIndeterminateVisibility(false);
        			Toast.makeText(AddStockActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
        		}
        		else {
        			// hide progress on title bar
        			setProgressBarIndeterminateVisibility(false);
        			
        			// On the UI thread, so result and the adapter change together before the list
        			// is told to redraw.
        			result = lookupResult.stocks;
        			adapter.setStocksLookup(result);
        			// Make this the adapter for display
        			if (lookupList.getAdapter() == null)
        				lookupList.setAdapter(adapter);
        			adapter.notifyDataSetChanged();  
        		}
        		super.onPostExecute(lookupResult);
        	}
               
			@Override
			protected MyResult doInBackground(String... params) {
                MyResult lookupResult = new MyResult();
                lookupResult.exception = null;
                lookupResult.success = true;
                try {
                	// params[0] is the single string given to execute.
                	lookupResult.stocks = lookupStock(params[0]);
                }
                catch (Exception e) {
                	// Any exception from the lookup is caught here, so the failure reaches
                	// onPostExecute as data instead of being thrown on the worker thread.
                	lookupResult.exception = e;
                	lookupResult.success = false;
                }
                return lookupResult;
			}
         }

	     /**
	      * Carries the outcome of doInBackground to onPostExecute. exception and success are always
	      * set in doInBackground, stocks only when the lookup succeeded.
	      */
	     private class MyResult{
	            public Exception exception;
	            public Boolean success;
	            /**
	             * Stays null on failure; onPostExecute reads it only on the success branch.
	             */
	            public StockName[] stocks;
	     }
	     
	     private void writeCheckSetting() {
			 SharedPreferences pref = getSharedPreferences("checkSetting", MODE_PRIVATE);
 	    	 SharedPreferences.Editor edit = pref.edit();
	    	 // clear removes every key in the file before writing, so "check" is the only entry
	    	 // kept.
	    	 edit.clear();
	    	 edit.putBoolean("check", this.checkbox.isChecked());
	    	 // commit writes synchronously on the UI thread.
	    	 edit.commit();
	     }
	     
	     private void readCheckSetting() {
		     SharedPreferences prefs = getSharedPreferences("checkSetting", MODE_PRIVATE);
		     // Unchecked when nothing has been saved yet.
		     checkbox.setChecked(prefs.getBoolean("check", false));
	     }
	     
	     private void readDefaultPreference() {
	    	 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	 // Read from the app's default preferences under "server"; the same "download" default
	    	 // applies as in the field's initial value.
	    	 server = settings.getString("server", "download");
	     }
	     
	     /**
	      * Tab label view: inflates R.layout.tab_indicator into itself and sets the given text on
	      * its label.
	      */
	     public static class TabIndicator extends LinearLayout{
	    	 public TabIndicator(Context context ,String text) { 
	    		 super(context);
	    		 View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator, this);
	    		 TextView tv = (TextView) view.findViewById(R.id.tab_label);
	    		 tv.setText(text);
	    	 }
	     }
	     
	     /**
	      * Binds a StockName array to lookupitem rows. setStocksLookup must be called before the
	      * list asks for a count, since getCount reads the array length.
	      */
	     private static class LookupAdapter extends BaseAdapter {
	        
	        private StockName stocksLookup[];
	     	private LayoutInflater mInflater;
	 
	     	public LookupAdapter(Context context) { 
	     		mInflater = LayoutInflater.from(context); 
	     	}

	     	public void setStocksLookup(StockName[] stocksLookup) {
	 			this.stocksLookup = stocksLookup;
	 		}
	        
	        public int getCount() { 
	         	return stocksLookup.length; 
	        }
	 		
	        public Object getItem(int position) { 
	         	// Returns the position rather than the StockName, so callers look entries up in
	         	// result instead.
	         	return position; 
	        }
	 		
	        public long getItemId(int position) { 
	         	return position; 
	        }
	 		
	        public View getView(int position, View convertView, ViewGroup parent) {
	 			ViewHolder holder;
	 			// Recycled rows reuse the TextViews stored in the tag instead of finding them
	 			// again, and new rows store them there.
	 			if (convertView == null) {
	 				convertView = mInflater.inflate(R.layout.lookupitem, null);
	 
	 				holder = new ViewHolder();
	 				holder.symbol = (TextView) convertView.findViewById(R.id.LookupSymbol);
	 				holder.name = (TextView) convertView.findViewById(R.id.LookupName);
	 				holder.type = (TextView) convertView.findViewById(R.id.LookupType);
	 				holder.exchange = (TextView) convertView.findViewById(R.id.LookupExchange);
	 
	 				convertView.setTag(holder);
	 			} 
	 			else {
	 				holder = (ViewHolder) convertView.getTag();
	 			}
	 
	 			holder.symbol.setText(stocksLookup[position].getSymbol());
	 			holder.name.setText(stocksLookup[position].getName());
	 			// Type and exchange are shown with "type:" and "exchange:" prefixes; symbol and
	 			// name are shown as they are.
	 			holder.type.setText("type:" + stocksLookup[position].getTypeDisplay());
	 			holder.exchange.setText("exchange:" + stocksLookup[position].getExchangeDisplay());
	 
	 			return convertView;
	 		}
	     	
	     	static class ViewHolder {
	     		TextView symbol;
	     		TextView name;
	     		TextView type;
	     		TextView exchange;
	     	}
	     }
}
