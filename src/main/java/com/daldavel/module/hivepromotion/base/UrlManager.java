package com.daldavel.module.hivepromotion.base;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.useracquisition.UserAcquisitionNetwork;

/**
 * The promotion server of the zone that Configuration holds: the user-acquisition library's
 * promotion host for the matching server state, with no trailing slash.
 */
public class UrlManager {
	public enum UrlKeys { NEW_PROMOTION }

	private static final UrlManager instance = new UrlManager();

	public static UrlManager getInstance() {
		return instance;
	}

	public String getUrl(UrlKeys key) {
		// Every call resets UserAcquisitionNetwork's server state to match the zone before the
		// host is read.
		switch (Configuration.getZone()) {
			case TEST: UserAcquisitionNetwork.setServerState(ModuleManager.SERVER_STATE.STAGING_SERVER); break;
			case SANDBOX: UserAcquisitionNetwork.setServerState(ModuleManager.SERVER_STATE.SANDBOX_SERVER); break;
			// Any zone other than TEST or SANDBOX is live.
			default: UserAcquisitionNetwork.setServerState(ModuleManager.SERVER_STATE.LIVE_SERVER); break;
		}
		return UserAcquisitionNetwork.GATEWAY_PROMOTION_SERVER;
	}
}
