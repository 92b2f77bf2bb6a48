/*
 * Shows a zoomable stock chart image for one symbol and lets the user change chart options through
 * dialogs, reloading the chart after each change. The option fields are first filled from the
 * default shared preferences by readDefaultPreference. saveAsDefaultPreference can write them
 * back, and the fullscreen activity receives the same values. Every reload posts mUpdateTimeTask
 * on mHandler, which cancels a running LoadImageTask and starts a new one. The new task builds a
 * StockImage from the fields on a background thread, and onPostExecute puts the bitmap into the
 * zoom view and resets the zoom. The activity has to run inside a DetailsTabActivity parent, whose
 * progress indicator it switches on and off around each load.
 */
package com.ralvivel.stockwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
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

public class MultiStockGraphActivity extends Activity {
	/**
	 * Ids handed to showDialog and matched in onCreateDialog; each must be distinct, because the
	 * managed dialog created for an id is reused for that id.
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
	 * Static, so it is shared by every instance; readDefaultPreference overwrites it from the
	 * "server" preference, and loadImages passes it to StockImage.
	 */
	private static String server = "download";
	/**
	 * Each option holds a value string from the matching resource values array, not a display
	 * label, so the dialogs can find it with indexOf.
	 */
	private String chartSize;
	private String chartScale;
	private String chartType;
	private String chartTimeSpan;
	/**
	 * Selected value strings for the multi-choice dialogs, produced by
	 * ListPreferenceMultiSelect.parseStoredValue and replaced with a new array on OK.
	 */
	private String[] chartMovingAverages;
	private String[] chartExponentialMovingAverages;
	private String[] technicalIndicator1;
	private String[] technicalIndicator2;
	/**
	 * Starts empty; the compare dialog replaces it with the trimmed, upper-cased text the user
	 * enters.
	 */
	private String compare = "";

	private String symbol;
	/**
	 * The most recently started load; mUpdateTimeTask replaces it and onDestroy cancels it.
	 */
	private LoadImageTask asyncTask;
	private ImageZoomView mZoomView;
	private DynamicZoomControl mZoomControl;
	private PinchZoomListener mZoomListener;
	/**
	 * Set in onCreate from getParent; LoadImageTask uses it to switch the tab's progress
	 * indicator.
	 */
	private DetailsTabActivity parent;
	private ProgressBar progressBar;
	private LinearLayout g_Progress;
	private TextView g_Load;
	private TextView g_c_fullscreen;
	private AdView ad;
	private LinearLayout ly;
	
	/**
	 * Last bitmap delivered by LoadImageTask; onDestroy recycles it.
	 */
	private Bitmap image;
	
	GoogleAnalyticsTracker tracker;

	/**
	 * Created while the activity is built on the UI thread, so posted runnables run there, and
	 * AsyncTask.execute is called from that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Callers always removeCallbacks before post, so several option changes made before the
	 * handler runs lead to a single load.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Making sure the current task is done
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				asyncTask.cancel(true); // If the task is already running,
										// cancel it
			}

			// Instantiate and run the AsyncTask that loads the response
			asyncTask = new LoadImageTask();
			// symbol is read when the runnable runs, so a symbol changed by reloadActivity before
			// posting is the one loaded.
			asyncTask.execute(symbol);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Queued callbacks are removed before the task is cancelled, so no new load can start
		// after teardown.
		super.onDestroy();
		// A queued or running load must not reach this screen once it is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (asyncTask != null)
			asyncTask.cancel(true);
		if (image != null) {
			image.recycle();
		}
		// Detaching the touch listener and the zoom-state observers drops the links between the
		// zoom view, the listener and the control.
		mZoomView.setOnTouchListener(null);
		mZoomControl.getZoomState().deleteObservers();
		tracker.stop();
	}
	
	/**
	 * Pan 0.5/0.5 centres the image and zoom 1 shows all of it; notifyObservers makes the
	 * observing zoom view redraw with the new state.
	 */
	private void resetZoomState() {
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();
    }

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Options must be set before any view or listener below reads them.
		readDefaultPreference();

		setContentView(R.layout.multigraph);
		
		// The cast requires the activity to be started as a child of DetailsTabActivity; otherwise
		// it throws ClassCastException.
		parent = (DetailsTabActivity) this.getParent();
		
		g_Progress = (LinearLayout) findViewById(R.id.g_Progress);
		progressBar = (ProgressBar) findViewById(R.id.g_progress_small);
		g_Load = (TextView) findViewById(R.id.g_load);
		g_c_fullscreen = (TextView) findViewById(R.id.g_c_fullscreen);
		
