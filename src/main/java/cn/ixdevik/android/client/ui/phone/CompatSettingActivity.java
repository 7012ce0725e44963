/*
 * Builds a settings screen from three preference XML resources and refreshes the account, storage
 * and version summaries on every resume. It also handles two confirmed actions, unlinking the
 * device and clearing the cache. The cache-size list is rebuilt from the external storage
 * capacity, and the chosen value is saved as a long under "max_cache_size", which
 * updateStorageInfo reads back for the summary. Measuring and clearing the cache run on
 * AsyncTasks. CleanTask ends by calling updateStorageInfo, which starts a fresh CalcStorageTask,
 * so the used-cache summary follows the deletion.
 */
package cn.ixdevik.android.client.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.IndexActivity;
import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.UIUtils;
import cn.ixdevik.android.client.util.UserInfo;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

public class CompatSettingActivity extends SherlockPreferenceActivity {

	private static final String TAG = "CompatSettingActivity";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; the two values must stay
	 * distinct or both clicks would open the same dialog.
	 */
	private static final int DIALOG_UNLINK_ID = 1;
	private static final int DIALOG_CLEAR_ID = 2;

	/**
	 * Keys looked up with findPreference in onCreate; each must match a key in one of the three
	 * XML resources loaded there.
	 */
	public static final String KEY_PREF_USERNAME = "pref_username";
	public static final String KEY_PREF_SERVICE = "pref_service";
	public static final String KEY_PREF_SPACE = "pref_space";
	public static final String KEY_PREF_PREVIEW_MODE = "pref_preview_mode";
	public static final String KEY_PREF_CACHE = "pref_cache";
	public static final String KEY_PREF_CACHE_CLEAR = "pref_cache_clear";
	public static final String KEY_PREF_CACHE_SIZE = "pref_cache_size";
	public static final String KEY_PREF_UNLINK = "pref_unlink";
	public static final String KEY_PREF_VERSION = "pref_version";

	private Preference mPrefUsername;
	private Preference mPrefService;
	private Preference mPrefSpaceUsed;
	private Preference mPrefCache;
	private Preference mPrefClearCache;
	private ListPreference mPrefCacheSize;
	private Preference mPrefUnlinkDevice;
	private Preference mPrefVersion;
	private ListPreference mPrefPreviewMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Each call appends to the same hierarchy, so the account, advanced and about sections
		// appear in this order.
		addPreferencesFromResource(R.xml.preference_account);
		addPreferencesFromResource(R.xml.preference_advanced);
		addPreferencesFromResource(R.xml.preference_about);

		// These lookups only work after the XML has been added above, since the hierarchy is empty
		// before that.
		mPrefUsername = findPreference(KEY_PREF_USERNAME);
		mPrefService = findPreference(KEY_PREF_SERVICE);

		mPrefSpaceUsed = findPreference(KEY_PREF_SPACE);
		mPrefUnlinkDevice = findPreference(KEY_PREF_UNLINK);

		mPrefCache = findPreference(KEY_PREF_CACHE);
		mPrefClearCache = findPreference(KEY_PREF_CACHE_CLEAR);
		// The casts require the cache-size and preview-mode keys to be declared as list
		// preferences in the XML.
		mPrefCacheSize = (ListPreference) findPreference(KEY_PREF_CACHE_SIZE);
		mPrefPreviewMode = (ListPreference) findPreference(KEY_PREF_PREVIEW_MODE);
		mPrefVersion = findPreference(KEY_PREF_VERSION);

