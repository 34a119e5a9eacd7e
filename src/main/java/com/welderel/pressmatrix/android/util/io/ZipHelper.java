package com.welderel.pressmatrix.android.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacking of edition archives
 */
public final class ZipHelper {

	private ZipHelper() {
	}

	/**
	 * Writes one entry of the archive below the target folder, bytes as they are (scrambled files stay
	 * scrambled). Folders on the way are made.
	 */
	public static void uncompressEntry(ZipFile zipFile, ZipEntry entry, String targetFolder) throws IOException {
		File target = new File(targetFolder, entry.getName());
		if (entry.isDirectory()) {
			FileHelper.createDirectory(target);
			return;
		}
		FileHelper.createDirectory(target.getParentFile());
		FileHelper.copyAndClose(zipFile.getInputStream(entry), new FileOutputStream(target), false);
	}
}
