/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): an open file of the account, a
 * real file in the app's local folder.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DbxFile {

	private final File file;

	DbxFile(File file) {
		this.file = file;
	}

	public FileOutputStream getWriteStream() throws IOException {
		return new FileOutputStream(file);
	}

	public FileInputStream getReadStream() throws IOException {
		return new FileInputStream(file);
	}

	public void close() {
	}
}
