/*
 * Groups the callback types of the purchase flow; each one hands back a HiveIAPResult first,
 * followed by what the call produced.
 */
package com.daldavel.module.hiveiap;

/**
 * The listeners through which HiveIAP and each market hand back their results.
 */
public interface HiveIAPInterface {

	interface OnMarketListener {
		/**
		 * marketId is a varargs list, and HiveIAPActivity passes a single id, either the chosen
		 * market or the one kept.
		 */
		void onMarketListener(HiveIAPResult result, int... marketId);
	}

	interface OnShopInfoListener {
		void onShopInfoListener(HiveIAPResult result, Shop shop, int balance);
	}

	interface OnPurchaseListener {
		void onPurchaseListener(HiveIAPResult result, MarketProduct marketProduct, Product product, String iapTransactionId, String additionalInfo);
	}

	interface OnRestoreListener {
		void onRestoreListener(HiveIAPResult result, MarketProduct[] marketProductList, Product[] productList, String[] iapTransactionIdList, String[] additionalInfoList);
	}

	interface OnBalanceListener {
		void onBalanceListener(HiveIAPResult result, int balance);
	}

	interface OnBadgeListener {
		void onBadgeListener(HiveIAPResult result, Badge badge);
	}
}
