package com.pelmetro.inappbilling;

/**
 * The states and answers of in-app billing that ResponseHandler passes on.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_BILLING_UNAVAILABLE
	}
}
