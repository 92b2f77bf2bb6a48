/*
 * Fetches a quote for a six-letter currency pair by posting a form to a fixed endpoint, then
 * copies the JSON fields into a StockSummary. The constructor fixes three settings: server picks
 * how the trade time is formatted, decimal is the separator used in display strings, and timezone
 * is where times are shown. loadStock cleans the symbol, splits it into two codes, posts them,
 * then writes display strings and parsed doubles for change, percent change and last trade. A
 * non-200 response leaves the summary untouched, while I/O, JSON and date-parse failures propagate
 * to the caller.
 */
package com.ralvivel.stockwatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyLoader {
	/**
	 * Fixed endpoint; the server setting does not change it, only how the trade time is formatted.
	 */
	private static final String serverLink = "http://finance.yahoo.com/connection/currency-investing";
	private String server = "download";
	/**
	 * Replaces "." in display strings only. The double fields are parsed from the dot form.
	 */
	private String decimal = ".";
	private String timezone = "America/New_York";
	

	public CurrencyLoader(String server, String decimal, String timezone) {
		this.server = server;
		this.decimal = decimal;
		this.timezone = timezone;
	}

	/**
	 * Needs a symbol with at least six characters after cleaning, and a non-null name already on
	 * stock.
	 */
	public void loadStock(StockSummary stock) throws IOException, JSONException, ParseException {
		String symbol = stock.getSymbol();
		// Line breaks are removed before the trim, and inner spaces are encoded before the split.
		// For example, " EURUSD\n" becomes EURUSD, giving EUR and USD.
		if(symbol.contains("\n")) {
			symbol = symbol.replace("\n", "");
		}
		if(symbol.contains("\r")) {
			symbol = symbol.replace("\r", "");
		}
		symbol = symbol.trim();
		if(symbol.contains(" ")) {				
			symbol = symbol.replace(" ", "%20");
		}
		String firstCurr = symbol.substring(0, 3);
		String secondCurr = symbol.substring(3, 6);

		try {
			URL url;
			url = new URL(serverLink);
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");
			// Enabling output lets the connection send a request body, which makes the HTTP
			// request a POST.
			connection.setDoOutput(true);
			// The form body has three fields, each URL-encoded with the platform default encoding.
			String content = "currencyInput=" + URLEncoder.encode("flatrates");
			content += "&currencySym1=" + URLEncoder.encode(firstCurr);
			content += "&currencySym2=" + URLEncoder.encode(secondCurr);
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the byte count of the same getBytes() result written below, so both
			// must use one encoding.
			connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
			OutputStream output = connection.getOutputStream();
			output.write(content.getBytes());
			output.close();
			
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			int responseCode = httpConnection.getResponseCode();
			// Any other status skips parsing and returns without an error.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Provides an input stream for the response.
				InputStream in = httpConnection.getInputStream();
				
				// Read the response
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] sBuffer = new byte[512];
				int readBytes = 0;
				while ((readBytes = in.read(sBuffer)) != -1) {
					buf.write(sBuffer, 0, readBytes);
				}
				in.close();
				// Decodes the collected bytes with the platform default charset.
				String outputString = buf.toString();
				
				// JSON format.
				outputString = outputString.replace("// ", "");
				// Parse
				JSONObject result = new JSONObject(outputString);

				// Only the first entry of list.resources is read; a missing key or an empty array
				// makes this throw JSONException.
				JSONObject resultObject = result.getJSONObject("list").getJSONArray("resources").getJSONObject(0).getJSONObject("resource").getJSONObject("fields");
				
				// Name
				String name = resultObject.optString("name");
				// The name is replaced only by a longer one. optString returns an empty string for
				// a missing key, so the existing name is kept in that case.
				if (name.length() > stock.getName().length()) {
					stock.setName(name);
				}

				// Last trade price
				String lastTrade = resultObject.optString("price");
				// Thousands separators are stripped first. For example, 1,234.56 becomes 1234.56,
				// which is shown as 1234,56 when decimal is ",".
				lastTrade = lastTrade.replace(",", "");
				stock.setLastTrade(decimal  == "."  ? lastTrade :  lastTrade.replace(".", decimal));
				
				// Time of last trade
				String lastTradeTime = resultObject.optString("utctime");
				// Both time and date receive the raw utctime string; the formatted value goes into
				// lastTradeDateOrTime further down.
				stock.setLastTradeTime(lastTradeTime);

				// Date of last trade
				String lastTradeDate = resultObject.optString("utctime");
				stock.setLastTradeDate(lastTradeDate);

				// Change
				String change = resultObject.optString("change");
				change = change.replace(",", "");
				stock.setChange(decimal == "." ? change : change.replace(".", decimal));
				
				// Percentage change
				String percentChange = resultObject.optString("chg_percent");
				percentChange = percentChange.replace(",", "");
				// The percent sign is added before the separator swap, so 0.42 becomes 0.42% or
				// 0,42%.
				percentChange = percentChange + "%";
				stock.setPercentChange(decimal == "." ? percentChange : percentChange.replace(".", decimal));
				
				// Volume
				String volume = resultObject.optString("volume");
				volume = volume.replace(",", "");
				if(decimal != ".")
					volume = volume.replace(".", decimal);
				stock.setVolume(volume);
				
				// Days range
				String hiday = resultObject.optString("day_high");
				hiday = hiday.replace(",", "");
				String loday = resultObject.optString("day_low");
				loday = loday.replace(",", "");
				// Ranges read low to high, for example 1.10 - 1.12.
				String dayrange = loday + " - " + hiday;
				if(decimal != ".")
					dayrange = dayrange.replace(".", decimal);
				stock.setDaysRange(dayrange);
				
				// 52 week range
				String hi52 = resultObject.optString("year_high");
				hi52 = hi52.replace(",", "");
				String lo52 = resultObject.optString("year_low");
				lo52 = lo52.replace(",", "");
				String week52range = lo52 + " - " + hi52;
				if(decimal != ".")
					week52range = week52range.replace(".", decimal);
				stock.setWeek52range(week52range);
				
				// Is the stock data from today? If so, render as time; if not, 
				//  render as a date.
				String dateortime = resultObject.optString("utctime");
				// After the T is replaced, the stamp must match yyyy-MM-dd HH:mm:ssZ, where Z
				// needs an offset such as +0000; otherwise parse throws ParseException.
				dateortime  = dateortime.replace("T",  " ");
				Date parsed;
				parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse(dateortime);
				Calendar tradeTimeUtc = new GregorianCalendar();
				tradeTimeUtc.setTime(parsed);
				
				tradeTimeUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar today = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
				DateFormat dfDate = new SimpleDateFormat("MMM dd"); 
				DateFormat dfTime = new SimpleDateFormat("h:mma");
				dfTime.setTimeZone(TimeZone.getTimeZone(timezone));
				dfDate.setTimeZone(TimeZone.getTimeZone(timezone));
				// Decides "today" by UTC day of year alone; the year is not compared.
				if (tradeTimeUtc.get(Calendar.DAY_OF_YEAR) == today
						.get(Calendar.DAY_OF_YEAR)) {
					// Copies the trade's hour and minute onto today's UTC date, keeping the
					// current seconds, then reads the result in the display timezone. For example,
					// 14:05 UTC shows as 09:05 in New York standard time.
					Calendar tradeTimeToday = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					tradeTimeToday.set(Calendar.HOUR_OF_DAY, tradeTimeUtc.get(Calendar.HOUR_OF_DAY));
					tradeTimeToday.set(Calendar.MINUTE, tradeTimeUtc.get(Calendar.MINUTE));
					Calendar serverTime = new GregorianCalendar();
					serverTime.setTimeInMillis(tradeTimeToday.getTimeInMillis());
					serverTime.setTimeZone(TimeZone.getTimeZone(timezone));
					int shour = serverTime.get(Calendar.HOUR_OF_DAY);
					int sminute = serverTime.get(Calendar.MINUTE);
					String stime = (shour < 10? "0"+shour:shour)  + ":" + (sminute < 10? "0"+sminute:sminute);
					// For download the time is lowercase 12-hour, such as 9:05am; other servers
					// get the zero-padded 24-hour stime, such as 09:05.
					if(server.contentEquals("download")) {
						stock.setLastTradeDateOrTime(dfTime.format(serverTime.getTime()).toLowerCase());
					} else {
						stock.setLastTradeDateOrTime(stime);
					}
				} else {
					// Older trades show a date instead. For download and uk it is the month
					// abbreviation and two-digit day in the display timezone; other servers get an
					// unpadded day/month read from the UTC calendar.
					if(server.contentEquals("download") || server.contentEquals("uk")) {
						stock.setLastTradeDateOrTime(dfDate
								.format(tradeTimeUtc.getTime()));
					} else {
						int month = tradeTimeUtc.get(Calendar.MONTH) + 1;
						stock.setLastTradeDateOrTime(tradeTimeUtc.get(Calendar.DAY_OF_MONTH)  + "/" + month);
					}
				}

				// The doubles are parsed from the strings as they were before the separator swap,
				// with any comma turned into a dot; an empty or unparseable value stays NaN.
				String doub = change;
				double changeDouble = Double.NaN;
				try {
					if(doub.contains(",")) {
						doub = doub.replace(",", ".");
					}
				    changeDouble = Double.parseDouble(doub);
				} catch (Exception e) {}
				stock.setChangeDouble(changeDouble);
				
				// The % added above is stripped before parsing, so 0.42% gives 0.42.
				doub = percentChange;
				double percentChangeDouble = Double.NaN;
				try {
					if(doub.contains(",")) {
						doub = doub.replace(",", ".");
					}
					if(doub.contains("%")) {
						doub = doub.replace("%", "");
					}
					percentChangeDouble = Double.parseDouble(doub);					
				} catch (Exception e) {}
				stock.setPercentChangeDouble(percentChangeDouble);
				
				doub = lastTrade;
				double lastTradeDouble = Double.NaN;
				try {
					if(doub.contains(",")) {
						doub = doub.replace(",", ".");
					}
					lastTradeDouble = Double.parseDouble(doub);					
				} catch (Exception e) {}
				stock.setLastTradeDouble(lastTradeDouble);
			} 
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
