/*
 * Fetches a quote for one symbol from a finance JSON endpoint and copies its fields into a
 * StockSummary. The constructor normalizes the symbol, and loadStock builds the request URL, reads
 * the whole response, strips the comment marker and reads the first array element. Text fields
 * lose their commas and get the configured decimal separator; the trade timestamp is parsed in New
 * York time and shown as a time if it is today, or as a date otherwise, formatted by server and
 * timezone. Change, percent change and last trade are also stored as doubles, NaN when they cannot
 * be parsed.
 */
package com.ralvivel.stockwatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each instance serves one symbol; loadStock can be called repeatedly and only writes into the
 * StockSummary it is given.
 */
public class GoogleFinanceLoader {
	
	/**
	 * The [symbol] placeholder is replaced by the normalized symbol in loadStock.
	 */
	private static final String serverLink="http://finance.google.com/finance/info?client=ig&q=[symbol]&infotype=infoquoteall";
	/**
	 * "download" and "uk" pick the output formats for the trade date or time; any other value
	 * gives the numeric forms.
	 */
	private String server="download";
	private String decimal=".";
	/**
	 * Only used for the same-day time when server is not "download".
	 */
	private String timezone="America/New_York";
	private String symbol;
	
	/**
	 * Newlines and carriage returns are removed before trim, and inner spaces become %20 so the
	 * symbol can go into the query string, e.g. " NYSE ABC\n" becomes "NYSE%20ABC".
	 */
	public GoogleFinanceLoader(String symbol,String symbolYF) {
		    if (symbol.contains("\n"))
				symbol = symbol.replace("\n", "");
			if (symbol.contains("\r"))
				symbol = symbol.replace("\r", "");	
			this.symbol = symbol.trim();
			if(this.symbol.contains(" "))
				this.symbol=this.symbol.replace(" ", "%20");
	}

	/**
	 * Normalizes the symbol through the other constructor first, then replaces the three defaults.
	 */
	public GoogleFinanceLoader(String symbol,String symbolYF, String dataServer,
			String decimal, String timezone) {
		this(symbol,symbolYF);
		this.server=dataServer;
		this.decimal=decimal;
		this.timezone=timezone;
	}
	
