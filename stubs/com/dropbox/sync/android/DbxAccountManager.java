/*
 * Stand-in for the Dropbox Sync API (no registry serves it). Sign-in is not rebuilt: startLink
 * links at once to a local folder of the app, which stands in for the account's files, and unlink
 * unlinks. The link lasts while the app runs.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class DbxAccountManager {

	private static DbxAccountManager instance;
	private final Context context;
	private DbxAccount linkedAccount;

	private DbxAccountManager(Context context) {
		this.context = context;
	}

	public static DbxAccountManager getInstance(Context applicationContext, String appKey, String appSecret) {
		// One manager for the running app; a new app starts unlinked.
		if (instance == null || instance.context != applicationContext) {
			instance = new DbxAccountManager(applicationContext);
		}
		return instance;
	}

	public void startLink(Activity activity, int requestCode) {
		File folder = new File(context.getFilesDir(), "Dropbox");
		folder.mkdirs();
		linkedAccount = new DbxAccount(folder);
	}

	public boolean hasLinkedAccount() {
		return linkedAccount != null;
	}

	public DbxAccount getLinkedAccount() {
		return linkedAccount;
	}

	public void unlink() {
		linkedAccount = null;
	}
}
