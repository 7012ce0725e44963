/*
 * Static helpers for the content provider's Files, Directorys and Users tables. Each single-row
 * getter binds its arguments to "?" placeholders and queries with a projection from
 * BoxLoaderHelper. It returns the cursor moved to its row only when exactly one row matches;
 * otherwise it closes the cursor and returns null. A non-null cursor belongs to the caller, who
 * must close it. Column positions follow the projection constants, and UserInfo.restoreUserInfo
 * reads user columns by position. The transit methods rewrite the _status column for one file or
 * for every file, leaving rows whose status the selection excludes unchanged. updateRecordValue
 * writes one column of one file row.
 */
package cn.ixdevik.android.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import cn.ixdevik.android.client.provider.BoxContract;

public class QueryHelper {

    public static Cursor getFileNode(ContentResolver resolver, long node, long group) {

        // A node together with its group identifies one file row.
        final String selection = "_node = ? AND _group = ? ";
        final String [] selectionArgs = {String.valueOf(node), String.valueOf(group)};

        Cursor c = resolver.query(BoxContract.Files.CONTENT_URI, BoxLoaderHelper.ListQuery.FILE_PROJECTION,
                selection, selectionArgs, null);

        // Only an exact count of one counts as found. Two matching rows give a closed cursor and
        // null, just as zero rows do.
        if(c != null && c.getCount() == 1) {
            c.moveToFirst();
        } else {
            if(c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    /**
     * Looks up a file by parent directory, group and name instead of by node. String.valueOf on a
     * null name gives the text "null", which would then be matched literally.
     */
    public static Cursor getFileNode(ContentResolver resolver, long parent, long group, String name) {

        final String selection = "_parent = ? AND _group = ? AND _name = ? ";
        final String [] selectionArgs = {String.valueOf(parent), String.valueOf(group), String.valueOf(name)};

        Cursor c = resolver.query(BoxContract.Files.CONTENT_URI, BoxLoaderHelper.ListQuery.FILE_PROJECTION,
                selection, selectionArgs, null);

        if(c != null && c.getCount() == 1) {
            c.moveToFirst();
        } else {
            if(c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    public static Cursor getDirectoryNode(ContentResolver resolver, long node, long group) {

        final String selection = "_node = ? AND _group = ? ";
        final String [] selectionArgs = {String.valueOf(node), String.valueOf(group)};

        // Same single-row rule as the file lookups, applied to the Directorys table with its own
        // projection.
        Cursor c = resolver.query(BoxContract.Directorys.CONTENT_URI, BoxLoaderHelper.ListQuery.DIRECTORY_PROJECTION,
                selection, selectionArgs, null);

        if(c != null && c.getCount() == 1) {
            c.moveToFirst();
        } else {
            if(c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    /**
     * Users are keyed by name and domain. A null argument becomes the literal text "null", as in
     * the file lookup by name.
     */
    public static Cursor getUser(ContentResolver resolver, String name, String domain) {

        final String selection = "_name = ? AND _domain = ? ";
        final String [] selectionArgs = {String.valueOf(name), String.valueOf(domain)};

        Cursor c = resolver.query(BoxContract.Users.CONTENT_URI, BoxLoaderHelper.UserQuery.PROJECTION,
                selection, selectionArgs, null);

        if(c != null && c.getCount() == 1) {
            c.moveToFirst();
        } else {
            if(c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    public static Cursor getUsers(ContentResolver resolver) {

        Cursor c = resolver.query(BoxContract.Users.CONTENT_URI, BoxLoaderHelper.UserQuery.PROJECTION,null, null, null);

        // Unlike the single-row getters, any non-zero count is accepted. The cursor is returned on
        // its first row, and the caller walks the rest.
        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
        } else {
            if(c != null) {
                c.close();
                c = null;
            }
        }

        return c;
    }

    /**
     * Resets one file's status to no action unless the transfer is already complete. Completed
     * rows keep their status.
     */
    public static void transitCancel(ContentResolver resolver, long node, long group) {

        ContentValues values = new ContentValues();
        values.put("_status", BoxContract.TransitStatus.TYPE_NOACTION);

        String selection = "_node = ? AND _group = ? AND _status <> ? ";
        // Node, group and the complete status fill the three placeholders in order.
        String [] selectionArgs = {String.valueOf(node), String.valueOf(group), String.valueOf(BoxContract.TransitStatus.TYPE_COMPLETE)};

        resolver.update(BoxContract.Files.buildFilesUri(node, group) , values, selection , selectionArgs);
    }

    /**
     * Same reset as above, applied to every file row that is not complete.
     */
    public static void transitCancel(ContentResolver resolver) {

        ContentValues values = new ContentValues();
        values.put("_status", BoxContract.TransitStatus.TYPE_NOACTION);

        String selection = "_status <> ? ";
        String [] selectionArgs = {String.valueOf(BoxContract.TransitStatus.TYPE_COMPLETE)};

        resolver.update(BoxContract.Files.CONTENT_URI , values, selection , selectionArgs);
    }

    /**
     * Only rows that are transferring or pending become paused; rows in any other status are left
     * as they are.
     */
    public static void transitPause(ContentResolver resolver, long node, long group) {

        ContentValues values = new ContentValues();
        values.put("_status", BoxContract.TransitStatus.TYPE_PAUSE);

        String selection = "_node = ? AND _group = ? AND  ( _status = ?  OR _status = ?  ) ";
        String [] selectionArgs = {String.valueOf(node), String.valueOf(group), String.valueOf(BoxContract.TransitStatus.TYPE_TRANSIT),  String.valueOf(BoxContract.TransitStatus.TYPE_PENDDING)};

        resolver.update(BoxContract.Files.buildFilesUri(node, group) , values, selection , selectionArgs);
    }

    public static void transitPause(ContentResolver resolver) {

        ContentValues values = new ContentValues();
        values.put("_status", BoxContract.TransitStatus.TYPE_PAUSE);

        // No node or group filter, so every transferring or pending file is paused.
        String selection = "_status = ?  OR _status = ? ";
        String [] selectionArgs = {String.valueOf(BoxContract.TransitStatus.TYPE_TRANSIT),  String.valueOf(BoxContract.TransitStatus.TYPE_PENDDING)};

        resolver.update(BoxContract.Files.CONTENT_URI, values, selection , selectionArgs);
    }

    /**
     * The int, long and byte array overloads differ only in which ContentValues.put they call. All
     * three write one column on the row for this node and group.
     */
    public static void updateRecordValue(ContentResolver resolver, long node, long group, String columnName, int value) {

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        String selection = "_node = ? AND _group = ? ";
        String [] selectionArgs = {String.valueOf(node), String.valueOf(group)};

        resolver.update(BoxContract.Files.buildFilesUri(node, group) , values, selection , selectionArgs);
    }

    public static void updateRecordValue(ContentResolver resolver, long node, long group, String columnName, long value) {

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        String selection = "_node = ? AND _group = ? ";
        String [] selectionArgs = {String.valueOf(node), String.valueOf(group)};

        resolver.update(BoxContract.Files.buildFilesUri(node, group) , values, selection , selectionArgs);
    }

    public static void updateRecordValue(ContentResolver resolver, long node, long group, String columnName, byte [] value) {

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        String selection = "_node = ? AND _group = ? ";
        String [] selectionArgs = {String.valueOf(node), String.valueOf(group)};
        resolver.update(BoxContract.Files.buildFilesUri(node, group) , values, selection , selectionArgs);
    }
}
