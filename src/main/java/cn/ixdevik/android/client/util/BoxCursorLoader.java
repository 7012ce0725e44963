package cn.ixdevik.android.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * Loads up to two queries asynchronously and merges their results into a
 * single {@link MergeCursor}. Each query is set up with
 * {@link #addQuery(int, Uri, String[], String, String[], String)} or the
 * per-index setters.
 */
public class BoxCursorLoader extends AsyncTaskLoader<Cursor> {

	/** using DIRECTORY as index */
	public static final int TAG_DIRECTORY = 0;
	/** using FILE as index */
	public static final int TAG_FILE = 1;
	/**
	 * There are two fixed slots, TAG_DIRECTORY and TAG_FILE. Any index outside 0..1 throws
	 * ArrayIndexOutOfBoundsException in the setters.
	 */
	final int MAX_CURSOR = 2;

	Uri mUri[] = new Uri[MAX_CURSOR];
	String mProjection[][] = new String[MAX_CURSOR][];
	String mSelection[] = new String[MAX_CURSOR];
	String mSelectionArgs[][] = new String[MAX_CURSOR][];
	String mSortOrder[] = new String[MAX_CURSOR];

	Cursor mCursor;

	final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	/**
	 * Creates an empty loader. You must follow this with calls to
	 * {@link #addQuery(int, Uri, String[], String, String[], String)} or
	 * {@link #setUri(int, Uri)}, {@link #setSelection(int, String)}, etc
	 * to specify the queries to perform.
	 */
	public BoxCursorLoader(Context context) {
		super(context);
	}

	/**
	 * This function is called on a background thread and should generate a
	 * new set of data to be delivered back to the client.
	 */
	@Override
	public Cursor loadInBackground() {
		Cursor subCursor[] = new Cursor[MAX_CURSOR];

		ContentResolver resolver = getContext().getContentResolver();

		for (int i = 0; i < MAX_CURSOR; i++) {
			// An empty slot contributes null, which MergeCursor skips, so with no queries the
			// result has zero rows.
			if (mUri[i] == null) {
				subCursor[i] = null;
			} else {
				subCursor[i] = resolver
						.query(mUri[i], mProjection[i], mSelection[i],
								mSelectionArgs[i], mSortOrder[i]);
				if (subCursor[i] != null) {
					// Ensure the cursor window is filled
					subCursor[i].getCount();
				}
			}
		}
		// Rows follow slot order, so directory rows come before file rows.
		MergeCursor cursor = new MergeCursor(subCursor);
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			// When the content changes, this observer forces a reload.
			registerContentObserver(cursor, mObserver);
		}
		return cursor;
	}

	/**
	 * Registers an observer to get notifications from the content provider
	 * when the cursor needs to be refreshed.
	 */
	void registerContentObserver(Cursor cursor, ContentObserver observer) {
		cursor.registerContentObserver(mObserver);
	}

	/**
	 * Delivers the loaded cursor to the client if the loader is started,
	 * closing the previously delivered cursor. If the loader has been reset,
	 * the cursor is closed instead.
	 * <p/>
	 * Must be called from the UI thread
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// An async query came in while the loader is stopped
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		// The old cursor is closed only after the new one is delivered, so the client never holds
		// a closed cursor. Re-delivering the same cursor, as onStartLoading does, keeps it open.
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	/**
	 * Modify loader content
	 *
	 * @param index the LoadIndex of the query
	 * @param uri the URI, using the content:// scheme, for the content to
	 *            retrieve.
	 * @param projection A list of which columns to return.
	 * @param selection A filter declaring which rows to return, formatted as an
	 *            SQL WHERE clause
	 * @param selectionArgs You may include ?s in selection, which will be
	 *            replaced by the values from {@code selectionArgs},
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY
	 *            clause
	 */
	public void addQuery(int index, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Changes apply only to the next load.
		mUri[index] = uri;
		mProjection[index] = projection;
		mSelection[index] = selection;
		mSelectionArgs[index] = selectionArgs;
		mSortOrder[index] = sortOrder;
	}

	public void removeQuery(int index) {
		mUri[index] = null;
		mProjection[index] = null;
		mSelection[index] = null;
		mSelectionArgs[index] = null;
		mSortOrder[index] = null;
	}

	public void removeAllQuery() {
		for (int i = 0; i < MAX_CURSOR; i++) {
			removeQuery(i);
		}
	}

	/**
	 * Starts the CursorLoader loading data in the background until its result
	 * is available.
	 */
	@SuppressWarnings("javadoc")
	@Override
	protected void onStartLoading() {
		// A cached result is delivered at once. A reload happens only if the content changed while
		// stopped or nothing was loaded yet.
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	/**
	 * Must be called from the UI thread
	 *
	 * @see android.support.v4.content.Loader#onStopLoading()
	 */
	@SuppressWarnings("javadoc")
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * @see android.support.v4.content.Loader#onCanceled(java.lang.Object)
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void onCanceled(Cursor cursor) {
		// A canceled result is never delivered, so its cursor is closed here.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * @see android.support.v4.content.Loader#onReset()
	 */
	@SuppressWarnings("javadoc")
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// The pending load is cancelled first, so no late result replaces the cursor being closed.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}

	/** @see #setUri */
	public Uri getUri(int index) {
		return mUri[index];
	}

	/** @see #getUri */
	public void setUri(int index, Uri uri) {
		mUri[index] = uri;
	}

	/** @see #setProjection */
	public String[] getProjection(int index) {
		return mProjection[index];
	}

	/** @see #getProjection */
	public void setProjection(int index, String[] projection) {
		mProjection[index] = projection;
	}

	/** @see #setSelection */
	public String getSelection(int index) {
		return mSelection[index];
	}

	/** @see #getSelection */
	public void setSelection(int index, String selection) {
		mSelection[index] = selection;
	}

	/** @see #setSelectionArgs */
	public String[] getSelectionArgs(int index) {
		return mSelectionArgs[index];
	}

	/** @see #getSelectionArgs */
	public void setSelectionArgs(int index, String[] selectionArgs) {
		mSelectionArgs[index] = selectionArgs;
	}

	/** @see #setSortOrder */
	public String getSortOrder(int index) {
		return mSortOrder[index];
	}

	/** @see #getSortOrder */
	public void setSortOrder(int index, String sortOrder) {
		mSortOrder[index] = sortOrder;
	}

}
