/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): a linked account, whose files
 * are a local folder of the app.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {

	final File folder;

	DbxAccount(File folder) {
		this.folder = folder;
	}
}
