package com.elbedex.pknet.gui;

import java.io.File;

/**
 * A file-system root as RestrictedFileSystemView shows it: a directory whose name is its path.
 */
class RestrictedRootFile extends File {

	private static final long serialVersionUID = 1L;

	RestrictedRootFile(File f) {
		super(f.getPath());
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public String getName() {
		return getPath();
	}
}
