/*
 * Holds one quote as a mutable set of fields: symbol and type are fixed when the object is built,
 * and every other field is set through its own setter, in no required order. Each display string
 * and its numeric copy are set separately, so a caller that changes change, percentChange or
 * lastTrade must also set the matching double for the text and the numbers to agree.
 */
package com.ralvivel.stockwatcher;

/**
 * One quote: the symbol and type it was stored with, the display strings the loaders fill in, and
 * numeric copies of last trade, change and percent change for sorting and share totals. The name
 * is never null, and a numeric copy is NaN until a load parses it.
 */
public class StockSummary {

	/**
	 * Final, so the symbol and type a quote was stored with can't change once it is built.
	 */
	private final String symbol;
	private final String type;
	private String name;
	/**
	 * Display strings are kept exactly as given and are null until a setter is called; nothing
	 * here parses them.
	 */
	private String lastTrade;
	private String lastTradeDateOrTime;
	private String change;
	private String percentChange;
	private String open;
	private String prevClose;
	private String volume;
	private String averageVolume;
	private String marketCap;
	private String yearTargetEst;
	private String daysRange;
	private String week52range;
	private String bid;
	private String ask;
	private String PPE;
	private String EPS;
	private String dividend;
	private String yield;
	private String lastTradeTime;
	private String lastTradeDate;
	/**
	 * NaN rather than 0 keeps an unparsed value apart from a real zero; any comparison with NaN is
	 * false and any sum that includes it is NaN, so a total over quotes is NaN if one quote was
	 * never parsed.
	 */
	private double changeDouble = Double.NaN;
	private double percentChangeDouble = Double.NaN;
	private double lastTradeDouble = Double.NaN;

	public StockSummary(String symbol, String type) {
		this.symbol = symbol;
		this.type = type;
		// Starts as "" so that getName never returns null, even before setName is called.
		this.name = "";
	}

	public String getSymbol() {
		return symbol;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// null becomes "", so after setName(null) getName returns "" and the rule that the name is
		// never null still holds.
		this.name = name == null ? "" : name;
	}

	public String getLastTrade() {
		return lastTrade;
	}

	public void setLastTrade(String lastTrade) {
		this.lastTrade = lastTrade;
	}

	public String getLastTradeDateOrTime() {
		return lastTradeDateOrTime;
	}

	public void setLastTradeDateOrTime(String lastTradeDateOrTime) {
		this.lastTradeDateOrTime = lastTradeDateOrTime;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public String getPercentChange() {
		return percentChange;
	}

	public void setPercentChange(String percentChange) {
		this.percentChange = percentChange;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getPrevClose() {
		return prevClose;
	}

	public void setPrevClose(String prevClose) {
		this.prevClose = prevClose;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getAverageVolume() {
		return averageVolume;
	}

	public void setAverageVolume(String averageVolume) {
		this.averageVolume = averageVolume;
	}

	public String getMarketCap() {
		return marketCap;
	}

	public void setMarketCap(String marketCap) {
		this.marketCap = marketCap;
	}

	public String getYearTargetEst() {
		return yearTargetEst;
	}

	public void setYearTargetEst(String yearTargetEst) {
		this.yearTargetEst = yearTargetEst;
	}

	public String getDaysRange() {
		return daysRange;
	}

	public void setDaysRange(String daysRange) {
		this.daysRange = daysRange;
	}

	public String getWeek52range() {
		return week52range;
	}

	public void setWeek52range(String week52range) {
		this.week52range = week52range;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getAsk() {
		return ask;
	}

	public void setAsk(String ask) {
		this.ask = ask;
	}

	public String getPPE() {
		return PPE;
	}

	public void setPPE(String PPE) {
		this.PPE = PPE;
	}

	public String getEPS() {
		return EPS;
	}

	public void setEPS(String EPS) {
		this.EPS = EPS;
	}

	public String getDividend() {
		return dividend;
	}

	public void setDividend(String dividend) {
		this.dividend = dividend;
	}

	public String getYield() {
		return yield;
	}

	public void setYield(String yield) {
		this.yield = yield;
	}

	public void setLastTradeTime(String lastTradeTime) {
		this.lastTradeTime = lastTradeTime;
	}

	public void setLastTradeDate(String lastTradeDate) {
		this.lastTradeDate = lastTradeDate;
	}

	/**
	 * Stays NaN until setChangeDouble is called.
	 */
	public double getChangeDouble() {
		return changeDouble;
	}

	/**
	 * Leaves the display string change untouched; both have to be set for the text and the number
	 * to agree.
	 */
	public void setChangeDouble(double changeDouble) {
		this.changeDouble = changeDouble;
	}

	public double getPercentChangeDouble() {
		return percentChangeDouble;
	}

	public void setPercentChangeDouble(double percentChangeDouble) {
		this.percentChangeDouble = percentChangeDouble;
	}

	public double getLastTradeDouble() {
		return lastTradeDouble;
	}

	public void setLastTradeDouble(double lastTradeDouble) {
		this.lastTradeDouble = lastTradeDouble;
	}
}
