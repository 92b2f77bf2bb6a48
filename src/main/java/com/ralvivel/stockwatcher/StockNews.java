/*
 * Fetches the RSS headline feed for one symbol and turns each item element into a NewsItem holding
 * its title, description, publication date and link. getNews builds the URL from the region code,
 * sends a GET with Apache HttpClient and parses the body with a DOM parser that has external
 * entities and DTD loading turned off. It returns an empty array for a non-200 status or for the
 * feed's not-found title. The client's connection manager is shut down whether the call returns or
 * throws.
 */
package com.ralvivel.stockwatcher;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StockNews {
	
	private String symbol;
	private String server;
	
	private static final String serverLink = "http://[server]finance.yahoo.com/rss/headline?s=[symbol]";
	
	public StockNews(String symbol, String server) {
		this.symbol = symbol;
		this.server = server;
	}
	
	
	public NewsItem[] getNews() throws Exception {
		
		NewsItem[] newsItems = new NewsItem[0];	//empty array
		
		HttpClient http = new DefaultHttpClient();
		try {
			
			String link;
			// Overwrites the field with the encoded form, so getSymbol returns it encoded after
			// this call; for example "BRK A" becomes "BRK+A".
			symbol = URLEncoder.encode(symbol);
			
			link = serverLink.replace("[symbol]", symbol);
			
			if (server.contentEquals("download") || server.contentEquals("in") || server.contentEquals("ca")) {	//Yahoo Finance home country & in & ca
				link = link.replace("[server]", "");
			} else {
				link = link.replace("[server]", server + ".");
			}						
			
			HttpGet req = new HttpGet(link);
			
			HttpResponse res = http.execute(req);
			// Any status other than 200 skips parsing and returns the empty array without
			// throwing.
			int responseCode = res.getStatusLine().getStatusCode();

			if(responseCode == HttpStatus.SC_OK) {
				InputStream in = res.getEntity().getContent();
	  			
	    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    		//do not expand entity references from the remote feed
	    		dbFactory.setExpandEntityReferences(false);
	    		//do not load external entities or external DTDs referenced by the feed
	    		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    		dbFactory.setXIncludeAware(false);
	    	    
	    		DocumentBuilder db = dbFactory.newDocumentBuilder();
	    		Document doc = db.parse(in);
	    		Element docEle = doc.getDocumentElement();
	    		
	    		//get every news, delimited by <item></item>
	    		NodeList nodelist = docEle.getElementsByTagName("item");
	    		int nodeLength = nodelist.getLength();
	    		
	    		// Sized to the item count, so each slot i is filled by item i unless the not-found
	    		// title ends the loop early.
	    		newsItems = new NewsItem[nodeLength];
	    		if (nodeLength > 0){	//if there are any news
	    			for (int i =0; i < nodeLength; i++) {
	    				
	    				Element e = (Element)nodelist.item(i);
	    				
	    				Element title = (Element)e.getElementsByTagName("title").item(0);
	    				Element description = (Element)e.getElementsByTagName("description").item(0);
	    				Element pubDate = (Element)e.getElementsByTagName("pubDate").item(0);
	    				Element linkElement = (Element)e.getElementsByTagName("link").item(0);
	    				
	    				// title, pubDate and link must each have a text child; if one is missing,
	    				// a NullPointerException leaves getNews. description alone is allowed to
	    				// be empty.
	    				String titleValue = title.getFirstChild().getNodeValue();
	    				
	    				//no news
	    				if (titleValue.contentEquals("Yahoo! Finance: RSS feed not found")) {
	    					// The feed reports an unknown symbol as an item with this title, so
	    					// the partly filled array is replaced with an empty one and the loop
	    					// ends.
	    					newsItems = new NewsItem[0];
	    					break;
	    				}
	    				
	    				//if no description, replace description with ""
	    				String descValue;
	    				if (description.getFirstChild() == null) {
	    					descValue = "";
	    				} else {
	    					descValue = description.getFirstChild().getNodeValue();
	    				}
	    				
	    				String pubDateValue = pubDate.getFirstChild().getNodeValue();
	    				String linkValue = linkElement.getFirstChild().getNodeValue();
	
	    				NewsItem rssItem = new NewsItem(titleValue, descValue, pubDateValue, linkValue);
	    				
	    				newsItems[i] = rssItem;		//store in array
	
	    			}
	    		}
			}
	    	
		} catch (Exception e) {
			// The exception is rethrown unchanged, and the finally block still shuts the client
			// down first.
			throw e;
		} finally {
			// releases the connection and its stream, read or not
			http.getConnectionManager().shutdown();
		}
		
		
		return newsItems;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	public String getServer() {
		return server;
	}

}
