/*
 * Lists the file rows whose status is one of three transfer states by replacing FileListFragment's
 * root loader with a query over the files table using the common file projection.
 */
package cn.ixdevik.android.client.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.BoxLoaderHelper;

/**
 * Lists the files now in transfer.
 */
public class TransitListFragment extends FileListFragment {

    /**
     * No sort order is given, so rows come in whatever order the provider returns them.
     */
    @Override
    protected Loader<Cursor> getRootLoader(int id, Bundle args) {
        // 256: pending, 512: in transit, 4096: paused
        return new CursorLoader(getActivity(), BoxContract.Files.CONTENT_URI,
                BoxLoaderHelper.ListQuery.FILE_PROJECTION,
                "_status IN (256, 512, 4096)", null, null);
    }
}
