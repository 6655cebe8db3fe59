package com.daldavel.module.inapp;

/**
 * STAND-IN for the events of the in-app billing hub (see InApp), which is not part of this build.
 */
public interface InAppCallback {

	/** One product of the store's item list (GET_ITEM_LIST). */
	class ItemList {
		public String productID;
		public String formattedString;
		public String localizedDescription;
		public String localizedTitle;
		public String currencyCode;
		public long amountMicros;
	}

	/** Why a purchase failed (BUY_FAILED). */
	class ErrorStateValue {
		public String errorMsg;
		public String errorCode;
		public String errorValue;

		public ErrorStateValue(String errorMsg, String errorCode, String errorValue) {
			this.errorMsg = errorMsg;
			this.errorCode = errorCode;
			this.errorValue = errorValue;
		}
	}

	void GET_ITEM_LIST(String pid, int result, String productTitle, String productPrice, Object obj);
	void BUY_SUCCESS(String pid, int result, String hubuid1, String hubtransactionid, Object obj);
	void BUY_FAILED(String pid, int result, String string_result, String hubtransactionid, Object obj);
	void BUY_CANCELED(String pid, int result, String string_result, String hubtransactionid, Object obj);
	void RESTORE_SUCCESS(String pid, int result, String hubuid1, String hubtransactionid, Object obj);
	void PURCHASE_UPDATED(String pid, int result, String string_result, String hubtransactionid, Object obj);
}
