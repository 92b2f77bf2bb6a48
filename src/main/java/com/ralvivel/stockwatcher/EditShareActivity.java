/*
 * Edits one holding in a form: the launching intent supplies the symbol, a position and three text
 * values, which prefill the fields. Pressing the button with all three fields non-empty returns
 * the edited values, with the same position, as a RESULT_OK result and finishes. If any field is
 * empty, a dialog is shown and the screen stays open.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class EditShareActivity extends Activity {
	private String symbol;
	private Button addbutton;
	private EditText numberOfShareText,costPerShareText, feeText;
	private TextView symbolText;
	private int position;
	GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editshare);

        numberOfShareText = (EditText)findViewById(R.id.sh_numbershare);
        costPerShareText = (EditText)findViewById(R.id.sh_cost);
        feeText = (EditText)findViewById(R.id.sh_fee);
        symbolText = (TextView)findViewById(R.id.sh_symbol);
        
        symbol = getIntent().getStringExtra("symbol");
        // Defaults to 0 when the launching intent has no "position" extra, and is returned
        // unchanged in the result.
        position = getIntent().getIntExtra("position", 0);
        symbolText.setText(symbol);
        
        // set value to fields from Intent;
        numberOfShareText.setText(getIntent().getStringExtra("numberOfShare"));
        costPerShareText.setText(getIntent().getStringExtra("costPerShare"));
        feeText.setText(getIntent().getStringExtra("fee"));
        
        addbutton = (Button)findViewById(R.id.add_button);
        addbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // This checks only that each field is non-empty; the text is not parsed, so a
		        // non-numeric value is returned as is, as a String extra.
		        if(numberOfShareText.getText().length()!=0 && costPerShareText.getText().length()!=0&&feeText.getText().length()!=0){
		        	Intent intentResult = new Intent();
		        	intentResult.putExtra("position", position);
		        	intentResult.putExtra("numberOfShare", numberOfShareText.getText().toString());
		        	intentResult.putExtra("costPerShare", costPerShareText.getText().toString());
		        	intentResult.putExtra("fee", feeText.getText().toString());
		        	setResult(RESULT_OK, intentResult);
		        	finish();
		        }
		        else{
		        	AlertDialog.Builder builder = new AlertDialog.Builder(EditShareActivity.this);
					// Non-cancelable, so only the OK button closes it, and the form stays open for
					// correction.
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
			}
        });
        //Google analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/EditShare");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with tracker.start in onCreate.
		tracker.stop();
	}
}
