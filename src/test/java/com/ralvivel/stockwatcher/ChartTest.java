/*
 * Checks the details screen's chart tab in both modes, and the full-screen charts opened from it.
 * The image and zoom state are read by reflection from the zoom view's private fields mBitmap and
 * mState. Touches are built as raw MotionEvents by touch, so gestures pass through the view's own
 * touch handling. Loads finish later, so each test waits for a new bitmap with waitForNewChart
 * before acting. The menu dialogs have to reload the chart, and saving has to write the chosen
 * settings.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Chart tab (basic or pinch zoom, as the pinchZoom setting says) and the full-screen charts;
 * the stub server renders a 400x240 PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	/**
	 * The bitmap object is compared by reference in waitForNewChart.
	 */
	static Bitmap image(Activity chart) {
		return ReflectionHelpers.getField(chart.findViewById(R.id.zoomview), "mBitmap");
	}

	static ZoomState zoom(Activity chart) {
		return ReflectionHelpers.getField(chart.findViewById(R.id.zoomview), "mState");
	}

	/** Waits for a chart image other than the one shown before. */
	static void waitForNewChart(Activity chart, Bitmap before) throws InterruptedException {
		// A new image is a different object that is 400 pixels wide; when before is null, any
		// loaded image of that width counts.
		Screens.waitFor(() -> image(chart) != before && image(chart).getWidth() == 400);
	}

	/** Fingers at the given x,y pairs, all moving together. */
	static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, so the pointer count is half its length; integer division drops an
		// odd trailing value (5 values give 2 pointers).
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			// Pointer ids 0 to count-1 keep each finger's identity across the events of one
			// gesture.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0 and the precision is 1 on both axes; meta state, buttons,
		// device, edge flags, source and flags are all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void basicChartReloadsForItsSettingsZoomsPansAndGoesFullScreen() throws Exception {
		// Basic mode, with pinchZoom off, gives a StockGraphActivity.
		DetailsTabActivityTest.setting("pinchZoom", false);
		DetailsTabActivity details = DetailsTabActivityTest.open(0, 0, "GOOG");
		Activity chart = DetailsTabActivityTest.showTab(details, "Chart");
		assertTrue(chart instanceof StockGraphActivity);
		waitForNewChart(chart, null);
		View view = chart.findViewById(R.id.zoomview);

		// A one-finger drag upward, from y 100 to 40, zooms in past 1.5x in the default mode.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 40);
		assertTrue(zoom(chart).getZoom() > 1.5f);
		// The pan button turns drags into panning; a move 40 pixels to the left then raises panX.
		chart.findViewById(R.id.g_c_pan).performClick();
		float panX = zoom(chart).getPanX();
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 60, 100);
		assertTrue(zoom(chart).getPanX() > panX);
		// Reset returns the zoom to 1 and the pan to the centre, 0.5.
		chart.findViewById(R.id.g_c_reset).performClick();
		assertEquals(1f, zoom(chart).getZoom(), 0);
		assertEquals(0.5f, zoom(chart).getPanX(), 0);

		// Each menu dialog picks an entry, which has to produce a new bitmap before the next
		// dialog opens.
		int[] dialogs = { R.id.g_timespan, R.id.g_type, R.id.g_scale };
		String[] entries = { "1 month", "Candlestick", "Black" };
		for (int i = 0; i < dialogs.length; i++) {
			Bitmap before = image(chart);
			shadowOf(chart).clickMenuItem(dialogs[i]);
			DetailsTabActivityTest.pick(entries[i]);
			waitForNewChart(chart, before);
		}
		// Saving stores the three picks above as timeSpan "4", type "4" and scale "350".
		shadowOf(chart).clickMenuItem(R.id.g_save);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the save's posted work runs before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("4", settings.getString("timeSpan", ""));
		assertEquals("4", settings.getString("type", ""));
		assertEquals("350", settings.getString("scale", ""));

		chart.findViewById(R.id.g_c_fullscreen).performClick();
		FullscreenGraphActivity full = Screens.follow(chart, FullscreenGraphActivity.class);
		// The intent carries the symbol and the saved settings as string extras.
		Intent settingsSent = full.getIntent();
		assertEquals("GOOG", settingsSent.getStringExtra("symbol"));
		assertEquals("4", settingsSent.getStringExtra("chartTimeSpan"));
		assertEquals("350", settingsSent.getStringExtra("chartScale"));
		waitForNewChart(full, null);
		// On the full-screen chart, the same button closes the screen.
		full.findViewById(R.id.g_c_fullscreen).performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fullScreenChartsLeftWhileLoadingCloseTheirProgressDialog() throws Exception {
		// Pairs a group, a symbol and the expected full-screen class, once for a stock and once
		// for an index.
		Object[][] charts = { { 0, "GOOG", FullscreenGraphActivity.class }, { 1, "^DJI", FullscreenMultiGraphActivity.class } };
		for (Object[] stock : charts) {
			Activity chart = DetailsTabActivityTest.showTab(DetailsTabActivityTest.open((Integer) stock[0], 0, (String) stock[1]), "Chart");
			waitForNewChart(chart, null);
			chart.findViewById(R.id.g_c_fullscreen).performClick();
			// the chart load is held until the screen is gone
			Screens.holdLoads();
			// Built straight from the intent the chart sent; setup takes the screen through create
			// and resume while its load is held, so the progress dialog is showing.
			ActivityController<Activity> full = Robolectric.buildActivity((Class<Activity>) stock[2],
					shadowOf(chart).getNextStartedActivity()).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Tearing the screen down has to dismiss the dialog even though the load never
			// finished.
			full.pause().stop().destroy();
			assertFalse(loading.isShowing());
			// Resets the AsyncTask shadow so that the held load does not carry into the next
			// round.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void pinchChartOfAnIndexZoomsAndPansWithFingers() throws Exception {
		DetailsTabActivity details = DetailsTabActivityTest.open(1, 0, "^DJI");
		Activity chart = DetailsTabActivityTest.showTab(details, "Chart");
		// An index row gives a MultiStockGraphActivity.
		assertTrue(chart instanceof MultiStockGraphActivity);
		waitForNewChart(chart, null);
		View view = chart.findViewById(R.id.zoomview);

		touch(view, MotionEvent.ACTION_DOWN, 140, 100);
		// A second finger, at pointer index 1, goes down 40 pixels right of the first.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 100, 180, 100);
		// The fingers spread from 40 to 120 pixels apart, a factor of 3, so the zoom becomes 3
		// within 0.01.
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 220, 100);
		assertEquals(3f, zoom(chart).getZoom(), 0.01f);
		// Both fingers are lifted to end the pinch before the one-finger drag.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 220, 100);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		float panX = zoom(chart).getPanX();
		// A one-finger drag 40 pixels to the left raises panX without the pan button.
		touch(view, MotionEvent.ACTION_DOWN, 160, 100);
		touch(view, MotionEvent.ACTION_MOVE, 120, 100);
		assertTrue(zoom(chart).getPanX() > panX);

		chart.findViewById(R.id.g_c_fullscreen).performClick();
		FullscreenMultiGraphActivity full = Screens.follow(chart, FullscreenMultiGraphActivity.class);
		waitForNewChart(full, null);
		full.findViewById(R.id.g_c_fullscreen).performClick();
		assertTrue(full.isFinishing());
	}
}
