/*
 * Builds a chart image URL for one symbol from string option codes and downloads the image as a
 * Bitmap. Callers set the time span, type and scale through the setters, call buildLink, and then
 * call getImage, which reads the URL that buildLink stored. The nested classes hold the codes that
 * those setters expect. Of the options, only symbol, time span, type and scale go into the URL.
 */
package com.ralvivel.stockwatcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StockImage{
	private String serverLink;
	private String symbol;
	private String chartSize;
	private String chartScale;
	private String chartType;
	private String chartTimeSpan;
	/**
	 * These arrays start empty rather than null, so their getters never return null unless a
	 * setter stores null.
	 */
	private String[] chartMovingAverages = new String[0];
	private String[] chartExponentialMovingAverages = new String[0];
	private String[] chartTechnicalIndicator1 = new String[0];
	private String[] chartTechnicalIndicator2 = new String[0];
	private String chartCompare = "";
	private String server;
	
	private static final String symbolFormat = "symb";
	private static final String chartScaleFormat = "style";
	private static final String chartTypeFormat = "type";
	private static final String chartTimeSpanFormat = "time";

	
	public StockImage(String symbol) {
		this.symbol = symbol;
	}
	
	public static class Size {
		public static final String SMALL = "t";
		public static final String MEDIUM = "m";
		public static final String LARGE = "l";
	}

	/**
	 * Codes that buildLink sends as the style query value.
	 */
	public static class Scale {
		public static final String Black = "350"; 
		public static final String BlackGrids = "330";
		public static final String BlueAndWhite = "340";
		public static final String Blue = "380";
		public static final String Globe = "360";
		public static final String GraphPaper = "370";
	}
	
	/**
	 * Codes that buildLink sends as the type query value.
	 */
	public static class Type {
		
		public static final String CandleStick = "4";
		public static final String OHLC = "2";
		public static final String HLC = "1";	
		public static final String BarCharts = "16";
		public static final String DOT = "32";
		public static final String Close = "64";
		public static final String Mountain = "8";
		
		public static final String Logarithmic = "128";
		public static final String HidePrice = "0";
	}
	
	/**
	 * Codes that buildLink sends as the time query value. Their order is not the same as the order
	 * of the spans, so use the constants rather than comparing numbers.
	 */
	public static class TimeSpan {
	
		public static final String DECADE = "13";
		public static final String YEAR5 = "12";
		public static final String YEAR4 = "11";
		public static final String YEAR3 = "10";
		public static final String YEAR2 = "9";
		public static final String YEAR1 = "8";
		public static final String MONTH6 = "7";
		public static final String MONTH3 = "6";
		public static final String MONTH2 = "5";
		public static final String MONTH1 = "4";
		public static final String DAY5 = "3";
		public static final String DAY2 = "2";
		public static final String DAY1 = "1";
		public static final String DAY10 = "18";
		public static final String YTD = "19";
		public static final String ALL = "20";
	}
	
	public static class MovingAverage {
		public static final String M5 = "m5";
		public static final String M10 = "m10";
		public static final String M20 = "m20";
		public static final String M50 = "m50";
		public static final String M100 = "m100";
		public static final String M200 = "m200";
	}
	
	public static class ExponentialMovingAverage {
		public static final String E5 = "e5";
		public static final String E10 = "e10";
		public static final String E20 = "e20";
		public static final String E50 = "e50";
		public static final String E100 = "e100";
		public static final String E200 = "e200";
	}
	
	public static class TechnicalIndicator1 {
		public static final String BollingerBands = "b";
		public static final String Volume = "v";
		public static final String ParabolicSAR = "p";
		public static final String Splits = "s";
	}
	
	public static class TechnicalIndicator2 {
		public static final String Vol = "v";
		public static final String VolMA = "vm";	
		public static final String FastStoch = "fs";
		public static final String SlowStoch = "ss";
		public static final String MACD = "m26-12-9";	
		public static final String WR = "w14";
		public static final String MFI = "f14";
		public static final String ROC = "p12";
		public static final String RSI = "r14";
	}
	
	/**
	 * Stores the full chart URL in serverLink. It uses fixed base options plus symbol, time, type
	 * and style. For example, symbol "EURUSD=X" with time "8", type "4" and style "350" ends with
	 * &symb=EURUSD&time=8&type=4&style=350. Any option that was never set is appended as the text
	 * "null".
	 */
	public void buildLink() {
		
		StringBuilder sb = new StringBuilder();

			sb.append("http://");
			sb.append("bigcharts.marketwatch.com/kaavio.Webhost/charts/big.chart?nosettings=1&uf=0&size=2&freq=1&ma=0&maval=9&lf=1&lf2=0&lf3=0");
			// Removes every "=X" from the symbol field itself, so getSymbol returns the stripped
			// symbol after this call.
			if(symbol.contains("=X")){
				symbol = symbol.replaceAll("=X","");
			}
			// The one-argument URLEncoder.encode uses the platform default charset. It turns
			// spaces into "+" and characters such as "^" into percent escapes.
			sb.append("&symb=" + URLEncoder.encode(symbol));
			sb.append("&time=" + chartTimeSpan);
			sb.append("&type=" + chartType);
			sb.append("&style=" + chartScale);
			
		serverLink = sb.toString();	
	}
	/* 
	 * Retrieve bitmap image from server link
	 */
	public Bitmap getImage() throws Exception {
		// Stays null when the status is not 200 or when BitmapFactory cannot decode the body, so
		// callers have to handle a null image.
		Bitmap bm = null;
		// A new client is created on every call, and shut down after it. serverLink must already
		// be built, because buildLink is the only method that writes it.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(serverLink);
			 httpget.setHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");
			HttpResponse response = httpclient.execute(httpget);

	        // Any status other than 200 returns null instead of throwing.
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	InputStream in = response.getEntity().getContent();
	            BufferedInputStream buf = new BufferedInputStream(in);
		        bm = BitmapFactory.decodeStream(buf);
		        if (in != null)
		        	in.close();
		        if (buf != null)
		        	buf.close();
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and on failure, so the client's connections are released after each
			// call.
			httpclient.getConnectionManager().shutdown();
		}

		return bm;
	}
		
	public String getChartSize() {
		return chartSize;
	}

	public void setChartSize(String chartSize) {
		this.chartSize = chartSize;
	}

	public String getChartScale() {
		return chartScale;
	}

	public void setChartScale(String chartScale) {
		this.chartScale = chartScale;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	
	public String getChartTimeSpan() {
		return chartTimeSpan;
	}
	
	public void setChartTimeSpan(String chartTimeSpan) {
		this.chartTimeSpan = chartTimeSpan;
	}
	
	public String[] getChartMovingAverages() {
		return chartMovingAverages;
	}

	public void setChartMovingAverages(String[] chartMovingAverages) {
		this.chartMovingAverages = chartMovingAverages;
	}

	public String[] getChartExponentialMovingAverages() {
		return chartExponentialMovingAverages;
	}

	public void setChartExponentialMovingAverages(
			String[] chartExponentialMovingAverages) {
		this.chartExponentialMovingAverages = chartExponentialMovingAverages;
	}

	public String[] getChartTechnicalIndicator1() {
		return chartTechnicalIndicator1;
	}

	public void setChartTechnicalIndicator1(String[] chartTechnicalIndicator1) {
		this.chartTechnicalIndicator1 = chartTechnicalIndicator1;
	}

	public String[] getChartTechnicalIndicator2() {
		return chartTechnicalIndicator2;
	}

	public void setChartTechnicalIndicator2(String[] chartTechnicalIndicator2) {
		this.chartTechnicalIndicator2 = chartTechnicalIndicator2;
	}

	public String getChartCompare() {
		return chartCompare;
	}

	public void setChartCompare(String chartCompare) {
		this.chartCompare = chartCompare;
	}	
	
	/**
	 * Returns the symbol without "=X" once buildLink has run.
	 */
	public String getSymbol() {
		return symbol;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
