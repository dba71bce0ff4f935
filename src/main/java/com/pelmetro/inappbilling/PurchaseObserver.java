/*
 * Abstract callbacks that a billing client subclasses: one each for billing support, opening the
 * buy page, a purchase state change, and the answers to purchase and restore requests.
 * BillingService.requestPurchase only ever reports RESULT_BILLING_UNAVAILABLE.
 */
package com.pelmetro.inappbilling;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives what ResponseHandler hears from billing, once registered there.
 */
public abstract class PurchaseObserver {
	public abstract void onBillingSupported(boolean supported);

	public abstract void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	public abstract void postPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
