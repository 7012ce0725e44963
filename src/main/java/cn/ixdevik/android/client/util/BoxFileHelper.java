/*
 * Maps a content hash to local places: a folder per hash under the blob root, named by the hash in
 * lower-case hex, and a preview file for each hash and size level. tryOpenIntent looks in that
 * folder and hands the first usable file to another app for viewing.
 */
package cn.ixdevik.android.client.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Local places of blobs and previews, addressed by hash.
 */
public class BoxFileHelper {
	private static final String TAG = "BoxFileHelper";

	/**
	 * Returns the same path as openHashPath, but creates the folder and its parents first if they
	 * are missing.
	 */
	public static File createHashPath(byte[] hash) {
		File path = openHashPath(hash);
		if (!path.exists()) {
			path.mkdirs();
		}
		return path;
	}

	public static File openHashPath(byte[] hash) {
		return new File(BoxApplication.getBlobPath(), ByteArrayUtils.byteToString(hash));
	}

	public static File getPreviewFile(byte[] hash, int level) {
		// Only the medium level goes to the medium folder; every other level goes to the large
		// one.
		String type = (level == ImageCache.LEVEL_MEDIUM) ? BoxApplication.TAG_MEDIUM
				: BoxApplication.TAG_LARGE;
		// The file name is the hex hash, then an underscore, then the level number.
		return new File(BoxApplication.getPreviewPath(type),
				ByteArrayUtils.byteToString(hash) + "_" + level);
	}

	/**
	 * Opens the file kept in the hash's folder: the downloaded file, or the
	 * local file an upload's softlink points to.
	 */
	public static void tryOpenIntent(Activity activity, byte[] hash) {
		// listFiles returns null when the folder is missing or is not a directory, and then
		// nothing is opened.
		File[] files = openHashPath(hash).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".tempfile")) {
				continue;
			}
			// A softlink file holds, on its first line, the path of the file to open instead.
			if (name.endsWith(".softlink")) {
				try {
					BufferedReader input = new BufferedReader(new FileReader(file));
					file = new File(input.readLine());
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), UIUtils.getMimeType(file.getName()));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no activity to open " + file.getName());
			}
			// Returns after the first candidate, whether or not it could be opened, so at most one
			// viewer is started.
			return;
		}
	}
}
