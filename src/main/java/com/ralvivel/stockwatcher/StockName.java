package com.ralvivel.stockwatcher;

/**
 * One symbol suggestion from the lookup service: symbol, name, exchange and type, each with the
 * text shown to the user.
 */
public class StockName {

	private String symbol;
	private String name;
	private String exchange;
	private String exchangeDisplay;
	private String type;
	private String typeDisplay;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getExchangeDisplay() {
		return exchangeDisplay;
	}

	public void setExchangeDisplay(String exchangeDisplay) {
		this.exchangeDisplay = exchangeDisplay;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeDisplay() {
		return typeDisplay;
	}

	public void setTypeDisplay(String typeDisplay) {
		this.typeDisplay = typeDisplay;
	}
}
