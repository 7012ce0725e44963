package cn.ixdevik.android.client.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import cn.ixdevik.android.client.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * This class answers for:
 *<li> ACRA  
 *<li> Application data storage  
 */
@ReportsCrashes(formUri = "http://crashreport.example:20080/report", formKey = "",
logcatArguments = { "-t", "150", "-v", "brief" }, // gets up to 150 lines
mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class BoxApplication extends Application {

	private static final String TAG = "BoxApplication";
	public static final String TAG_MEDIUM = "Medium";
	public static final String TAG_LARGE = "Large";

	private static BoxApplication sApplication;

	// Kept in a static field so the static path helpers can reach getFilesDir. They must not run
	// before the application object exists.
	public BoxApplication() {
		sApplication = this;
	}

	@Override
	public void onCreate() {
		// Crash reporting and the JSON sender are set up before anything else, so failures during
		// the storage setup below are reported.
		ACRA.init(this);
		JsonReportSender jsonReportSender = new JsonReportSender();
		ErrorReporter.getInstance().setReportSender(jsonReportSender);
		super.onCreate();
		// The version check runs before initStoragePath, so a wiped directory is recreated right
		// after.
		checkSDCardData();
		initStoragePath();
	}

	/** 
	 * Check whether ixdevik SDCard data is old version, if so, delete old data. 
	 */
	private void checkSDCardData() {
		String version_file_name = "version";
		int ver_code = 0;
		String cur_version = readFromFile(version_file_name);
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo pkginfo = packageManager.getPackageInfo(getPackageName(), 0);
			ver_code = pkginfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing version file or a stored code below the installed versionCode wipes the
		// external Ixdevik directory. If getPackageInfo fails, ver_code stays 0 and only a missing
		// file triggers the wipe.
		if (cur_version == null || Integer.parseInt(cur_version) < ver_code) { // SDCard Data
																				// is old version
			File file = new File(getIxdevikPath());

			UIUtils.cleanDirectory(file);

			// The version file sits under getIndexPath in private storage, so it outlives the
			// external wipe.
			writeToFile(version_file_name, String.valueOf(ver_code));
		}
	}

	public static void saveClientId(byte[] clientId) {
		String client_file_name = "client";
		String str = ByteArrayUtils.byteToString(clientId);

		writeToFile(client_file_name, str);
	}

	public static byte[] restoreClientId() {
		String client_file_name = "client";

		String str = readFromFile(client_file_name);

		// readFromFile returns null when the file is missing or unreadable.
		return ByteArrayUtils.stringToByte(str);
	}

	/**
	 * Write a line of a string to the file.
	 *
	 * @param fileName the file name
	 * @param line the line of string
	 */
	private static void writeToFile(String fileName, String line) {
		// The file is overwritten and its parent directories are created on demand. IO errors are
		// only logged.
		File file = new File(getIndexPath(), fileName);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			try {
				writer.write(line);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	/**
	 * Read a line of string from the file.
	 *
	 * @param fileName the file name
	 * @return The line of string
	 */
	private static String readFromFile(String fileName) {
		File file = new File(getIndexPath(), fileName);
		BufferedReader reader;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			// Only the first line is returned.
			line = reader.readLine();
			reader.close();
		} catch (FileNotFoundException e) {
			Log.w(TAG, e.getMessage());
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}

		return line;
	}

    /** 
     * Get the IxdeVik SDCard directory.
     * 
     * @return The IxdeVik SDCard directory
     */
    private static String getIxdevikPath() {
        File root = Environment.getExternalStorageDirectory();
        String sdCardPath = root.getAbsolutePath();

        return sdCardPath + "/" + "Ixdevik";
    }

    /*
     * Init, create the necessary directories.
     * 
     */
	private static void initStoragePath() {
		File file = new File(getIxdevikPath());
		if (!file.exists()) {
			file.mkdirs();
		}

		file = getIndexPath();
		if (!file.exists()) {
			file.mkdirs();
		}

		file = getBlobPath();
		if (!file.exists()) {
			file.mkdirs();
		}

		file = getPreviewPath(TAG_MEDIUM);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = getPreviewPath(TAG_LARGE);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static File getIndexPath() {
		// the index (database, client id) is kept in the app's private storage
		return new File(sApplication.getFilesDir(), "Index");
	}

	public static File getBlobPath() {
		String blobDir = getIxdevikPath() + "/" + "Blob";

		return new File(blobDir);
	}

	public static File getPreviewPath() {
		String previewDir = getIxdevikPath() + "/" + "Preview";

		return new File(previewDir);
	}

	public static File getPreviewPath(String type) {
		String previewDir = getIxdevikPath() + "/" + "Preview" + "/" + type;

		return new File(previewDir);
	}

}
