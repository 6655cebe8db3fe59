package com.singular.sdk;

/**
 * STAND-IN for the Singular SDK's settings (see Singular).
 */
public class SingularConfig {
	final String apiKey;
	int logLevel = -1;

	public SingularConfig(String apiKey, String secret) {
		this.apiKey = apiKey;
	}

	/**
	 * Unlike the Singular SDK, this stub does not turn logging on here; it only returns the same
	 * config.
	 */
	public SingularConfig withLoggingEnabled() {
		return this;
	}

	public SingularConfig withLogLevel(int level) {
		logLevel = level;
		return this;
	}
}
