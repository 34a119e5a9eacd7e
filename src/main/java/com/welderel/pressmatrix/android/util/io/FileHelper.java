package com.welderel.pressmatrix.android.util.io;

import android.graphics.Bitmap;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File access of the app. Every relative path lives under the storage root, the app's files dir.
 */
public final class FileHelper {

	private static final String LOG_TAG = "FileHelper";

	private FileHelper() {
	}

	/**
	 * @return the absolute path of a path relative to the storage root. A folder path ends with "/": one is
	 *         appended unless the last segment names a file (has an extension).
	 */
	public static String getFullPath(String relativePath) {
		String path = PressMatrixApplication.getApplicationInstance().getFilesDir().getAbsolutePath() + "/"
				+ relativePath;
		if (!path.endsWith("/") && path.substring(path.lastIndexOf('/') + 1).indexOf('.') == -1) {
			path += "/";
		}
		return path;
	}

	/**
	 * @return 1 when the path is a file, -1 when it is a folder, 0 when there is nothing
	 */
	public static int exists(String path) {
		File file = new File(path);
		if (file.isFile()) {
			return 1;
		}
		if (file.isDirectory()) {
			return -1;
		}
		return 0;
	}

	/**
	 * @return true when the edition (or its preview) is unpacked: its emag.db is present
	 */
	public static boolean isEmagDownloaded(long emagId, boolean preview) {
		return new File(getFullPath("content/" + (preview ? "preview/" : "") + emagId) + Constants.EMAG_DB_FILE_NAME)
				.isFile();
	}

	/**
	 * @return true when the storage root exists (it is made if needed) and can be written
	 */
	public static boolean ensureSdcardAccess() {
		File root = new File(getFullPath(""));
		return (root.isDirectory() || root.mkdirs()) && root.canWrite();
	}

	public static void createDirectory(String path) {
		createDirectory(new File(path));
	}

	public static void createDirectory(File folder) {
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			Log.w(LOG_TAG, ":: createDirectory :: could not create " + folder);
		}
	}

	/**
	 * Deletes a folder with everything in it, or a plain file.
	 * 
	 * @param deleteSelf false keeps the (then empty) folder itself
	 */
	public static void deleteDirectory(File file, boolean deleteSelf) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDirectory(child, true);
				}
			}
		}
		if (deleteSelf && !file.delete()) {
			Log.w(LOG_TAG, ":: deleteDirectory :: could not delete " + file);
		}
	}

	/**
	 * Deletes a file; a relative path is taken under the storage root.
	 * 
	 * @return true when the file was deleted
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(getFullPath(path));
		}
		return file.delete();
	}

	/**
	 * @return the names of the entries of a folder (empty when it can't be listed)
	 */
	public static String[] getAllFiles(String folder) {
		return getAllFiles(folder, false);
	}

	/**
	 * @return the entries of a folder, as full paths when fullPaths is true, else as names (empty when it
	 *         can't be listed)
	 */
	public static String[] getAllFiles(String folder, boolean fullPaths) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return new String[0];
		}
		String[] result = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = fullPaths ? files[i].getAbsolutePath() : files[i].getName();
		}
		return result;
	}

	/**
	 * Copies the input to the output and closes the output.
	 * 
	 * @param scramble true passes the bytes through the scrambling of EncryptionHelper
	 */
	public static void copy(InputStream in, OutputStream out, boolean scramble) throws IOException {
		try {
			byte[] buffer = new byte[Constants.BYTE_BUFFER_SIZE * 8];
			long position = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (scramble) {
					EncryptionHelper.transform(buffer, 0, read, position);
				}
				position += read;
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the input to the output (see copy) and closes both.
	 */
	public static void copyAndClose(InputStream in, OutputStream out, boolean scramble) throws IOException {
		try {
			copy(in, out, scramble);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap, scaled down to at most maxSize pixels on its longer side, scrambled as JPEG to
	 * folder + name + ".jpg".
	 */
	public static void saveBitmapOnDisk(String name, String folder, Bitmap bitmap, int maxSize) {
		if (bitmap == null) {
			return;
		}
		createDirectory(folder);
		Bitmap scaled = bitmap;
		int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longerSide > maxSize) {
			float factor = (float) maxSize / longerSide;
			scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
					Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, Constants.COMPRESS_VALUE_MAX_QUALITY, bytes);
		try {
			copy(new ByteArrayInputStream(bytes.toByteArray()),
					new FileOutputStream(folder + name + Constants.SUFFIX_FILE_JPG), true);
		} catch (IOException e) {
			Log.e(LOG_TAG, ":: saveBitmapOnDisk :: " + e);
		}
	}

	/**
	 * @return the length of the file, 0 when it is missing
	 */
	public static long getFileLength(String path) {
		return new File(path).length();
	}

	/**
	 * @return the Java serialization of the object, null when it fails
	 */
	public static byte[] serializeObject(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			Log.e(LOG_TAG, ":: serializeObject :: " + e);
			return null;
		}
	}

	/**
	 * @return the object read back from serializeObject's bytes, null when it fails
	 */
	public static Object deserializeData(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException e) {
			Log.e(LOG_TAG, ":: deserializeData :: " + e);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, ":: deserializeData :: " + e);
		}
		return null;
	}

	/**
	 * Deletes the backups EncryptionHelper.toggleEncryptionOnFolderContent leaves in a folder and its
	 * sub-folders.
	 */
	public static void cleanUpEncryptionBackups(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				cleanUpEncryptionBackups(file);
			} else if (file.getName().endsWith(EncryptionHelper.BACKUP_SUFFIX)) {
				file.delete();
			}
		}
	}
}
