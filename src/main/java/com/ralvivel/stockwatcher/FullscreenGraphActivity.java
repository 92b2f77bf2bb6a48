/*
 * Shows one stock's chart full screen in a pan-and-zoom image view and lets the user change chart
 * settings through menu dialogs. onCreate loads saved defaults, lets the launching intent's extras
 * replace them, and posts mUpdateTimeTask. The refresh item and each selection or compare dialog's
 * confirm action repost that runnable, so every change leads to a fresh LoadImageTask. The task
 * builds a StockImage from the current settings fields off the UI thread and hands the bitmap back
 * through MyResult; onPostExecute installs it and resets zoom. The settings fields are shared
 * state: loadImages reads them, the dialogs write them, and DIALOG_SAVE stores them back as the
 * new defaults.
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
import com.sonyericsson.zoom.BasicZoomControl;
import com.sonyericsson.zoom.BasicZoomListener;
import com.sonyericsson.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.Arrays;

public class FullscreenGraphActivity extends Activity {
	/**
	 * The view draws its bitmap through the zoom state owned by mZoomControl, and mZoomListener
	 * edits that same state from touch events.
	 */
	private ImageZoomView mZoomView;
	private BasicZoomControl mZoomControl;
	private BasicZoomListener mZoomListener;
	/**
	 * Latest chart bitmap; only onPostExecute assigns it and onDestroy recycles it.
	 */
	private Bitmap image;

	/**
	 * Each LoadImageTask replaces this in onPreExecute, so it always refers to the dialog of the
	 * most recent load.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Selected indicator codes. readDefaultPreference fills them from stored lists, the intent may
	 * replace them, and the multi-choice dialogs rebuild them from the ticked boxes.
	 */
	private String[] chartMovingAverages;
	private String[] chartExponentialMovingAverages;
	private String[] technicalIndicator1;
	private String[] technicalIndicator2;
	/**
	 * Single codes taken from the matching values arrays in resources; the dialogs find their
	 * current position with indexOf.
	 */
	private String chartType;
	private String chartSize;
	private String chartScale;
	private String chartTimeSpan;
	/**
	 * onCreate overwrites this empty start value with the intent extra, and the compare dialog
	 * sets it to the trimmed, upper-cased input.
	 */
	private String compare = "";
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; only their distinctness matters.
	 */
	private static final int DIALOG_MA = 3;
	private static final int DIALOG_TYPE = 1;
	private static final int DIALOG_TIMESPAN = 0;
	private static final int DIALOG_SCALE = 2;
	private static final int DIALOG_TI1 = 5;
	private static final int DIALOG_TI2 = 6;
	private static final int DIALOG_EMA = 4;
	private static final int DIALOG_COMPARE = 7;
	private static final int DIALOG_SAVE = 8;
	/**
	 * Static, so one value is shared by every instance; readDefaultPreference sets it from
	 * preferences, and each StockImage receives it.
	 */
	private static String server = "download";
	private String symbol;
	/**
	 * Created during field initialisation on the main thread, so runnables posted here run on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();
	private TextView g_c_zoom;
	private TextView g_c_pan;
	private TextView g_c_reset;
	private TextView g_c_fullscreen;
	/**
	 * Most recent load; mUpdateTimeTask cancels it before starting another, and onDestroy cancels
	 * it.
	 */
	private LoadImageTask asyncTask;
	private LinearLayout ly;
	private AdView ad;
	GoogleAnalyticsTracker tracker;

	/**
	 * Every reload in this class removes any pending copy of this runnable before posting it, so
	 * at most one reload is queued at a time.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		public void run() {
			// Cancel asynctask if still running
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				asyncTask.cancel(true);
			}
			// A new task each time, because an AsyncTask instance can execute only once.
			asyncTask = new LoadImageTask();
			asyncTask.execute(symbol);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A queued or running load must not reach this screen once it is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (asyncTask != null)
			asyncTask.cancel(true);
		if (progressDialog != null)
			progressDialog.dismiss();
		if (image != null) {
			// Frees the pixel memory of the last chart at once instead of waiting for garbage
			// collection.
			image.recycle();
		}
		mZoomView.setOnTouchListener(null);
		// Detaches the zoom view and any other observers so the zoom state keeps no references to
		// this screen's views.
		mZoomControl.getZoomState().deleteObservers();
		// Stops the analytics session started in onCreate.
		tracker.stop();
	}

	/**
	 * Centres the view with pan 0.5 on each axis at zoom 1, which fits the whole image.
	 * notifyObservers pushes the change to the zoom state's observers so the view redraws.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Preferences are read before the intent extras below, so those extras replace the stored
		// chart settings; the server setting comes only from preferences.
		readDefaultPreference();

		setContentView(R.layout.fullscreengraph);

		g_c_zoom = (TextView) findViewById(R.id.g_c_zoom);
		g_c_pan = (TextView) findViewById(R.id.g_c_pan);
		g_c_reset = (TextView) findViewById(R.id.g_c_reset);
		g_c_fullscreen = (TextView) findViewById(R.id.g_c_fullscreen);

		// Initialize zoomcontrol, zoomlistener and imagezoomview
		mZoomControl = new BasicZoomControl();
		// Touches go through the listener to mZoomControl, which changes the zoom state the view
		// draws from.
		mZoomListener = new BasicZoomListener();
		mZoomListener.setZoomControl(mZoomControl);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
		mZoomView.setZoomState(mZoomControl.getZoomState());
		// A small blank placeholder lets the view compute an aspect quotient before any chart has
		// loaded.
		mZoomView.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		mZoomView.setOnTouchListener(mZoomListener);

		// Pass in aspect quotient so that mZoomControl can limit it's zoom and
		// panning
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		resetZoomState();

		symbol = getIntent().getStringExtra("symbol");

		// Zoom and pan form a toggle pair: the highlighted button shows which gesture mode the
		// touch listener is in.
		g_c_zoom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				g_c_zoom.setBackgroundResource(R.drawable.whitegreenstroke);
				g_c_pan.setBackgroundResource(R.drawable.greenwhite);
				mZoomListener.setControlType(BasicZoomListener.ControlType.ZOOM);
			}
		});

		g_c_pan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				g_c_pan.setBackgroundResource(R.drawable.whitegreenstroke);
				g_c_zoom.setBackgroundResource(R.drawable.greenwhite);
				mZoomListener.setControlType(BasicZoomListener.ControlType.PAN);
			}
		});

		g_c_reset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				resetZoomState();
			}
		});

		g_c_fullscreen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Leaving full screen just closes this screen; onDestroy then cancels any load
				// still pending.
				finish();
			}
		});

		ly = (LinearLayout) findViewById(R.id.adlayout);
		ad = (AdView) findViewById(R.id.ad);
		// Depends on ly and ad, which are assigned just above.
		checkAdsFree();

		// These replace the preference values read at the start, so the chart opens with the
		// caller's settings.
		chartSize = getIntent().getStringExtra("chartSize");
		chartScale = getIntent().getStringExtra("chartScale");
		chartType = getIntent().getStringExtra("chartType");
		chartTimeSpan = getIntent().getStringExtra("chartTimeSpan");

		chartMovingAverages = getIntent().getStringArrayExtra(
				"chartMovingAverages");
		chartExponentialMovingAverages = getIntent().getStringArrayExtra(
				"chartExponentialMovingAverages");

		technicalIndicator1 = getIntent().getStringArrayExtra(
				"technicalIndicator1");
		technicalIndicator2 = getIntent().getStringArrayExtra(
				"technicalIndicator2");
		compare = getIntent().getStringExtra("compare");

		// First load. It is posted rather than run, so it starts after onCreate has returned.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);

		tracker = GoogleAnalyticsTracker.getInstance();
		// The 30 is the dispatch period given to start.
		tracker.start("UA-00000000-0", 30, this);
		// Custom variable slots 1 to 5 each get one value, all with scope 3. Orientation is read
		// from the current configuration.
		tracker.setCustomVar(3,
				"orientation",
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "potrait"
						: "landscape", 3);
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		tracker.setCustomVar(1, "graphSize", chartSize, 3);
		tracker.setCustomVar(4, "graphTimespan", chartTimeSpan, 3);
		tracker.setCustomVar(5, "graphType", chartType, 3);
		tracker.trackPageView("/StockGraph/Fulscreen");
	}

	/**
	 * Reloads for the intent's symbol through the same queued runnable that the other reloads use.
	 */
	public void reloadActivity() {
		symbol = getIntent().getStringExtra("symbol");
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	/**
	 * Called through showDialog. The Activity keeps the returned dialog per id and shows it again
	 * later without calling this again, so the preselection computed here reflects the fields at
	 * the first showing.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Create out selection dialog
		switch (id) {
		case DIALOG_TIMESPAN:
			String[] timeSpanItems = getResources().getStringArray(
					R.array.timeSpanArray);
			final ArrayList<String> timeSpanValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.timeSpanValues)));
			// indexOf gives -1 when the current value is not in the array, and a checked position
			// of -1 shows the list with nothing selected.
			int timespanPos = timeSpanValues.indexOf(chartTimeSpan);

			AlertDialog.Builder builderTimeSpan = new AlertDialog.Builder(this);
			builderTimeSpan.setTitle("Set Timespan");
			builderTimeSpan.setSingleChoiceItems(timeSpanItems, timespanPos,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Labels and values are parallel arrays, so the tapped row's position
							// picks the value: row 2 takes timeSpanValues[2].
							chartTimeSpan = timeSpanValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = builderTimeSpan.create();
			break;
		case DIALOG_TYPE:
			String[] typeItems = getResources().getStringArray(
					R.array.typeArray);
			final ArrayList<String> typeValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.typeValues)));
			int typePos = typeValues.indexOf(chartType);

			AlertDialog.Builder builderType = new AlertDialog.Builder(this);
			builderType.setTitle("Set Type");
			builderType.setSingleChoiceItems(typeItems, typePos,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							chartType = typeValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = builderType.create();
			break;
		case DIALOG_SCALE:
			String[] scaleItems = getResources().getStringArray(
					R.array.scaleArray);
			final ArrayList<String> scaleValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.scaleValues)));
			int scalePos = scaleValues.indexOf(chartScale);

			AlertDialog.Builder builderScale = new AlertDialog.Builder(this);
			builderScale.setTitle("Set Background");
			builderScale.setSingleChoiceItems(scaleItems, scalePos,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							chartScale = scaleValues.get(item);
							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			dialog = builderScale.create();
			break;
		case DIALOG_EMA:
			String[] emaItems = getResources().getStringArray(
					R.array.exponentialMovingAverageArray);
			final ArrayList<String> emaValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.exponentialMovingAverageValues)));
			// Marks each offered value that appears in the current selection. For example, values
			// [a, b, c] with selection [b] give [false, true, false]. The listeners below capture
			// this array, so taps update it in place.
			final boolean[] checkedItems = new boolean[emaItems.length];
			// With an empty selection the loop is skipped, and every box stays false, the default
			// for a new boolean array.
			if (chartExponentialMovingAverages.length > 0) {
				for (int k = 0; k < emaItems.length; k++) {
					boolean exist = false;
					for (String value : chartExponentialMovingAverages) {
						if (emaValues.get(k).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems[k] = exist;
				}
			}

			AlertDialog.Builder builderEma = new AlertDialog.Builder(this);
			builderEma.setTitle("Select Exponential Moving Average Indicators");
			builderEma.setMultiChoiceItems(emaItems, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// Only records the tick; the chart does not change until OK is
							// pressed.
							checkedItems[which] = isChecked;
						}
					});
			builderEma.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilds the selection in resource order, not in tap order: [false,
							// true, true] yields [b, c].
							ArrayList<String> arr = new ArrayList<String>();
							for (int m = 0; m < checkedItems.length; m++) {
								if (checkedItems[m] == true) {
									arr.add(emaValues.get(m));
								}
							}
							// toArray fills the presized array and returns it, and that array
							// replaces the old selection.
							chartExponentialMovingAverages = new String[arr
									.size()];
							chartExponentialMovingAverages = arr
									.toArray(chartExponentialMovingAverages);

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			builderEma.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builderEma.create();
			break;
		case DIALOG_MA:
			String[] maItems = getResources().getStringArray(
					R.array.movingAverageArray);
			final ArrayList<String> maValues = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.movingAverageValues)));
			// Same ticked-array scheme as the exponential dialog, applied to simple moving
			// averages.
			final boolean[] checkedItems2 = new boolean[maItems.length];
			if (chartMovingAverages.length > 0) {
				for (int k = 0; k < maItems.length; k++) {
					boolean exist = false;
					for (String value : chartMovingAverages) {
						if (maValues.get(k).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems2[k] = exist;
				}
			}

			AlertDialog.Builder builderMa = new AlertDialog.Builder(this);
			builderMa.setTitle("Select Moving Average Indicators");
			builderMa.setMultiChoiceItems(maItems, checkedItems2,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems2[which] = isChecked;
						}
					});
			builderMa.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int m = 0; m < checkedItems2.length; m++) {
								if (checkedItems2[m] == true) {
									arr.add(maValues.get(m));
								}
							}
							chartMovingAverages = new String[arr.size()];
							chartMovingAverages = arr.toArray(chartMovingAverages);

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			builderMa.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builderMa.create();
			break;

		case DIALOG_TI1:
			String[] ti1Items = getResources().getStringArray(
					R.array.technicalIndicator1Array);
			final ArrayList<String> ti1Values = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.technicalIndicator1Values)));
			// Same scheme, over the first technical indicator list.
			final boolean[] checkedItems3 = new boolean[ti1Items.length];
			if (technicalIndicator1.length > 0) {
				for (int k = 0; k < ti1Items.length; k++) {
					boolean exist = false;
					for (String value : technicalIndicator1) {
						if (ti1Values.get(k).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems3[k] = exist;
				}
			}

			AlertDialog.Builder builderTi1 = new AlertDialog.Builder(this);
			builderTi1.setTitle("Select Technical Indicators 1");
			builderTi1.setMultiChoiceItems(ti1Items, checkedItems3,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems3[which] = isChecked;
						}
					});
			builderTi1.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int m = 0; m < checkedItems3.length; m++) {
								if (checkedItems3[m] == true) {
									arr.add(ti1Values.get(m));
								}
							}
							technicalIndicator1 = new String[arr.size()];
							technicalIndicator1 = arr
									.toArray(technicalIndicator1);

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			builderTi1.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builderTi1.create();
			break;

		case DIALOG_TI2:
			String[] ti2Items = getResources().getStringArray(
					R.array.technicalIndicator2Array);
			final ArrayList<String> ti2Values = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.technicalIndicator2Values)));
			// Same scheme, over the second technical indicator list.
			final boolean[] checkedItems4 = new boolean[ti2Items.length];
			if (technicalIndicator2.length > 0) {
				for (int k = 0; k < ti2Items.length; k++) {
					boolean exist = false;
					for (String value : technicalIndicator2) {
						if (ti2Values.get(k).contentEquals(value)) {
							exist = true;
							break;
						}
					}
					checkedItems4[k] = exist;
				}
			}

			AlertDialog.Builder builderTi2 = new AlertDialog.Builder(this);
			builderTi2.setTitle("Select Technical Indicators 2");
			builderTi2.setMultiChoiceItems(ti2Items, checkedItems4,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems4[which] = isChecked;
						}
					});
			builderTi2.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<String> arr = new ArrayList<String>();
							for (int m = 0; m < checkedItems4.length; m++) {
								if (checkedItems4[m] == true) {
									arr.add(ti2Values.get(m));
								}
							}
							technicalIndicator2 = new String[arr.size()];
							technicalIndicator2 = arr
									.toArray(technicalIndicator2);

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);
							dialog.dismiss();
						}
					});
			builderTi2.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builderTi2.create();
			break;

		case DIALOG_COMPARE:
			// The EditText is created along with the dialog, so its text stays in place when the
			// cached dialog is reopened.
			final EditText input = new EditText(this);

			AlertDialog.Builder builderCompare = new AlertDialog.Builder(this);
			builderCompare.setTitle("Compare with: ");
			builderCompare
					.setMessage("Enter symbol(s). Use comma (,) to separate two or more symbols.");
			builderCompare.setView(input);
			builderCompare.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// For example, " abc, def " becomes "ABC, DEF". Only the outer spaces
							// are trimmed, and the string goes to StockImage as it is.
							compare = input.getText().toString().trim()
									.toUpperCase();

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.post(mUpdateTimeTask);

							dialog.dismiss();
						}
					});

			builderCompare.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel leaves compare unchanged.
							dialog.cancel();
						}
					});

			dialog = builderCompare.create();
			break;
		case DIALOG_SAVE:
			AlertDialog.Builder builderSaveDefault = new AlertDialog.Builder(
					this);
			builderSaveDefault.setTitle("Save Settings as Default");
			builderSaveDefault
					.setMessage("Are you sure you want to save the current settings as default?");
			builderSaveDefault.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Stores the current fields as the new defaults, including changes
							// made in this screen's dialogs.
							saveAsDefaultPreference();
							dialog.dismiss();
						}
					});

			builderSaveDefault.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			dialog = builderSaveDefault.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.graphmenu, menu);
		return true;
	}

	/**
	 * Every item, recognised or not, is reported as handled because the method returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Refresh reloads the chart with unchanged settings.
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
		default:
			break;
		}
		return true;
	}

	/**
	 * Each key falls back to a default when absent. List settings are stored as single strings and
	 * split apart by ListPreferenceMultiSelect.parseStoredValue.
	 */
	private void readDefaultPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		server = prefs.getString("server", "download");
		// Preferences keep the size as a boolean, but this class keeps it as a code: true gives
		// "l" and false gives "m".
		boolean isLargeChart = prefs.getBoolean("largeChart", false);
		if (isLargeChart) {
			chartSize = "l";
		} else {
			chartSize = "m";
		}
		chartScale = prefs.getString("scale", "340");
		chartType = prefs.getString("type", "16");
		chartTimeSpan = prefs.getString("timeSpan", "8");

		String ma = prefs.getString("movingAverage", "");
		chartMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ma);

		String ema = prefs.getString("exponentialMovingAverage", "");
		chartExponentialMovingAverages = ListPreferenceMultiSelect
				.parseStoredValue(ema);

		String ti1 = prefs.getString("technicalIndicator1", "");
		technicalIndicator1 = ListPreferenceMultiSelect
				.parseStoredValue(ti1);

		String ti2 = prefs.getString("technicalIndicator2", "");
		technicalIndicator2 = ListPreferenceMultiSelect
				.parseStoredValue(ti2);
	}

	private void saveAsDefaultPreference() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();

		// Reverse of the mapping in readDefaultPreference: "l" stores true, and any other size
		// stores false.
		if ("l".equals(chartSize)) {
			edit.putBoolean("largeChart", true);
		} else {
			edit.putBoolean("largeChart", false);
		}
		edit.putString("scale", chartScale);
		edit.putString("type", chartType);
		edit.putString("timeSpan", chartTimeSpan);
		// parseEntries joins each array back into the single-string form that parseStoredValue
		// reads.
		edit.putString("movingAverage",
				ListPreferenceMultiSelect.parseEntries(chartMovingAverages));
		edit.putString("exponentialMovingAverage",
				ListPreferenceMultiSelect
						.parseEntries(chartExponentialMovingAverages));
		edit.putString("technicalIndicator1",
				ListPreferenceMultiSelect.parseEntries(technicalIndicator1));
		edit.putString("technicalIndicator2",
				ListPreferenceMultiSelect.parseEntries(technicalIndicator2));

		// commit writes the changes synchronously.
		edit.commit();
	}

	/**
	 * Runs one chart download. onPreExecute and onPostExecute run on the UI thread, and
	 * doInBackground runs on a worker thread.
	 */
	private class LoadImageTask extends AsyncTask<String, Void, MyResult> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FullscreenGraphActivity.this);
			progressDialog.setTitle("Load Chart");
			progressDialog.setMessage("Please wait while loading chart");
			progressDialog.setIndeterminate(true);
			// Back dismisses only the dialog; the task keeps running.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(MyResult result) {

			// doInBackground sets exception and success together, so this branch is taken exactly
			// when loadImages threw.
			if (result.exception != null && !result.success) {
				progressDialog.dismiss();
				Toast.makeText(FullscreenGraphActivity.this,
						"Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG)
						.show();
			} else {
				progressDialog.dismiss();
				// On success the field takes the result even when it is null; only a non-null
				// bitmap updates the view.
				image = result.image;
				if (image != null) {
					// Rebinds the view to the new image and recomputes the aspect quotient before
					// resetting zoom, so the zoom and pan limits match the new chart's shape.
					mZoomView.setZoomState(mZoomControl.getZoomState());
					mZoomView.setImage(image);
					mZoomView.setOnTouchListener(mZoomListener);

					// Pass in aspect quotient so that mZoomControl can limit
					// it's zoom and panning
					mZoomControl.setAspectQuotient(mZoomView
							.getAspectQuotient());
					resetZoomState();
					// Every new chart starts in zoom mode with the zoom button highlighted.
					mZoomListener.setControlType(BasicZoomListener.ControlType.ZOOM);
					g_c_zoom.setBackgroundResource(R.drawable.whitegreenstroke);
					g_c_pan.setBackgroundResource(R.drawable.greenwhite);
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected MyResult doInBackground(String... params) {

			// Starts out as a success; the catch flips both flags.
			MyResult result = new MyResult();

			result.exception = null;
			result.success = true;
			try {
				// The chart travels in the result, so only onPostExecute, on the UI thread, sets
				// the image field.
				result.image = loadImages(params[0]);
			} catch (Exception ex) {
				// Any Exception from loadImages is carried back instead of thrown, so
				// onPostExecute still runs and dismisses the progress dialog.
				result.exception = ex;
				result.success = false;
			}

			return result;
		}

	}

	/**
	 * Carries either the bitmap or the exception from the worker thread to onPostExecute.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
		public Bitmap image;
	}

	/**
	 * Copies every current setting into a new StockImage, calls buildLink after all the setters
	 * and before getImage, and lets any exception from getImage propagate to doInBackground.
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

		img.buildLink();
		try {
			return img.getImage();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * The ad layout is made visible and an ad requested only when the stored string equals a fixed
	 * value; otherwise the layout stays as the XML defined it.
	 */
	private void checkAdsFree() {
		// Read the stored ads flag
		SharedPreferences esc = getSharedPreferences("wetzr1212", 0);
		String why = esc.getString("arcs", "oraono");

		// Show ads based on the value
		if (why.contentEquals("121212")) {
			ly.setVisibility(View.VISIBLE);
			// The request marks the emulator as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build();
			ad.loadAd(adRequest);
		}
	}

}
