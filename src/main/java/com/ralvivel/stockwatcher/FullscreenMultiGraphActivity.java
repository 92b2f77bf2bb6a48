/*
 * Shows one stock symbol's chart full screen in a pinch-zoomable view and lets the menu and
 * dialogs change how the chart is drawn. Chart settings start from the default shared preferences
 * and are then replaced by the launching intent's extras. Every change, refresh or reload goes
 * through the same step: remove any pending mUpdateTimeTask, post it again, and let it start a
 * LoadImageTask. That task builds a StockImage from the current fields on a background thread,
 * then puts the bitmap into the zoom view and resets the zoom. The save dialog writes the current
 * settings back as the new defaults, and onDestroy cancels loading and detaches the zoom objects.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.PinchZoomListener;

import java.util.ArrayList;
import java.util.Arrays;

public class FullscreenMultiGraphActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each id must stay
	 * distinct.
	 */
	private static final int DIALOG_TIMESPAN = 0;
	private static final int DIALOG_TYPE = 1;
	private static final int DIALOG_SCALE = 2;
	private static final int DIALOG_MA = 3;
	private static final int DIALOG_EMA = 4;
	private static final int DIALOG_TI1 = 5;
	private static final int DIALOG_TI2 = 6;
	private static final int DIALOG_COMPARE = 7;
	private static final int DIALOG_SAVE = 8;
	/**
	 * Static, so every instance shares it; readDefaultPreference sets it from the "server"
	 * preference and no intent extra replaces it.
	 */
	private static String server = "download";
	private TextView g_c_fullscreen;
	GoogleAnalyticsTracker tracker;

	/**
	 * Current chart settings in the string form StockImage receives; the dialogs replace them and
	 * the next load reads them.
	 */
	private String chartSize;
	private String chartScale;
	private String chartType;
	private String chartTimeSpan;
	/**
	 * Selected values for each multi-choice dialog; an empty array means nothing is selected.
	 */
	private String[] chartMovingAverages;
	private String[] chartExponentialMovingAverages;
	private String[] technicalIndicator1;
	private String[] technicalIndicator2;
	private String compare = "";

	/**
	 * The control owns the zoom state, the listener turns touches into control calls, and the view
	 * draws the bitmap using that state.
	 */
	private ImageZoomView mZoomView;
	private DynamicZoomControl mZoomControl;
	private PinchZoomListener mZoomListener;
	/**
	 * Bitmap shown now; it is replaced after each successful load and recycled in onDestroy.
	 */
	private Bitmap image;
	private String symbol;
	private ProgressDialog progressDialog;
	/**
	 * Latest load task, kept so a newer load or onDestroy can cancel it.
	 */
	private LoadImageTask asyncTask;

	private LinearLayout ly;
	private AdView ad;

	/**
	 * Teardown runs in this order: stop new loads, cancel the running one, close its dialog, then
	 * free the bitmap and detach the zoom objects.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// A queued or running load must not reach this screen once it is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (asyncTask != null)
			asyncTask.cancel(true);
		if (progressDialog != null)
			progressDialog.dismiss();
		if (image != null) {
			// Frees the bitmap's pixel memory; it must not be drawn after this point.
			image.recycle();
		}

		mZoomView.setOnTouchListener(null);

		// The zoom state is observable, and this drops its observers so it keeps no reference to
		// the view.
		mZoomControl.getZoomState().deleteObservers();

		tracker.stop();
	}

	/**
	 * A pan of 0.5 on both axes with zoom 1 puts the view back at its starting position;
	 * notifyObservers makes the view redraw with the new state.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the intent extras are read, so any extra that is present replaces the stored
		// default.
		readDefaultPreference();

		setContentView(R.layout.fullscreenmultigraph);

		g_c_fullscreen = (TextView) findViewById(R.id.g_c_fullscreen);

		mZoomControl = new DynamicZoomControl();
		mZoomListener = new PinchZoomListener(getApplicationContext());
		mZoomListener.setZoomControl(mZoomControl);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
		mZoomView.setZoomState(mZoomControl.getZoomState());
		// A small blank placeholder, so the view has an image and an aspect quotient before the
		// first chart arrives.
		mZoomView.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		mZoomView.setOnTouchListener(mZoomListener);
		// The aspect quotient comes from the view's current image, so it is set again whenever the
		// image changes.
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		resetZoomState();

		symbol = getIntent().getStringExtra("symbol");

		g_c_fullscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FullscreenMultiGraphActivity.this.finish();
			}
		});

		ly = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);
		checkAdsFree();

		// getStringExtra returns null when the extra is absent, so these lines replace the
		// preference values whether or not the caller sent them.
		chartSize = getIntent().getStringExtra("chartSize");
		chartScale = getIntent().getStringExtra("chartScale");
		chartType = getIntent().getStringExtra("chartType");
		chartTimeSpan = getIntent().getStringExtra("chartTimeSpan");
		chartMovingAverages = getIntent().getStringArrayExtra("chartMovingAverages");
		chartExponentialMovingAverages = getIntent().getStringArrayExtra("chartExponentialMovingAverages");
		technicalIndicator1 = getIntent().getStringArrayExtra("technicalIndicator1");
		technicalIndicator2 = getIntent().getStringArrayExtra("technicalIndicator2");
		compare = getIntent().getStringExtra("compare");

		// Removing any pending post first means a single load is queued even if this runs again
		// before the handler gets to it.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		// Start Analytics 
		tracker = GoogleAnalyticsTracker.getInstance();
		// The second argument sets the tracker's automatic dispatch period.
		tracker.start("UA-00000000-1",30,this);

		// Custom variables use slots 1 to 5, each with scope 3, to describe this view of the
		// chart.
		tracker.setCustomVar(3, "orientation", (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "potrait" : "landscape", 3);
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		tracker.setCustomVar(1, "graphSize", chartSize, 3);
		tracker.setCustomVar(4, "graphTimespan", chartTimeSpan, 3);
		tracker.setCustomVar(5, "graphType", chartType, 3);
		tracker.trackPageView("/StockGraph/Fulscreen/Multitouch");	
	}

	/**
	 * Reads the symbol again from the intent and starts a new load; the chart settings chosen so
	 * far stay as they are.
	 */
	public void reloadActivity(){
		symbol = getIntent().getStringExtra("symbol");
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * Activity calls this only the first time an id is shown and reuses that dialog afterwards, so
	 * the preselection worked out here reflects the fields at the first show.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case DIALOG_TIMESPAN:
			final String[] timespanItems = getResources().getStringArray(R.array.timeSpanArray);
			final ArrayList<String> timespanValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.timeSpanValues)));
			// Item labels and stored values are parallel arrays, so an index selects both. A value
			// not in the list gives -1, and the dialog then opens with nothing checked.
			int selectedItem = timespanValues.indexOf(chartTimeSpan);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Set Timespan");
			builder.setSingleChoiceItems(timespanItems, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The tapped index is mapped to its stored value. For example, tapping index 2
					// stores timeSpanValues[2], and the chart reloads with it.
					chartTimeSpan = timespanValues.get(item);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_TYPE:
			final String[] typeItems = getResources().getStringArray(R.array.typeArray);
			final ArrayList<String> typeValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.typeValues)));
			selectedItem = typeValues.indexOf(chartType);	

			AlertDialog.Builder builderT = new AlertDialog.Builder(this);
			builderT.setTitle("Set Type");
			builderT.setSingleChoiceItems(typeItems, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					chartType = typeValues.get(item);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();
				}
			});
			dialog = builderT.create();
			break;
		case DIALOG_SCALE:
			final String[] scaleItems = getResources().getStringArray(R.array.scaleArray);
			final ArrayList<String> scaleValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scaleValues)));
			selectedItem = scaleValues.indexOf(chartScale);

			AlertDialog.Builder builderS = new AlertDialog.Builder(this);
			builderS.setTitle("Set Scale");
			builderS.setSingleChoiceItems(scaleItems, selectedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					chartScale = scaleValues.get(item);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();
				}
			});
			dialog = builderS.create();
			break;
		case DIALOG_MA:
			final String[] maItems = getResources().getStringArray(R.array.movingAverageArray);
			final ArrayList<String> maValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.movingAverageValues)));
			// The listeners capture this array and the dialog is reused, so ticks carry over from
			// one opening to the next.
			final boolean[] checkedItems = new boolean[maItems.length];

			// check previous selection
			if (chartMovingAverages.length > 0) {
				// Marks each listed value that is already selected. For values ["5","10","20"] and
				// current ["20","5"], the result is [true,false,true].
				for (int i=0; i < maItems.length; i++) {
					boolean exist = false;
					for (String value : chartMovingAverages) {
						if (maValues.get(i).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems[i] = exist;
				}
			} 

			AlertDialog.Builder builderM = new AlertDialog.Builder(this);
			builderM.setTitle("Select Moving Average Indicators");
			builderM.setMultiChoiceItems(maItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checkedItems[which] = isChecked;
				}
			});
			// Builds the new selection in the list's order, so the example above is saved as
			// ["5","20"] whatever order it was ticked in.
			builderM.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					ArrayList<String> arr = new ArrayList<String>();
					for (int i = 0; i < checkedItems.length; i++) {
						if (checkedItems[i]) {
							arr.add(maValues.get(i));
						}
					}

					// The array is sized exactly to the list, so toArray fills this array rather
					// than allocating another one.
					chartMovingAverages = new String[arr.size()];
					chartMovingAverages = arr.toArray(chartMovingAverages);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();           
				}
			});
			// Cancel leaves the field unchanged and starts no reload.
			builderM.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();           
				}
			});
			dialog = builderM.create();
			break;
		case DIALOG_EMA:
			final String[] emaItems = getResources().getStringArray(R.array.exponentialMovingAverageArray);
			final ArrayList<String> emaValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.exponentialMovingAverageValues)));
			final boolean[] checkedItems1 = new boolean[emaItems.length];

			// check previous selection
			if (chartExponentialMovingAverages.length > 0) {
				for (int i=0; i < emaItems.length; i++) {
					boolean exist = false;
					for (String value : chartExponentialMovingAverages) {
						if (emaValues.get(i).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems1[i] = exist;
				}
			} 

			AlertDialog.Builder builderEMA = new AlertDialog.Builder(this);
			builderEMA.setTitle("Select Exponential Moving Average Indicators");
			builderEMA.setMultiChoiceItems(emaItems, checkedItems1, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checkedItems1[which] = isChecked;
				}
			});
			builderEMA.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					ArrayList<String> arr = new ArrayList<String>();
					for (int i = 0; i < checkedItems1.length; i++) {
						if (checkedItems1[i]) {
							arr.add(emaValues.get(i));
						}
					}

					chartExponentialMovingAverages = new String[arr.size()];
					chartExponentialMovingAverages = arr.toArray(chartExponentialMovingAverages);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();           
				}
			});
			builderEMA.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();           
				}
			});
			dialog = builderEMA.create();
			break;
		case DIALOG_TI1:
			final String[] ti1Items = getResources().getStringArray(R.array.technicalIndicator1Array);
			final ArrayList<String> ti1Values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.technicalIndicator1Values)));
			final boolean[] checkedItems2 = new boolean[ti1Items.length];

			// check previous selection
			if (technicalIndicator1.length > 0) {
				for (int i=0; i < ti1Items.length; i++) {
					boolean exist = false;
					for (String value : technicalIndicator1) {
						if (ti1Values.get(i).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems2[i] = exist;
				}
			} 

			AlertDialog.Builder builderTI1 = new AlertDialog.Builder(this);
			builderTI1.setTitle("Select Technical Indicators 1");
			builderTI1.setMultiChoiceItems(ti1Items, checkedItems2, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checkedItems2[which] = isChecked;
				}
			});
			builderTI1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					ArrayList<String> arr = new ArrayList<String>();
					for (int i = 0; i < checkedItems2.length; i++) {
						if (checkedItems2[i]) {
							arr.add(ti1Values.get(i));
						}
					}

					technicalIndicator1 = new String[arr.size()];
					technicalIndicator1 = arr.toArray(technicalIndicator1);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();           
				}
			});
			builderTI1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();           
				}
			});
			dialog = builderTI1.create();
			break;
		case DIALOG_TI2:
			final String[] ti2Items = getResources().getStringArray(R.array.technicalIndicator2Array);
			final ArrayList<String> ti2Values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.technicalIndicator2Values)));
			final boolean[] checkedItems3 = new boolean[ti2Items.length];

			// check previous selection
			if (technicalIndicator2.length > 0) {
				for (int i=0; i < ti2Items.length; i++) {
					boolean exist = false;
					for (String value : technicalIndicator2) {
						if (ti2Values.get(i).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems3[i] = exist;
				}
			} 

			AlertDialog.Builder builderTI2 = new AlertDialog.Builder(this);
			builderTI2.setTitle("Select Technical Indicators 2");
			builderTI2.setMultiChoiceItems(ti2Items, checkedItems3, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checkedItems3[which] = isChecked;
				}
			});
			builderTI2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					ArrayList<String> arr = new ArrayList<String>();
					for (int i = 0; i < checkedItems3.length; i++) {
						if (checkedItems3[i]) {
							arr.add(ti2Values.get(i));
						}
					}

					technicalIndicator2 = new String[arr.size()];
					technicalIndicator2 = arr.toArray(technicalIndicator2);
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();           
				}
			});
			builderTI2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();           
				}
			});
			dialog = builderTI2.create();
			break;
		case DIALOG_COMPARE:
			final EditText input = new EditText(this);
			AlertDialog.Builder builderC = new AlertDialog.Builder(this);
			builderC.setTitle("Compare with: ");
			builderC.setMessage("Enter symbol(s). Use comma (,) to separate two or more symbols.");
			builderC.setView(input);
			builderC.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Trims the ends and upper-cases the text but keeps inner spaces; " abc, xyz "
					// becomes "ABC, XYZ". An empty entry stores "".
					compare = input.getText().toString().trim().toUpperCase();
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);
					dialog.dismiss();
				}
			});
			builderC.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog = builderC.create();
			break;

		case DIALOG_SAVE:
			AlertDialog.Builder builderP = new AlertDialog.Builder(this);
			builderP.setTitle("Save Settings as Default");
			builderP.setMessage("Are you sure you want to save the current settings as default?");
			builderP.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Saves all the chart settings at once; nothing is reloaded, because what is
					// shown already matches them.
					saveAsDefaultPreference();
					dialog.dismiss();
				}
			});
			builderP.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog = builderP.create();
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.graphmenu, menu);
		return true;
	}

	/**
	 * Refresh reposts the load with unchanged settings, and the other items open their managed
	 * dialogs.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.g_refresh:
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
			break;
		case R.id.g_timespan:
			showDialog(DIALOG_TIMESPAN);
			break;
		case R.id.g_type:
			showDialog(DIALOG_TYPE);
			break;
		case R.id.g_scale:
			showDialog(DIALOG_SCALE);
			break;
		case R.id.g_save:
			showDialog(DIALOG_SAVE);
			break;
		}
		// Returns true for any item id, including ids not handled above.
		return true;
	}

	/**
	 * Loads the stored defaults into the fields, with a fallback default for each missing key.
	 */
	private void readDefaultPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		server = prefs.getString("server", "download");
		// The boolean preference maps to the size code "l" when true and "m" otherwise;
		// saveAsDefaultPreference reverses this mapping.
		if (prefs.getBoolean("largeChart", false) == true) {
			chartSize = "l";
		} else {
			chartSize = "m";
		}
		chartScale = prefs.getString("scale", "340");
		chartType = prefs.getString("type", "16");
		chartTimeSpan = prefs.getString("timeSpan", "8");

		// Only an integer time span is kept. A stored value such as "1y" fails to parse and
		// becomes "8".
		try {
			Integer.parseInt(chartTimeSpan);
		} catch (NumberFormatException e) {
			chartTimeSpan = "8";
		}

		// An empty or missing preference is passed to parseStoredValue as "".
		String ma = prefs.getString("movingAverage", "");
		chartMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ma);

		String ema = prefs.getString("exponentialMovingAverage", "");
		chartExponentialMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ema);

		String ti1 = prefs.getString("technicalIndicator1", "");
		technicalIndicator1 = ListPreferenceMultiSelect.parseStoredValue(ti1);

		String ti2 = prefs.getString("technicalIndicator2", "");
		technicalIndicator2 = ListPreferenceMultiSelect.parseStoredValue(ti2);
	}

	/**
	 * Writes back everything readDefaultPreference reads except the server, so a later launch
	 * starts from these settings.
	 */
	private void saveAsDefaultPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();

		// Any size other than "l", including null, is saved as false.
		if ("l".equals(chartSize)) {
			edit.putBoolean("largeChart", true);	
		} else {
			edit.putBoolean("largeChart", false);
		}
		edit.putString("scale", chartScale);
		edit.putString("type", chartType);
		edit.putString("timeSpan", chartTimeSpan);
		edit.putString("movingAverage", ListPreferenceMultiSelect.parseEntries(chartMovingAverages));
		edit.putString("exponentialMovingAverage", ListPreferenceMultiSelect.parseEntries(chartExponentialMovingAverages));
		edit.putString("technicalIndicator1", ListPreferenceMultiSelect.parseEntries(technicalIndicator1));
		edit.putString("technicalIndicator2", ListPreferenceMultiSelect.parseEntries(technicalIndicator2));

		// commit writes synchronously on the UI thread and returns whether the write succeeded;
		// the result is not used.
		edit.commit();
	}

	/**
	 * Carries the background result to the UI thread. doInBackground always sets success and
	 * exception together, so either both show failure or neither does.
	 */
	private class MyResult{
		public Boolean success;
		public Exception exception;
		public Bitmap image;
	}

	/**
	 * Created during field initialisation on the UI thread, so posted runnables run there, which
	 * AsyncTask.execute needs.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Only a task that is running is cancelled. A cancelled AsyncTask does not get
			// onPostExecute, so an older load cannot overwrite a newer one.
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				asyncTask.cancel(true);
			}

			// A new task is needed every time, because an AsyncTask instance can be executed only
			// once.
			asyncTask = new LoadImageTask();
			asyncTask.execute(symbol);
		}
	};

	private class LoadImageTask extends AsyncTask<String, Void, MyResult> {
		@Override
		protected void onPreExecute() {
			// Each load creates its own progress dialog and stores it in the shared field that
			// onPostExecute and onDestroy dismiss.
			progressDialog = new ProgressDialog(FullscreenMultiGraphActivity.this);
			progressDialog.setTitle("Load Chart");
			progressDialog.setMessage("Please wait while loading chart");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyResult result) {
			// On failure the current image stays on screen and a toast is shown.
			if (result.exception != null && result.success == false) {
				progressDialog.dismiss();
				Toast.makeText(FullscreenMultiGraphActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			} else {
				progressDialog.dismiss();
				// A successful load with a null bitmap changes nothing; a non-null one replaces
				// the displayed image.
				image = result.image;
				if (image != null) {
					mZoomView.setZoomState(mZoomControl.getZoomState());
					mZoomView.setImage(image);
					mZoomView.setOnTouchListener(mZoomListener);
					// The aspect quotient is recomputed for the new bitmap's size before
					// resetZoomState, so panning and zoom limits match the new chart.
					mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
					resetZoomState();
				} 
			}
			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(String... params) {
			// Exceptions are caught here, not thrown, so they reach onPostExecute as data on the
			// UI thread.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;
			try {
				result.image = loadImages(params[0]);
			} catch (Exception e) {
				result.exception = e;
				result.success = false;
			}
			return result;	
		}	
	}

	/**
	 * Runs on the background thread. It reads the chart fields as they are when the task runs and
	 * returns the chart, which onPostExecute puts in the image field.
	 */
	private Bitmap loadImages(String symbol) throws Exception {
		StockImage img = new StockImage(symbol);
		img.setServer(server);
		img.setChartSize(chartSize);
		img.setChartScale(chartScale);
		img.setChartType(chartType);
		img.setChartTimeSpan(chartTimeSpan);
		img.setChartMovingAverages(chartMovingAverages);
		img.setChartExponentialMovingAverages(chartExponentialMovingAverages);
		img.setChartTechnicalIndicator1(technicalIndicator1);
		img.setChartTechnicalIndicator2(technicalIndicator2);
		img.setChartCompare(compare);
		// buildLink must run after every setter and before getImage, because the fetch uses the
		// link built from these values.
		img.buildLink();

		try {
			return img.getImage();	
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Shows the ad layout and requests an ad only when the stored string matches the constant
	 * compared below; otherwise the layout keeps its inflated visibility.
	 */
	private void checkAdsFree() {
		SharedPreferences sharedPreferences = getSharedPreferences("wetzr1212", 0);
		String s = sharedPreferences.getString("arcs", "oraono");
		if (s.contentEquals("121212")) {
			ly.setVisibility(View.VISIBLE);
			// The request marks the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			ad.loadAd(adRequest);
		}
	}
}
