/*
 * Shows one stock's chart image in a pinch-zoomable view inside a DetailsTabActivity tab and lets
 * the user change how the chart is drawn. Chart settings start from the default shared preferences
 * and change through option-menu items and dialogs. Each change posts mUpdateTimeTask, which
 * starts a LoadImageTask. That task copies the settings onto a StockImage on a worker thread,
 * fetches the bitmap, and hands it to the zoom view on the UI thread. The settings fields are
 * shared by the background load, the fullscreen intent and the save dialog. Ads and analytics are
 * started in onCreate, and analytics is stopped in onDestroy.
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
import com.sonyericsson.zoom.BasicZoomControl;
import com.sonyericsson.zoom.BasicZoomListener;
import com.sonyericsson.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lives as a child of a DetailsTabActivity, whose progress indicator is switched on and off around
 * every chart load.
 */
public class StockGraphActivity extends Activity {

	/**
	 * g_Load, g_Progress and progressBar form the large loading indicator, which stays up until a
	 * load succeeds. The g_c_ views act as the zoom, pan, reset and fullscreen buttons.
	 */
	private TextView g_c_zoom, g_c_pan, g_c_reset, g_c_fullscreen, g_Load;
	private LinearLayout g_Progress;
	private ProgressBar progressBar;
	
    /**
     * Static, so the value last read from preferences is shared by every instance of this
     * activity. loadImages passes it to StockImage.setServer.
     */
    private static String server = "download";
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog. The platform calls onCreateDialog
	 * once per id and reuses that dialog for later showDialog calls with the same id.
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
	 * Set in onCreate by casting getParent(). The cast throws if this activity is hosted by any
	 * other kind of activity.
	 */
	private DetailsTabActivity parent;
	
	/* Chart settings */
	private String symbol;
	/**
	 * Holds "l" when the largeChart preference is true, otherwise "m". saveAsDefaultPreference
	 * turns it back into that boolean.
	 */
	private String chartSize;
	/**
	 * chartScale, chartType and chartTimeSpan hold entries of the scaleValues, typeValues and
	 * timeSpanValues arrays, or the stored preference. They are passed to StockImage unchanged.
	 */
	private String chartScale;
	private String chartType;
	private String chartTimeSpan;
	/**
	 * Values ticked in the multi-choice dialogs, where an empty array means nothing is selected.
	 * They are read from and written to preferences through ListPreferenceMultiSelect.
	 */
	private String[] chartMovingAverages;
	private String[] chartExponentialMovingAverages;
	private String[] technicalIndicator1;
	private String[] technicalIndicator2;
	/**
	 * Symbols typed into the compare dialog, where empty means no comparison. It goes to the
	 * fullscreen intent and to StockImage but is never written to preferences.
	 */
	private String compare = "";
	
	/**
	 * The bitmap on screen. Each successful load replaces it, and onDestroy recycles it.
	 */
	private Bitmap image;
	/**
	 * The most recently started load, kept so that mUpdateTimeTask can cancel it while it is still
	 * running.
	 */
	private LoadImageTask asyncTask;
	
	/* Views */
	private ImageZoomView mZoomView;
	/**
	 * The control owns the one ZoomState that the view draws from and the listener changes on
	 * touch. Both are wired to that state in onCreate and again after each load.
	 */
	private BasicZoomControl mZoomControl;
	private BasicZoomListener mZoomListener;
	
	/* Ads controls */
    private LinearLayout ly;
    private AdView ad;
    
	/* Handler to trigger chart loading */
	private Handler mHandler = new Handler();
	/**
	 * Every load goes through this runnable. Callers remove it before posting, so several requests
	 * made before the handler runs collapse into a single load. Because the handler belongs to the
	 * UI thread, the task is also created and executed there, as AsyncTask requires.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// A FINISHED task needs no cancel. cancel(true) interrupts the worker, and a cancelled
			// task skips onPostExecute, so a stale chart cannot overwrite the newer one.
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				asyncTask.cancel(true);
			}
			
			// An AsyncTask instance can be executed only once, so each load builds a new one. The
			// current symbol field is its single parameter.
			asyncTask = new LoadImageTask();
			asyncTask.execute(symbol);
		}
	};    
	
	/* Google Analytics */
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Undoes onCreate's setup: pending and running loads are stopped first, then the bitmap is
	 * freed and the zoom wiring and analytics are released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A queued or running load must not reach this screen once it is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (asyncTask != null)
			asyncTask.cancel(true);
		
