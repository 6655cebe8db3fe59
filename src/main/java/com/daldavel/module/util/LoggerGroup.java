package com.daldavel.module.util;

import java.util.HashMap;

/**
 * One logger per tag, so that turning logging on for a library reaches all of its classes.
 */
public class LoggerGroup {
	private static final HashMap<String, Logger> loggers = new HashMap<>();

	/**
	 * Synchronized so two threads asking for a new tag get the same Logger, never two.
	 */
	public static synchronized Logger createLogger(String tag) {
		if (!loggers.containsKey(tag)) {
			loggers.put(tag, new Logger(tag));
		}
		return loggers.get(tag);
	}
}
