/*
 * Shows one of fifteen detail pages about a stock in a WebView, chosen from a spinner whose labels
 * in info line up by index with the URL templates in links. onCreate reads the region code from
 * default preferences and the symbol from the launching intent. It then wires the spinner and the
 * WebView progress callbacks, which drive both this activity's bar and the hosting
 * DetailsTabActivity's bar, loads the page at currentPosition, and records an analytics page view.
 * Every load goes through getUrl using the shared server, symbol and currentPosition: the initial
 * load, spinner changes, the reload on resume and menu refresh. The options menu can also open the
 * current page in another app.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StockMoreActivity extends Activity {

	//------        For the Main UI        ------//
	private Spinner spinner;
	/**
	 * Assigned after the spinner listener is registered, and that listener calls loadUrl on it.
	 */
	private WebView webView;
	private ProgressBar progressBar;
	
	//index
	private int currentPosition = 0;

	//------        For settings        ------//
	private static String server = "download";
	/**
	 * The symbol currently shown; onResume compares it with the intent extra to decide whether to
	 * reload.
	 */
	private String symbol;
	
	//ad
	private LinearLayout adLayout;
	private AdView adView;

	//-----        For Analytics        -----//
	GoogleAnalyticsTracker tracker;
	
	//----        For Parent Activity        ----//
	private DetailsTabActivity parent;

	//------        Data        ------//
	//document, sort of a mapping function
	private String[] info = {	"Company - Profile",  
								"Company - Key Statistics",
								"Company - Competitors",  
								"Company - Industry",
								"Company - Components",  
								"Analyst - Analyst Opinion",
								"Analyst - Analyst Estimates",  
								"Analyst - Research Reports",
								"Analyst - Star Analyst",  
								"Ownership - Major Holders",
								"Ownership - Insider Transactions",  
								"Ownership - Insider Roster",
								"Financials - Income Statement",  
								"Financials - Balance Sheet",
								"Financials - Cash Flow"}	;
	//links for each
	private String[] links = {		"http://[server]finance.yahoo.com/q/pr?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/ks?s=[symbol]",
									"http://[server]finance.yahoo.com/q/co?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/in?s=[symbol]",
									"http://[server]finance.yahoo.com/q/ct?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/ao?s=[symbol]",
									"http://[server]finance.yahoo.com/q/ae?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/rr?s=[symbol]",
									"http://[server]finance.yahoo.com/q/sa?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/mh?s=[symbol]",
									"http://[server]finance.yahoo.com/q/it?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/ir?s=[symbol]",
									"http://[server]finance.yahoo.com/q/is?s=[symbol]",  
									"http://[server]finance.yahoo.com/q/bs?s=[symbol]",
									"http://[server]finance.yahoo.com/q/cf?s=[symbol]"}	;

	/**
	 * Order matters here. server and symbol are read before the first getUrl call, and
	 * checkAdsFree needs adLayout and adView already found. The getParent cast requires this
	 * activity to be hosted inside a DetailsTabActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		//----        For Parent Activity        ----//
		parent = (DetailsTabActivity) getParent();

		//---- Preferences ----//
		readDefaultPreference();

		//------        For array display        ------//
		progressBar = (ProgressBar) findViewById(R.id.progress_web);
				
		//------        For layout        ------//
		adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adView = (AdView) findViewById(R.id.ad);
		
		//---- check to see if ad needs to be removed ----//
		checkAdsFree();

		//------        Intent        ------//
		symbol = getIntent().getStringExtra("symbol");
		
		//------        Spinner selection        ------//
		spinner = (Spinner) findViewById(R.id.select_info);
		// The adapter is built over info, so spinner position i selects links[i].
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String> (
																this, 
																android.R.layout.simple_spinner_item, 
																info	);
      
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {	
								
				webView.loadUrl(getUrl(server, symbol, position));
				// Remembering the position lets refresh and the resume reload reopen the same
				// section.
				currentPosition = position;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		//------        For Main UI part        ------//
		webView = (WebView) findViewById(R.id.webview);
		
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		// Pages load with scripts off and zoomed out, with pinch and built-in zoom controls
		// available.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// Each progress update shows both bars, and only a value of exactly 100 hides them again.
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				//Activity's progess bar
				parent.showProgressBar(true);
				
				//array display's progress bar
				progressBar.setVisibility(View.VISIBLE);	//--show
				progressBar.setProgress(newProgress);
				
				if (newProgress == 100) {
					//Activity's progess bar
					parent.showProgressBar(false);
					
					progressBar.setVisibility(View.GONE);	//--hide
				}
				
			}
		});
		
		// Load errors are ignored here, so this activity shows no message of its own.
		webView.setWebViewClient(new WebViewClient() {
			
			//--will be here if there are anything wrong
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the clicked link in the same view and returning true keeps navigation
				// inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		// The first load uses currentPosition, which is 0 at this point, so it shows the first
		// section.
		webView.loadUrl(getUrl(server, symbol, currentPosition));
		
		//----Google Analytics----//
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the tracker, which dispatches queued hits every 30 seconds; onDestroy stops it.
		tracker.start("UA-00000000-0", 30, this);
		
		//---Custom Variables---//
		tracker.setCustomVar(5, "server", server, 3);
		
		// The label "potrait" is sent exactly as spelled, and any orientation other than portrait
		// is reported as landscape.
		String orientation = "potrait";
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			orientation = "landscape";
		}
		tracker.setCustomVar(3, "orientation", orientation, 3);
		
		//----Dispatch----//
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		// The custom variables are set before this call so they are attached to this page view.
		tracker.trackPageView("/StockMore");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//Analytics
		tracker.stop();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// Reloads when the parent has switched the intent to another symbol than the one shown.
		if (!getIntent().getStringExtra("symbol").equals(symbol))
			reloadActivity();
	}
	
	//Reload this Activity while the visual is on
	public void reloadActivity() {
			
		// Reads the symbol from the intent again.
		symbol = getIntent().getStringExtra("symbol");
		
		// Keeps the current section and swaps in only the new symbol; server is not reread from
		// preferences here.
		webView.loadUrl(getUrl(server, symbol, currentPosition));
	}
	
	/**
	 * Reads preferences from memory
	 */
	private void readDefaultPreference() {
			 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// server is static, so the value read here is shared by every instance of this activity.
		server = settings.getString("server", "download");
		
	}
	
	
	/**
	 * Forms the URL based on user server settings from user defined symbol
	 * @param server
	 * @param symbol
	 * @return
	 */
	private String getUrl (String server, String symbol, int url_position) {
		String url;
		
		if (server.contains("download")) {
			url = links[url_position].replace("[server]", "").replace("[symbol]", symbol);
		} else {
			url = links[url_position].replace("[server]", server + ".").replace("[symbol]", symbol);
		}
		
		return url;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.moremenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
	        
	        case R.id.m_refresh:
	        	
	        	webView.loadUrl(getUrl(server, symbol, currentPosition));
	        	
	        	break;
	        	
	        case R.id.m_link:
	        	
	        	// Opens whatever URL the WebView shows now, which may differ from getUrl's result
	        	// after following links inside the page.
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
	        	
	        	try {
	        		startActivity(intent);
	        	} catch (ActivityNotFoundException anfe) {
	        		//undefined error
	        		Toast.makeText(this, "Couldn't open web page", Toast.LENGTH_SHORT).show();
	        	}
	        	
	        	break;

	        default:
	            break;
	    }
	    
	    // Returns true for every item, including ones not handled above.
	    return true;
	}

	/**
	 * Checks if ads are to be shown based on app-wide preference file
	 */
	private void checkAdsFree() {
		//check to see if ad needs to be removed
		SharedPreferences settings = getSharedPreferences("wetzr1212", Activity.MODE_PRIVATE);
		String adToken = settings.getString("arcs", "oraono");
		// Ads are requested only when the stored value matches this constant; otherwise adLayout
		// keeps the visibility set in the layout.
		if (adToken.contentEquals("121212")) {
			adLayout.setVisibility(View.VISIBLE);
			// The request marks the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}
	}
}
