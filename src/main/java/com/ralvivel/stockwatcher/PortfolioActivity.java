/*
 * Shows the user's portfolios and lets them be added, renamed, deleted and reordered, keeping the
 * list in a "Metadata" SharedPreferences file. Two parallel lists hold each portfolio's preference
 * file name, such as "StockList3", and its display name; every edit changes both at the same
 * index, tells the adapter, then rewrites the whole metadata file. Adding a portfolio clears that
 * file and its "shares." companion, and deleting one clears them again. A plain tap opens the same
 * context menu as a long press. onCreate loads the metadata before binding the adapter and starts
 * the analytics tracker, which onDestroy stops.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

/**
 * Each list change must update portfolios and portfoliosName together, or positions would point at
 * the wrong name or file.
 */
public class PortfolioActivity extends Activity {
	private PortfolioAdapter adapter;
	private ListView portfolioList;
	/**
	 * Numeric suffix used to name new portfolio files, loaded from metadata as "lastIndex".
	 */
	private int lastIndex;
	/**
	 * Preference file names, in display order.
	 */
	private ArrayList<String> portfolios = new ArrayList<String>();
	/**
	 * Display names, index-paired with portfolios; the adapter shows this same list object.
	 */
	private ArrayList<String> portfoliosName = new ArrayList<String>();
	GoogleAnalyticsTracker tracker; 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.portfioliomenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.p_add:
	        	// No more than 10 portfolios may be added; at 10 an error dialog is shown.
	        	if(portfolios.size() < 10){
		        	    AlertDialog.Builder builder;
		        	    AlertDialog alert;
		            	// Final because the Ok listener reads the typed name after the dialog
		            	// closes.
		            	final EditText input = new EditText(this);
		            	
		            	builder = new AlertDialog.Builder(this); 
		            	builder.setTitle("Add portfolio");
		            	builder.setMessage("Enter portfolio name:");
		            	builder.setView(input);
		                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// Both lists get their entry together so indexes stay paired. With
		                	// lastIndex 2 the new portfolio is "StockList3", or the next suffix
		                	// no listed portfolio has, and createNewPreference empties that file
		                	// and its "shares." file before the metadata is written.
		                	portfoliosName.add(input.getText().toString().trim());
		                	lastIndex++;
		                	while (portfolios.contains("StockList" + lastIndex)) lastIndex++;
		                	portfolios.add("StockList" + lastIndex);
		                	adapter.notifyDataSetChanged();
		                	createNewPreference(lastIndex);
		                	writePortfolioMetadataToPreference();
		                	dialog.dismiss();
		                }});
		                
		                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int whichButton){
		                		dialog.cancel();
		                	}
		                });
		                
		                alert = builder.create();
		                alert.show(); 
	        	}else{
	        		AlertDialog.Builder builder;
	        	    AlertDialog alert;
	        	    
	        	    builder = new AlertDialog.Builder(this);
	        	    builder.setTitle("Error: Add portfolio");
	        	    builder.setMessage("Maximum number of portfolio is 10.");
	        	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton){
	                		dialog.dismiss();
	                	}
	                });
	        		alert = builder.create();
	                alert.show();
	        	}
		             	
	            break;
	        // Closes this screen; nothing has to be saved, since every edit was already written.
	        case R.id.p_finish:
	        	finish();
	            break;
        default:
            break;
        }
        // Returns true for every item, unknown ones included.
        return true;
    }
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){
    	super.onCreateContextMenu(menu, v, menuInfo);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.portfoliocontextmenu, menu);
    	menu.setHeaderTitle("Select an action");
    	menu.setHeaderIcon(R.drawable.more);
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item){
    	boolean result = true;
    	// The position of the long-pressed row; it is captured as final so the dialog listeners
    	// index both lists with it.
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    	String tempPortfolio, tempName;
    	final int position = info.position;
    	AlertDialog.Builder builder;
	    AlertDialog alert;
	    final EditText input;
	    
    	switch (item.getItemId()) {
    		case R.id.rename:
    			input = new EditText(this);
    			input.setText(portfoliosName.get(position));
    			// The whole current name is selected so typing replaces it.
    			input.setSelection(0, portfoliosName.get(position).length());
    			
    	    	builder = new AlertDialog.Builder(this); 
            	builder.setTitle("Rename");
            	builder.setMessage("Enter a new name:");
            	builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Only the display name changes; the file name stays, so the portfolio keeps
                	// its stored data.
                	portfoliosName.set(position, input.getText().toString().trim());
                	adapter.notifyDataSetChanged();
                	writePortfolioMetadataToPreference();
                	dialog.dismiss();
                }});
                
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton){
                		dialog.cancel();
                	}
                });
                
                alert = builder.create();
                alert.show(); 
                
                break;
    		case R.id.delete:
    			// At least one portfolio is always kept; deleting the last one shows an error.
    			if(portfolios.size() > 1){
	    			builder = new AlertDialog.Builder(this);
	        		builder.setMessage("Are you sure you want to delete '" + portfoliosName.get(position) + "'?")
	        		       .setCancelable(false)
	        		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id) {
	        		        	   // deletePreference looks up the file name by position, so it
	        		        	   // has to run before the entry is removed.
	        		        	   deletePreference(position);
	        		        	   portfolios.remove(position);
	        		        	   portfoliosName.remove(position);
	        		        	   adapter.notifyDataSetChanged();
	        		        	   writePortfolioMetadataToPreference();
	        		           }
	        		       })
	        		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id) {
	        		                dialog.cancel();
	        		           }
	        		       });
	        		alert = builder.create();
	        		alert.show();
    			}else{
    				builder = new AlertDialog.Builder(this);
        	        builder.setTitle("Error: Delete portfolio");
        	        builder.setMessage("At least one portfolio must exist");
        	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int whichButton){
                    		dialog.dismiss();
                    	}
                    });
        	        alert = builder.create();
                    alert.show();
    			}
    			break;
    		case R.id.moveup:
    			// Swaps with the row above in both lists; position 2 trades places with position
    			// 1.
    			if(position > 0){
    				tempPortfolio = portfolios.get(position -1);
    				portfolios.set(position - 1, portfolios.get(position));
    				portfolios.set(position, tempPortfolio);
    				
    				tempName = portfoliosName.get(position -1);
    				portfoliosName.set(position - 1, portfoliosName.get(position));
    				portfoliosName.set(position, tempName);
    				
    				adapter.notifyDataSetChanged();
    				writePortfolioMetadataToPreference();
    			}
    				
    			break;
    		case R.id.movedown:
    			// The last row cannot move down.
    			if(position < (portfolios.size() - 1)){
    				tempPortfolio = portfolios.get(position + 1);
    				portfolios.set(position + 1, portfolios.get(position));
    				portfolios.set(position, tempPortfolio);
    				
    				tempName = portfoliosName.get(position+1);
    				portfoliosName.set(position + 1, portfoliosName.get(position));
    				portfoliosName.set(position, tempName);
    				
    				adapter.notifyDataSetChanged();
    				writePortfolioMetadataToPreference();
    			}
    			
    			break;
    		case R.id.movetop:
    			// Removes and reinserts at the front, so [A, B, C] at position 2 becomes [C, A,
    			// B].
    			if(position > 0){
	    			tempPortfolio = portfolios.get(position);
	    			portfolios.remove(position);
	    			portfolios.add(0, tempPortfolio);		    				    		
					
					tempName = portfoliosName.get(position);
	    			portfoliosName.remove(position);
	    			portfoliosName.add(0, tempName);
	    			
	    			adapter.notifyDataSetChanged();
	    			writePortfolioMetadataToPreference();
    			}
    			break;
    		case R.id.movebottom:
    			// Removes and appends, so [A, B, C] at position 0 becomes [B, C, A].
    			if(position < (portfolios.size() - 1)){
	    			tempPortfolio = portfolios.get(position);
	    			portfolios.remove(position);
	    			portfolios.add(tempPortfolio);
	    			
	    			tempName = portfoliosName.get(position);
	    			portfoliosName.remove(position);
	    			portfoliosName.add(tempName);
	    			
	    			adapter.notifyDataSetChanged();
	    			writePortfolioMetadataToPreference();
    			}
    			break;
    		default:
    			result = super.onContextItemSelected(item);
    	}
    	return result;
    }
	
    @Override
     public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portfolio);
        
        // Metadata has to be read before setPortfolioNames, because the read replaces both lists
        // with new objects and the adapter must hold the one that later edits change.
        portfolioList = (ListView)findViewById(R.id.portfolio_list);
        adapter = new PortfolioAdapter(this);
        //read portfolios from preference
        readPortfolioMetadataFromPreference();
        adapter.setPortfolioNames(portfoliosName);
        portfolioList.setAdapter(adapter);
        registerForContextMenu(portfolioList);
        portfolioList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Turns a tap into a long click, which opens the context menu registered above.
				view.performLongClick();
			}
        	
        });
        
        
        //track the current portfolios 
        tracker = GoogleAnalyticsTracker.getInstance();
		// Tracker dispatches are batched on the 30-second interval passed here.
		tracker.start("UA-00000000-1", 30, this);	//every 30 seconds
		int orientation = getResources().getConfiguration().orientation;
		// Every orientation other than portrait is reported as landscape.
		tracker.setCustomVar(3, "orientation", (orientation == Configuration.ORIENTATION_PORTRAIT? "potrait" : "landscape"), 3);
		// Reports the portfolio count as it stood when the screen opened.
		tracker.setCustomVar(5, "portfolioCount", String.valueOf(portfolios.size()), 3);
		tracker.trackPageView("/Portfolio");
    }
    @Override
    protected void onDestroy(){
    	super.onDestroy();  	
    	tracker.stop();
    }
   
    
    /**
     * Reads consecutive keys "portfolio0", "portfolio1" and so on with their matching "name" keys,
     * stopping at the first index whose lookup returns the default.
     */
    private void readPortfolioMetadataFromPreference(){
		SharedPreferences pref = this.getSharedPreferences("Metadata", MODE_PRIVATE);
		String portfolio;
		
		portfolios = new ArrayList<String>();
		portfoliosName = new ArrayList<String>();
		int i = 0;
		while(true){
			portfolio = pref.getString("portfolio" + i, "");
			if(portfolio == ""){
				break;
			}else{
				portfolios.add(portfolio);
				portfoliosName.add(pref.getString("name" + i, ""));
			}
			i++;
		}
		// lastIndex falls back to 0 when it was never stored.
		lastIndex = pref.getInt("lastIndex", 0);
		
	}
	
	/**
	 * The file is cleared first so keys left behind by a delete don't survive, then entries are
	 * renumbered from 0 in list order.
	 */
	private void writePortfolioMetadataToPreference (){
		SharedPreferences pref = this.getSharedPreferences("Metadata", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		for(int i = 0; i < portfolios.size(); i++){
			edit.putString("portfolio" + i, portfolios.get(i));
			edit.putString("name" + i, portfoliosName.get(i));
		}
		// Stores size minus one, so three portfolios give 2; the add handler then skips any suffix
		// already in use.
		edit.putInt("lastIndex", portfolios.size() - 1);
		// commit writes synchronously, so the file matches the lists before the handler returns.
		edit.commit();
	}
	
	/**
	 * Clears the stock file and its "shares." file for the portfolio at index; the file names come
	 * from portfolios, which must still hold that entry.
	 */
	private void deletePreference(int index){
		SharedPreferences pref = this.getSharedPreferences(portfolios.get(index), MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.commit();
		
		SharedPreferences prefs = this.getSharedPreferences("shares." + portfolios.get(index), MODE_PRIVATE);
		SharedPreferences.Editor edits = prefs.edit();
		edits.clear();
		edits.commit();
	}
	
	/**
	 * Clears both files so a reused suffix never picks up data left from an earlier portfolio.
	 */
	private void createNewPreference(int index){
		SharedPreferences pref = this.getSharedPreferences("StockList" + index, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.commit();
		
		SharedPreferences prefs = this.getSharedPreferences("shares.StockList" + index, MODE_PRIVATE);
		SharedPreferences.Editor edits = prefs.edit();
		edits.clear();
		edits.commit();
	}
	
	/**
	 * Shows one name per row from the name list it was handed.
	 */
	private static class PortfolioAdapter extends BaseAdapter{
		private ArrayList<String> portfolioNames = new ArrayList<String>();
		private LayoutInflater mInflater;
		
		public PortfolioAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Keeps the caller's list instead of a copy, so changes in the activity appear after
		 * notifyDataSetChanged.
		 */
		public void setPortfolioNames(ArrayList<String> portfolioNames){
			this.portfolioNames = portfolioNames;
		}
		
		@Override
		public int getCount() {
			return this.portfolioNames.size();
		}

		@Override
		public Object getItem(int position) {

			// The item is just its position; callers read the lists by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are inflated once and reused, with the TextView lookup cached in a ViewHolder
			// tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.portfolioitem, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.portfolio_name);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.name.setText(portfolioNames.get(position));
			return convertView;
		}
		
		static class ViewHolder{
			TextView name;
		}
		
	}
}
