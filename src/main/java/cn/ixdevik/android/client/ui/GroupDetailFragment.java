/*
 * Reuses the file detail pager and menu, but always loads the group list, ignoring the parent and
 * group arguments.
 */
package cn.ixdevik.android.client.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import cn.ixdevik.android.client.util.BoxLoaderHelper;

public class GroupDetailFragment extends FileDetailFragment {

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return BoxLoaderHelper.getGroupLoader(getActivity());
	}

}
