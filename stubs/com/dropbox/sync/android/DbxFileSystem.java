/*
 * Part of the Dropbox Sync API stand-in (see DbxAccountManager): the linked account's files, kept
 * as real files in a local folder of the app.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each DbxPath maps to a real file under the linked account's local folder, so create, open, list
 * and delete act on that folder at once with no syncing, unlike the Dropbox service.
 */
public class DbxFileSystem {

	private final File root;

	private DbxFileSystem(File root) {
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null) {
			throw new DbxException.Unauthorized("No linked account");
		}
		return new DbxFileSystem(account.folder);
	}

	private File file(DbxPath path) {
		return new File(root, path.toString());
	}

	public boolean isFile(DbxPath path) {
		return file(path).isFile();
	}

	public void delete(DbxPath path) throws DbxException {
		if (!file(path).delete()) {
			throw new DbxException("Can't delete " + path);
		}
	}

	public DbxFile create(DbxPath path) throws DbxException, IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		if (!file.createNewFile()) {
			throw new DbxException(path + " already exists");
		}
		return new DbxFile(file);
	}

	public DbxFile open(DbxPath path) throws DbxException {
		if (!isFile(path)) {
			throw new DbxException(path + " does not exist");
		}
		return new DbxFile(file(path));
	}

	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		String[] names = file(path).list();
		if (names == null) {
			throw new DbxException(path + " is not a folder");
		}
		Arrays.sort(names);
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		for (String name : names) {
			infos.add(new DbxFileInfo(new DbxPath(path + "/" + name)));
		}
		return infos;
	}
}
