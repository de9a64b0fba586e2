/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): a path in the account's files,
 * "" being the root.
 */
package com.dropbox.sync.android;

public class DbxPath {

	private final String path;

	public DbxPath(String path) {
		this.path = path;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return path;
	}
}
