package com.daldavel.module.util;

import android.util.Log;

/**
 * A tagged logger: verbose, debug and info lines only while logging is on; warnings and errors
 * always.
 */
public class Logger {
	private final String tag;
	/**
	 * Off by default: v, d and i print nothing until setLogged(true); w and e ignore it.
	 */
	private boolean isLogged = false;

	/**
	 * Package-private, so loggers come from LoggerGroup.createLogger, one per tag.
	 */
	Logger(String tag) {
		this.tag = tag;
	}

	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
	}

	public void v(String msg) {
		if (isLogged) Log.v(tag, msg);
	}

	public void d(String msg) {
		if (isLogged) Log.d(tag, msg);
	}

	public void i(String msg) {
		if (isLogged) Log.i(tag, msg);
	}

	public void w(String msg) {
		Log.w(tag, msg);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}
}
