/*
 * Fetches a market-movers web page, cleans its HTML with HtmlCleaner and turns each row of its
 * stock table into a StockSummary. The constructor only stores the server, list type and market
 * code; getStockList fills them into the URL template, downloads and parses the page, and then
 * applies the row-relative XPath fields to each table row. Text fields are kept as shown on the
 * page, while the change value is also given a sign from its colour and parsed to a double using
 * the server's number format. Any exception ends parsing early, and the rows built so far are
 * returned.
 */
package com.ralvivel.stockwatcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Holds one request's settings; a new instance is needed for another server, list type or market.
 */
public class MarketStatsParser {
	
	//server information
	private String server;
	private String type;
	private String market;
	/**
	 * Selects every row of the table inside the matching div; each later path is evaluated against
	 * one of these row nodes, not the whole page.
	 */
	private String xpath_tr  = "//div[@class='yfitabsc']/table/tbody/tr";
	/**
	 * Row-relative paths: symbol and name come from the first two cells, trade price and time from
	 * the third, change and percent change from the fourth, volume from the fifth.
	 */
	private String xpath_symbol = "/td[1]/b/a";
	private String xpath_name = "/td[2]";
	private String xpath_trade = "/td[3]/b/span";
	private String xpath_time = "/td[3]/nobr/span";
	private String xpath_change = "/td[4]/span[1]/b";
	private String xpath_pchange = "/td[4]/span[2]/b";
	private String xpath_volume = "/td[5]/span";
	
	//static variables
	public static final String tmplate  = "https://[server]finance.yahoo.com/[type]?e=[market]";

	/**
	 * List-type values that fill "[type]".
	 */
	public static final String Type_TopGainer = "gainers";
	public static final String Type_TopLoser = "losers";
	public static final String Type_VolumeLeader = "actives";
	/**
	 * Market codes fill "[market]"; each is paired with a matching _Name constant holding a
	 * display label.
	 */
	public static final String Canada_TSX = "to";
	public static final String Canada_TSX_Name = "TSX";
	public static final String Canada_TSXVenture = "v";
	public static final String Canada_TSXVenture_Name = "TSX Venture";
	public static final String US_NASDAQ = "o";
	public static final String US_NASDAQ_Name = "NASDAQ";
	public static final String US_NYSE = "nq";
	public static final String US_NYSE_Name = "NYSE";
	public static final String US_AMEX = "aq";
	public static final String US_AMEX_Name = "AMEX";
	public static final String US_DowJones = "dji";
	public static final String US_DowJones_Name = "Dow Jones";
	public static final String US_US = "us";
	public static final String US_US_Name = "US";
	public static final String UK_FTSE100 = "ftse";
	public static final String UK_FTSE100_Name = "FTSE 100";
	public static final String UK_FTSE250 = "ftmc";
	public static final String UK_FTSE250_Name = "FTSE 250";
	public static final String UK_AllShare = "ftas";
	public static final String UK_AllShare_Name = "All Share";
	public static final String UK_AIM = "ftai";
	public static final String UK_AIM_Name = "AIM";
	public static final String UK_London = "l";
	public static final String UK_London_Name = "London";
	public static final String UK_Fledgling = "nsx.l";
	public static final String UK_Fledgling_Name = "Fledgling";
	public static final String Germany_DAX = "gdaxi";
	public static final String Germany_DAX_Name = "DAX";
	public static final String Germany_MDAX = "mdaxi";
	public static final String Germany_MDAX_Name = "MDAX";
	public static final String Germany_SDAX = "sdaxi";
	public static final String Germany_SDAX_Name = "SDAX";
	public static final String Europe_EuroStoxx50 = "stoxx50e";
	public static final String Europe_EuroStoxx50_Name = "EuroStoxx50";
	public static final String France_CAC40 = "fchi";
	public static final String France_CAC40_Name = "CAC 40";
	public static final String France_SBF80 = "sbf80";
	public static final String France_SBF80_Name = "SBF 80";
	public static final String France_ITCAC = "pxt";
	public static final String France_ITCAC_Name = "IT CAC";
	public static final String France_SBF250 = "sbf250";
	public static final String France_SBF250_Name = "SBF 250";
	public static final String France_CACIT20 = "cit20";
	public static final String France_CACIT20_Name = "CAC IT 20";
	public static final String Spain_Ibex35 = "ibex";
	public static final String Spain_Ibex35_Name = "Ibex 35";
	public static final String Spain_IbexComp = "ibexc";
	public static final String Spain_IbexComp_Name = "Ibex Comp";
	public static final String Spain_MC = "mc";
	public static final String Spain_MC_Name = "MC";
	public static final String Spain_Madrid = "smsi";
	public static final String Spain_Madrid_Name = "Madrid";
	public static final String Italy_FtseMib = "FTSEMIB";
	public static final String Italy_FtseMib_Name = "FTSE MIB";
	public static final String Italy_MidCap = "ITMC";
	public static final String Italy_MidCap_Name = "Mid Cap";
	public static final String Italy_SmallCap = "ITSC";
	public static final String Italy_SmallCap_Name = "Small Cap";
	public static final String Italy_AllShare = "ITLMS";
	public static final String Italy_AllShare_Name = "All Share";
	public static final String Italy_Star = "ITSTAR";
	public static final String Italy_Star_Name = "Star";
	public static final String Singapore_SGX = "SI";
	public static final String Singapore_SGX_Name = "SGX";
	public static final String India_BSE = "bo";
	public static final String India_BSE_Name = "BSE";
	public static final String India_NSE = "ns";
	public static final String India_NSE_Name = "NSE";
	public static final String Mexico_IPC = "MX";
	public static final String Mexico_IPC_Name = "Mexico IPC";
	public static final String Brasil_Bovespa = "SA";
	public static final String Brasil_Bovespa_Name = "Bovespa";
	public static final String Argentina_Merval = "ba";
	public static final String Argentina_Merval_Name = "Merval";
	public static final String Australia_ASX = "ax";
	public static final String Australia_ASX_Name = "ASX";
	public static final String NewZealand_NZX = "nz";
	public static final String NewZealand_NZX_Name = "NZX";
	
