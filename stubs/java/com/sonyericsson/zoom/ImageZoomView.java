// Stand-in for the zoom library's image view, written from this app's graph screens: draws its
// bitmap scaled and moved as its ZoomState says (pan 0.5/0.5 and zoom 1 show the whole image
// fitted and centred), and redraws when that state notifies its observers.
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomState(ZoomState state) {
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mAspectQuotient.update(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
			mAspectQuotient.notifyObservers();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || mState == null)
			return;
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float imageWidth = mBitmap.getWidth();
		float imageHeight = mBitmap.getHeight();
		if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0)
			return;
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight) * mState.getZoom();
		mDst.left = viewWidth / 2f - mState.getPanX() * imageWidth * scale;
		mDst.top = viewHeight / 2f - mState.getPanY() * imageHeight * scale;
		mDst.right = mDst.left + imageWidth * scale;
		mDst.bottom = mDst.top + imageHeight * scale;
		canvas.drawBitmap(mBitmap, null, mDst, mPaint);
	}
}
