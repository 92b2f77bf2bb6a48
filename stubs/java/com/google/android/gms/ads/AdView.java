// Stand-in for the ad library's banner view: fetches nothing. It has no height until loadAd is
// called, then shows a grey strip labelled "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private static final int HEIGHT_DP = 32;

	private boolean loaded = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * The request is ignored here; the library's loadAd fetches an ad and requires an ad size and
	 * unit id first.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = 0;
		if (loaded)
			height = resolveSize((int) (HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded)
			return;
		canvas.drawColor(Color.rgb(0xD0, 0xD0, 0xD0));
		paint.setColor(Color.BLACK);
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText("Ad", getWidth() / 2f, y, paint);
	}
}
