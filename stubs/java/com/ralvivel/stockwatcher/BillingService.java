// Stand-in for the in-app billing (v2 style) service: a store with no purchases. Billing is
// supported, every purchase request is answered as cancelled by the user, and a restore completes
// with nothing to restore. Answers go through ResponseHandler to the registered observer.
package com.ralvivel.stockwatcher;

import android.content.Context;

public class BillingService {

	public static class RequestPurchase {
		public final String itemId;
		public final String developerPayload;

		RequestPurchase(String itemId, String developerPayload) {
			this.itemId = itemId;
			this.developerPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
		RestoreTransactions() {
		}
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(itemId, developerPayload),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}
}