		mPrefUnlinkDevice
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						showDialog(DIALOG_UNLINK_ID);
						return true;
					}
				});
		mPrefClearCache
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDialog(DIALOG_CLEAR_ID);
						// Returning false, unlike the unlink handler, lets the framework's default
						// click handling run as well.
						return false;
					}
				});
		mPrefCacheSize
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue is the selected entry value string, such as the sizes built in
						// updateStorageInfo or "0" for unlimited.
						long cache = Long.valueOf(newValue.toString());
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(CompatSettingActivity.this);
						// The choice is also stored as a long under a separate key, which
						// updateStorageInfo reads with getLong.
						pref.edit().putLong("max_cache_size", cache)
								.commit();
						// The summary is refreshed here because onResume does not run while the
						// screen stays open.
						updateStorageInfo();
						// Returning true accepts the change so the list keeps the new selection.
						return true;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Summaries are rebuilt on each resume so they pick up changes made while the screen was
		// paused.
		updateAccountInfo();
		updateStorageInfo();
		updateVersionInfo();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs created through showDialog are kept by the activity, so this normally
		// runs once per id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_UNLINK_ID:
			// One listener serves both buttons and tells them apart by the button constant.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						unlinkDevice();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};
			builder.setTitle(R.string.preference_are_you_sure);
			builder.setMessage(R.string.preference_are_you_sure_unlink);
			builder.setPositiveButton(R.string.alert_dialog_confirm, listener);
			builder.setNegativeButton(R.string.alert_dialog_cancel, listener);
			break;
		case DIALOG_CLEAR_ID:
			builder.setTitle(R.string.preference_are_you_sure);
			builder.setMessage(R.string.preference_are_you_sure_clean);
			builder.setPositiveButton(R.string.alert_dialog_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deleting happens on a background thread; the storage summaries
							// refresh when the task finishes.
							new CleanTask().execute();
						}
					});
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		}
		// An unknown id still yields a dialog, just without a title or buttons.
		return builder.create();
	}

	/**
	 * Runs in order: drop provider rows, delete the index file, clear all default preferences,
	 * broadcast the exit request, then return to IndexActivity.
	 */
	private void unlinkDevice() {

		// With no selection or arguments, the provider is asked to delete every row under this
		// URI.
		getContentResolver().delete(BoxContract.CONTENT_URI, null, null);

		// clear data of application
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		File path = BoxApplication.getIndexPath();
		new File(path, "client").delete();
		// Clearing also removes "max_cache_size", so the cache limit falls back to unlimited.
		sp.edit().clear().commit();

		// exit service
		Intent intent = new Intent("SyncService.ExitReceiver");
		// Only receivers whose filter matches both this action and this MIME type get the
		// broadcast.
		intent.setType("exit/goodbye");
		sendBroadcast(intent);

		Intent index = new Intent(this, IndexActivity.class);
		// CLEAR_TOP finishes any activities above an existing IndexActivity in the task, this
		// screen included.
		index.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(index);
	}

	private void updateAccountInfo() {

		UserInfo info = UserInfo.getUserInfo();
		String host = info.getDomain();
		String username = info.getName();
		mPrefUsername.setSummary(username);
		mPrefService.setSummary(host);
	}

	/**
	 * Fills the storage summaries from the external card when it is mounted, rebuilds the
	 * cache-size choices from its capacity, and always ends by showing the saved cache limit.
	 */
	private void updateStorageInfo() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Storage
		String sdCardStatus = Environment.getExternalStorageState();
		if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(sdCardDir.getPath());
			// allBlocks is a long, so the product below is computed in long. For 4096-byte blocks,
			// 1,000,000 total and 250,000 available, the capacity is 4,096,000,000 and used is
			// 750,000*100/1,000,000 = 75%.
			long blockSize = stat.getBlockSize();
			long allBlocks = stat.getBlockCount();
			long availBlocks = stat.getAvailableBlocks();
			String[] totalSize = UIUtils.formatSizeKilo(allBlocks * blockSize, 0);
			long usedPercent = (allBlocks - availBlocks) * 100 / allBlocks;
			
			mPrefSpaceUsed.setSummary(usedPercent + "% of " + totalSize[0]
					+ totalSize[1]);

			// The cache directory sizes are summed off the UI thread, and the cache summary is set
			// when the task completes.
			new CalcStorageTask().execute();

			long unit = 0;
			// There are seven choices; the last is overwritten below with the unlimited entry, so
			// 1000 is never offered.
			int items[] = { 5, 10, 50, 100, 250, 500, 1000 };
			String entries[] = new String[items.length];
			String entryValues[] = new String[items.length];

			// smallest power of two (from 2^24) above the card capacity
			long allocated = allBlocks * blockSize;
			// Tries 2^24 through 2^47 and stops at the first power above capacity; if capacity
			// reaches 2^47, unit stays 2^47. For 4,096,000,000, unit is 2^32 = 4,294,967,296.
			for (int i = 24; i < 48; i++) {
				unit = (long) Math.pow(2, i);
				if (unit > allocated)
					break;
			}
			
			for (int i = 0; i < items.length; i++) {
				// With unit 2^32, item 5 gives 5*4,294,967,296/1024 = 20,971,520 and item 500
				// gives 2,097,152,000.
				long size = items[i] * unit / 1024;
				String[] fmtSize = UIUtils.formatSize(size, 0);
				entries[i] = fmtSize[0] + fmtSize[1];
				entryValues[i] = Long.toString(size);
			}
			entries[items.length - 1] = getString(R.string.preference_cache_unlimited);
			// Value 0 stands for unlimited, which is the same 0 the summary code below tests.
			entryValues[items.length - 1] = Long.toString(0);

			mPrefCacheSize.setEnabled(true);
			mPrefCacheSize.setEntries(entries);
			mPrefCacheSize.setEntryValues(entryValues);

		} else {
			mPrefCacheSize.setEnabled(false);
			mPrefCache.setSummary("SDCard is not plugin");
			mPrefSpaceUsed.setSummary("SDCard is not plugin");
			mPrefCacheSize.setSummary("SDCard is not plugin");
		}

		// A missing key reads as 0, so a fresh install shows the unlimited text.
		long cacheSize = pref.getLong("max_cache_size", 0);
		if (cacheSize == 0) {
			mPrefCacheSize.setSummary(getString(R.string.preference_cache_alloc) + " " + getString(R.string.preference_cache_unlimited));
		} else {
			String[] fmtSize = UIUtils.formatSize(cacheSize, 0);
			mPrefCacheSize.setSummary(getString(R.string.preference_cache_alloc) + " " + fmtSize[0] + fmtSize[1]);
		}
	}

	private void updateVersionInfo() {
		// These defaults are shown if the package lookup throws.
		int version = 0;
		String name = "master";
		String pkg = getPackageName();
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(pkg, 0);
			version = info.versionCode;
			name = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPrefVersion.setSummary(name + " (release " + version + ")");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up in the action bar simply finishes this screen instead of navigating to a parent.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Sums the blob directory and the Large and Medium preview directories; onPostExecute runs on
	 * the UI thread, so it may set the summary.
	 */
	private class CalcStorageTask extends AsyncTask<String, Void, Long> {

		@Override
		protected Long doInBackground(String... params) {
			long used = 0;
			used += UIUtils.calcDirectorySize(BoxApplication.getBlobPath());
			used += UIUtils.calcDirectorySize(BoxApplication.getPreviewPath("Large"));
			used += UIUtils.calcDirectorySize(BoxApplication.getPreviewPath("Medium"));
			return used;
		}

		@Override
		protected void onPostExecute(Long size) {
			Log.d(TAG, "Cache used: " + size);
			String[] cacheSize = UIUtils.formatSize(size, 1);
			mPrefCache.setSummary(getString(R.string.preference_cache_used) + " " + cacheSize[0] + " " + cacheSize[1]);
		}
	}
	
	
	/**
	 * Empties the same three directories that CalcStorageTask measures, then refreshes the storage
	 * summaries, which starts a new measurement.
	 */
	private class CleanTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... v) {

			UIUtils.cleanDirectory(BoxApplication.getBlobPath());
			UIUtils.cleanDirectory(BoxApplication.getPreviewPath("Large"));
			UIUtils.cleanDirectory(BoxApplication.getPreviewPath("Medium"));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			updateStorageInfo();
		}
	}
}
