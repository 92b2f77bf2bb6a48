/*
 * Lets the user pick a symbol from a stored watch list and enter share count, cost per share and
 * fee, then hands them back to the caller with RESULT_OK. onCreate reads the watch list into
 * symbols before it builds the spinner adapter over that list, so the list must be filled first.
 * The add button checks that every field is filled in and then finishes with the result intent.
 * Page-view tracking starts in onCreate and stops in onDestroy.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class AddShareActivity extends Activity {
	private Spinner spinner;
	/**
	 * Symbols in stored order; the spinner's adapter is built over this same list object.
	 */
	private ArrayList<String> symbols;
	private Button addbutton;
	private EditText numberOfShareText;
	private EditText costPerShareText;
	private EditText feeText;
	GoogleAnalyticsTracker tracker;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addshare);
        
        numberOfShareText = (EditText) findViewById(R.id.sh_numbershare);
        costPerShareText = (EditText) findViewById(R.id.sh_cost);
        feeText = (EditText) findViewById(R.id.sh_fee);
        
        // Name of the SharedPreferences file that holds the watch list, supplied by the caller.
        String pref = this.getIntent().getStringExtra("pref");
        readStockArrayListFromPreference(pref);
        
        spinner = (Spinner) findViewById(R.id.sh_spinner);
        ArrayAdapter<String> arrayAdapter = 
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,  symbols);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        
        addbutton = (Button) findViewById(R.id.add_button);
        addbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				// The position is INVALID_POSITION when the spinner has no items, for example an
				// empty watch list. All three text fields are required.
				if (spinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION
						|| numberOfShareText.getText().length() == 0
						|| costPerShareText.getText().length() == 0
						|| feeText.getText().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AddShareActivity.this);
					builder.setMessage("Please fill all required fields")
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
		    		// All values are passed as the strings typed, with no numeric parsing, so the
		    		// receiver must convert "numberOfShare", "costPerShare" and "fee" itself.
		    		resultIntent.putExtra("symbol",(String)spinner.getAdapter().getItem(spinner.getSelectedItemPosition()));
		    		resultIntent.putExtra("numberOfShare", numberOfShareText.getText().toString());
		    		resultIntent.putExtra("costPerShare", costPerShareText.getText().toString());
		    		resultIntent.putExtra("fee", feeText.getText().toString());
		    		// setResult must come before finish so the caller receives these extras.
		    		setResult(RESULT_OK, resultIntent);
		    		finish();
				}
			}
        });
        
        // Start GA tracker, dispatching every 30 seconds
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", 30, this);
		tracker.trackPageView("/AddShare");
    }
	 @Override
     protected void onDestroy() {
             super.onDestroy();
             // Stops the tracker started in onCreate.
             tracker.stop();
     }
	 /**
	  * Reads the keys "stock0", "stock1" and so on in order, and stops at the first index that
	  * comes back as the "" default. A gap therefore ends the list: if only stock0 and stock2 are
	  * stored, only stock0 is added.
	  */
	 private void readStockArrayListFromPreference(String sharedpref) {
	    	
	    	SharedPreferences pref = getSharedPreferences(sharedpref, MODE_PRIVATE);
	    	
	    	// Clears rather than replaces, so a list already given to an adapter stays the same
	    	// object.
	    	if (symbols == null) 
	    		symbols = new ArrayList<String>();
	    	else
	    		symbols.clear();
	    	
	    	int i = 0;
	    	while (true) {
	    		String stock = pref.getString("stock" + i, "");
	    		if (stock == "")
	    			break;
	    		else {
		    		symbols.add(stock);
		    		i++;
	    		}
	    	}
	    }
}
