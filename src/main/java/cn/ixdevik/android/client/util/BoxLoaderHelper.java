/*
 * Builds the loaders the lists use to read the box index: a fixed column set for each kind of
 * query, plus a selection, arguments and sort order for each case. Directory levels use a
 * BoxCursorLoader that queries directories and files with the same selection and sort order; every
 * other case is a plain CursorLoader over one table.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cn.ixdevik.android.client.provider.BoxContract;

/**
 * Projections and loaders over the box index.
 */
public class BoxLoaderHelper {

	public interface ListQuery {
		/** directories and files line up to column 6, so both merge in one list */
		String[] DIRECTORY_PROJECTION = {
				BoxContract.Directorys._ID, BoxContract.Directorys.DIRECTORY_NODE,
				BoxContract.Directorys.DIRECTORY_PARENT, BoxContract.Directorys.DIRECTORY_GROUP,
				BoxContract.Directorys.DIRECTORY_NAME, BoxContract.Directorys.DIRECTORY_FINISH,
				BoxContract.Directorys.DIRECTORY_FLAG
		};

		/**
		 * Column positions 0 to 6 must stay in step with DIRECTORY_PROJECTION, so new file columns
		 * can only be added after them.
		 */
		String[] FILE_PROJECTION = {
				BoxContract.Files._ID, BoxContract.Files.FILE_NODE,
				BoxContract.Files.FILE_PARENT, BoxContract.Files.FILE_GROUP,
				BoxContract.Files.FILE_NAME, BoxContract.Files.FILE_FINISH,
				BoxContract.Files.FILE_FLAG, BoxContract.Files.FILE_VERSION,
				BoxContract.Files.FILE_CTIME, BoxContract.Files.FILE_SIZE,
				BoxContract.Files.FILE_HASH, BoxContract.Files.FILE_SHASH,
				BoxContract.Files.FILE_OFFSET, BoxContract.Files.FILE_STATUS,
				BoxContract.Files.FILE_ACTION
		};
	}

	public interface UserQuery {
		String[] PROJECTION = {
				BoxContract.Users._ID, BoxContract.Users.USER_SUID,
				BoxContract.Users.USER_NAME, BoxContract.Users.USER_PASSWD,
				BoxContract.Users.USER_SERIAL, BoxContract.Users.USER_PORT,
				BoxContract.Users.USER_DOMAN, BoxContract.Users.USER_IPADDR,
				BoxContract.Users.USER_TOKEN, BoxContract.Users.USER_CLIENTID
		};
	}

	public interface ImageQuery {
		/**
		 * Here the group column comes before the parent, unlike in FILE_PROJECTION, so the column
		 * indexes differ between the two file projections.
		 */
		String[] PROJECTION = {
				BoxContract.Files._ID, BoxContract.Files.FILE_NODE,
				BoxContract.Files.FILE_GROUP, BoxContract.Files.FILE_PARENT,
				BoxContract.Files.FILE_NAME, BoxContract.Files.FILE_HASH,
				BoxContract.Files.FILE_FLAG
		};
	}

	/** the public folder is directory 1 of group 0 */
	private static final long PUBLIC_NODE = 1L;

	/**
	 * Both queries get the same selection, arguments and sort order, so a level lists its
	 * subdirectories and its files, each sorted by name.
	 */
	public static Loader<Cursor> getLevelLoader(Context context, long parent, long group) {
		final String selection = "_parent = ? AND _group = ? ";
		// Parent and group are passed as selection arguments rather than being joined into the
		// selection text.
		final String[] selectionArgs = {String.valueOf(parent), String.valueOf(group)};
		final String sortOrder = "_name ASC";

		BoxCursorLoader loader = new BoxCursorLoader(context);
		loader.addQuery(BoxCursorLoader.TAG_DIRECTORY, BoxContract.Directorys.CONTENT_URI,
				ListQuery.DIRECTORY_PROJECTION, selection, selectionArgs, sortOrder);
		loader.addQuery(BoxCursorLoader.TAG_FILE, BoxContract.Files.CONTENT_URI,
				ListQuery.FILE_PROJECTION, selection, selectionArgs, sortOrder);
		return loader;
	}

	public static Loader<Cursor> getRootLoader(Context context) {
		// The top level is parent 0 in group 0.
		return getLevelLoader(context, 0L, 0L);
	}

	public static Loader<Cursor> getPublicLoader(Context context) {
		return getLevelLoader(context, PUBLIC_NODE, 0L);
	}

	public static Loader<Cursor> getGroupLoader(Context context) {
		// Matches every directory with the TYPE_GROUPS bit set, whatever its parent.
		final String selection = "(_flag & " + BoxContract.Flags.TYPE_GROUPS + ") != 0 ";

		return new CursorLoader(context, BoxContract.Directorys.CONTENT_URI,
				ListQuery.DIRECTORY_PROJECTION, selection, null, "_name ASC");
	}

	/**
	 * Selects the file rows that match both node and group, in no particular order.
	 */
	public static Loader<Cursor> getFileLoader(Context context, long node, long group) {
		final String selection = "_node = ? AND _group = ? ";
		final String[] selectionArgs = {String.valueOf(node), String.valueOf(group)};

		return new CursorLoader(context, BoxContract.Files.CONTENT_URI,
				ListQuery.FILE_PROJECTION, selection, selectionArgs, null);
	}

	/**
	 * Files whose flag holds all bits of flag, created in [start, end) when
	 * end > 0; sort 1 name, 2 date, 3 size, otherwise date.
	 */
	public static Loader<Cursor> getImageLoader(Context context, int flag, long start, long end,
			int sort, boolean desc) {
		// All bits must be set: flag 6 matches a row whose flag is 7, but not one whose flag is 4.
		String selection = "(_flag & " + flag + ") = " + flag;
		String[] selectionArgs = null;
		// An end of 0 or less means no time range, and then start is ignored.
		if (end > 0) {
			selection += " AND _ctime >= ? AND _ctime < ? ";
			selectionArgs = new String[] {String.valueOf(start), String.valueOf(end)};
		}

		String sortOrder;
		switch (sort) {
		case 1:
			sortOrder = "_name";
			break;
		case 3:
			sortOrder = "_szie";
			break;
		default:
			sortOrder = "_ctime";
			break;
		}
		// For example, sort 1 with desc gives "_name DESC".
		sortOrder += desc ? " DESC" : " ASC";

		return new CursorLoader(context, BoxContract.Files.CONTENT_URI,
				ImageQuery.PROJECTION, selection, selectionArgs, sortOrder);
	}
}
