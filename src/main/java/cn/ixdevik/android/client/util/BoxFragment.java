/*
 * Base fragment that turns on options menus and keeps its host activity, cast in onAttach both to
 * the file system interface and to BoxActivity. The host must implement both types or the casts
 * fail. getFileSystem and startDialog only work after attach.
 */
package cn.ixdevik.android.client.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragment;

public class BoxFragment extends SherlockFragment {

	private IBoxFileSystem mFileSystem;
	private BoxActivity mBoxActivity;

	@Override
	public void onAttach(Activity compatActivity) {
		super.onAttach(compatActivity);
		mFileSystem = (IBoxFileSystem) compatActivity;
		mBoxActivity = (BoxActivity) compatActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public IBoxFileSystem getFileSystem() {
		return mFileSystem;
	}

	public void startDialog(DialogFragment dialog) {
		mBoxActivity.swapDialog(dialog);
	}
}
