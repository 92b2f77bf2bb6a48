/*
 * Fetches stock quotes over HTTP and writes them into caller-supplied StockSummary objects,
 * matching each response row or record to a stock by its symbol. load wraps one stock in a list
 * and goes through batchLoadYql. batchLoadYql requests a CSV whose column order is fixed by the
 * code/order constant pairs and the string built by buildFormat; a row whose name is "N/A" is
 * fetched again, one stock at a time, by BatchLoadDetailGoogle. batchLoad and batchLoadYqlOld read
 * JSON services instead and format the numbers themselves. Each batch path first calls
 * setServerProperties to fill the static separator, decimal-mark and time-zone fields for the
 * chosen server code, and BatchLoadDetailGoogle reads those fields without setting them. The
 * last-trade time is shown as a time of day when it falls on the current day and as a date
 * otherwise, in the server's time zone and style.
 */
package com.ralvivel.stockwatcher;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every call shares the cached format string and the server fields,
 * and results depend on the server passed most recently.
 */
public class StockSummaryLoader {
	
	/**
	 * Treats a symbol as a currency pair when, after trimming, it is exactly 8 characters long and
	 * ends with "=X". For example, "EURUSD=X" gives true, while "USD=X" (5 characters) gives
	 * false. A null symbol throws NullPointerException at the trim.
	 */
	public static boolean isCurrency(String symbol){
		boolean result = false;
		String s = symbol.trim();
		if(s.length()==8){
			if(s.endsWith("=X")){
				result = true;
			}
		}
		return result;
	}

	/**
	 * The [symbol] and [server] placeholders in these templates are filled by plain string
	 * replacement before each request.
	 */
	private static final String googleDetailLink = "http://finance.google.com/finance/info?infotype=infoquoteall&q=[symbol]";
	private static final String serverLink = "http://[server].finance.yahoo.com/d/quotes.csv";
	private static final String webserviceLink = "http://finance.yahoo.com/webservice/v1/symbols/[symbol]/quote?format=json&view=detail";
	private static final String yqlLink = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20yahoo.finance.quotes%20where%20symbol%20in%20([symbol])&format=json&diagnostics=true&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";
	/**
	 * Each Format constant is a field code sent in the CSV request's f parameter, and the matching
	 * Order constant is the zero-based column where that field lands in each response row. The
	 * indices hold only because buildFormat concatenates the codes in exactly this order: 41 codes
	 * for columns 0 to 40. Inserting or moving a code means renumbering every later Order.
	 */
	private static final String symbolFormat = "s";
	private static final int symbolOrder = 0;
	private static final String nameFormat = "n";
	private static final int nameOrder = 1;
	private static final String lastTradeDateOrTimeFormat = "l";
	private static final int lastTradeDateOrTimeOrder = 2;
	private static final String lastTradeFormat = "l1";
	private static final int lastTradeOrder = 3;
	private static final String lastTradeTimeFormat = "t1";
	private static final int lastTradeTimeOrder = 4;
	private static final String lastTradeDateFormat = "d1";
	private static final int lastTradeDateOrder = 5;
	private static final String changeFormat = "c1";
	private static final int changeOrder = 6;
	private static final String percentChangeFormat = "p2";
	private static final int percentChangeOrder = 7;
	private static final String openFormat = "o";
	private static final int openOrder = 8;
	private static final String prevCloseFormat = "p";
	private static final int prevCloseOrder = 9;
	private static final String volumeFormat = "v";
	private static final int volumeOrder = 10;
	private static final String averageVolumeFormat = "a2";
	private static final int averageVolumeOrder = 11;
	private static final String marketCapFormat = "j1";
	private static final int marketCapOrder = 12;
	private static final String yearTargetEstFormat = "t8";
	private static final int yearTargetEstOrder = 13;
	private static final String daysRangeFormat = "m";
	private static final int daysRangeOrder = 14;
	private static final String week52rangeFormat = "w";
	private static final int week52rangeOrder = 15;
	private static final String bidFormat = "b";
	private static final int bidOrder = 16;
	private static final String askFormat = "a";
	private static final int askOrder = 17;
	private static final String PPEFormat = "r";
	private static final int PPEOrder = 18;
	private static final String EPSFormat = "e";
	private static final int EPSOrder = 19;
	private static final String dividendFormat = "d";
	private static final int dividendOrder = 20;
	private static final String yieldFormat = "y";
	private static final int yieldOrder = 21;
	private static final String exchangeFormat = "x";
	private static final int exchangeOrder = 22;
	private static final String currencyFormat = "c4";
	private static final int currencyOrder = 23;
	private static final String changeFromYearLowFormat = "j5";
	private static final int changeFromYearLowOrder = 24;
	private static final String changeFromYearHighFormat = "k4";
	private static final int changeFromYearHighOrder = 25;
	private static final String percentChangeFromYearLowFormat = "j6";
	private static final int percentChangeFromYearLowOrder = 26;
	private static final String percentChangeFromYearHighFormat = "k5";
	private static final int percentChangeFromYearHighOrder = 27;
	private static final String exDividendDateFormat = "q";
	private static final int exDividendDateOrder = 28;
	private static final String dividendPayDateFormat = "r1";
	private static final int dividendPayDateOrder = 29;
	private static final String ePSEstimateCurrentYearFormat = "e7";
	private static final int ePSEstimateCurrentYearOrder = 30;
	private static final String ePSEstimateNextQuarterFormat = "e9";
	private static final int ePSEstimateNextQuarterOrder = 31;
	private static final String ePSEstimateNextYearFormat = "e8";
	private static final int ePSEstimateNextYearOrder = 32;
	private static final String eBITDAFormat = "j4";
	private static final int eBITDAOrder = 33;
	private static final String fiftydayMovingAverageFormat = "m3";
	private static final int fiftydayMovingAverageOrder = 34;
	private static final String twoHundreddayMovingAverageFormat = "m4";
	private static final int twoHundreddayMovingAverageOrder = 35;
	private static final String bookValuePerShareFormat = "b4";
	private static final int bookValuePerShareOrder = 36;
	private static final String priceSalesFormat = "p5";
	private static final int priceSalesOrder = 37;
	private static final String priceBookFormat = "p6";
	private static final int priceBookOrder = 38;
	private static final String pEGRatioFormat = "r5";
	private static final int pEGRatioOrder = 39;
	private static final String shortRatioFormat = "s7";
	private static final int shortRatioOrder = 40;
	
