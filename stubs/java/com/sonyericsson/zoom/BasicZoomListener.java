// Stand-in for the zoom library's basic touch listener, written from this app's graph screens: in
// ZOOM mode a vertical drag zooms about the touched point (up zooms in), in PAN mode a drag pans.
package com.sonyericsson.zoom;

import android.view.MotionEvent;
import android.view.View;

public class BasicZoomListener implements View.OnTouchListener {
	public enum ControlType {
		PAN, ZOOM
	}

	private ControlType mControlType = ControlType.ZOOM;
	private BasicZoomControl mZoomControl;
	private float mDownX, mDownY, mX, mY;

	public void setZoomControl(BasicZoomControl control) {
		mZoomControl = control;
	}

	public void setControlType(ControlType controlType) {
		mControlType = controlType;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int width = v.getWidth();
		int height = v.getHeight();
		if (mZoomControl == null || width == 0 || height == 0)
			return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mControlType == ControlType.ZOOM)
				mZoomControl.zoom((float) Math.pow(20, -(y - mY) / height), mDownX / width, mDownY / height);
			else
				mZoomControl.pan((x - mX) / width, (y - mY) / height);
			break;
		}
		mX = x;
		mY = y;
		return true;
	}
}
