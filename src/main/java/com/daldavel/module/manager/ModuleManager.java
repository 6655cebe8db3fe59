/*
 * Holds one process-wide ModuleManager whose server state is LIVE_SERVER until setServerState
 * changes it. getDatas returns the ModuleData instance for a context.
 */
package com.daldavel.module.manager;

import android.content.Context;

/**
 * Process-wide choice of the servers every module talks to; set by C2SModuleSocial.Initialize.
 */
public class ModuleManager {
	public enum SERVER_STATE { LIVE_SERVER, STAGING_SERVER, SANDBOX_SERVER }

	private static final ModuleManager instance = new ModuleManager();
	private SERVER_STATE serverState = SERVER_STATE.LIVE_SERVER;

	public static ModuleManager getInstance() {
		return instance;
	}

	public SERVER_STATE getServerState() {
		return serverState;
	}

	public void setServerState(SERVER_STATE serverState) {
		this.serverState = serverState;
	}

	public static ModuleData getDatas(Context context) {
		return ModuleData.getInstance(context);
	}
}