	public void loadStock(StockSummary stock) throws IOException, JSONException, ParseException{

		String link=serverLink.replace("[symbol]", symbol);
		
		try {
			URL url = new URL(link);
			URLConnection connection=url.openConnection();
			// The cast holds because the template is an http URL.
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			int responseCode = httpConnection.getResponseCode();
			if(responseCode==HttpURLConnection.HTTP_OK) {					
				InputStream in = httpConnection.getInputStream();
			
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] sBuffer = new byte[512];
				int readBytes = 0;
							
				// Reads the whole body in 512-byte chunks; toString then decodes it with the
				// platform default charset.
				while((readBytes = in.read(sBuffer)) != -1) {
					buf.write(sBuffer, 0, readBytes);
				}
				in.close();
				
				String outputString=buf.toString();
				// The body starts with a "// " marker, which JSONArray would reject.
				outputString=outputString.replace("// ", "");				
				JSONArray resultArray=new JSONArray(outputString);
								
				if(resultArray.length()>0) {
					
					String name=resultArray.getJSONObject(0).optString("name");
					if(name.length()>stock.getName().length()){
						// prefer the longer name
						stock.setName(name);
					}
					
					// fill in the details
					String lastTrade=resultArray.getJSONObject(0).optString("l");
					// Commas are thousands separators and are dropped; when decimal is not the "."
					// default, each dot becomes it, so 1,234.50 with "," stored gives 1234,50.
					lastTrade=lastTrade.replace(",", "");
					stock.setLastTrade(decimal=="."?lastTrade:lastTrade.replace(".", decimal));
									
					String lastTradeTime = resultArray.getJSONObject(0).optString("ltt");
					stock.setLastTradeTime(lastTradeTime);

					String lastTradeDate = resultArray.getJSONObject(0).optString("lt");
					stock.setLastTradeDate(lastTradeDate);

					String change = resultArray.getJSONObject(0).optString("c");
					change=change.replace(",", "");
					stock.setChange(decimal=="."?change:change.replace(".", decimal));
					
					String percentChange = resultArray.getJSONObject(0).optString("cp");
					percentChange=percentChange.replace(",", "");
					// The sign is added here, so the stored text reads like 1.25%.
					percentChange=percentChange+"%";
					stock.setPercentChange(decimal=="."?percentChange:percentChange.replace(".", decimal));
						
					String open = resultArray.getJSONObject(0).optString("op");
					open=open.replace(",", "");
					stock.setOpen(decimal=="."?open:open.replace(".", decimal));
					
					String volume = resultArray.getJSONObject(0).optString("vo");
					volume=volume.replace(",", "");
					stock.setVolume(decimal=="."?volume:volume.replace(".", decimal));

					String averageVolume = resultArray.getJSONObject(0).optString("avvo");
					averageVolume=averageVolume.replace(",", "");
					stock.setAverageVolume(decimal=="."?averageVolume:averageVolume.replace(".", decimal));
				
					String hi52 = resultArray.getJSONObject(0).optString("hi52");
					hi52=hi52.replace(",", "");
					String lo52 = resultArray.getJSONObject(0).optString("lo52");
					lo52=lo52.replace(",", "");
					// Built as low then high, e.g. "98.10 - 145.00", before the separator swap.
					String week52range=lo52 + " - " + hi52;
					stock.setWeek52range(decimal=="."?week52range:week52range.replace(".", decimal));
					
					// parse the trade time and interpret it in New York time
					String dateortime = resultArray.getJSONObject(0).optString("lt");
					// The "lt" value must match this pattern, with an English month name, or the
					// ParseException reaches the caller. It has no year, so it is read in the
					// current New York year.
					Calendar now=GregorianCalendar.getInstance(TimeZone.getTimeZone("America/New_York"));
					// The current year is prefixed so the pattern can yield a full date.
					Date parsed=new SimpleDateFormat("yyyy MMM dd, hh:mma z", Locale.US).parse(now.get(Calendar.YEAR)+" "+dateortime);
					
					Calendar usTime=new GregorianCalendar();
					usTime.setTime(parsed);
					usTime.setTimeZone(TimeZone.getTimeZone("America/New_York"));
					DateFormat md=new SimpleDateFormat("MMM dd");
					DateFormat hm=new SimpleDateFormat("h:mma");					
					hm.setTimeZone(TimeZone.getTimeZone("America/New_York"));
					md.setTimeZone(TimeZone.getTimeZone("America/New_York"));
										
					// Only the day of year is compared, both in the current year.
					if(usTime.get(Calendar.DAY_OF_YEAR)==now.get(Calendar.DAY_OF_YEAR)) {
					
						if(server.contentEquals("download"))
							stock.setLastTradeDateOrTime(hm.format(usTime.getTime()).toLowerCase());
						else {
							// Today's New York date with the trade hour and minute, turned into an
							// instant and read in the configured zone; a zone five hours ahead
							// turns 9:05 into 14:05, printed zero-padded as 24-hour time.
							Calendar usTime2=new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
							usTime2.set(Calendar.HOUR_OF_DAY, usTime.get(Calendar.HOUR_OF_DAY));
							usTime2.set(Calendar.MINUTE, usTime.get(Calendar.MINUTE));
							Calendar serverTime=new GregorianCalendar();
							serverTime.setTimeInMillis(usTime2.getTimeInMillis());
							serverTime.setTimeZone(TimeZone.getTimeZone(timezone));						
							int shour=serverTime.get(Calendar.HOUR_OF_DAY);
							int sminute=serverTime.get(Calendar.MINUTE);
							
							String stime=(shour<10?("0"+shour):shour)+":"+(sminute<10?("0"+sminute):sminute);											
							stock.setLastTradeDateOrTime(stime);
						}
						
					} else {
						// Earlier days show "Mar 05" style for "download" and "uk", otherwise
						// unpadded day/month such as 5/3.
						if(server.contentEquals("download") || server.contentEquals("uk"))
							stock.setLastTradeDateOrTime(md.format(usTime.getTime()));
						else
							stock.setLastTradeDateOrTime((usTime.get(Calendar.DAY_OF_MONTH)+"/"+(usTime.get(Calendar.MONTH)+1)));
					}
					
					// numeric values, NaN when they cannot be parsed
					String doub=change;
					// change still has commas removed and keeps its dot, since only the stored
					// copy got the separator swap, so it parses as e.g. -1.25; any failure leaves
					// NaN.
					double changeDouble=Double.NaN;
					try {
						if(doub.contains(","))
							doub=doub.replace(",", ".");
						changeDouble=Double.parseDouble(doub);
					} catch (Exception e) {}
					stock.setChangeDouble(changeDouble);
					
					String pdoub=percentChange;
					double percentChangeDouble=Double.NaN;
					try {
						if(pdoub.contains(","))
							pdoub=pdoub.replace(",", ".");
						// The "%" appended earlier must go before parsing.
						if(pdoub.contains("%"))
							pdoub=pdoub.replace("%", "");
						percentChangeDouble=Double.parseDouble(pdoub);
					} catch (Exception e) {}
					stock.setPercentChangeDouble(percentChangeDouble);
					
					doub=lastTrade;
					double lastTradeDouble=Double.NaN;
					try {
						if(doub.contains(","))
							doub=doub.replace(",", ".");
						lastTradeDouble=Double.parseDouble(doub);
					} catch (Exception e) {}
					stock.setLastTradeDouble(lastTradeDouble);
				
				}
			} else {
				// A non-200 response leaves the stock untouched and raises nothing.
				return;
			}
		} catch (MalformedURLException e) {			
			// URL errors are rethrown without logging; I/O and JSON errors below are printed and
			// then rethrown.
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
