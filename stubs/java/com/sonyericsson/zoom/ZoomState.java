// Stand-in for the zoom library's zoom state, written from this app's graph screens: pan (the
// image point, as fractions of its width and height, shown at the view's centre) and zoom (1 shows
// the whole image fitted). Observers hear of changes on notifyObservers().
package com.sonyericsson.zoom;

import java.util.Observable;

public class ZoomState extends Observable {
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	private float mZoom = 1f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
