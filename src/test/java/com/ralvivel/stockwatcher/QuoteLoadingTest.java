/*
 * Calls the quote layer directly, without any screen, against the stub server: batchLoadYql fills
 * a list of StockSummary objects for a server code, load fills a single one, and StockLookup
 * searches symbols by name. The tests check formatted strings and parsed doubles, decimal-comma
 * rewriting for the "de" server, trade times in the market's own zone, data from a fallback
 * source, and empty results. Each test builds fresh objects, and the default Locale, the only
 * shared state changed, is restored in a finally block.
 */
package com.ralvivel.stockwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The quote layer against the stub server (stubs/run starts it): stubs/server/instruments.txt
 * holds the prices the expected values come from.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteLoadingTest {

	@Test
	public void batchLoadFillsTheWatchList() throws Exception {
		// The results are written into the same objects, in list order, so index 0 is GOOG and
		// index 3 is AAPL.
		ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
		for (String symbol : new String[] { "GOOG", "MSFT", "YHOO", "AAPL" }) {
			stocks.add(new StockSummary(symbol, StockType.EQUITY));
		}
		StockSummaryLoader.batchLoadYql(stocks, "download");

		StockSummary google = stocks.get(0);
		assertEquals("Google Inc.", google.getName());
		// Traced: 572.50 − 565.80 = 6.70, and 6.70 / 565.80 ≈ 1.18%, shown with an explicit sign.
		assertEquals("572.50", google.getLastTrade());
		assertEquals("+6.70", google.getChange());
		assertEquals("+1.18%", google.getPercentChange());
		assertEquals(6.70, google.getChangeDouble(), 1e-9);
		assertEquals("565.80", google.getPrevClose());
		// This server gives the time in 12-hour form with am or pm.
		assertTrue(google.getLastTradeDateOrTime().matches("\\d{1,2}:\\d\\dam|\\d{1,2}:\\d\\dpm"));
		StockSummary apple = stocks.get(3);
		assertEquals("-0.75", apple.getChange());
		// The percent's double drops the sign character and the percent mark, giving −0.79.
		assertEquals(-0.79, apple.getPercentChangeDouble(), 1e-9);
	}

	@Test
	public void serverWithDecimalCommaRewritesNumbersAndTime() throws Exception {
		ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
		stocks.add(new StockSummary("EURUSD=X", StockType.CURRENCY));
		StockSummaryLoader.batchLoadYql(stocks, "de");

		StockSummary euro = stocks.get(0);
		// The "de" server rewrites numbers with a decimal comma and the time in 24-hour form, yet
		// the double still parses as 1.3612.
		assertEquals("1,3612", euro.getLastTrade());
		assertEquals("+0,0014", euro.getChange());
		assertEquals(1.3612, euro.getLastTradeDouble(), 1e-9);
		assertTrue(euro.getLastTradeDateOrTime().matches("\\d\\d:\\d\\d"));
	}

	/** New York's clock now, which Toronto's keeps. */
	private static String newYork() {
		// Formats New York's current time as HH:mm.
		return ZonedDateTime.now(ZoneId.of("America/New_York")).format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	@Test
	public void tradeTimeIsTheMarketsOwnWhateverTheDeviceLanguage() throws Exception {
		ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
		stocks.add(new StockSummary("GOOG", StockType.EQUITY));
		// The clock is read before and after the load, so a minute boundary crossed during the
		// call still matches one of the two values.
		String before = newYork();
		StockSummaryLoader.batchLoadYql(stocks, "ca");
		assertTrue(List.of(before, newYork()).contains(stocks.get(0).getLastTradeDateOrTime()));

		// Saves the default Locale and restores it in finally, so a failed assertion does not
		// leave later tests running in German.
		Locale shared = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			StockSummary sensex = new StockSummary("INDEXBOM:SENSEX", StockType.INDEX);
			StockSummaryLoader.load(sensex, "download");
			// today's trade shows its time, not a date
			assertTrue(sensex.getLastTradeDateOrTime(), sensex.getLastTradeDateOrTime().matches("\\d{1,2}:\\d\\d.*"));
		} finally {
			Locale.setDefault(shared);
		}
	}

	/**
	 * The fallback source's percent has no "+" sign, unlike the batch load's; 381.85 / (25962.06 −
	 * 381.85) ≈ 1.49%.
	 */
	@Test
	public void symbolOnlyTheFallbackKnowsIsFilledFromIt() throws Exception {
		StockSummary sensex = new StockSummary("INDEXBOM:SENSEX", StockType.INDEX);
		StockSummaryLoader.load(sensex, "download");

		assertEquals("S&P BSE SENSEX", sensex.getName());
		assertEquals("25962.06", sensex.getLastTrade());
		assertEquals("+381.85", sensex.getChange());
		assertEquals("1.49%", sensex.getPercentChange());
		assertEquals("17448.71 - 26123.55", sensex.getWeek52range());
		assertEquals(381.85, sensex.getChangeDouble(), 1e-9);
	}

	@Test
	public void unknownSymbolIsLeftEmpty() throws Exception {
		// An unknown symbol leaves the name as "", the last trade as null and the change double as
		// NaN, and callers must handle all three.
		StockSummary unknown = new StockSummary("NOSUCH", StockType.EQUITY);
		StockSummaryLoader.load(unknown, "download");

		assertEquals("", unknown.getName());
		assertEquals(null, unknown.getLastTrade());
		assertTrue(Double.isNaN(unknown.getChangeDouble()));
	}

	@Test
	public void lookupFindsSymbolsByPartOfTheirName() throws Exception {
		// The space and newline around the query do not stop it matching; connectToServer must run
		// before getLookup has results.
		StockLookup lookup = new StockLookup(" micro\n");
		lookup.connectToServer();

		assertEquals(1, lookup.getLookup().length);
		StockName found = lookup.getLookup()[0];
		assertEquals("MSFT", found.getSymbol());
		assertEquals("Microsoft Corporation", found.getName());
		assertEquals("Equity", found.getTypeDisplay());
		assertEquals("NASDAQ", found.getExchangeDisplay());

		StockLookup phrase = new StockLookup("Yahoo Inc");
		phrase.connectToServer();
		assertEquals("YHOO", phrase.getLookup()[0].getSymbol());
	}

	@Test
	public void lookupWithoutMatchesClearsTheList() throws Exception {
		// A query without matches yields an empty array rather than null.
		StockLookup lookup = new StockLookup("zzzz");
		lookup.connectToServer();

		assertEquals(0, lookup.getLookup().length);
	}
}