	/**
	 * Cached concatenation of all the field codes, filled by buildFormat and reused by later
	 * requests.
	 */
	private static String format;
	
	private static void buildFormat(String server){
		// The server argument plays no part in this method, so every server shares one column
		// layout.
		if (format == null || format == ""){
			 // The groups cover columns 0-5, 6-11, 12-17, 18-23, 24-27, 28-29, 30-32 and 33-40, in
			 // that order.
			 String f = symbolFormat + nameFormat + lastTradeDateOrTimeFormat + lastTradeFormat + lastTradeTimeFormat + lastTradeDateFormat;
			 String g = changeFormat + percentChangeFormat + openFormat + prevCloseFormat + volumeFormat + averageVolumeFormat;
			 String h = marketCapFormat + yearTargetEstFormat + daysRangeFormat + week52rangeFormat + bidFormat + askFormat;
			 String i = PPEFormat + EPSFormat + dividendFormat + yieldFormat + exchangeFormat + currencyFormat;
			 String j = changeFromYearLowFormat + changeFromYearHighFormat + percentChangeFromYearLowFormat + percentChangeFromYearHighFormat;
			 String k = exDividendDateFormat + dividendPayDateFormat;
			 String l = ePSEstimateCurrentYearFormat + ePSEstimateNextQuarterFormat + ePSEstimateNextYearFormat;
			 String m = eBITDAFormat + fiftydayMovingAverageFormat + twoHundreddayMovingAverageFormat + bookValuePerShareFormat + priceSalesFormat+priceBookFormat+
					 pEGRatioFormat+shortRatioFormat;

			 format = f + g + h + i + j + k + l + m;
		}
	}
	
	/**
	 * Per-server parsing settings. setServerProperties writes them, and the batch methods and
	 * BatchLoadDetailGoogle read them, so they keep whatever the most recent call set.
	 */
	private static String separator;
	private static String carriagereturn;
	private static String decimal;
	private static String quote;
	private static String timezone;
	
	/**
	 * Only the decimal mark and the time zone vary between branches: "de", "fr", "es" and "it" use
	 * "," as the decimal mark, and the others use ".". An unrecognised code matches no branch and
	 * leaves the fields as they were, or null if no earlier call set them.
	 */
	private static void setServerProperties(String server){
		if(server.contentEquals("download")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "America/New_York";
		}
		else if(server.contentEquals("uk")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "Europe/London";
		}
		else if(server.contentEquals("de")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ",";
			quote = "\"";
			timezone = "Europe/Berlin";
		}
		else if(server.contentEquals("fr")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ",";
			quote = "\"";
			timezone = "Europe/Paris";
		}
		else if(server.contentEquals("es")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ",";
			quote = "\"";
			timezone = "Europe/Madrid";
		}
		else if(server.contentEquals("it")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ",";
			quote = "\"";
			timezone = "Europe/Rome";
		}
		//asia pacific
		else if(server.contentEquals("au")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "Australia/Sydney";
		}
		else if(server.contentEquals("nz")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "Pacific/Auckland";
		}
		else if(server.contentEquals("sg")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "Asia/Singapore";
		}
		else if(server.contentEquals("in")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "Asia/Calcutta";
		}
		//north america
		else if(server.contentEquals("ca")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "America/Toronto";
		}
		else if(server.contentEquals("mx")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "America/Mexico_City";
		}
		//south america
		else if(server.contentEquals("br")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "America/Sao_Paulo";
		}
		else if(server.contentEquals("ar")){
			separator = ",";
			carriagereturn = "\n";
			decimal = ".";
			quote = "\"";
			timezone = "America/Argentina/Buenos_Aires";
		}
	}
	
	/**
	 * Swaps every "." for the server's decimal mark, so "1.20 - 1.35" with "," becomes "1,20 -
	 * 1,35". Null input is returned as is, and the placeholders "-" and "N/A" contain no "." to
	 * change.
	 */
	private static String adjustDecimal(String str, String decimals){
		if(decimals != "." && str != null && str != "" && str != "-" && str != "N/A")
			return str.replace(".", decimals);
		else return str;
	}

	/**
	 * Returns 0 when the text is missing or not a number, so an absent JSON field shows as 0
	 * rather than failing the whole record. For example, "12.5" gives 12.5, while "" or "N/A"
	 * gives 0.
	 */
	private static double tryParse(String str){
		double d=0;
		try{
			d = Double.parseDouble(str);
		}catch(Exception e){}
		return d;
	}
	
	
	/**
	 * DecimalFormat takes its symbols from the device's default locale. With "0.00#", 12.3 becomes
	 * "12.30" and 12.3456 becomes "12.346": at least two decimals, at most three, with half-even
	 * rounding.
	 */
	private static String formatDecimal(double val, String format){
		if(format == ""){
			format = "0.00#";
		}
		DecimalFormat df = new DecimalFormat(format);
		return df.format(val);
		
	}
	
