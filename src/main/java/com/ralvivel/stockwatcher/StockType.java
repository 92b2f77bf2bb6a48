/*
 * Holds names of security kinds as string constants, and the final class has no methods.
 */
package com.ralvivel.stockwatcher;

public final class StockType 
{
	public static final String EQUITY = "Equity";
	public static final String ETF = "ETF";
	public static final String FUND = "Fund";
	public static final String FUTURE = "Future";
	public static final String INDEX = "Index";
	public static final String OPTION = "Option";
	public static final String CURRENCY = "Currency";
}
