/*
 * Stands in for a market the module cannot serve. Each operation logs a warning and at once calls
 * the given listener, on the calling thread and before returning, with a HIVEIAP_NOT_SUPPORTED
 * result and null or zero payloads. One instance, created on first use, is shared; it keeps no
 * state, so every call behaves the same. A null listener is not checked and leads to a
 * NullPointerException.
 */
package com.daldavel.module.hiveiap;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

class NotSupportMarket extends BaseMarketAPI {
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	private static NotSupportMarket mInstance= null;
	
	/**
	 * The constructor is private, so callers reach the instance only through this method.
	 */
	public static NotSupportMarket getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new NotSupportMarket();
        }
        return mInstance;
    }
	
	private NotSupportMarket() {
	}
		
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		logger.w("[HiveIAP] NotSupportMarket initialize");
		// Market id 0, as in showPayment: no market.
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}

	@Override
	public void shopInfo(final HiveIAPUser user, final String locationCode, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.w("[HiveIAP] NotSupportMarket shopInfo");
		// The shop is reported as null together with 0, next to the failure result.
		listener.onShopInfoListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
	}

	@Override
	public void purchase(final HiveIAPUser user, final String pid, final String additionalInfo, final HiveIAPInterface.OnPurchaseListener listener) {
		logger.w("[HiveIAP] NotSupportMarket purchase");
		// All four purchase payload arguments are null, so a listener must check the result before
		// reading them.
		listener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null);
	}

	@Override
	public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		logger.w("[HiveIAP] NotSupportMarket restore");
		listener.onRestoreListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null);
	}

	@Override
	public void balance(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.w("[HiveIAP] NotSupportMarket balance");
		// The 0 comes with a failure result and carries no account data.
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}
	
	@Override
	public void showPayment(final HiveIAPInterface.OnMarketListener listener) {
		logger.w("[HiveIAP] NotSupportMarket showPayment");
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}
	
	@Override
	public void badge(final HiveIAPUser user, final String locationCode, final HiveIAPInterface.OnBadgeListener listener) {
		logger.w("[HiveIAP] NotSupportMarket badge");
		listener.onBadgeListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}
	
	@Override
	public void showCharge(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.w("[HiveIAP] NotSupportMarket showCharge");
		// showCharge reports through the balance listener, in the same way as balance: 0 and the
		// not-supported result.
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}
}