	/**
	 * Wraps the single stock in a list and uses the CSV path. Its I/O errors and runtime errors
	 * reach the caller through the rethrow.
	 */
	public static void load(StockSummary stock, String server)throws IOException,Exception {
		// The stock is updated in place and nothing is returned, so the caller reads the results
		// from the same object.
		ArrayList<StockSummary> stocks = new ArrayList<StockSummary>();
		stocks.add(stock);
		try{
			batchLoadYql(stocks, server);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Queries the JSON quote service for all symbols in one request and fills the matching stocks
	 * with numbers it reformats itself; missing numeric fields become 0 through tryParse.
	 * Malformed-URL, JSON, parse and I/O errors are rethrown unchanged. An empty list fails with
	 * IndexOutOfBoundsException when the last symbol is read.
	 */
	public static void batchLoad(ArrayList<StockSummary> stocks, String server)throws IOException, JSONException, ParseException {
		setServerProperties(server);
		String symbols = "";
		// Joins the URL-encoded symbols with commas, adding the last one after the loop so no
		// trailing comma appears: [A, B, C] gives "A,B,C".
		for (int i=0; i < stocks.size()-1; i++){
			symbols += URLEncoder.encode(stocks.get(i).getSymbol()) + ",";
		}
		symbols += URLEncoder.encode(stocks.get(stocks.size()-1).getSymbol());

        try {
		 Log.d("stockwatcher", "==============> link : " + webserviceLink.replace("[symbol]", symbols));
		 HttpClient client = new DefaultHttpClient();
		 HttpGet getMethod = new HttpGet(webserviceLink.replace("[symbol]", symbols));
		 getMethod.setHeader("User-Agent","Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");

		 Log.d("stockwatcher", "==============> Connect to web : " + getMethod.getURI().toString());
		 HttpResponse response = client.execute(getMethod);
		 int responseCode = response.getStatusLine().getStatusCode();
		 Log.d("stockwatcher", "==============> response code : " + responseCode);
		 // Any status other than 200 returns without error and leaves every stock as it was.
		 if (responseCode == HttpURLConnection.HTTP_OK) {
			 InputStream in = response.getEntity().getContent();
			 Log.d("stockwatcher", "==============> HTTP_OK ");

			 // Reads the whole body into memory in 512-byte chunks before parsing.
			 ByteArrayOutputStream buf = new ByteArrayOutputStream();
			 byte[] sBuffer = new byte[512];
			 int readBytes = 0;
			 while ((readBytes = in.read(sBuffer)) != -1) {
				 buf.write(sBuffer, 0, readBytes);
			 }
			 String outputString = buf.toString();
			 // Removes every "//" from the trimmed body before parsing it as a JSON object.
			 outputString = outputString.trim().replaceAll("//", "");
			 Log.d("stockwatcher", "==============> output converted to string ");
			 JSONObject resultObj = new JSONObject(outputString);
			 // Each record sits at list.resources[i].resource.fields; a missing key throws
			 // JSONException, which is rethrown.
			 JSONArray resultArray = resultObj.getJSONObject("list").getJSONArray("resources");
			 Log.d("stockwatcher", "==============> json parsed ");
			 for (int i=0; i < resultArray.length(); i++){
				 JSONObject jstock = resultArray.getJSONObject(i).getJSONObject("resource").getJSONObject("fields");

				 String symbol = jstock.optString("symbol");
				 StockSummary stock = null;
				 // Matches by exact, untrimmed symbol. A record with no matching stock is skipped,
				 // and when two stocks share a symbol only the first is updated.
				 for(StockSummary s : stocks){
					 if(s.getSymbol().contentEquals(symbol)){
						 stock = s;
						 break;
					 }
				 }

				 if(stock != null){

					 String name = jstock.optString("name");
					 // The name is replaced only by a longer one, so a fuller name already stored
					 // is kept.
					 if(name.length() > stock.getName().length()){
						 stock.setName(name);
					 }

					 double lastTrade = tryParse(jstock.optString("price"));
					 double change = tryParse(jstock.optString("change"));
					 double percentChange = tryParse(jstock.optString("chg_percent"));
					 double volume = tryParse(jstock.optString("volume"));
					 double hi1d = tryParse(jstock.optString("day_high"));
					 double lo1d = tryParse(jstock.optString("day_low"));
					 double hi52w = tryParse(jstock.optString("year_high"));
					 double lo52w = tryParse(jstock.optString("year_low"));

					 stock.setLastTradeDouble(lastTrade);
					 stock.setChangeDouble(change);
					 stock.setPercentChangeDouble(percentChange);
					 // Display strings are rebuilt from the parsed numbers. A price of 12.3
					 // becomes "12.30", a change of 0.5 on a "de" server becomes "0,50", and a
					 // percent of 1.234 becomes "1.23%".
					 stock.setLastTrade(adjustDecimal(formatDecimal(lastTrade, "0.00#"), decimal));
					 stock.setChange(adjustDecimal(formatDecimal(change, "0.00#"), decimal));
					 stock.setPercentChange(adjustDecimal(formatDecimal(percentChange, "0.0#"), decimal) + "%");
					 // The "0" pattern drops all decimals, so a volume of 1234567 shows as
					 // "1234567".
					 stock.setVolume(adjustDecimal(formatDecimal(volume, "0"), decimal));
					 // Ranges put the low first: a low of 10.5 and a high of 11 give "10.50 -
					 // 11.00".
					 stock.setDaysRange(adjustDecimal(formatDecimal(lo1d, "0.00#") + " - " + formatDecimal(hi1d, "0.00#"), decimal));
					 stock.setWeek52range(adjustDecimal(formatDecimal(lo52w, "0.00#") + " - " + formatDecimal(hi52w, "0.00#"), decimal));

					 String dateortime = jstock.optString("utctime");
					 // The "T" between date and time becomes a space to match the pattern below,
					 // whose Z reads a numeric offset such as +0000.
					 dateortime = dateortime.replace("T", " ");

					 Date parsed = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssZ").parse(dateortime);

					 // The parsed instant is viewed in UTC, so the day of year compared below is a
					 // UTC value.
					 Calendar utcTime = new GregorianCalendar();

					 utcTime.setTime(parsed);
					 utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

					 Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

					 DateFormat md = new SimpleDateFormat("MMM dd");
					 DateFormat hm = new SimpleDateFormat("h:mma");
					 hm.setTimeZone(TimeZone.getTimeZone(timezone));
					 md.setTimeZone(TimeZone.getTimeZone(timezone));

					 // When the trade falls on the same UTC day of year as now, a time of day is
					 // shown; otherwise a date is shown.
					 if(utcTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){

						 // Puts the trade's UTC hour and minute on today's UTC date, then reads
						 // that instant in the server's time zone. For example, 20:05 UTC on the
						 // "de" server in summer (UTC+2) gives 22:05.
						 Calendar utcTime2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						 utcTime2.set(Calendar.HOUR_OF_DAY, utcTime.get(Calendar.HOUR_OF_DAY));
						 utcTime2.set(Calendar.MINUTE, utcTime.get(Calendar.MINUTE));

						 Calendar serverTime = new GregorianCalendar();
						 serverTime.setTimeInMillis(utcTime2.getTimeInMillis());
						 serverTime.setTimeZone(TimeZone.getTimeZone(timezone));

						 //hour and minute format
						 int shour = serverTime.get(Calendar.HOUR_OF_DAY);
						 int sminute = serverTime.get(Calendar.MINUTE);
						 // Pads hour and minute to two digits, so 9 and 5 give "09:05".
						 String stime = (shour < 10 ? ("0" + shour) : shour) + ":" + (sminute < 10 ? ("0" + sminute) : sminute);

						 // The "download" server shows 12-hour time in lower case, such as
						 // "4:05pm"; every other server gets the padded 24-hour stime.
						 if(server.contentEquals("download")){
							 stock.setLastTradeDateOrTime(hm.format(serverTime.getTime()).toLowerCase());
						 }else{
							 stock.setLastTradeDateOrTime(stime);
						 }
					 }else{
						 // For earlier days, "download" and "uk" show the month abbreviation and a
						 // two-digit day. Other servers show day/month from the UTC calendar
						 // without padding, so day 1 of month 7 gives "1/7".
						 if(server.contentEquals("download") || server.contentEquals("uk")){
							 stock.setLastTradeDateOrTime(md.format(utcTime.getTime()));
						 }else{
							 stock.setLastTradeDateOrTime(utcTime.get(Calendar.DAY_OF_MONTH) + "/" + ((utcTime.get(Calendar.MONTH) + 1)));
						 }
					 }
				 }
			 }
		 }
		}catch (MalformedURLException e) {
			 // Each catch rethrows the exception as is, so these checked exceptions reach the
			 // caller unchanged.
			 throw e;
		}catch(JSONException e){
			throw e;
		}catch(ParseException e){
			 throw e;
		}catch (IOException e) {
			throw e;
		}		
 	}
	
	/**
	 * The host is always "download", whatever server is passed. server only selects the decimal
	 * mark, separator and time zone. Symbols are joined with "+" without URL encoding. I/O and
	 * malformed-URL errors are printed and rethrown, so the caller can report the failure. Runtime
	 * errors, such as an empty list, a short row or an unparsable time, propagate.
	 */
	public static void batchLoadYql(ArrayList<StockSummary> stocks, String server) throws IOException{
		// The column layout must exist before the URL is built, and the server fields must be set
		// before the rows are split.
		buildFormat(server);
		setServerProperties(server);
	
		String link = serverLink.replace("[server]","download");
		int i = 0;
		String symbols = "";
		try {
			// Joins the symbols with "+", adding the last one after the loop, so [ABC, XYZ] gives
			// "ABC+XYZ".
			for (i=0; i < stocks.size()-1; i++){
				symbols += stocks.get(i).getSymbol() + "+";
			}
			symbols += stocks.get(stocks.size()-1).getSymbol();

			// The f parameter carries the cached field codes, which fix the columns of every
			// returned row.
			URL url = new URL(link + "?s=" + symbols + "&f=" + format + "&e=.csv");
			URLConnection connection = url.openConnection();

			// The cast relies on the link being http. A status other than 200 skips parsing and
			// leaves the stocks unchanged.
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream in = httpConnection.getInputStream();
				
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] sBuffer = new byte[512];
				int readBytes = 0;
			    while ((readBytes = in.read(sBuffer)) != -1) {
			        buf.write(sBuffer, 0, readBytes);
			    }
			    in.close();
			    String outputString = buf.toString();
			    
			    // Drops carriage returns so the rows split cleanly on "\n" whichever line ending
			    // the server sends.
			    outputString=outputString.replaceAll("\r", "");
			   
				String[] lines = outputString.split(carriagereturn);
				int lineLen = lines.length; 
				for(i=0; i< lineLen; i++){
					String[] fields = null;
					// The pattern splits at a comma only when an even number of quotes follows it
					// to the end of the row. For the row "ACME, Inc",12.5 the comma inside the
					// quotes is kept, and two fields result.
					if(quote == "\"" && separator == ","){
						// split on commas outside quoted fields
						fields = lines[i].split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
					}else{
						fields = lines[i].split(separator);
					}
					// Quotes are stripped only after splitting, so a quoted name keeps its inner
					// comma.
					if(quote == "\""){
						for (int j=0;j<fields.length;j++){
							fields[j] = fields[j].replace("\"", "");
						}
					}

					String symbol = fields[symbolOrder];
					StockSummary stock = null;
					// A stored symbol with a colon, such as "XX:ABC", matches on the part after
					// the first colon; one without a colon matches on the trimmed whole. Only the
					// first matching stock is updated.
					for(StockSummary s : stocks){
						if(((!s.getSymbol().trim().contains(":")) && s.getSymbol().trim().contentEquals(symbol.trim())) ||
								(s.getSymbol().trim().contains(":") && s.getSymbol().split(":")[1].contentEquals(symbol.trim()))){
							stock = s;
							break;
						}
					}
					if(stock != null){
						String stock_name = fields[nameOrder];
						// A name of "N/A" marks a row without quote data, and that stock is
						// fetched again through BatchLoadDetailGoogle instead.
						if(!stock_name.contentEquals("N/A")){
							// Keeps the text before the first "-" of the combined date-or-time
							// column, so "4:05pm - 12.50" gives "4:05pm".
							String dateortime = fields[lastTradeDateOrTimeOrder].split("-")[0].trim();
						
							// The name is replaced whenever its length differs from the stored
							// one.
							if(stock_name.length() != stock.getName().length()){
								stock.setName(fields[nameOrder]);
							}
							// Each text field gets only the decimal-mark swap; values such as
							// "N/A" pass through as they are.
							stock.setLastTrade(adjustDecimal(fields[lastTradeOrder], decimal));
							stock.setLastTradeTime(fields[lastTradeTimeOrder]);
							stock.setLastTradeDate(fields[lastTradeDateOrder]);
							stock.setChange(adjustDecimal(fields[changeOrder], decimal));
							stock.setPercentChange(adjustDecimal(fields[percentChangeOrder], decimal));
							stock.setOpen(adjustDecimal(fields[openOrder], decimal));
							stock.setPrevClose(adjustDecimal(fields[prevCloseOrder], decimal));
							stock.setVolume(adjustDecimal(fields[volumeOrder], decimal));
							stock.setAverageVolume(adjustDecimal(fields[averageVolumeOrder], decimal));
							stock.setMarketCap(adjustDecimal(fields[marketCapOrder], decimal));
							stock.setYearTargetEst(adjustDecimal(fields[yearTargetEstOrder], decimal));
							stock.setDaysRange(adjustDecimal(fields[daysRangeOrder], decimal));
							stock.setWeek52range(adjustDecimal(fields[week52rangeOrder], decimal));
							stock.setBid(adjustDecimal(fields[bidOrder], decimal));
							stock.setAsk(adjustDecimal(fields[askOrder], decimal));
							stock.setPPE(adjustDecimal(fields[PPEOrder], decimal));
							stock.setEPS(adjustDecimal(fields[EPSOrder], decimal));
							stock.setDividend(adjustDecimal(fields[dividendOrder], decimal));
							stock.setYield(adjustDecimal(fields[yieldOrder], decimal));
							
							stock.setOpen(adjustDecimal(fields[openOrder], decimal));
							stock.setPrevClose(adjustDecimal(fields[prevCloseOrder], decimal));
							stock.setAverageVolume(adjustDecimal(fields[averageVolumeOrder], decimal));
							stock.setMarketCap(adjustDecimal(fields[marketCapOrder], decimal));
							stock.setYearTargetEst(adjustDecimal(fields[yearTargetEstOrder], decimal));
							stock.setBid(adjustDecimal(fields[bidOrder], decimal));
							stock.setAsk(adjustDecimal(fields[askOrder], decimal));
							stock.setPPE(adjustDecimal(fields[PPEOrder], decimal));
							stock.setEPS(adjustDecimal(fields[EPSOrder], decimal));
							stock.setDividend(adjustDecimal(fields[dividendOrder], decimal));
							stock.setYield(adjustDecimal(fields[yieldOrder], decimal));
							
						 // Without "am" or "pm", the column holds a date rather than a time of
						 // day.
						 if(!dateortime.contains("am") && !dateortime.contains("pm")){
						
								if(server.contentEquals("download") || server.contentEquals("uk")){
									stock.setLastTradeDateOrTime(dateortime);
								}else{
									// Other servers rebuild day/month from the month/day/year date
									// column, so a value whose first two parts are 7 and 1 gives
									// "1/7".
									String[] mdy = fields[lastTradeDateOrder].split("/");
									stock.setLastTradeDateOrTime(mdy[1] + "/" + mdy[0]);
								}
									
							}
							else{
							if(server.contentEquals("download")){
								stock.setLastTradeDateOrTime(dateortime);
							}else{
								// Converts a 12-hour New York time to 24 hours: "4:05pm" splits
								// into "4" and "05pm", giving hour 16 and minute 5.
								String[] hmp = dateortime.split(":");
								int hour = Integer.parseInt(hmp[0]);
								int minute = Integer.parseInt(hmp[1].substring(0,2));
								if(hmp[1].contains("pm") && hour < 12){
									hour += 12;
								}
								// Puts that hour and minute on today's New York date and reads the
								// same instant in the server's zone. On "uk" in summer, 16:05
								// becomes 21:05.
								Calendar usTime = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
								usTime.set(Calendar.HOUR_OF_DAY, hour);
								usTime.set(Calendar.MINUTE, minute);
	
								Calendar serverTime = new GregorianCalendar(TimeZone.getTimeZone(timezone));
								serverTime.setTimeInMillis(usTime.getTimeInMillis());
	
								//hour and minute format
								int shour = serverTime.get(Calendar.HOUR_OF_DAY);
								int sminute = serverTime.get(Calendar.MINUTE);
								String stime = (shour < 10 ? ("0" + shour) : shour) + ":" + (sminute < 10 ? ("0" + sminute) : sminute);
	
								stock.setLastTradeDateOrTime(stime);
							   }
						   }
							// The numeric copies start as NaN and stay NaN when a field is missing
							// or unparsable. A "," is turned into "." first, so "1,25" parses as
							// 1.25.
							double changeDouble = Double.NaN;
							try{
								String doub = fields[changeOrder];
								if(doub.contains(",")){
									doub = doub.replace(",", ".");
								}
								changeDouble = Double.parseDouble(doub);
							}catch(Exception e){}
							stock.setChangeDouble(changeDouble);
							double percentChangeDouble = Double.NaN;
							try{
								// Also strips "%", so "+1.25%" parses as 1.25.
								String pdoub = fields[percentChangeOrder];
								if(pdoub.contains(",")){
									pdoub = pdoub.replace(",", ".");
								}
								if(pdoub.contains("%")){
									pdoub = pdoub.replace("%", "");
								}
								percentChangeDouble = Double.parseDouble(pdoub);
							}catch(Exception e){}
							stock.setPercentChangeDouble(percentChangeDouble);
							double lastTradeDouble = Double.NaN;
							try{
								String ldoub = fields[lastTradeOrder];
								if(ldoub.contains(",")){
									ldoub = ldoub.replace(",", ".");
								}
								lastTradeDouble = Double.parseDouble(ldoub);
							}catch(Exception e){}
							stock.setLastTradeDouble(lastTradeDouble);}else{
							    // This fallback catches its own errors, so a failed detail fetch
							    // leaves this stock partly or wholly unchanged while the row loop
							    // continues.
							    BatchLoadDetailGoogle(stock, server);
							
						}
					}
				}
			}
		}
		catch (MalformedURLException e) {
			// Prints the stack trace, then rethrows the same exception.
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Fetches one stock's details from the finance info JSON endpoint and overwrites its fields,
	 * using the decimal mark and time zone left by the last setServerProperties call. Every
	 * exception is caught and printed, so the caller never sees a failure, and the stock may then
	 * be only partly updated.
	 */
	public static void BatchLoadDetailGoogle(StockSummary stock, String server) {
			
		String symbol = stock.getSymbol();
		// Replaces "^" with ".", so "^ABC" becomes ".ABC". The symbol goes into the link without
		// URL encoding.
		symbol = symbol.replace("^", ".");
		
		
		String link = googleDetailLink.replace("[symbol]",symbol);

		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet getMethod = new HttpGet(link);
			getMethod.setHeader("User-Agent","Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");
			HttpResponse response = client.execute(getMethod);
			int responseCode = response.getStatusLine().getStatusCode();
			Log.d("stockwatcher", "==============> response code : " + responseCode);
			// A non-200 response leaves the stock unchanged.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream in = response.getEntity().getContent();
				Log.d("stockwatcher", "==============> HTTP_OK ");
	
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] sBuffer = new byte[512];
				int readBytes = 0;
				while ((readBytes = in.read(sBuffer)) != -1) {
					buf.write(sBuffer, 0, readBytes);
				}
				String outputString = buf.toString();
				// Removes the "// " prefix so the rest parses as a JSON array; only element 0 is
				// read.
				outputString = outputString.trim().replace("// ","");
				JSONArray resultArray = new JSONArray(outputString);
			
				if(resultArray.length() > 0){
					String name = resultArray.getJSONObject(0).optString("name");
					if(name.length() != stock.getName().length()){
						stock.setName(name);
					}
					String lastTrade = resultArray.getJSONObject(0).optString("l");
					// Thousands commas are removed first, then "." is swapped for the server mark.
					// "1,234.50" becomes "1234.50", or "1234,50" on a "," server.
					lastTrade = lastTrade.replace(",","");
					stock.setLastTrade(decimal == "."? lastTrade : lastTrade.replace(".", decimal));
					
					String lastTradeTime = resultArray.getJSONObject(0).optString("ltt");
					stock.setLastTradeTime(lastTradeTime);
					
					
					String lastTradeDate = resultArray.getJSONObject(0).optString("lt");
					stock.setLastTradeDate(lastTradeDate);
					
					String change = resultArray.getJSONObject(0).optString("c");
					change = change.replace(",","");
					stock.setChange(decimal == "."? change : change.replace(".", decimal));
					
					String percentChange = resultArray.getJSONObject(0).optString("cp");
					percentChange = percentChange.replace(",", "");
					// A "%" is appended, so "1.25" becomes "1.25%" before any decimal swap.
					percentChange = percentChange + "%";
					stock.setPercentChange(decimal == "."? percentChange : percentChange.replace(".", decimal));
					
					String open = resultArray.getJSONObject(0).optString("op");
					open = open.replace(",","");
					if(decimal != "."){
						open = open.replace(".", decimal);
					}
					stock.setOpen(open);
					
					String volume = resultArray.getJSONObject(0).optString("vo");
					volume = volume.replace(",","");
					if(decimal != "."){
						volume = volume.replace(".", decimal);
					}
					stock.setVolume(volume);
					
					String averageVolume = resultArray.getJSONObject(0).optString("avvo");
					averageVolume = averageVolume.replace(",","");
					if(decimal != "."){
						averageVolume = averageVolume.replace(".", decimal);
					}
					stock.setAverageVolume(averageVolume);
					
					String hi52 = resultArray.getJSONObject(0).optString("hi52");
					 hi52 = hi52.replace(",","");
                    
                    String lo52 = resultArray.getJSONObject(0).optString("lo52");
                     lo52 = lo52.replace(",","");
                     
                    // The low comes first: lo52 10 and hi52 20 give "10 - 20".
                    String week52range = lo52 + " - " + hi52;
					if(decimal != "."){
						week52range = week52range.replace(".", decimal);
					}
					stock.setWeek52range(week52range);
					
					 String dateortime = resultArray.getJSONObject(0).optString("lt");

					 // Expects text such as "Jul 01, 4:00PM EDT", with an English month name. The
					 // text has no year, so it is read in the current New York year; only the day
					 // of year is compared below, in New York time.
					 Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
					 Date parsed = new SimpleDateFormat("yyyy MMM dd, hh:mma z", Locale.US).parse(now.get(Calendar.YEAR) + " " + dateortime);

					 // The parsed instant is viewed in New York time, so its hour and day of year
					 // follow the trading day there.
					 Calendar usTime = new GregorianCalendar();

					 usTime.setTime(parsed);
					 usTime.setTimeZone(TimeZone.getTimeZone("America/New_York"));


					 DateFormat md = new SimpleDateFormat("MMM dd");
					 DateFormat hm = new SimpleDateFormat("h:mma");
					 hm.setTimeZone(TimeZone.getTimeZone("America/New_York"));
					 md.setTimeZone(TimeZone.getTimeZone("America/New_York"));

					 // When the trade falls on the current New York day a time of day is shown;
					 // otherwise a date is shown.
					 if(usTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){
						 if(server.contentEquals("download") ){
							 // The "download" server gets lower-case 12-hour time such as
							 // "4:05pm".
							 stock.setLastTradeDateOrTime(hm.format(usTime.getTime()).toLowerCase());
						 }
						 else{
						 // Puts the New York hour and minute on today's New York date, then reads
						 // them in the server zone and pads them as HH:mm.
						 Calendar usTime2 = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
						 usTime2.set(Calendar.HOUR_OF_DAY, usTime.get(Calendar.HOUR_OF_DAY));
						 usTime2.set(Calendar.MINUTE, usTime.get(Calendar.MINUTE));


						 Calendar serverTime = new GregorianCalendar();
						 serverTime.setTimeInMillis(usTime2.getTimeInMillis());
						 serverTime.setTimeZone(TimeZone.getTimeZone(timezone));

						 //hour and minute format
						 int shour = serverTime.get(Calendar.HOUR_OF_DAY);
						 int sminute = serverTime.get(Calendar.MINUTE);
						 String stime = (shour < 10 ? ("0" + shour) : shour) + ":" + (sminute < 10 ? ("0" + sminute) : sminute);

						 stock.setLastTradeDateOrTime(stime);
					      }}
					 else{
						 // For earlier days, "download" and "uk" show the month abbreviation and a
						 // two-digit day. Other servers show unpadded day/month from the New York
						 // calendar.
						 if(server.contentEquals("download") || server.contentEquals("uk")){
							 stock.setLastTradeDateOrTime(md.format(usTime.getTime()));
						 }else{
							 stock.setLastTradeDateOrTime(usTime.get(Calendar.DAY_OF_MONTH) + "/" + (usTime.get(Calendar.MONTH) + 1));
						 }
					 }
					
					
					
					// The local change, percentChange and lastTrade strings still hold "."
					// decimals, because the swap was applied only to the values passed to the
					// setters. The "%" is removed before parsing, and any failure leaves NaN.
					double changeDouble = Double.NaN;
					try{
						String doub = change;
						if(doub.contains(",")){
							doub = doub.replace(",", ".");
						}
						changeDouble = Double.parseDouble(doub);
					}catch(Exception e){}
					stock.setChangeDouble(changeDouble);
					double percentChangeDouble = Double.NaN;
					try{
						String pdoub = percentChange;
						if(pdoub.contains(",")){
							pdoub = pdoub.replace(",", ".");
						}
						if(pdoub.contains("%")){
							pdoub = pdoub.replace("%", "");
						}
						percentChangeDouble = Double.parseDouble(pdoub);
					}catch(Exception e){}
					stock.setPercentChangeDouble(percentChangeDouble);
					double lastTradeDouble = Double.NaN;
					try{
						String doub = lastTrade;
						if(doub.contains(",")){
							doub = doub.replace(",", ".");
						}
						lastTradeDouble = Double.parseDouble(doub);
					}catch(Exception e){}
					stock.setLastTradeDouble(lastTradeDouble);
				 }}
				}catch(Exception e) {
					// Any failure, whether JSON, parse or network, ends here, and only the trace
					// is printed.
					e.printStackTrace();
				}finally{
					// releases the connection whether or not the body was read
					client.getConnectionManager().shutdown();
				}}		
 	
	
	/**
	 * Requests all symbols through the query endpoint, formats the numbers itself and fills the
	 * matching stocks. Checked exceptions are printed and swallowed, so the caller sees no
	 * failure. An empty list still throws IndexOutOfBoundsException before the request is sent.
	 */
	public static void batchLoadYqlOld(ArrayList<StockSummary> stocks, String server){
		setServerProperties(server);
	
		int i = 0;
		String symbols = "";
		// Each symbol is URL-encoded, wrapped in %22 (an encoded double quote) and joined with
		// commas, so [A, B] gives %22A%22,%22B%22 inside the in (...) clause.
		for (i=0; i < stocks.size()-1; i++){
			symbols += "%22" + URLEncoder.encode(stocks.get(i).getSymbol()) + "%22" + ",";
		}
		symbols += "%22" + URLEncoder.encode(stocks.get(stocks.size()-1).getSymbol()) + "%22";

		try {
		    HttpClient client = new DefaultHttpClient();
			 HttpGet getMethod = new HttpGet(yqlLink.replace("[symbol]", symbols));
			 getMethod.setHeader("User-Agent","Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");

			 HttpResponse response = client.execute(getMethod);
			 int responseCode = response.getStatusLine().getStatusCode();
			 if (responseCode == HttpURLConnection.HTTP_OK) {
				 InputStream in = response.getEntity().getContent();

				 ByteArrayOutputStream buf = new ByteArrayOutputStream();
				 byte[] sBuffer = new byte[512];
			     int readBytes = 0;
		         while ((readBytes = in.read(sBuffer)) != -1) {
		                buf.write(sBuffer, 0, readBytes);
		         }
		         String outputString = buf.toString();
				 outputString = outputString.trim().replaceAll("//", "");
		
			     JSONObject resultObj = new JSONObject(outputString);
				
				 JSONArray resultArray;
				 // With several symbols the results hold an array under quote; with one they hold
				 // a single object. That object is wrapped in a new array so the loop below
				 // handles both cases.
				 if(stocks.size() > 1){
					 resultArray = resultObj.getJSONObject("query").getJSONObject("results").getJSONArray("quote");
				 }else{
					 JSONObject ob = resultObj.getJSONObject("query").getJSONObject("results").getJSONObject("quote");
					 resultArray = new JSONArray();
					 resultArray.put(ob);
				 }

			     for (i=0; i < resultArray.length(); i++){
			    	 JSONObject jstock = resultArray.getJSONObject(i);

			    	 String symbol = jstock.optString("Symbol");
					 StockSummary stock = null;
					 for(StockSummary s : stocks){
						 // Matches on trimmed symbols; records without a matching stock are
						 // skipped.
						 if(s.getSymbol().trim().contentEquals(symbol.trim())){
							 stock = s;
							 break;
						 }
					 }
					 if(stock != null){
			    		 String name = jstock.optString("Name");
		    			 if(name != "null" && name.length() != stock.getName().length()){
		    				stock.setName(name);
		    			 }
		    			 
		    			 // Each unparsable or missing number becomes 0 through tryParse. For the
		    			 // percent, "%" is removed first, so "+1.25%" gives 1.25.
		    			 double lastTrade = tryParse(jstock.optString("LastTradePriceOnly"));
		    			 double change = tryParse(jstock.optString("Change"));
		    			 double percentChange=0D;
		    			 String field_percent_change = jstock.optString("ChangeinPercent");
		    			 if(field_percent_change != "null"){
		    				 percentChange = tryParse(field_percent_change.replace("%",""));
		    			 }
		    			 double volume = tryParse(jstock.optString("Volume"));
		    			 double hi1d = tryParse( jstock.optString("DaysHigh"));
		    			 double lo1d = tryParse( jstock.optString("DaysLow"));
		    			 double hi52w = tryParse(jstock.optString("YearHigh"));
		    			 double lo52w = tryParse(jstock.optString("YearLow"));
		    				    			
		    			 stock.setLastTradeDouble(lastTrade);
		    			 stock.setChangeDouble(change);
		    			 stock.setPercentChangeDouble(percentChange);
		    			 // Uses the same formatting as batchLoad: 12.3 shows as "12.30", and the
		    			 // volume has no decimals.
		    			 stock.setLastTrade(adjustDecimal(formatDecimal(lastTrade, "0.00#"), decimal));
						 stock.setChange(adjustDecimal(formatDecimal(change, "0.00#"), decimal));
						 stock.setPercentChange(adjustDecimal(formatDecimal(percentChange, "0.0#"), decimal) + "%");
						 stock.setVolume(adjustDecimal(formatDecimal(volume, "0"), decimal));
						 stock.setDaysRange(adjustDecimal(formatDecimal(lo1d, "0.00#") + " - " + formatDecimal(hi1d, "0.00#"), decimal));
						 stock.setWeek52range(adjustDecimal(formatDecimal(lo52w, "0.00#") + " - " + formatDecimal(hi52w, "0.00#"), decimal));
		    			 
		    			 String last_trade_date = jstock.optString("LastTradeDate");
		    			 if(last_trade_date != "null"){
		    				 // The date and time columns are joined and read with the pattern
		    				 // "M/d/yyyy hh:mma" in the device's default time zone.
		    				 String dateortime = jstock.optString("LastTradeDate") + " " + jstock.optString("LastTradeTime");
					
		    				String sformat = "M/d/yyyy hh:mma";
		    				Date parsed = new SimpleDateFormat(sformat).parse(dateortime);
					
		    				Calendar utcTime = new GregorianCalendar();
					
		    				utcTime.setTime(parsed);
		    				// The instant is then viewed in UTC for the same-day test against the
		    				// current UTC time.
		    				utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
					
		    				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					
		    				DateFormat md = new SimpleDateFormat("MMM dd");
		    				DateFormat hm = new SimpleDateFormat("h:mma");
		    				hm.setTimeZone(TimeZone.getTimeZone(timezone));
		    				md.setTimeZone(TimeZone.getTimeZone(timezone));
					
		    				if(utcTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){
						
		    					// Same conversion as in batchLoad: the trade's UTC hour and minute
		    					// go on today's UTC date, and the result is read in the server
		    					// zone.
		    					Calendar utcTime2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		    					utcTime2.set(Calendar.HOUR_OF_DAY, utcTime.get(Calendar.HOUR_OF_DAY));
		    					utcTime2.set(Calendar.MINUTE, utcTime.get(Calendar.MINUTE));

		    					Calendar serverTime = new GregorianCalendar();
		    					serverTime.setTimeInMillis(utcTime2.getTimeInMillis());
		    					serverTime.setTimeZone(TimeZone.getTimeZone(timezone));

		    					//hour and minute format
		    					int shour = serverTime.get(Calendar.HOUR_OF_DAY);
		    					int sminute = serverTime.get(Calendar.MINUTE);
		    					String stime = (shour < 10 ? ("0" + shour) : shour) + ":" + (sminute < 10 ? ("0" + sminute) : sminute);

		    					if(server.contentEquals("download")){
		    						stock.setLastTradeDateOrTime(hm.format(serverTime.getTime()).toLowerCase());
		    					}else{
		    						stock.setLastTradeDateOrTime(stime);
		    					}
		    				}else{
		    					// Earlier days show the month abbreviation and day for "download"
		    					// and "uk", and unpadded day/month otherwise.
		    					if(server.contentEquals("download") || server.contentEquals("uk")){
		    						stock.setLastTradeDateOrTime(md.format(utcTime.getTime()));
		    					}else{
		    						stock.setLastTradeDateOrTime(utcTime.get(Calendar.DAY_OF_MONTH) + "/" + (utcTime.get(Calendar.MONTH) + 1));
		    					}
		    				}
		    			}

		    			// The remaining fields are copied as text with only the decimal-mark swap.
		    			stock.setOpen(adjustDecimal(jstock.optString("Open"), decimal));
		    			stock.setPrevClose(adjustDecimal(jstock.optString("PreviousClose"), decimal));
		    			stock.setAverageVolume(adjustDecimal(jstock.optString("AverageDailyVolume"), decimal));
		    			stock.setMarketCap(adjustDecimal(jstock.optString("MarketCapitalization"), decimal));
		    			stock.setYearTargetEst(adjustDecimal(jstock.optString("OneyrTargetPrice"), decimal));
		    			stock.setBid(adjustDecimal(jstock.optString("Bid"), decimal));
		    			stock.setAsk(adjustDecimal(jstock.optString("Ask"), decimal));
		    			stock.setPPE(adjustDecimal(jstock.optString("PERatio"), decimal));
		    			stock.setEPS(adjustDecimal(jstock.optString("EarningsShare"), decimal));
		    			stock.setDividend(adjustDecimal(jstock.optString("DividendShare"), decimal));
		    			stock.setYield(adjustDecimal(jstock.optString("DividendYield"), decimal));
					 }
				}
			 }
			}catch (MalformedURLException e) {
				// Each checked exception is printed and swallowed, and stocks processed before the
				// failure keep their updates.
				e.printStackTrace();
			}catch(ParseException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
	}
	
}
