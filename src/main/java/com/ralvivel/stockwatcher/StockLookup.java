/*
 * Looks up ticker symbol suggestions for a piece of user text. The constructor cleans and
 * URL-encodes the text. connectToServer fills the [symbol] placeholder, adds a language and region
 * pair chosen by the server code, and fetches a callback-wrapped JSON reply. It then unwraps the
 * reply and turns each entry of ResultSet.Result into a StockName. The parsed array is kept in a
 * field that getLookup returns, so setServer must be called before connectToServer for a region
 * other than the default to apply.
 */
package com.ralvivel.stockwatcher;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockLookup {
	
	/**
	 * Holds the already-encoded query text, which replaces the [symbol] placeholder without
	 * further escaping.
	 */
	private String input;
	/**
	 * The callback parameter makes the server wrap the JSON in a function call, and
	 * connectToServer strips that wrapper before parsing.
	 */
	private static final String serverLink = "http://d.yimg.com/autoc.finance.yahoo.com/autoc?query=[symbol]&callback=YAHOO.Finance.SymbolSuggest.ssCallback";
	/**
	 * Region code that picks the lang and region parameters; "download" gives the US pair.
	 */
	private String server = "download";
	
	/**
	 * Holds the last parsed results and starts empty, so getLookup returns an empty array rather
	 * than null before any lookup has parsed.
	 */
	private StockName[] result = new StockName[0];

	/**
	 * Removes line breaks, trims outer spaces and URL-encodes the rest so the text can go
	 * straight into the query string. For example, " BRK A\n" becomes "BRK%20A" and "s&p"
	 * becomes "s%26p".
	 */
	public StockLookup(String input) {
		
		//--Get rid of unwanted spaces in the String
		String input_nolines = input;
		
		if (input.contains("\n")) {
			input_nolines = input.replace("\n", "");
		}
			
		String input_temp = input_nolines;
			
		if (input_temp.contains("\r")) {
			input_temp = input_temp.replace("\r", "");
		}
		
		input_temp = input_temp.trim();		//just in case there are spaces before/after string
		
		input_temp = Uri.encode(input_temp);
			
		this.input = input_temp;
	}
	
	/**
	 * Connects to web server for results.  Throws an Exception if error is encountered
	 * @throws IOException
	 * @throws JSONException
	 */
	public void connectToServer() throws IOException, JSONException {

		URL feedURL;
		String link = serverLink.replace("[symbol]", input);
		
		//--Append the variables for different server--//
		if (server.contentEquals("download")) {
			// Each listed code adds one lang and region pair; for example "uk" appends
			// "&lang=en-GB&region=GB". A code not in this chain leaves the link with no lang or
			// region parameters at all.
			link += "&lang=en-US&region=US";	//default
		} else if (server.contentEquals("uk")) {
			link += "&lang=en-GB&region=GB";
		} else if (server.contentEquals("de")) {
			link += "&lang=de-DE&region=DE";
		} else if (server.contentEquals("fr")) {
			link += "&lang=fr-FR&region=FR";	
		} else if (server.contentEquals("it")) {
			link += "&lang=it-IT&region=IT";	
		} else if (server.contentEquals("es")) {
			link += "&lang=es-ES&region=ES";	
		} else if (server.contentEquals("au")) {
			link += "&lang=en-AU&region=AU";	
		} else if (server.contentEquals("nz")) {
			link += "&lang=en-NZ&region=NZ";	
		} else if (server.contentEquals("sg")) {
			link += "&lang=en-SG&region=SG";	
		} else if (server.contentEquals("in")) {
			link += "&lang=en-IN&region=IN";	
		} else if (server.contentEquals("ca")) {
			link += "&lang=en-CA&region=CA";	
		} else if (server.contentEquals("mx")) {
			link += "&lang=es-MX&region=MX";	
		} else if (server.contentEquals("br")) {
			link += "&lang=pt-BR&region=BR";	
		} else if (server.contentEquals("ar")) {
			link += "&lang=es-AR&region=AR";	
		}							
		
		try {
			feedURL = new URL(link);
			URLConnection connection = feedURL.openConnection(); 
			//following spoofs connection as android
			connection.setRequestProperty("User-Agent", 
		             "Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");
			
			// The cast relies on the link being an http URL, which serverLink always is.
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// Any status other than 200 skips parsing without throwing and leaves result as it
			// was.
			int responseCode = httpConnection.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK){
				InputStream in = httpConnection.getInputStream();
								
			    ByteArrayOutputStream buf = new ByteArrayOutputStream();
			    byte[] sBuffer = new byte[512];
			    int readBytes;
			    String outputString;
			    // Copies the body in 512-byte chunks into a growing buffer until read returns -1,
			    // so the whole reply is in memory before parsing.
			    while((readBytes = in.read(sBuffer))!=-1){
			        buf.write(sBuffer, 0, readBytes);
			    }
			    in.close();
			        			   
			    outputString = buf.toString();
				
			    //-----JSON parsing regardless//
				outputString = outputString.replace("YAHOO.Finance.SymbolSuggest.ssCallback(", "");
				// Dropping the callback prefix and then the last character unwraps the reply; for
				// example "YAHOO.Finance.SymbolSuggest.ssCallback({...})" becomes "{...}".
				outputString = outputString.substring(0, outputString.length() - 1);
				
				//strip outermost {"ResultSet":{"Result":[ARRAY]}}
				JSONObject json = new JSONObject(outputString);
				// getJSONObject and getJSONArray throw JSONException when the key is missing, and
				// that exception reaches the caller through the catch below.
				JSONObject resultset = json.getJSONObject("ResultSet");
				
				JSONArray resultArray = resultset.getJSONArray("Result");
				
				int resultCount = resultArray.length();
				
				// Replaces the previous results completely, so a reply with zero matches leaves an
				// empty array.
				result = new StockName[resultCount];
				
				if (resultCount > 0) {
					for (int i = 0; i < resultCount; i++) {
						StockName stockName = new StockName();
						
						// optString yields "" for a missing field, so an entry with only some
						// fields still produces a StockName.
						stockName.setSymbol(resultArray.getJSONObject(i).optString("symbol"));
						stockName.setName(resultArray.getJSONObject(i).optString("name"));
						stockName.setExchange(resultArray.getJSONObject(i).optString("exch"));
						stockName.setExchangeDisplay(resultArray.getJSONObject(i).optString("exchDisp"));
						stockName.setType(resultArray.getJSONObject(i).optString("type"));
						stockName.setTypeDisplay(resultArray.getJSONObject(i).optString("typeDisp"));
						
						result[i] = stockName;
					}
				}
				
			}
		} catch (MalformedURLException e){
			// MalformedURLException is a subclass of IOException, so it is caught first and
			// rethrown without a stack trace. The other two exceptions are printed and then
			// rethrown.
			throw e;
		} catch  (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Get the results array
	 * @return
	 */
	public StockName[] getLookup() {
		return result;
	}
	
	public String getServer() {
		return server;
	}
	
	public void setServer(String server) {
		this.server = server;
	}

}
