package com.ge.dspmicro.security.admin.impl;

import java.io.File;

/**
 * Resolves the keystore paths of the security admin: a relative path is taken from the data root
 * (system property predix.data.dir, else user.dir), as the client identity does.
 */
public final class DataFolder {

	private DataFolder() {
	}

	/**
	 * @param path an absolute path, or one relative to the data root
	 * @return the file
	 */
	public static File resolve(String path) {
		// Example: "certs/ks.jks" with predix.data.dir set to /data gives /data/certs/ks.jks; with
		// the property unset, the path resolves under user.dir.
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		String root = System.getProperty("predix.data.dir");
		return new File(root == null ? System.getProperty("user.dir") : root, path);
	}
}
