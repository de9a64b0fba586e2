/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): what a folder listing says of a
 * file.
 */
package com.dropbox.sync.android;

public class DbxFileInfo {

	public final DbxPath path;

	DbxFileInfo(DbxPath path) {
		this.path = path;
	}
}
