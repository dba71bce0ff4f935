package com.pelmetro.inappbilling;

import android.content.Context;

/**
 * Stand-in for the app store's in-app billing service, which these machines lack. Billing is
 * never available here: every purchase request is answered as unpaid.
 */
public class BillingService {
	private final Context mContext;

	public BillingService(Context context) {
		mContext = context;
	}

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	/**
	 * Answers RESULT_BILLING_UNAVAILABLE to the registered observer and returns false: nothing is
	 * bought.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(mContext, new RequestPurchase(productId, developerPayload),
				Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}
}