		// recycle frees the pixel memory immediately, which is why loads are cancelled above,
		// before any of them could hand this bitmap to the view again.
		if (image != null)
		{
			image.recycle();
		}
		
		// Drops the links between the view, its touch listener and the zoom state's observers.
		mZoomView.setOnTouchListener(null);
		mZoomControl.getZoomState().deleteObservers();
       
		// Pairs with tracker.start in onCreate.
		tracker.stop();
	}
	
	/**
	 * Restores pan 0.5 on both axes and zoom 1, the state set up in onCreate. notifyObservers
	 * makes the view redraw with it.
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
              
        // Fills the chart settings from preferences before any view or load uses them.
        readDefaultPreference();
        
        setContentView(R.layout.graph);
        
        // The parent is read before any load, because LoadImageTask.onPreExecute calls
        // parent.showProgressBar.
        parent = (DetailsTabActivity) this.getParent();
        
        /* Link views with their GUI controls */
        g_Progress = (LinearLayout) findViewById(R.id.g_Progress);
        progressBar = (ProgressBar) findViewById(R.id.g_progress_small);
        
        g_Load = (TextView) findViewById(R.id.g_load);
        
		g_c_zoom = (TextView) findViewById(R.id.g_c_zoom);
		g_c_pan = (TextView) findViewById(R.id.g_c_pan);
		g_c_reset = (TextView) findViewById(R.id.g_c_reset);	
		g_c_fullscreen = (TextView) findViewById(R.id.g_c_fullscreen);	
		
        /* Setup widget for zooming */
        mZoomControl = new BasicZoomControl();
        mZoomListener = new BasicZoomListener();
        mZoomListener.setZoomControl(mZoomControl);
        mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
        mZoomView.setZoomState(mZoomControl.getZoomState());
        // A blank 10x10 bitmap gives the zoom view something to measure and draw until the first
        // chart arrives.
        mZoomView.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        mZoomView.setOnTouchListener(mZoomListener);
       
        // The aspect quotient must be set before resetZoomState runs, because pan and zoom
        // are interpreted relative to it.
        mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
        this.resetZoomState();

        // This is the value onResume compares against the intent extra to detect that the tab now
        // shows another symbol.
        symbol = this.getIntent().getStringExtra("symbol");
        
        //For Zoom Control Buttons
        g_c_zoom.setOnClickListener(new View.OnClickListener() {	
        	// Highlights zoom and clears pan, then makes drags on the chart zoom instead of pan.
        	@Override
			public void onClick(View v) {
				g_c_zoom.setBackgroundResource(R.drawable.whitegreenstroke);
				g_c_pan.setBackgroundResource(R.drawable.greenwhite);
				mZoomListener.setControlType(BasicZoomListener.ControlType.ZOOM);
			}
		});
		
		// The mirror of the zoom button: highlights pan and switches gestures to panning.
		g_c_pan.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				g_c_pan.setBackgroundResource(R.drawable.whitegreenstroke);
				g_c_zoom.setBackgroundResource(R.drawable.greenwhite);
				mZoomListener.setControlType(BasicZoomListener.ControlType.PAN);
			}
		});

		g_c_reset.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				resetZoomState();
			}
		});
		g_c_fullscreen.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Sends every current setting, including changes made in dialogs since preferences
				// were read, so the fullscreen chart matches the one shown here.
				Intent fullscreenIntent = new Intent(getApplicationContext(), 
													FullscreenGraphActivity.class);
				fullscreenIntent.putExtra("symbol", symbol);	
				fullscreenIntent.putExtra("chartSize", chartSize);
				fullscreenIntent.putExtra("chartScale", chartScale);
				fullscreenIntent.putExtra("chartType", chartType);
				fullscreenIntent.putExtra("chartTimeSpan", chartTimeSpan);
				fullscreenIntent.putExtra("chartMovingAverages", chartMovingAverages);
				fullscreenIntent.putExtra("chartExponentialMovingAverages", chartExponentialMovingAverages);
				fullscreenIntent.putExtra("technicalIndicator1", technicalIndicator1);
				fullscreenIntent.putExtra("technicalIndicator2", technicalIndicator2);
				fullscreenIntent.putExtra("compare", compare);
				
				startActivity(fullscreenIntent);
			}
		});

		/* Ads Control */
	    ly = (LinearLayout) this.findViewById(R.id.adlayout);
		ad = (AdView) this.findViewById(R.id.ad);
		
		// Must run after ly and ad are found, because it changes their visibility and loads the
		// ad.
		checkAdsFree();

		readDefaultPreference();
		
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Queues the first chart load. It runs after onCreate returns, on the next pass of the UI
		// thread's message loop.
		mHandler.post(mUpdateTimeTask);
        
		/* Google Analytics */	
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the analytics session that onDestroy stops.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		// The custom variables are set before trackPageView so they are sent with this page view.
		// They tag it with orientation, symbol, chart size, timespan and type.
		tracker.setCustomVar(3, "orientation", 
				(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT? "potrait":"landscape"),
				3
				);
		tracker.setCustomVar(2, "stockSymbol", symbol, 3);
		tracker.setCustomVar(1, "graphSize", chartSize, 3);
		tracker.setCustomVar(4, "graphTimespan", chartTimeSpan, 3);
		tracker.setCustomVar(5, "graphType", chartType, 3);
		tracker.trackPageView("/StockGraph");
	}
	
	/**
	 * Also runs right after onCreate. At that point the extra and the field are equal, so no
	 * second load is queued.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads when the parent has switched the intent to another symbol than the one shown.
		if (!getIntent().getStringExtra("symbol").equals(symbol))
			this.reloadActivity();
	}
	
	/**
	 * Public so the tab host can call it as well as onResume. It brings back the large loading
	 * indicator, which onPostExecute hides again after a successful load.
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
	 * Builds the dialog for one DIALOG_ id. An unknown id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_TIMESPAN:
			/* Create a selectable dialog for items based on an array */
	        final String[] timespanItems = getResources().getStringArray(R.array.timeSpanArray);
	        final ArrayList<String> timespanValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.timeSpanValues)));
	        // The labels in timeSpanArray and the values in timeSpanValues are matched by
	        // position, so both arrays must have the same length and order. If the current value
	        // is missing, indexOf returns -1 and no item starts checked.
	        int tindex = timespanValues.indexOf(chartTimeSpan);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Set Timespan");
	        builder.setSingleChoiceItems(timespanItems, tindex, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                // item is a position in the label list. For example, tapping the third label
	                // stores timespanValues.get(2).
	                chartTimeSpan = timespanValues.get(item);
	                mHandler.removeCallbacks(mUpdateTimeTask);
	       		 	mHandler.post(mUpdateTimeTask);
	                dialog.dismiss();
	            }
	        });
	        dialog = builder.create();
	        break;
		case DIALOG_TYPE:
			/* Create a selectable dialog for items based on an array */
	        final String[] typeItems = getResources().getStringArray(R.array.typeArray);
	        final ArrayList<String> typeValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.typeValues)));
		   
	        // Same position-matching rule as the timespan dialog, here between typeArray and
	        // typeValues.
	        int typeIndex = typeValues.indexOf(chartType);
	        
	        AlertDialog.Builder typebuilder = new AlertDialog.Builder(this);

	        typebuilder.setTitle("Set Type");
	        typebuilder.setSingleChoiceItems(typeItems, typeIndex, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	chartType = typeValues.get(item);
	            	mHandler.removeCallbacks(mUpdateTimeTask);
	       		 	mHandler.post(mUpdateTimeTask);
	                dialog.dismiss();
	            }
	        });
	        dialog = typebuilder.create();
	        break;
	        
		case DIALOG_SCALE:
			/* Create a selectable dialog for items based on an array */
	        final String[] scaleItems = getResources().getStringArray(R.array.scaleArray);
	        final ArrayList<String> scaleValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scaleValues)));
		   
	        // scaleArray and scaleValues are likewise matched by position. The user sees this
	        // choice under the title Set Background.
	        int scaleIndex = scaleValues.indexOf(chartScale);
	        
	        AlertDialog.Builder scalebuilder = new AlertDialog.Builder(this);

	        scalebuilder.setTitle("Set Background");
	        scalebuilder.setSingleChoiceItems(scaleItems, scaleIndex, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	chartScale = scaleValues.get(item);
	            	mHandler.removeCallbacks(mUpdateTimeTask);
	       		 	mHandler.post(mUpdateTimeTask);
	                dialog.dismiss();
	            }
	        });
	        dialog = scalebuilder.create();
	        break;
	        
		case DIALOG_MA:
			/* Create a selectable dialog for items based on an array */
	        final String[] maItems = getResources().getStringArray(R.array.movingAverageArray);
			final ArrayList<String> maValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.movingAverageValues)));
		
			// One flag per label, matched by position with maValues and starting all false. The
			// same array is given to the dialog and updated by its listener, so the OK handler
			// reads the user's ticks from it.
			final boolean[] checkedItems = new boolean[maItems.length];
			
			// With nothing selected, the array stays all false and the scan is skipped.
			if (chartMovingAverages.length > 0)
			{
				for (int i = 0; i < maItems.length; i++)
				{
					boolean exist = false;
					// Each label's value is compared with every selected entry. For example, if
					// maValues is [a, b, c] and chartMovingAverages is [c], the flags become
					// [false, false, true].
					for (String value:chartMovingAverages)
					{
						if (maValues.get(i).contentEquals(value))
							exist = true;
					}
					checkedItems[i] = exist;
				}
			}
			
			AlertDialog.Builder mabuilder = new AlertDialog.Builder(this);

			mabuilder.setTitle("Select Moving Average Indicators");
			mabuilder.setMultiChoiceItems(maItems, 
						checkedItems, 
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checkedItems[which] = isChecked;
							}
						});
			
			mabuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> arr = new ArrayList<String>();
					
					// Rebuilds the selection in label order rather than click order. Ticking c and
					// then a gives [a, c].
					for (int i = 0; i < checkedItems.length; i++)
					{
						if (checkedItems[i] == true)
							arr.add(maValues.get(i));
					}
					chartMovingAverages = new String[arr.size()];
					chartMovingAverages = arr.toArray(chartMovingAverages);
					
                 	// A new load starts only on OK. Cancel changes no setting and triggers no
                 	// reload.
                 	mHandler.removeCallbacks(mUpdateTimeTask);
            		 mHandler.post(mUpdateTimeTask);
                 
					dialog.dismiss();
				}
			});
			
			mabuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = mabuilder.create();
			break;
		case DIALOG_EMA:
			/* Create a selectable dialog for items based on an array */
	        final String[] emaItems = getResources().getStringArray(R.array.exponentialMovingAverageArray);
			final ArrayList<String> emaValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.exponentialMovingAverageValues)));
		
			// Same preselection and OK handling as the moving-average dialog, matched against
			// emaValues.
			final boolean[] checkedItems2 = new boolean[emaItems.length];
			
			if (chartExponentialMovingAverages.length > 0)
			{
				for (int i = 0; i < emaItems.length; i++)
				{
					boolean exist = false;
					for (String value:chartExponentialMovingAverages)
					{
						if (emaValues.get(i).contentEquals(value))
							exist = true;
					}
					checkedItems2[i] = exist;
				}
			}
			
			AlertDialog.Builder emabuilder = new AlertDialog.Builder(this);

			emabuilder.setTitle("Select Exponential Moving Average Indicators");
			emabuilder.setMultiChoiceItems(emaItems, 
						checkedItems2, 
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checkedItems2[which] = isChecked;
							}
						});
			
			emabuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> arr = new ArrayList<String>();
					
					for (int i = 0; i < checkedItems2.length; i++)
					{
						if (checkedItems2[i] == true)
							arr.add(emaValues.get(i));
					}
					chartExponentialMovingAverages = new String[arr.size()];
					chartExponentialMovingAverages = arr.toArray(chartExponentialMovingAverages);

			

                 	mHandler.removeCallbacks(mUpdateTimeTask);
            		 mHandler.post(mUpdateTimeTask);
                 
					dialog.dismiss();
				}
			});
			
			emabuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = emabuilder.create();
			break;
		case DIALOG_TI1:
			/* Create a selectable dialog for items based on an array */
	        final String[] ti1Items = getResources().getStringArray(R.array.technicalIndicator1Array);
			final ArrayList<String> ti1Values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.technicalIndicator1Values)));
		
			// Same scheme again, for technicalIndicator1 against ti1Values.
			final boolean[] checkedItems3 = new boolean[ti1Items.length];
			
			if (technicalIndicator1.length > 0)
			{
				for (int i = 0; i < ti1Items.length; i++)
				{
					boolean exist = false;
					for (String value:technicalIndicator1)
					{
						if (ti1Values.get(i).contentEquals(value))
							exist = true;
					}
					checkedItems3[i] = exist;
				}
			}
			
			AlertDialog.Builder ti1builder = new AlertDialog.Builder(this);

			ti1builder.setTitle("Select Technical Indicators 1");
			ti1builder.setMultiChoiceItems(ti1Items, 
						checkedItems3, 
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checkedItems3[which] = isChecked;
							}
						});
			
			ti1builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> arr = new ArrayList<String>();
					
					for (int i = 0; i < checkedItems3.length; i++)
					{
						if (checkedItems3[i] == true)
							arr.add(ti1Values.get(i));
					}
					technicalIndicator1 = new String[arr.size()];
					technicalIndicator1 = arr.toArray(technicalIndicator1);
					

                 	mHandler.removeCallbacks(mUpdateTimeTask);
           		 	mHandler.post(mUpdateTimeTask);
                
					dialog.dismiss();
				}
			});
			
			ti1builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = ti1builder.create();
			break;
		case DIALOG_TI2:
			/* Create a selectable dialog for items based on an array */
	        final String[] ti2Items = getResources().getStringArray(R.array.technicalIndicator2Array);
			final ArrayList<String> ti2Values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.technicalIndicator2Values)));
		
			// Same scheme again, for technicalIndicator2 against ti2Values.
			final boolean[] checkedItems4 = new boolean[ti2Items.length];
			
			if (technicalIndicator2.length > 0)
			{
				for (int i = 0; i < ti2Items.length; i++)
				{
					boolean exist = false;
					for (String value:technicalIndicator2)
					{
						if (ti2Values.get(i).contentEquals(value))
							exist = true;
					}
					checkedItems4[i] = exist;
				}
			}
			
			AlertDialog.Builder ti2builder = new AlertDialog.Builder(this);

			ti2builder.setTitle("Select Technical Indicators 2");
			ti2builder.setMultiChoiceItems(ti2Items, 
						checkedItems4, 
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checkedItems4[which] = isChecked;
							}
						});
			
			ti2builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> arr = new ArrayList<String>();
					
					for (int i = 0; i < checkedItems4.length; i++)
					{
						if (checkedItems4[i] == true)
							arr.add(ti2Values.get(i));
					}
					technicalIndicator2 = new String[arr.size()];
					technicalIndicator2 = arr.toArray(technicalIndicator2);
					

                 	mHandler.removeCallbacks(mUpdateTimeTask);
           		 	mHandler.post(mUpdateTimeTask);
                
					dialog.dismiss();
				}
			});
			
			ti2builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = ti2builder.create();
			break;
		case DIALOG_COMPARE:
			// Created once together with the dialog, so text typed earlier is still there when the
			// dialog is shown again.
			final EditText input = new EditText(this);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Compare with: ");
			alert.setMessage("Enter symbol(s). Use comma (,) to separate two or more symbols.");
			
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is trimmed and upper-cased, so " abc,xyz " becomes "ABC,XYZ". Inner
				// spaces are kept, and empty input clears the comparison.
				compare = input.getText().toString().trim().toUpperCase();
				

				mHandler.removeCallbacks(mUpdateTimeTask);
	      		mHandler.post(mUpdateTimeTask);
				dialog.dismiss();
			  }
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			    dialog.cancel();
			  }
			});
		
			dialog = alert.create();
	        break;
		case DIALOG_SAVE:
			AlertDialog.Builder saveAlert = new AlertDialog.Builder(this);
			
			saveAlert.setTitle("Save Settings as Default");
			saveAlert.setMessage("Are you sure you want to save the current settings as default?");
			saveAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only the Yes button writes preferences. The chart itself is not reloaded,
					// since nothing about it changes.
					saveAsDefaultPreference();
					dialog.dismiss();
				}
			});
		
			saveAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});
		
			dialog = saveAlert.create();
			break;
	       default:
	            dialog = null;
	    }
	    
		return dialog;
	}
	
	/* Create Options Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.graphmenu, menu);
		return true;
	}
	
	/* Handling the click of the Optionsmenu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reuses the reload runnable, and the other items open their dialogs. Every item,
		// including ids not listed here, is reported as handled.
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
	
	private void readDefaultPreference()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
        // Stored at class level, so it is also passed to StockImage on later loads.
        server = prefs.getString("server", "download");
        
        if (prefs.getBoolean("largeChart", false))
        	chartSize = "l";
        else
        	chartSize = "m";
        		
        // If a key is missing, the literal default after it is used as is.
        chartScale = prefs.getString("scale", "340");
        chartType = prefs.getString("type", "16");
        chartTimeSpan = prefs.getString("timeSpan", "8");
        
		/* Fall back to the default timespan if the stored one is not numeric */
        try {
        	// The parse only checks that the timespan is numeric. A stored "abc", for example,
        	// throws and is replaced by "8". Scale and type get no such check.
        	Integer.parseInt(chartTimeSpan);
        }
        catch (NumberFormatException e)
        {
        	chartTimeSpan = "8";
        }
        
        String ma = prefs.getString("movingAverage", "");
        // parseStoredValue turns the stored multi-select string into the array form used by the
        // dialogs and StockImage. The four multi-select settings are read the same way.
        chartMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ma);
   
        String ema = prefs.getString("exponentialMovingAverage", "");
        chartExponentialMovingAverages = ListPreferenceMultiSelect.parseStoredValue(ema);
 
        String ti1 = prefs.getString("technicalIndicator1", "");
        technicalIndicator1 = ListPreferenceMultiSelect.parseStoredValue(ti1);
       
        String ti2 = prefs.getString("technicalIndicator2", "");
        technicalIndicator2 = ListPreferenceMultiSelect.parseStoredValue(ti2);
	}
	
	/**
	 * Writes every chart setting that readDefaultPreference reads back, except server. compare is
	 * not stored either.
	 */
	private void saveAsDefaultPreference()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        
        // The size is kept as the largeChart boolean, which readDefaultPreference turns back into
        // "l" or "m".
        if (chartSize == "l")
        	edit.putBoolean("largeChart", true);
        else
        	edit.putBoolean("largeChart", false);
		
		edit.putString("scale", chartScale);	
		edit.putString("type", chartType);
		edit.putString("timeSpan", chartTimeSpan);

		// parseEntries joins each array into the string form that parseStoredValue reads.
		edit.putString("movingAverage", ListPreferenceMultiSelect.parseEntries(chartMovingAverages));
		edit.putString("exponentialMovingAverage", ListPreferenceMultiSelect.parseEntries(chartExponentialMovingAverages));
		edit.putString("technicalIndicator1", ListPreferenceMultiSelect.parseEntries(technicalIndicator1));
		edit.putString("technicalIndicator2", ListPreferenceMultiSelect.parseEntries(technicalIndicator2));
		
		// commit writes to storage synchronously before returning.
		edit.commit();
	}
	
	/**
	 * Runs on the background thread of LoadImageTask. Every setting is copied onto the StockImage
	 * before buildLink, so the link reflects them all. The fetched bitmap is returned, and
	 * onPostExecute puts it in the image field to display it.
	 */
	private Bitmap loadImages(String symbol) throws Exception 
	{
		// The fields are read here, on the worker thread. A setting changed while this load runs
		// is therefore picked up by the load its change posts, not by this one.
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

		// Exceptions from the fetch propagate to doInBackground, which stores them in the result
		// instead of letting them end the worker.
		try {
			return img.getImage();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Carries either the bitmap or the exception from doInBackground to onPostExecute, because the
	 * worker cannot throw to the UI thread.
	 */
	private class MyResult {
		public Exception exception;
		public Boolean success;
		public Bitmap image;
	}
	
	private class LoadImageTask extends AsyncTask<String, Void, MyResult>
	{
		/**
		 * Runs on the UI thread before the worker starts, so the parent's indicator is visible for
		 * the whole fetch.
		 */
		@Override
		protected void onPreExecute() 
		{
			parent.showProgressBar(true);
			super.onPreExecute();
		}
		
		 @Override
		 protected void onPostExecute(MyResult result)
		 {
			// doInBackground sets both fields together, so this branch runs exactly when
			// loadImages threw. The previous chart stays on screen.
			if (result.exception != null && result.success == false)
			{
				parent.showProgressBar(false);
				Toast.makeText(StockGraphActivity.this,"Something went wrong. Couldn't retrieve data from server.", Toast.LENGTH_LONG).show();
			}
			else
			{
				// The large indicator is visible only before the first success or after
				// reloadActivity, and it is hidden once here.
				if (progressBar.getVisibility() == View.VISIBLE)
				{
					progressBar.setVisibility(View.GONE);
					g_Progress.setVisibility(View.GONE);
					g_Load.setVisibility(View.GONE);
				}
				parent.showProgressBar(false);
				
				image = result.image;
				// A null bitmap returned without an exception leaves the old chart and its zoom
				// state untouched.
				if (image != null)
				{
					mZoomView.setZoomState(mZoomControl.getZoomState());
					mZoomView.setImage(image);
				    mZoomView.setOnTouchListener(mZoomListener);
					
				    // The aspect quotient is taken from the new bitmap before the reset, the same
				    // order as in onCreate.
				    mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
					resetZoomState();
					// Returns gestures to zoom mode and highlights the zoom button to match.
					mZoomListener.setControlType(BasicZoomListener.ControlType.ZOOM);				
					g_c_zoom.setBackgroundResource(R.drawable.whitegreenstroke);
					g_c_pan.setBackgroundResource(R.drawable.greenwhite);
				}
			}
			
			super.onPostExecute(result);
		 }
		 
		@Override
		protected MyResult doInBackground(String...params)
		{
	    	MyResult result = new MyResult();
	    	result.exception = null;
	    	// Starts as a success. The catch below flips both fields if the fetch fails.
	    	result.success = true;
	    	
	    	try 
	    	{	    		
	    		// params[0] is the symbol passed to execute by mUpdateTimeTask.
	    		result.image = loadImages(params[0]);
	    	}
	    	catch (Exception e)
	    	{
	    		result.exception = e;
	    		result.success = false;
	    	}
		         
	        return result;
		}
	}

	/**
	 * Reads a value from a private preferences file. Only when it equals the literal compared
	 * below is the ad area made visible and an ad requested; otherwise the layout keeps its
	 * visibility from XML.
	 */
	private void checkAdsFree() 
	{
		SharedPreferences adsPrefs = this.getSharedPreferences("wetzr1212", MODE_PRIVATE);
		String s = adsPrefs.getString("arcs", "oraono");
		
		if (s.contentEquals("121212"))
		{			
			ly.setVisibility(View.VISIBLE);
			// Listing the emulator as a test device makes requests sent from an emulator receive
			// test ads.
			AdRequest adRequest = new AdRequest.Builder()
								  .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
								  .build();
         
			             
			ad.loadAd(adRequest);
		}
	}
}