	/**
	 * Nothing is checked here, but server must not be null, because getStockList calls
	 * contentEquals on it.
	 */
	public MarketStatsParser(String server, String type, String market){
		this.server = server;
		this.market = market;
		this.type = type;
		
	}
	/**
	 * Static, so every instance shares it; each getStockList call overwrites it with the newly
	 * cleaned page.
	 */
	private static TagNode node;
	public ArrayList<StockSummary> getStockList() throws IOException, XPatherException{
		
		ArrayList<StockSummary> result = new ArrayList<StockSummary>();
		try{
			String link;
			// "download" has no host prefix of its own and is sent to the "ca." host; later it is
			// parsed with comma grouping and a dot decimal.
			if(server.contentEquals("download"))
				link = tmplate.replace("[server]", "ca.")
						.replace("[type]", type)
						.replace("[market]", market);
			else
				link = tmplate.replace("[server]", server + ".")
						.replace("[type]", type)
						.replace("[market]", market);
					
			HtmlCleaner cleaner = new HtmlCleaner();
			CleanerProperties props = cleaner.getProperties();
			// These settings make the cleaner tolerate loose attribute markup, decode character
			// entities and drop comments before XPath runs.
			props.setAllowHtmlInsideAttributes(true);
			props.setAllowMultiWordAttributes(true);
			props.setRecognizeUnicodeChars(true);
			props.setOmitComments(true);
			
			// A fixed browser User-Agent header is set before the stream is read, so the request
			// presents itself as that browser.
			URLConnection conn = (new URL(link)).openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0.1; MotoG3 Build/MPI24.107-55) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36");
			InputStreamReader reader = new InputStreamReader(conn.getInputStream());
			// The finally block closes the reader even when cleaning throws; that exception then
			// reaches the outer catch.
			try {
				node = cleaner.clean(reader);
			} finally {
				reader.close();
			}
		
			// A page with no matching rows gives an empty array and so an empty result list.
			Object[] tr_nodes = node.evaluateXPath(xpath_tr);			
			for(int i =0; i < tr_nodes.length; i++){
				TagNode stock_node = (TagNode)tr_nodes[i];
				Object[] symbol_obj = stock_node.evaluateXPath(xpath_symbol);
				Object[] name_obj = stock_node.evaluateXPath(xpath_name);
				Object[] trade_obj = stock_node.evaluateXPath(xpath_trade);
				Object[] time_obj = stock_node.evaluateXPath(xpath_time);
				Object[] change_obj = stock_node.evaluateXPath(xpath_change);
				Object[] pchange_obj = stock_node.evaluateXPath(xpath_pchange);
				Object[] volume_obj = stock_node.evaluateXPath(xpath_volume);
								
				// Each of these takes the first match, so a row where any of these paths matches
				// nothing throws; the outer catch then returns only the rows added before it.
				TagNode symbol_node = (TagNode)symbol_obj[0];
				TagNode name_node = (TagNode)name_obj[0];
				TagNode trade_node = (TagNode)trade_obj[0];
				TagNode time_node = (TagNode)time_obj[0];
				TagNode volume_node = (TagNode)volume_obj[0];
			
				String symbol, name, trade, time, change, pchange, volume;
				
				// Only the first child is read and trimmed; a cell with no children gives "".
				if(symbol_node.getAllChildren().size() > 0)
					symbol = symbol_node.getAllChildren().iterator().next().toString().trim();
				else
					symbol = "";
				if(name_node.getAllChildren().size() > 0)
					name = name_node.getAllChildren().iterator().next().toString().trim();
				else
					name = "";
				if(trade_node.getAllChildren().size() > 0)
					trade = trade_node.getAllChildren().iterator().next().toString().trim();
				else
					trade = "";
				if(time_node.getAllChildren().size() > 0)
					time = time_node.getAllChildren().iterator().next().toString().trim();
				else 
					time = "";
				if(volume_node.getAllChildren().size() > 0)
					volume = volume_node.getAllChildren().iterator().next().toString().trim();
				else
					volume = "";
				
				
				// A row with no change element gets "0" for both the change and the percent
				// change, and that parses to 0.0 below.
				if(change_obj.length > 0){
					TagNode change_node = (TagNode)change_obj[0];
					TagNode pchange_node = (TagNode)pchange_obj[0];
					
					// The first child of each element is the text shown on the page.
					change = change_node.getAllChildren().iterator().next().toString().trim();
					pchange = pchange_node.getAllChildren().iterator().next().toString().trim();
					
					// Direction is carried only by the colour in the style attribute. A style
					// containing cc0000 marks a fall, so both strings get a minus sign, e.g.
					// "1.25" becomes "-1.25" and "(0.8%)" becomes "(-0.8%)". A change without a
					// style is not a fall.
					String updown = change_node.getAttributeByName("style");
					if(updown != null && updown.contains("cc0000")){
						change = "-" + change.trim();
						pchange = pchange.replace("(", "(-");
					}
				}else{
					change = "0";
					pchange = "0";
				}
					
				// Parsing removes the server's grouping separator, then turns its decimal mark
				// into "."; for "de", "1.234,56" becomes "1234,56", then "1234.56", then 1234.56.
				double changeDouble;
				try{
					String separator = "";
					String decimal = "";
					// Picks the grouping separator and decimal mark used by each server's pages.
					if(server.contentEquals("download")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("uk")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("de")){
						separator =".";
						decimal = ",";
					}else if(server.contentEquals("fr")){
						// For "fr" the grouping separator is a space, so "1 234,5" parses to
						// 1234.5.
						separator =" ";
						decimal = ",";
					}else if(server.contentEquals("es")){
						separator =".";
						decimal = ",";
					}else if(server.contentEquals("it")){
						separator =".";
						decimal = ",";
					}else if(server.contentEquals("au")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("nz")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("sg")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("in")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("ca")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("mx")){
						separator =",";
						decimal = ".";
					}else if(server.contentEquals("br")){
						separator =".";
						decimal = ",";
					}else if(server.contentEquals("ar")){
						separator =".";
						decimal = ",";
					}
					
					String ch = change.replace(separator, "");
					changeDouble = Double.parseDouble(ch.replace(decimal, "."));
				}catch(Exception e){
					changeDouble = 0.0;
				}
		
				//create new StockSummary
				StockSummary stock = new StockSummary(symbol, "Equity");
				stock.setName(name);
				stock.setLastTrade(trade);
				stock.setLastTradeDateOrTime(time);
				stock.setChange(change);
				stock.setPercentChange(pchange);
				stock.setVolume(volume);
				stock.setChangeDouble(changeDouble);
				
				result.add(stock);
			}
		}catch(Exception e){
			// Failures are only logged under tag "sw2"; String.valueOf turns a null message into
			// "null".
			android.util.Log.d("sw2", String.valueOf(e.getMessage()));
		}
		return result;
	}
}
