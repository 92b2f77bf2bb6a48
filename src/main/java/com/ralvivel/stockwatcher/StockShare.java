package com.ralvivel.stockwatcher;

/**
 * Class represents a stock share in portfolio. It consists of number of shares,
 * cost per share, fee, last trade, change, % change, day's gainloss, total
 * gainloss, current market value
 */
public class StockShare {

	/* Basic stock info */
	private String symbol;
	private double lastTrade, change, percentChange;

	/* Gain Loss Variable */
	private double totalGainLoss, percentTotalGainLoss;
	private double dayGainLoss, percentDayGainLoss;
	private double currentMarketValue;

	/* User input; originalCost is computed by calculateGainLoss */
	private float numberOfShare, costPerShare, fee, originalCost;

	public StockShare(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Calculates original cost, current market value and the day and total
	 * gain loss
	 */
	public void calculateGainLoss() {

		// Call this after the inputs, lastTrade and change are set. Until then the getters return
		// stale values.
		originalCost = (numberOfShare * costPerShare) + fee;
		currentMarketValue = numberOfShare * lastTrade;
		totalGainLoss = currentMarketValue - originalCost;
		// With costPerShare 45 and fee 10, originalCost is 460, the total gain is 60, and the
		// result is about 13.04%. A zero originalCost gives an infinite or NaN percentage instead
		// of throwing.
		percentTotalGainLoss = (totalGainLoss * 100) / originalCost;
		dayGainLoss = numberOfShare * change;
		// The base is the previous close value: currentMarketValue - dayGainLoss = numberOfShare *
		// (lastTrade - change). For example, 10 shares with lastTrade 52 and change 2 give a value
		// of 520, a day gain of 20, a base of 500, and so 4%.
		percentDayGainLoss = (dayGainLoss * 100)
				/ (currentMarketValue - dayGainLoss);
	}

	/* ACCESSORS */
	public float getNumberOfShare() {
		return numberOfShare;
	}

	public void setNumberOfShare(float numberOfShare) {
		this.numberOfShare = numberOfShare;
	}

	public float getCostPerShare() {
		return costPerShare;
	}

	public void setCostPerShare(float costPerShare) {
		this.costPerShare = costPerShare;
	}

	public float getFee() {
		return fee;
	}

	public void setFee(float fee) {
		this.fee = fee;
	}

	public float getOriginalCost() {
		return originalCost;
	}

	public void setOriginalCost(float originalCost) {
		this.originalCost = originalCost;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getLastTrade() {
		return lastTrade;
	}

	public void setLastTrade(double lastTrade) {
		this.lastTrade = lastTrade;
	}

	public double getChange() {
		return change;
	}

	public void setChange(double change) {
		this.change = change;
	}

	public double getPercentChange() {
		return percentChange;
	}

	public void setPercentChange(double percentChange) {
		this.percentChange = percentChange;
	}

	public double getDayGainLoss() {
		return dayGainLoss;
	}

	public double getPercentDayGainLoss() {
		return percentDayGainLoss;
	}

	public double getTotalGainLoss() {
		return totalGainLoss;
	}

	public double getPercentTotalGainLoss() {
		return percentTotalGainLoss;
	}

	public double getCurrentMarketValue() {
		return currentMarketValue;
	}
}
