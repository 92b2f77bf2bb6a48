/*
 * Runs the app once as a launcher rather than a check: it starts the main screen, waits for the
 * first load, prints the header and each laid-out row, then draws the decor view into a bitmap and
 * writes it as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.ralvivel.stockwatcher;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app under Robolectric against the stub server, prints
 * the main screen once the first quotes are in and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StockWatcherActivity activity = StockWatcherActivityTest.start();
		View screen = activity.getWindow().getDecorView();

		System.out.println(Screens.text(screen, R.id.portfolioName) + " | "
				+ Screens.text(screen, R.id.datetime));
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		// Only the row views currently laid out are printed, which may be fewer than the adapter
		// holds.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(Screens.text(row, R.id.StockSymbol) + " | "
					+ Screens.text(row, R.id.StockName) + " | "
					+ Screens.text(row, R.id.StockValue) + " | "
					+ Screens.text(row, R.id.StockChange));
		}

		// The bitmap takes the decor view's laid-out size, so the screen must have been laid out
		// with a non-zero size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist; PNG is lossless, so the
		// quality argument has no effect.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
