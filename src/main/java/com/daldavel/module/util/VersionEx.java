package com.daldavel.module.util;

/**
 * A library version: major.minor.build, then "-status" when there is one and ".revision" when it
 * is not 0.
 */
public class VersionEx {
	private final String version;

	public VersionEx(int major, int minor, int build, String status, int revision) {
		// (1, 2, 3, "beta", 4) gives "1.2.3-beta.4"; (1, 2, 3, null, 0) gives "1.2.3".
		version = major + "." + minor + "." + build + (status == null ? "" : "-" + status) + (revision == 0 ? "" : "." + revision);
	}

	@Override
	public String toString() {
		return version;
	}
}
