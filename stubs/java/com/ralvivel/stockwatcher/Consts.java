// Stand-in for the in-app billing (v2 style) constants: the answer codes and purchase states
// that the billing stand-in reports.
package com.ralvivel.stockwatcher;

public class Consts {
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED
	}
}
