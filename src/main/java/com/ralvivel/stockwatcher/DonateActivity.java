/*
 * Shows a donation screen where each of eight buttons sends an in-app purchase request for a fixed
 * product id through BillingService, and a nested PurchaseObserver writes each billing reply into
 * the status text view. The support check enables or disables all eight buttons together. A
 * checkbox gets its enabled and checked states from the "wetzr1212" shared preferences, read once
 * in onCreate. A PURCHASED state writes "enbl" = "yes" there, and toggling the box writes "arcs".
 * The observer is registered with ResponseHandler before the support check is sent, so it is
 * already in place when that check's reply comes back.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * All billing replies land in the inner observer, which updates the same text view and buttons
 * this activity sets up in onCreate.
 */
public class DonateActivity extends Activity {
	private Button donate1Btn;
	private Button donate2Btn;
	private Button donate5Btn;
	private Button donate10Btn;
	private Button donate3Btn;
	private Button donate7Btn;
	private Button donate20Btn;
	private Button donate50Btn;
	private CheckBox checkbox;
	private TextView text;
	/**
	 * Passed to the observer's constructor, which hands it to the PurchaseObserver superclass
	 * together with this activity.
	 */
	private Handler mHandler;
	private BillingService mBillingService;
    private StockWatcherPurchaseObserver mStockWatcherPurchaseObserver;
    /**
     * Sent as the developer payload with every purchase request; nothing in this class assigns it,
     * so it stays null.
     */
    private String mPayloadContents = null;
    GoogleAnalyticsTracker tracker;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);
        
        text = (TextView) findViewById(R.id.upgrade_text);
        checkbox = (CheckBox) findViewById(R.id.checkbox);
        // The saved state is loaded before the change listener is attached, so setChecked inside
        // readCheckSetting does not trigger writeCheckSetting and write the loaded value straight
        // back.
        readCheckSetting();
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				writeCheckSetting();
			}
		});
        donate1Btn = (Button) findViewById(R.id.donate1_button); 
        donate2Btn = (Button) findViewById(R.id.donate2_button); 
        donate3Btn = (Button) findViewById(R.id.donate3_button); 
        donate5Btn = (Button) findViewById(R.id.donate5_button); 
        donate7Btn = (Button) findViewById(R.id.donate7_button); 
        donate10Btn = (Button) findViewById(R.id.donate10_button); 
        donate20Btn = (Button) findViewById(R.id.donate20_button); 
        donate50Btn = (Button) findViewById(R.id.donate50_button); 
        // Each donate listener has the same shape: it asks for the product id "donate.N" and
        // treats a false return from requestPurchase as billing being unavailable, showing both a
        // toast and the status text.
        donate1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.1", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.2", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate3Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.3", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate5Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.5", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate7Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.7", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate10Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.10", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate20Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.20", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        donate50Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (!mBillingService.requestPurchase("donate.50", mPayloadContents)) {
	                Toast.makeText(DonateActivity.this, "Billing service is not supported", Toast.LENGTH_SHORT).show();
	                text.setText("Billing service is not supported");
	            }
			}
		});
        // Google purchase
        mHandler = new Handler();
        // Built before BillingService so it can be registered right after the service gets its
        // context.
        mStockWatcherPurchaseObserver = new StockWatcherPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The context is set before checkBillingSupported, the first call that uses the service
        // here.
        mBillingService.setContext(this);
        // Check if billing is supported.
        ResponseHandler.register(mStockWatcherPurchaseObserver);
        // A false return only sets the status text here; the actual supported or not answer
        // arrives later through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
            text.setText("Billing service is not connected");
        }

        //Google analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/Donate");
        
    }
	/**
	 * When the keys are missing, the defaults "oraono" and "nonono" match neither compared value,
	 * so on a first run the checkbox starts disabled and unchecked; it becomes enabled only once
	 * "enbl" holds "yes".
	 */
	private void readCheckSetting() {
		SharedPreferences pref = getSharedPreferences("wetzr1212", MODE_PRIVATE);
		String code = pref.getString("arcs", "oraono");
		String enbl = pref.getString("enbl", "nonono");
		if(enbl.contentEquals("yes"))
			checkbox.setEnabled(true);
		else
			checkbox.setEnabled(false);
		if(code.contentEquals("787878"))
			checkbox.setChecked(true);
		else
			checkbox.setChecked(false);
		
	}
	/**
	 * Any stored value other than "787878" reads back as unchecked, so "121212" and a missing key
	 * behave the same in readCheckSetting; commit writes synchronously before returning.
	 */
	private void writeCheckSetting() {
		SharedPreferences pref = getSharedPreferences("wetzr1212", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(checkbox.isChecked())
			edit.putString("arcs", "787878");
		else
			edit.putString("arcs", "121212");
		edit.commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with tracker.start in onCreate.
		tracker.stop();
	}
	/**
     * A {@link PurchaseObserver} that updates the UI on billing callbacks.
     */
    private class StockWatcherPurchaseObserver extends PurchaseObserver {
        public StockWatcherPurchaseObserver(Handler handler) {
            super(DonateActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	// All eight buttons follow the one supported flag, so a device without billing leaves
        	// no purchase button usable.
        	if (supported) {
                text.setText("Billing service is supported.");
                donate1Btn.setEnabled(true);
                donate2Btn.setEnabled(true);
                donate3Btn.setEnabled(true);
                donate5Btn.setEnabled(true);
                donate7Btn.setEnabled(true);
                donate10Btn.setEnabled(true);
                donate20Btn.setEnabled(true);
                donate50Btn.setEnabled(true);
            } else {
                text.setText("Billing service is not supported.");
                donate1Btn.setEnabled(false);
                donate2Btn.setEnabled(false);
                donate3Btn.setEnabled(false);
                donate5Btn.setEnabled(false);
                donate7Btn.setEnabled(false);
                donate10Btn.setEnabled(false);
                donate20Btn.setEnabled(false);
                donate50Btn.setEnabled(false);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	// Turns a product id into a price label for the status text only; an id outside the
        	// eight known ones is shown as is, e.g. "donate.7" shows "$6.99" and "other.x" shows
        	// "other.x".
        	String item = itemId;
            if (itemId.contentEquals("donate.1"))
            	item = "$0.99";
            else if (itemId.contentEquals("donate.2"))
            	item = "$1.99";
            else if (itemId.contentEquals("donate.3"))
            	item = "$2.99";
            else if (itemId.contentEquals("donate.5"))
            	item = "$4.99";
            else if (itemId.contentEquals("donate.7"))
            	item = "$6.99";
            else if (itemId.contentEquals("donate.10"))
            	item = "$9.99";
            else if (itemId.contentEquals("donate.20"))
            	item = "$19.99";
            else if (itemId.contentEquals("donate.50"))
            	item = "$49.99";

            Log.i("StockWatcher", "Item ID : " + itemId);
            text.setText("Donate '" + item + "' State Changed : " + purchaseState);
            // Only the PURCHASED state writes "enbl"; other states just update the text. The
            // checkbox is not re-enabled on screen here, since readCheckSetting runs only in
            // onCreate.
            if(purchaseState == Consts.PurchaseState.PURCHASED)
            {
            	SharedPreferences pref = getSharedPreferences("wetzr1212", MODE_PRIVATE);
        		SharedPreferences.Editor edit = pref.edit();
        		edit.putString("enbl", "yes");
        		edit.commit();
            	
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // RESULT_OK only means the request was sent; the final outcome comes later through
            // onPurchaseStateChange.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                text.setText("Purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                text.setText("Purchase canceled");
            } else {
                text.setText("Purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Any code other than RESULT_OK is shown by its enum name in the status text.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                text.setText("completed RestoreTransactions request");
            } else {
                text.setText("RestoreTransactions error: " + responseCode);
            }
        }
    }
}
