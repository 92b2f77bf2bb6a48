// Stand-in for the zoom library's pinch touch listener, written from this app's graph screens: two
// fingers spreading or pinching zoom about their midpoint, and the fingers' midpoint moving (one
// finger or more) pans.
package com.sonyericsson.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class PinchZoomListener implements View.OnTouchListener {
	private DynamicZoomControl mZoomControl;
	private float mX, mY, mSpan;

	public PinchZoomListener(Context context) {
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int width = v.getWidth();
		int height = v.getHeight();
		if (mZoomControl == null || width == 0 || height == 0)
			return false;
		int action = event.getActionMasked();
		// Midpoint and mean distance from it of the fingers that stay down.
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = 0;
		float x = 0, y = 0, span = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted)
				span += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
		}
		span /= count;

		if (action == MotionEvent.ACTION_MOVE) {
			mZoomControl.pan((x - mX) / width, (y - mY) / height);
			if (count > 1 && mSpan > 0 && span > 0)
				mZoomControl.zoom(span / mSpan, x / width, y / height);
		}
		mX = x;
		mY = y;
		mSpan = span;
		return true;
	}
}
