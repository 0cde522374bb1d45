/*
 * Enums that the purchasing classes share for a purchase's outcome and the store's numeric
 * response codes.
 */
package com.welronix.system.purchasing;

/**
 * Purchase states and store response codes shared by the purchasing classes.
 */
public class Consts {
	/**
	 * What became of a purchase.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/**
	 * Billing response codes; the ordinal is the store's numeric code (0 to 8).
	 */
	public enum ResponseCode {
		/**
		 * The order maps store codes to constants (for example, 7 is RESULT_ITEM_ALREADY_OWNED),
		 * so constants must not be reordered or inserted.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_UNKNOWN, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_ITEM_ALREADY_OWNED, RESULT_ITEM_NOT_OWNED;

		/**
		 * The code for a numeric response; a number outside 0 to 8 gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int code) {
			ResponseCode[] values = values();
			// Negative codes and codes of 9 or more fall back to RESULT_ERROR instead of throwing.
			return (code >= 0 && code < values.length) ? values[code] : RESULT_ERROR;
		}
	}
}
