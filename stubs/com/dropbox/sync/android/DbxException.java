/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): a failed file or account call.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {

	public DbxException(String message) {
		super(message);
	}

	/** The account is not linked. */
	public static class Unauthorized extends DbxException {

		public Unauthorized(String message) {
			super(message);
		}
	}
}
