// Stand-in for the in-app billing (v2 style) response handler: hands the billing stand-in's
// answers to the registered observer on that observer's Handler. A purchase is only ever reported
// through purchaseResponseForTest, which tests call themselves.
package com.ralvivel.stockwatcher;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public class ResponseHandler {
	private static WeakReference<PurchaseObserver> sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = new WeakReference<PurchaseObserver>(observer);
	}

	/* Posts the answer to the registered observer; false when none is registered. */
	private static boolean answer(final Consumer<PurchaseObserver> callback) {
		final PurchaseObserver observer;
		synchronized (ResponseHandler.class) {
			observer = sObserver == null ? null : sObserver.get();
		}
		if (observer == null)
			return false;
		observer.post(() -> callback.accept(observer));
		return true;
	}

	static void checkBillingSupportedResponse(boolean supported) {
		answer(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		answer(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		answer(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	/**
	 * For tests only: reports a completed purchase of itemId (quantity 1, purchase time now) to the
	 * registered observer, posted on its Handler. Nothing in the app calls this. Returns false when
	 * no observer is registered.
	 */
	public static boolean purchaseResponseForTest(String itemId, String developerPayload) {
		long purchaseTime = System.currentTimeMillis();
		return answer(observer -> observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, itemId, 1,
				purchaseTime, developerPayload));
	}
}
