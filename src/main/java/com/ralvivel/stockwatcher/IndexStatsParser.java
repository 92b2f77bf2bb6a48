/*
 * Builds a listing-page address from a server, a list type and a market code, then downloads that
 * page and turns each row of its stock table into a StockSummary. The public constants are the
 * market codes, their display names and the three list types that callers pass to the constructor.
 * getStockList fills the URL template from the three fields, cleans the HTML with HtmlCleaner, and
 * reads each row's cells with the relative XPath fields. A minus sign is added to the change
 * values when the change cell's style marks the price as falling.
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

public class IndexStatsParser {

	/**
	 * These three fields are set once in the constructor and read only by getStockList. server
	 * picks the host prefix, type fills the path segment, and market fills the e query parameter.
	 */
	private String server;
	private String market;
	private String type;
	
	public static final String US_NYSE = "nq";
	public static final String US_NASDAQ = "o";
	public static final String US_AMEX = "aq";
	public static final String US_DowJones = "dji";
	public static final String US_US = "us";

	public static final String UK_London = "l";
	public static final String UK_FTSE100 = "ftse";
	public static final String UK_FTSE250 = "ftmc";
	public static final String UK_Fledgling = "nsx.l";
	public static final String UK_AllShare = "ftas";
	public static final String UK_AIM = "ftai";

	public static final String Germany_DAX = "gdaxi";
	public static final String Germany_MDAX = "mdaxi";
	public static final String Germany_SDAX = "sdaxi";
	
	public static final String France_CAC40 = "fchi";
	public static final String France_SBF80 = "sbf80";
	public static final String France_SBF250 = "sbf250";
	public static final String France_ITCAC = "pxt";
	public static final String France_CACIT20 = "cit20";

	public static final String Spain_MC = "mc";
	public static final String Spain_Ibex35 = "ibex";
	public static final String Spain_Madrid = "smsi";
	public static final String Spain_IbexComp = "ibexc";
	
	public static final String Italy_FtseMib = "FTSEMIB";
	public static final String Italy_AllShare = "ITLMS";
	public static final String Italy_Star = "ITSTAR";
	public static final String Italy_MidCap = "ITMC";
	public static final String Italy_SmallCap = "ITSC";
	
	public static final String Australia_ASX = "ax";
	public static final String NewZealand_NZX = "nz";
	public static final String Singapore_SGX = "SI";

	public static final String Canada_TSX = "to";
	public static final String Canada_TSXVenture = "v";
	
	public static final String India_NSE = "ns";
	public static final String India_BSE = "bo";
	
	public static final String Europe_EuroStoxx50 = "stoxx50e";

	public static final String US_NYSE_Name = "NYSE";
	public static final String US_NASDAQ_Name = "NASDAQ";
	public static final String US_AMEX_Name = "AMEX";
	public static final String US_DowJones_Name = "Dow Jones";
	public static final String US_US_Name = "US";

	public static final String UK_London_Name = "London";
	public static final String UK_FTSE100_Name = "FTSE 100";
	public static final String UK_FTSE250_Name = "FTSE 250";
	public static final String UK_Fledgling_Name = "Fledgling";
	public static final String UK_AllShare_Name = "All Share";
	public static final String UK_AIM_Name = "AIM";

	public static final String Germany_DAX_Name = "DAX";
	public static final String Germany_MDAX_Name = "MDAX";
	public static final String Germany_SDAX_Name = "SDAX";
	
	public static final String France_CAC40_Name = "CAC 40";
	public static final String France_SBF80_Name = "SBF 80";
	public static final String France_SBF250_Name = "SBF 250";
	public static final String France_ITCAC_Name = "IT CAC";
	public static final String France_CACIT20_Name = "CAC IT 20";

	public static final String Spain_MC_Name = "MC";
	public static final String Spain_Ibex35_Name = "Ibex 35";
	public static final String Spain_Madrid_Name = "Madrid";
	public static final String Spain_IbexComp_Name = "Ibex Comp";

	public static final String Italy_FtseMib_Name = "FTSE MIB";
	public static final String Italy_AllShare_Name = "All Share";
	public static final String Italy_Star_Name = "Star";
	public static final String Italy_MidCap_Name = "Mid Cap";
	public static final String Italy_SmallCap_Name = "Small Cap";

	public static final String Australia_ASX_Name = "ASX";
	public static final String NewZealand_NZX_Name = "NZX";
	public static final String Singapore_SGX_Name = "SGX";

	public static final String Canada_TSX_Name = "TSX";
	public static final String Canada_TSXVenture_Name = "TSX Venture";
	
	public static final String India_NSE_Name = "NSE";
	public static final String India_BSE_Name = "BSE";
	
	public static final String Europe_EuroStoxx50_Name = "EuroStoxx50";
	
	/**
	 * These are the list types for the [type] path segment of the template; the click handler in
	 * MarketListActivity passes Type_VolumeLeader.
	 */
	public static final String Type_VolumeLeader = "actives";
	public static final String Type_TopGainer = "gainers";
	public static final String Type_TopLoser = "losers";
	
	/**
	 * getStockList replaces the placeholders [server], [type] and [market] with plain
	 * String.replace, which swaps every occurrence; each placeholder appears once here.
	 */
	public static final String tmplate = "http://[server]finance.yahoo.com/[type]?e=[market]";
	
	/**
	 * Selects every row of the table inside the div whose class is exactly yfitabsc. The cell
	 * paths below start with / and are evaluated against each row node, so td[n] is that row's nth
	 * cell.
	 */
	private String xpath_tr = "//div[@class='yfitabsc']/table/tbody/tr";
	private String xpath_symbol = "/td[1]/b/a";
	private String xpath_name = "/td[2]";
	private String xpath_trade = "/td[3]/b/span";
	private String xpath_time = "/td[3]/nobr/span";
	private String xpath_change = "/td[4]/span[1]/b";
	private String xpath_pchange = "/td[4]/span[2]/b";
	private String xpath_volume = "/td[5]/span";
	
	
	/**
	 * The constructor takes type before market, so callers must keep that order. Arguments are
	 * stored unchecked: a null server makes getStockList throw NullPointerException at
	 * contentEquals.
	 */
	public IndexStatsParser(String server, String type, String market) {
		super();
		this.server = server;
		this.market = market;
		this.type = type;
	}


	/**
	 * This field is static, so the most recently parsed page is shared by all instances and calls;
	 * getStockList overwrites it before reading it.
	 */
	private static TagNode node;
	
	/**
	 * Fetches and parses the page synchronously on the calling thread and returns one StockSummary
	 * per matched row, in page order; if no row matches, the list is empty. IOException from
	 * connecting or reading and XPatherException from a bad path propagate to the caller.
	 */
	public ArrayList<StockSummary> getStockList() throws IOException, XPatherException {
	
		ArrayList<StockSummary> result = new ArrayList<StockSummary>();
		
		String link = "";
		
		// The value download removes [server] entirely, so the host starts with finance. Any other
		// value becomes a dotted prefix: for example, uk gives a host starting with uk.finance.
		if (server.contentEquals("download")){
			link = tmplate.replace("[server]", "")
				.replace("[type]", type)
				.replace("[market]", market);
		}else {
			link = tmplate.replace("[server]", server+"." )
				.replace("[type]", type)
				.replace("[market]", market);
		}
		
		HtmlCleaner cleaner = new HtmlCleaner();
		
		CleanerProperties props = cleaner.getProperties();
		// These settings make the cleaner tolerant of markup inside attribute values and of
		// multi-word attributes, decode character entities, and drop comments so they never appear
		// as a cell's first child.
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);
		
		URL url = new URL(link); 
		URLConnection conn = url.openConnection(); 

		// The stream is decoded with the platform default charset. The reader is closed in finally
		// even when cleaning throws.
		InputStreamReader reader = new InputStreamReader(conn.getInputStream());
		try {
			node = cleaner.clean(reader);
		} finally {
			reader.close();
		}
		
		Object[] tr_nodes = node.evaluateXPath(xpath_tr);

		for (int i=0; i<tr_nodes.length; i++){
			TagNode stock_node = (TagNode)tr_nodes[i];
			Object[] symbol_obj = stock_node.evaluateXPath(xpath_symbol);
			Object[] name_obj = stock_node.evaluateXPath(xpath_name);
			Object[] trade_obj = stock_node.evaluateXPath(xpath_trade);
			Object[] time_obj = stock_node.evaluateXPath(xpath_time);
			Object[] change_obj = stock_node.evaluateXPath(xpath_change);
			Object[] pchange_obj = stock_node.evaluateXPath(xpath_pchange);
			Object[] volume_obj = stock_node.evaluateXPath(xpath_volume);
			
			// Every cell path must match at least once. If any finds nothing, indexing [0] throws
			// ArrayIndexOutOfBoundsException, and the whole call fails with no partial list.
			TagNode symbol_node = (TagNode)symbol_obj[0];
			TagNode name_node = (TagNode)name_obj[0];
			TagNode trade_node = (TagNode)trade_obj[0];
			TagNode time_node = (TagNode)time_obj[0];
			TagNode change_node = (TagNode)change_obj[0];
			TagNode pchange_node = (TagNode)pchange_obj[0];
			TagNode volume_node = (TagNode)volume_obj[0];
			
			
			// Only the first child of each cell is kept, so any text after a nested element is
			// dropped, and an empty cell makes next() throw NoSuchElementException.
			String symbol = symbol_node.getAllChildren().iterator().next().toString().trim();
			String name= name_node.getAllChildren().iterator().next().toString().trim();
			String trade= trade_node.getAllChildren().iterator().next().toString().trim();
			String time= time_node.getAllChildren().iterator().next().toString().trim();
			String change= change_node.getAllChildren().iterator().next().toString().trim();
			String pchange= pchange_node.getAllChildren().iterator().next().toString().trim();
			String volume= volume_node.getAllChildren().iterator().next().toString().trim();
			// A red style on the change marks a falling price; a change without a style is not
			// falling.
			String updown = change_node.getAttributeByName("style");
			if (updown != null && updown.contains("cc0000")){
				// Example: a change of 0.35 with a percent of (1.20%) becomes -0.35 and (-1.20%),
				// and changeDouble is then -0.35.
				change = "-"+change.trim();
				pchange = pchange.replace("(","(-");
			}
			
			Double changeDouble;
			try{
				// Any text Double cannot parse falls back to 0.0. For example, 1,234.5 fails
				// because of the comma, and so does an empty string.
				changeDouble = Double.parseDouble(change);
			}catch (Exception e){
				changeDouble = 0.0;
			}

			// Every row is stored with the second constructor argument fixed to Equity.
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
		
		return result;
}

	
}
