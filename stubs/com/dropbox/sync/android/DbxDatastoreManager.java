/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): the datastore manager, which the
 * app only obtains. Datastores are not rebuilt.
 */
package com.dropbox.sync.android;

public class DbxDatastoreManager {

	public static DbxDatastoreManager forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null) {
			throw new DbxException.Unauthorized("No linked account");
		}
		return new DbxDatastoreManager();
	}

	public static DbxDatastoreManager localManager(DbxAccountManager accountManager) {
		return new DbxDatastoreManager();
	}
}
