/*
 * Resolves paths relative to the program against the directory that SysFileUtil.GetInstallationDir
 * reports.
 */
package com.bellaza.atcapture.utilities;

import java.io.File;

/**
 * Locates files shipped with the program under its install directory.
 */
public final class AppDirs {
	private AppDirs() {}

	/** {@code relative} (with '/' separators) under the install directory. */
	public static File file(String relative) {
		// Slashes become the platform separator, so one relative spelling works on every system.
		return new File(SysFileUtil.GetInstallationDir(), relative.replace('/', File.separatorChar));
	}
}
