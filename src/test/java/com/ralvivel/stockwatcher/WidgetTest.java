/*
 * Tests the home-screen widget the way a launcher and Android drive it, without naming the app's
 * widget classes. Setup reads the provider component, the configuration activity's class name and
 * the first layout from the manifest and the provider XML. place, pick and update then act as the
 * launcher, the user and the update broadcast. view and colour read what ShadowAppWidgetManager
 * last recorded for an id. Setup must run first, and a widget shows a quote only after place and
 * pick, or after update for bound ids.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget as Android runs it: the provider is the manifest's APPWIDGET_UPDATE
 * receiver, its configuration screen and first layout come from the provider XML named in the
 * receiver's meta-data, and the update service is the one the provider starts. Quotes come from
 * the stub server (GOOG rises, MSFT falls, EURUSD=X rises by a long change text).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Namespace of the android: attributes read from the provider XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	// Backgrounds of the widget layouts: swwidget, swwidgetgreen, swwidgetgreenlight, swwidgetred.
	private static final int NEUTRAL = 0xFF303030, GREEN = 0xFF1E7A1E, GREEN_LIGHT = 0xFF9CD69C,
			RED = 0xFFB71C1C;

	private Application app;
	private AppWidgetManager manager;
	/**
	 * Robolectric's shadow of manager; it binds ids and keeps the views last drawn for each id.
	 */
	private ShadowAppWidgetManager widgets;
	private ComponentName provider;
	private String configure;
	private int initialLayout;

	@Before
	public void startAppAndReadWidgetFromManifest() throws Exception {
		// First start seeds the portfolios the configuration lists.
		app = Robolectric.buildActivity(StockWatcherActivity.class).setup().get().getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
		PackageManager pm = app.getPackageManager();
		// setPackage limits the query to this app, and GET_META_DATA is needed so that
		// loadXmlMetaData can find the provider XML.
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, receivers.size());
		ActivityInfo receiver = receivers.get(0).activityInfo;
		provider = new ComponentName(receiver.packageName, receiver.name);
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, which is the provider XML's root element, whose attributes
		// are read next.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		configure = xml.getAttributeValue(ANDROID, "configure");
		// Gives 0 when the attribute is absent.
		initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
	}

	/** What the launcher does when a widget is dropped: bind a new id, open its configuration. */
	private Activity place(int id) throws Exception {
		// Binding ties the id to the provider so that views drawn for it are recorded.
		widgets.bindAppWidgetId(id, provider);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app, configure))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Proves that the manifest declares the configuration activity for this intent.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		// Robolectric starts nothing from the intent, so the activity is built directly with it.
		return Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static void pick(Activity configuration, int row) throws Exception {
		ListView list = (ListView) configuration.findViewById(R.id.ws_list);
		// Position and id are both row. getChildAt only finds rows already laid out, so the row
		// must be on screen.
		list.performItemClick(list.getChildAt(row), row, row);
		Screens.waitFor(configuration::isFinishing);
	}

	/** Android's update broadcast to the provider; runs the service the provider starts. */
	private void update(int... ids) throws Exception {
		// The explicit component sends the broadcast to this provider only, and idling the looper
		// runs its onReceive.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", start);
		assertNotNull(app.getPackageManager().resolveService(start, 0));
		// Robolectric does not run started services, so the service named in the intent is built
		// and given onStartCommand (flags 0, start id 1) here.
		Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class),
				start).create().startCommand(0, 1);
	}

	private View view(int id) {
		return widgets.getViewFor(id);
	}

	private int colour(int id) {
		// Each widget layout has a plain colour background, so the cast holds for all four.
		return ((ColorDrawable) view(id).getBackground()).getColor();
	}

	@Test
	public void configurationListsPortfoliosAndDrawsThePickedQuote() throws Exception {
		Activity configuration = place(7);
		assertEquals("Select from portfolio : 'Watch List'", configuration.getTitle());
		ListView list = (ListView) configuration.findViewById(R.id.ws_list);
		// The Watch List comes first with 4 entries. Next moves to Index, and two presses of
		// Previous go Index, then Watch List, then wraps to Currency at the end of the list.
		assertEquals(4, list.getAdapter().getCount());
		shadowOf(configuration).clickMenuItem(R.id.w_next);
		assertEquals("Select from portfolio : 'Index'", configuration.getTitle());
		assertEquals(13, list.getAdapter().getCount());
		shadowOf(configuration).clickMenuItem(R.id.w_previous);
		shadowOf(configuration).clickMenuItem(R.id.w_previous);
		assertEquals("Select from portfolio : 'Currency'", configuration.getTitle());
		// Lets the list lay out its rows before getChildAt reads row 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("EURUSD=X", Screens.text(list.getChildAt(0), R.id.ws_symbol));

		pick(configuration, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
		// The result must carry the same id, or the launcher would not keep the widget.
		assertEquals(7, shadowOf(configuration).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(GREEN_LIGHT, colour(7));
		assertEquals("EURUSD=X", Screens.text(view(7), R.id.wg_symbol));
		assertEquals("1.3612", Screens.text(view(7), R.id.wg_value));
		assertEquals("+0.0014 (+0.10%)", Screens.text(view(7), R.id.wg_change));
	}

	@Test
	public void configurationStartedWithoutWidgetIdFinishes() throws Exception {
		// With no EXTRA_APPWIDGET_ID, the configuration finishes at once with RESULT_CANCELED.
		Activity configuration = Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
		assertTrue(configuration.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
	}

	@Test
	public void updateRedrawsConfiguredWidgetsAndTapOpensDetailsViewOnly() throws Exception {
		// Widget 1 takes Watch List row 0 and widget 2 takes row 1, which the asserts below show
		// as GOOG and MSFT.
		pick(place(1), 0);
		pick(place(2), 1);
		widgets.bindAppWidgetId(3, provider); // its configuration was cancelled
		// After a restart the home screen shows the first layout until the provider's update.
		for (int id = 1; id <= 3; id++) {
			// Draws the neutral first layout, so the waitFor below sees the update's redraw.
			manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), initialLayout));
		}

		update(1, 2, 3);
		Screens.waitFor(() -> colour(1) != NEUTRAL);
		assertEquals(GREEN, colour(1));
		assertEquals("572.50", Screens.text(view(1), R.id.wg_value));
		assertEquals("+6.70 (+1.18%)", Screens.text(view(1), R.id.wg_change));
		assertEquals(RED, colour(2));
		assertEquals("MSFT", Screens.text(view(2), R.id.wg_symbol));
		assertEquals("-0.37 (-0.89%)", Screens.text(view(2), R.id.wg_change));
		// Widget 3 was never configured, so it gets no last-update text.
		assertEquals("", Screens.text(view(3), R.id.wg_lastupdate));

		view(2).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(DetailsTabActivity.class, details).setup().get();
		assertEquals("MSFT", Screens.text(shown, R.id.tabSymbol));
		// Opened from a widget showing one stock, the details screen offers no next arrow.
		assertEquals(View.GONE, shown.findViewById(R.id.imageNext).getVisibility());

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting widget 1 removes its keys from the widget prefs. Widget 3 never saved any keys,
		// so only widget 2's three keys remain. The TreeSet sorts them into a stable string.
		assertEquals("[name_2, symbol_2, type_2]",
				new TreeSet<String>(app.getSharedPreferences("widget", 0).getAll().keySet()).toString());
	}

	@Test
	public void symbolTheServerDoesNotKnowIsDrawnNeutral() throws Exception {
		// A manually added symbol the quote server lacks, as the fifth entry of the Watch List.
		app.getSharedPreferences("StockList", 0).edit().putString("stock4", "NOSUCH")
				.putString("type4", "Equity").putString("name4", "").commit();
		// Row 4 is the added NOSUCH entry, and the configuration already draws it neutral.
		pick(place(4), 4);
		assertEquals(NEUTRAL, colour(4));
		// Drawn green meanwhile, so the update's redraw shows.
		manager.updateAppWidget(4, new RemoteViews(app.getPackageName(), R.layout.swwidgetgreen));

		update(4);
		// Waits for the update's redraw to replace the green layout, which must give neutral again
		// since the server has no quote.
		Screens.waitFor(() -> colour(4) != GREEN);
		assertEquals(NEUTRAL, colour(4));
		assertEquals("NOSUCH", Screens.text(view(4), R.id.wg_symbol));
	}
}
