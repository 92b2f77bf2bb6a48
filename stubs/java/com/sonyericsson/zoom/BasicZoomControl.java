// Stand-in for the zoom library's basic zoom control, written from this app's graph screens: owns
// the ZoomState and changes it for the touch listeners, keeping zoom within 1..16 and the image
// covering the view.
package com.sonyericsson.zoom;

public class BasicZoomControl {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 16f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/** Zooms by factor, keeping the image point under (x, y) (fractions of the view) in place. */
	void zoom(float factor, float x, float y) {
		float oldZoom = mState.getZoom();
		float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, oldZoom * factor));
		mState.setPanX(mState.getPanX() + (x - 0.5f) * spanX() * (1f / oldZoom - 1f / newZoom));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * spanY() * (1f / oldZoom - 1f / newZoom));
		mState.setZoom(newZoom);
		limitPan();
		mState.notifyObservers();
	}

	/** Moves the image with a finger that moved by (dx, dy), as fractions of the view. */
	void pan(float dx, float dy) {
		float zoom = mState.getZoom();
		mState.setPanX(mState.getPanX() - dx * spanX() / zoom);
		mState.setPanY(mState.getPanY() - dy * spanY() / zoom);
		limitPan();
		mState.notifyObservers();
	}

	private float aspectQuotient() {
		return mAspectQuotient == null ? 1f : mAspectQuotient.get();
	}

	// The view's width and height as fractions of the image's, at zoom 1.
	private float spanX() {
		return Math.max(1f, 1f / aspectQuotient());
	}

	private float spanY() {
		return Math.max(1f, aspectQuotient());
	}

	private void limitPan() {
		mState.setPanX(limit(mState.getPanX(), spanX() / mState.getZoom()));
		mState.setPanY(limit(mState.getPanY(), spanY() / mState.getZoom()));
	}

	private static float limit(float pan, float visible) {
		if (visible >= 1f)
			return 0.5f;
		return Math.max(visible / 2f, Math.min(1f - visible / 2f, pan));
	}
}
