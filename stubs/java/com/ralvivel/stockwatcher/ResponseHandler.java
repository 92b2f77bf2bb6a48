// Stand-in for the in-app billing (v2 style) response handler: hands the billing stand-in's
// answers to the registered observer on that observer's Handler. A purchase is only ever reported
// through purchaseResponseForTest, which tests call themselves.
package com.ralvivel.stockwatcher;

import java.lang.ref.WeakReference;

public class ResponseHandler {
	private static WeakReference<PurchaseObserver> sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = new WeakReference<PurchaseObserver>(observer);
	}

	private static synchronized PurchaseObserver observer() {
		return sObserver == null ? null : sObserver.get();
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = observer();
		if (observer == null)
			return;
		observer.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer == null)
			return;
		observer.post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer == null)
			return;
		observer.post(new Runnable() {
			public void run() {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	/**
	 * For tests only: reports a completed purchase of itemId (quantity 1, purchase time now) to the
	 * registered observer, posted on its Handler. Nothing in the app calls this. Returns false when
	 * no observer is registered.
	 */
	public static boolean purchaseResponseForTest(final String itemId, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer == null)
			return false;
		final long purchaseTime = System.currentTimeMillis();
		observer.post(new Runnable() {
			public void run() {
				observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, itemId, 1, purchaseTime, developerPayload);
			}
		});
		return true;
	}
}