		mZoomControl = new DynamicZoomControl();
        mZoomListener = new PinchZoomListener(getApplicationContext());
        mZoomListener.setZoomControl(mZoomControl);

        mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
        mZoomView.setZoomState(mZoomControl.getZoomState());
        
        // A blank 10x10 bitmap gives the view an image and an aspect quotient before the first
        // download arrives.
        mZoomView.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        mZoomView.setOnTouchListener(mZoomListener);
        // The control gets the view's aspect quotient for the current image; onPostExecute repeats
        // this for each new image.
        mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());

        resetZoomState();
		
		 // onResume compares the intent's "symbol" extra with this value to decide whether to
		 // reload.
		 symbol = this.getIntent().getStringExtra("symbol");
		 
		 g_c_fullscreen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Passes the current in-memory options, including dialog choices that were
					// never saved as defaults.
					Intent intent = new Intent(getApplicationContext(), FullscreenMultiGraphActivity.class);
					intent.putExtra("symbol", symbol);
					intent.putExtra("chartSize", chartSize);
					intent.putExtra("chartScale", chartScale);
					intent.putExtra("chartType", chartType);
					intent.putExtra("chartTimeSpan", chartTimeSpan);
					intent.putExtra("chartMovingAverages", chartMovingAverages);
					intent.putExtra("chartExponentialMovingAverages", chartExponentialMovingAverages);
					intent.putExtra("technicalIndicator1", technicalIndicator1);
					intent.putExtra("technicalIndicator2", technicalIndicator2);
					intent.putExtra("compare", compare);
					intent.putExtra("symbol", symbol);
					startActivity(intent);
				}
			});
		 
		ly = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);
		
		// Must run after ly and ad are looked up just above, because it uses both.
		checkAdsFree();
		 
		readDefaultPreference();

		// post queues the first load, so it starts after onCreate returns.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
		
		// tracker
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker with a 30 second dispatch period.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		// Think of CustomVariables as similar to labels or categories for the selected orientation
		int orientation = getResources().getConfiguration().orientation;
	    String ori;
		 if (orientation == Configuration.ORIENTATION_PORTRAIT)
		        ori = "potrait";
		    else
		        ori = "landscape";
		// Each custom variable uses its own slot index from 1 to 5; the values come from the
		// preferences and intent read above.
		tracker.setCustomVar(3, "orientation", ori, 3);
		// Think of CustomVariables as similar to labels or categories for the stock symbol
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		// Think of CustomVariables as similar to labels or categories for the chart size
		tracker.setCustomVar(1, "graphSize", chartSize, 3);
		// Think of CustomVariables as similar to labels or categories for the chart timespan
		tracker.setCustomVar(4, "graphTimespan", chartTimeSpan, 3);
		// Think of CustomVariables as similar to labels or categories for the chart type
		tracker.setCustomVar(5, "graphType", chartType, 3);
		tracker.trackPageView("/StockGraph/Multitouch");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads when the parent has switched the intent to another symbol than the one shown.
		if (!getIntent().getStringExtra("symbol").equals(symbol))
			reloadActivity();
	}
	
	/**
	 * Shows the large progress views again, since onPostExecute hides them only on success, then
	 * reloads using the symbol currently in getIntent().
	 */
	public void reloadActivity() {
		progressBar.setVisibility(View.VISIBLE);
		g_Progress.setVisibility(View.VISIBLE);
		g_Load.setVisibility(View.VISIBLE);
		symbol = this.getIntent().getStringExtra("symbol");
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * showDialog calls this only the first time an id is used and then reuses the dialog, so
	 * pre-selected and checked items reflect the fields as they were at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TIMESPAN:
			// Labels and values are parallel resource arrays, and a list position maps a label to
			// the value at the same index, so both arrays must have the same order and length.
			final CharSequence[] timespanItems = getResources()
					.getStringArray(R.array.timeSpanArray);
			final ArrayList<String> timespanValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.timeSpanValues)));
			// indexOf gives -1 when the current value is not in the values array, and a checked
			// item of -1 shows the list with nothing selected.
			int selectedItem = timespanValues.indexOf(chartTimeSpan);

			AlertDialog.Builder timespanBuilder = new AlertDialog.Builder(this);
			timespanBuilder.setTitle("Set Timespan");
			timespanBuilder.setSingleChoiceItems(timespanItems, selectedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The new value is stored before the load is posted, because the
							// runnable reads the field when it runs.
							chartTimeSpan = timespanValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = timespanBuilder.create();
			break;
		case DIALOG_TYPE:
			final CharSequence[] typeItems = getResources().getStringArray(
					R.array.typeArray);
			final ArrayList<String> typeValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.typeValues)));
			int selectedItemType = typeValues.indexOf(chartType);
			AlertDialog.Builder typeBuilder = new AlertDialog.Builder(this);
			typeBuilder.setTitle("Set Type");
			typeBuilder.setSingleChoiceItems(typeItems, selectedItemType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							chartType = typeValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = typeBuilder.create();
			break;
		case DIALOG_SCALE:
			final CharSequence[] scaleItems = getResources().getStringArray(
					R.array.scaleArray);
			final ArrayList<String> scaleValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.scaleValues)));
			int selectedItemScale = scaleValues.indexOf(chartScale);
			AlertDialog.Builder scaleBuilder = new AlertDialog.Builder(this);
			scaleBuilder.setTitle("Set Scale");
			scaleBuilder.setSingleChoiceItems(scaleItems, selectedItemScale,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							chartScale = scaleValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = scaleBuilder.create();
			break;
		case DIALOG_MA:
			final CharSequence[] maItems = getResources().getStringArray(
					R.array.movingAverageArray);
			final ArrayList<String> maValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.movingAverageValues)));
			// One flag per label: each value is checked against every selected value. For example,
			// values a, b, c with selection {b} give false, true, false.
			final boolean[] checkedItems = new boolean[maItems.length];
			// An empty selection skips the scan and leaves every flag false.
			if (chartMovingAverages.length > 0) {
				for (int i = 0; i < maItems.length; i++) {
					boolean exist = false;
					for (String selectedValue : chartMovingAverages) {
						if (maValues.get(i).contentEquals(selectedValue)) {
							exist = true;
							break;
						}
					}
					checkedItems[i] = exist;
				}
			}
			AlertDialog.Builder maBuilder = new AlertDialog.Builder(this);
			maBuilder.setTitle("Select Moving Average Indicators");
			maBuilder.setMultiChoiceItems(maItems, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// The captured array tracks toggles while the dialog is open; OK reads
							// it.
							checkedItems[which] = isChecked;
						}
					});
			maBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Values are collected in list order, not in the order they were
							// ticked.
							ArrayList<String> arr = new ArrayList<String>();
							for (int i = 0; i < checkedItems.length; i++) {
								if (checkedItems[i] == true) {
									arr.add(maValues.get(i));
								}
							}
							// toArray fills the presized array and returns it, so the field ends
							// with exactly the ticked values; when none are ticked it is empty.
							chartMovingAverages = new String[arr.size()];
							chartMovingAverages = arr.toArray(chartMovingAverages);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			maBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = maBuilder.create();
			break;
		case DIALOG_EMA:
			final CharSequence[] emaItems = getResources().getStringArray(
					R.array.exponentialMovingAverageArray);
			final ArrayList<String> emaValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.exponentialMovingAverageValues)));
			// Same pre-check scan as the moving-average dialog, against the exponential selection.
			final boolean[] emachecked = new boolean[emaItems.length];
			if (chartExponentialMovingAverages.length > 0) {
				for (int i = 0; i < emaItems.length; i++) {
					boolean exist = false;
					for (String selectedValue : chartExponentialMovingAverages) {
						if (emaValues.get(i).contentEquals(selectedValue)) {
							exist = true;
							break;
						}
					}
					emachecked[i] = exist;
				}
			}
			AlertDialog.Builder eMaBuilder = new AlertDialog.Builder(this);
			eMaBuilder
					.setTitle("Select Exponential Moving Average Indicators");
			eMaBuilder.setMultiChoiceItems(emaItems, emachecked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							emachecked[which] = isChecked;
						}
					});
			eMaBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int i = 0; i < emachecked.length; i++) {
								if (emachecked[i] == true) {
									arr.add(emaValues.get(i));
								}
							}
							chartExponentialMovingAverages = new String[arr
									.size()];
							chartExponentialMovingAverages = arr
									.toArray(chartExponentialMovingAverages);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			eMaBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = eMaBuilder.create();
			break;
		case DIALOG_TI1:
			final CharSequence[] ti1Items = getResources().getStringArray(
					R.array.technicalIndicator1Array);
			final ArrayList<String> ti1Values = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.technicalIndicator1Values)));
			// Same pre-check scan, against technicalIndicator1.
			final boolean[] ti1checked = new boolean[ti1Items.length];
			if (technicalIndicator1.length > 0) {
				for (int i = 0; i < ti1Items.length; i++) {
					boolean exist = false;
					for (String selectedValue : technicalIndicator1) {
						if (ti1Values.get(i).contentEquals(selectedValue)) {
							exist = true;
							break;
						}
					}
					ti1checked[i] = exist;
				}
			}
			AlertDialog.Builder ti1Builder = new AlertDialog.Builder(this);
			ti1Builder.setTitle("Select Technical Indicators 1");
			ti1Builder.setMultiChoiceItems(ti1Items, ti1checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							ti1checked[which] = isChecked;
						}
					});
			ti1Builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int i = 0; i < ti1checked.length; i++) {
								if (ti1checked[i] == true) {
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
			ti1Builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = ti1Builder.create();
			break;
		case DIALOG_TI2:
			final CharSequence[] ti2Items = getResources().getStringArray(
					R.array.technicalIndicator2Array);
			final ArrayList<String> ti2Values = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.technicalIndicator2Values)));
			// Same pre-check scan, against technicalIndicator2.
			final boolean[] ti2checked = new boolean[ti2Items.length];
			if (technicalIndicator2.length > 0) {
				for (int i = 0; i < ti2Items.length; i++) {
					boolean exist = false;
					for (String selectedValue : technicalIndicator2) {
						if (ti2Values.get(i).contentEquals(selectedValue)) {
							exist = true;
							break;
						}
					}
					ti2checked[i] = exist;
				}
			}
			AlertDialog.Builder ti2Builder = new AlertDialog.Builder(this);
			ti2Builder.setTitle("Select Technical Indicators 2");
			ti2Builder.setMultiChoiceItems(ti2Items, ti2checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							ti2checked[which] = isChecked;
						}
					});
			ti2Builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int i = 0; i < ti2checked.length; i++) {
								if (ti2checked[i] == true) {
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
			ti2Builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = ti2Builder.create();
			break;
		case DIALOG_COMPARE:
			// The EditText belongs to the reused dialog, so its text is still there the next time
			// the dialog opens.
			final EditText input = new EditText(this);
	        AlertDialog.Builder compareBuilder = new AlertDialog.Builder(this);
	        compareBuilder.setTitle("Compare with: ");
	        compareBuilder.setMessage("Enter symbol(s). Use comma (,) to separate two or more symbols.");
	        compareBuilder.setView(input);
	        compareBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Surrounding spaces are removed and letters upper-cased; empty input returns
	        	// compare to its initial empty value.
	        	compare = input.getText().toString().trim().toUpperCase();
	        	mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.post(mUpdateTimeTask);
		  		dialog.dismiss();
	          }
	        });
			compareBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
			  }
	        });
			dialog = compareBuilder.create();
			break;
		case DIALOG_SAVE:
			AlertDialog.Builder saveBuilder = new AlertDialog.Builder(this);
			saveBuilder.setTitle("Save Settings as Default");
			saveBuilder
					.setMessage("Are you sure you want to save the current settings as default?");
			saveBuilder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Writes the current in-memory options as the new defaults; the reload
							// does not change.
							saveAsDefaultPreference();
							dialog.dismiss();
						}
					});
			saveBuilder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			dialog = saveBuilder.create();
			break;
		default:
			// An unknown id gives null, so no dialog is built.
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.graphmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reposts the same load with the current options. The method returns true for
		// every item, handled or not.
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
		return true;
	}

	private void readDefaultPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Each read supplies a fallback used when the key is missing.
		server = prefs.getString("server", "download");
		boolean isLargeChart = prefs.getBoolean("largeChart", false);
		// The boolean preference becomes the size letter "l" or "m" that StockImage receives.
		if (isLargeChart)
			chartSize = "l";
		else
			chartSize = "m";
		chartScale = prefs.getString("scale", "340");
		chartType = prefs.getString("type", "16");
		chartTimeSpan = prefs.getString("timeSpan", "8");
		// Only the format is checked: a stored time span that is not an integer string, such as
		// "abc", falls back to "8", and the parsed number is discarded.
		try {
			Integer.parseInt(chartTimeSpan);
		} catch (NumberFormatException nfe) {
			chartTimeSpan = "8";
		}
		String ma = prefs.getString("movingAverage", "");
		// Stored multi-select strings are turned into arrays by
		// ListPreferenceMultiSelect.parseStoredValue, the reverse of parseEntries in
		// saveAsDefaultPreference.
		chartMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ma);
		String ema = prefs.getString("exponentialMovingAverage", "");
		chartExponentialMovingAverages = ListPreferenceMultiSelect
				.parseStoredValue(ema);
		String ti1 = prefs.getString("technicalIndicator1", "");
		technicalIndicator1 = ListPreferenceMultiSelect.parseStoredValue(ti1);
		String ti2 = prefs.getString("technicalIndicator2", "");
		technicalIndicator2 = ListPreferenceMultiSelect.parseStoredValue(ti2);
	}

	/**
	 * Writes back the options that readDefaultPreference reads, except the server and the
	 * comparison symbols, which are not stored here.
	 */
	private void saveAsDefaultPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		// Turns the size letter back into the largeChart flag that readDefaultPreference reads.
		if (chartSize == "l")
			edit.putBoolean("largeChart", true);
		else
			edit.putBoolean("largeChart", false);
		edit.putString("scale", chartScale);
		edit.putString("type", chartType);
		edit.putString("timeSpan", chartTimeSpan);
		edit.putString("movingAverage",
				ListPreferenceMultiSelect
						.parseEntries(chartMovingAverages));
		edit.putString("exponentialMovingAverage",
				ListPreferenceMultiSelect
						.parseEntries(chartExponentialMovingAverages));
		edit.putString("technicalIndicator1",
				ListPreferenceMultiSelect
						.parseEntries(technicalIndicator1));
		edit.putString("technicalIndicator2",
				ListPreferenceMultiSelect
						.parseEntries(technicalIndicator2));
		// commit writes synchronously on the UI thread, and its boolean result is not checked.
		edit.commit();
	}

	/**
	 * This runs on the background thread and returns the bitmap, which onPostExecute puts in
	 * the image field on the UI thread. Any failure propagates so doInBackground can record
	 * it.
	 */
	private Bitmap loadImages(String symbol) throws Exception {
		// Runs on the background thread and reads the option fields that the dialogs may change on
		// the UI thread at the same time; buildLink is called after every setter, and getImage
		// after buildLink.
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
		img.buildLink();
		try {
			return img.getImage();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Carries the outcome from doInBackground to onPostExecute: success is false exactly when
	 * exception is set, and image can still be null on success.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
		public Bitmap image;
	}

	private class LoadImageTask extends AsyncTask<String, Void, MyResult> {

		/**
		 * Runs on the UI thread before doInBackground starts.
		 */
		protected void onPreExecute() {
			parent.showProgressBar(true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyResult result) {
			// On failure the previous image stays shown and the large progress views are left as
			// they were; only the tab indicator is cleared.
			if (result.exception != null && result.success == false) {
				parent.showProgressBar(false);
				Toast.makeText(MultiStockGraphActivity.this, "Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			} else {
				// The large progress views are hidden on the first successful load after onCreate
				// or reloadActivity.
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
					g_Progress.setVisibility(View.GONE);
					g_Load.setVisibility(View.GONE);
				}
				
				parent.showProgressBar(false);
				image = result.image;
				if (image != null) {
					// State, listener and aspect quotient are bound again because the new bitmap's
					// size can differ from the previous one; the zoom is then reset so the whole
					// new chart is visible.
					mZoomView.setZoomState(mZoomControl.getZoomState());
			        mZoomView.setImage(image);
			        mZoomView.setOnTouchListener(mZoomListener);
			        mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());

			        resetZoomState();
				}
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(String... params) {
			// Starts as a success and switches to failure only if loadImages throws.
			MyResult result = new MyResult();
			result.exception = null;
			result.success = true;
			
			try {
				// params[0] is the symbol that mUpdateTimeTask passed to execute.
				result.image = loadImages(params[0]);	
			} catch (Exception e) {
				result.exception = e;
				result.success =  false;
			}
			
			return result;
		}
	}
	
	/**
	 * Reads a string from a private preferences file; only when it equals the fixed value does the
	 * ad row become visible and an ad load, with the emulator registered as a test device. A
	 * missing key gives a default that does not match, and the ad row keeps its layout visibility.
	 */
	private void checkAdsFree() {
		SharedPreferences prefs = getSharedPreferences("wetzr1212", 0);
	    String restoredText = prefs.getString("arcs", "oraono");
	    if (restoredText.contentEquals("121212")) {
	    	ly.setVisibility(View.VISIBLE);
	    	ad.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
	    }
	}
}
