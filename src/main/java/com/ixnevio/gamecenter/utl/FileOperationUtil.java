/*
 * File helpers for the voice cache: deleteDirectory removes a folder with all its files and
 * subfolders.
 */
package com.ixnevio.gamecenter.utl;

import java.io.File;

public class FileOperationUtil {

	/**
	 * Deletes path and everything below it; a path that isn't there is left as it is.
	 */
	public static void deleteDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file.getPath());
			}
		}
		dir.delete();
	}

}
