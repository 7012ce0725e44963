/*
 * Exposes one SQLite database through content URIs for five tables: files, directorys, groups,
 * events and users. A static UriMatcher turns each incoming URI into an integer code, and every
 * operation switches on that code to pick a table. Query, update and delete then pass the table
 * name and the caller's selection to a SelectionBuilder. Writes notify observers of the URI they
 * were given, and query registers its cursor for those notifications. The framework calls onCreate
 * before the data methods, and each of them reads the mOpenHelper it sets.
 */
package cn.ixdevik.android.client.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.SelectionBuilder;

import java.io.File;
import java.util.ArrayList;

public class BoxProvider extends ContentProvider {
	private static final String TAG = "BoxProvider";

	// URI Matchers
	private static final int EVERYTHING = 100;

	/**
	 * Codes come in pairs per table: X00 is the bare collection path and X01 the same path with
	 * extra segments, and every switch below treats both alike.
	 */
	private static final int FILES = 200;
	private static final int FILE = 201;

	private static final int DIRECTORYS = 300;
	private static final int DIRECTORY = 301;

	private static final int GROUPS = 400;
	private static final int GROUP = 401;

	private static final int EVENTS = 500;
	private static final int EVENT = 501;
	
	private static final int USERS = 700;
	private static final int USER = 701;
	
	// UriMatcher
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	// Database Helper
	private BoxDatabase mOpenHelper;

	/**
	 * Built once when the class loads. A URI outside these patterns yields UriMatcher.NO_MATCH and
	 * falls to the default branch of every switch. A * matches exactly one path segment, so
	 * files/a/b gives FILE while files/a matches nothing.
	 */
	private static UriMatcher buildUriMatcher() {

		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "cn.ixdevik.android.client";

		// Only delete acts on the root code, where it clears every table; bulkInsert returns 0 for
		// it and the other methods throw.
		matcher.addURI(authority, "/", EVERYTHING);
		matcher.addURI(authority, "files", FILES);
		matcher.addURI(authority, "files/*/*", FILE);

		matcher.addURI(authority, "directorys", DIRECTORYS);
		matcher.addURI(authority, "directorys/*/*", DIRECTORY);

		matcher.addURI(authority, "groups", GROUPS);
		matcher.addURI(authority, "groups/*", GROUP);

		matcher.addURI(authority, "events", EVENTS);
		matcher.addURI(authority, "events/*", EVENT);
		
		matcher.addURI(authority, "users", USERS);
		matcher.addURI(authority, "users/*", USER);
		
		return matcher;
	}

	/**
	 * Collection codes get a vnd.android.cursor.dir type and item codes a vnd.android.cursor.item
	 * type with the same subtype; the root and unmatched URIs throw rather than return null.
	 */
	@Override
	public String getType(Uri uri) {
		int match = sUriMatcher.match(uri);
		String type = null;
		switch (match) {
		case FILES: {
			type = "vnd.android.cursor.dir/vnd.ixdevik.file";
			break;
		}
		case FILE: {
			type = "vnd.android.cursor.item/vnd.ixdevik.file";
			break;
		}
		case DIRECTORYS: {
			type = "vnd.android.cursor.dir/vnd.ixdevik.directory";
			break;
		}
		case DIRECTORY: {
			type = "vnd.android.cursor.item/vnd.ixdevik.directory";
			break;
		}
		case GROUPS: {
			type = "vnd.android.cursor.dir/vnd.ixdevik.groups";
			break;
		}
		case GROUP: {
			type = "vnd.android.cursor.item/vnd.ixdevik.groups";
			break;
		}
		case EVENTS: {
			type = "vnd.android.cursor.dir/vnd.ixdevik.events";
			break;
		}
		case EVENT: {
			type = "vnd.android.cursor.item/vnd.ixdevik.events";
			break;
		}
		case USERS: {
			type = "vnd.android.cursor.dir/vnd.ixdevik.users";
			break;
		}
		case USER: {
			type = "vnd.android.cursor.item/vnd.ixdevik.users";
			break;
		}
		default: {
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
		return type;
	}

	/**
	 * The database file ixdevik.db is placed in the directory given by
	 * BoxApplication.getIndexPath.
	 */
	public boolean onCreate() {
		File indexPath = BoxApplication.getIndexPath();
		File dbfile = new File(indexPath, "ixdevik.db");
		mOpenHelper = new BoxDatabase(getContext(), dbfile.getAbsolutePath());
		Log.d(TAG, "open database: " + dbfile.getAbsolutePath());
		return mOpenHelper != null;
	}

	/**
	 * Inserts every row into one table inside a single transaction, so if any step throws,
	 * endTransaction rolls back all rows and no notification is sent. Unlike insert, an unknown
	 * URI returns 0 instead of throwing, and the result is the input count rather than a count of
	 * rows written.
	 */
	public int bulkInsert(final Uri uri, final ContentValues[] values) {
		final int match = sUriMatcher.match(uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		String tableName = "";
		int size = values.length;
		switch (match) {
		case FILE:
		case FILES: {
			tableName = "files";
			break;
		}
		case DIRECTORY:
		case DIRECTORYS:
			tableName = "directorys";
			break;
		case GROUP:
		case GROUPS:
			tableName = "groups";
			break;
		case EVENT:
		case EVENTS:
			tableName = "events";
			break;
		case USER:
		case USERS:
			tableName = "users";
			break;
		default:
			return 0;
		}

		// The timings feed only the debug logs below.
		long startMillis = System.currentTimeMillis();
		db.beginTransaction();
		try {
			final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, tableName);
			try {
				for (ContentValues value : values) {
					inserter.prepareForInsert();
					inserter.insert(value);
					inserter.execute();
				}
			} finally {
				inserter.close();
			}
			// Marks the transaction for commit; the commit itself happens in endTransaction in the
			// finally block.
			db.setTransactionSuccessful();
			long endInsert = System.currentTimeMillis();

			float rows = size + 1;
			float insert_ms = endInsert - startMillis;
			Log.d(TAG, new StringBuilder(tableName).append(" insert ").append(rows).append(" rows in ").append(insert_ms).append("ms").toString());
			Log.d(TAG, new StringBuilder().append((insert_ms / rows)).append("ms/r").toString());

			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores one row with insertOrThrow, so a failed insert raises an exception instead of
	 * returning -1. The returned URI is built from key columns in the values, not from the new row
	 * id: _node and _group for files and directorys, _node for groups, _number for events, and
	 * _name with _domain for users.
	 */
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case FILE:
		case FILES: {
			db.insertOrThrow("files", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			result = BoxContract.Files.buildFilesUri(values.getAsLong("_node"), values.getAsLong("_group"));
			break;
		}
		case DIRECTORY:
		case DIRECTORYS: {
			db.insertOrThrow("directorys", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			result = BoxContract.Directorys.buildDirectorysUri(values.getAsLong("_node"), values.getAsLong("_group"));
			break;
		}
		case GROUP:
		case GROUPS: {
			db.insertOrThrow("groups", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			result = BoxContract.Groups.buildGroupsUri(values.getAsLong("_node"));
			break;
		}
		case EVENT:
		case EVENTS: {
			db.insertOrThrow("events", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			result = BoxContract.Events.buildEventsUri(values.getAsInteger("_number"));
			break;
		}
		case USER:
		case USERS: {
			db.insertOrThrow("users", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			result = BoxContract.Users.buildUsersUri(values.getAsString("_name"), values.getAsString("_domain"));
			break;
		}
		default: {
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
		return result;
	}

	/**
	 * The URI only picks the table; projection, selection, arguments and sort order go to the
	 * SelectionBuilder as given. The notification URI makes this cursor report changes when a
	 * write calls notifyChange on that URI or a path below it.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final int match = sUriMatcher.match(uri);
		SelectionBuilder builder = buildExpandedSelection(uri, match);
		Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Notifies observers even when no row was changed.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// throws for unknown uris (including the root uri)
		SelectionBuilder builder = buildSimpleSelection(uri);
		int retVal = builder.where(selection, selectionArgs).update(db, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		int retVal = 0;
		switch (match) {
		// The root URI empties all five tables in turn and returns 1, not a row count; the
		// caller's selection is not used here.
		case EVERYTHING:
			db.execSQL("DELETE FROM files");
			db.execSQL("DELETE FROM directorys");
			db.execSQL("DELETE FROM groups");
			db.execSQL("DELETE FROM events");
			db.execSQL("DELETE FROM users");
			retVal = 1;
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			SelectionBuilder builder = buildSimpleSelection(uri);
			retVal = builder.where(selection, selectionArgs).delete(db);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		return retVal;
	}

	/**
	 * Runs all operations in one transaction, so an exception from any of them rolls back those
	 * already applied. Each operation receives the results filled in so far, which lets it refer
	 * back to rows made by earlier operations, and applies itself through this provider's insert,
	 * update or delete.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
		throws OperationApplicationException {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++)
				results[i] = operations.get(i).apply(this, results, i);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Maps the URI to its table for update and delete; the caller adds the where clause.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case FILE:
		case FILES:
			return builder.table("files");
		case DIRECTORY:
		case DIRECTORYS:
			return builder.table("directorys");
		case GROUP:
		case GROUPS:
			return builder.table("groups");
		case EVENT:
		case EVENTS:
			return builder.table("events");
		case USER:
		case USERS:
			return builder.table("users");
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Same table mapping as buildSimpleSelection, but takes the match code that query has already
	 * computed.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
		case FILE:
		case FILES: {
			return builder.table("files");
		}
		case DIRECTORY:
		case DIRECTORYS: {
			return builder.table("directorys");
		}
		case GROUP:
		case GROUPS: {
			return builder.table("groups");
		}
		case EVENT:
		case EVENTS: {
			return builder.table("events");
		}
		case USER:
		case USERS: {
			return builder.table("users");
		}
		default: {
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
	}

}
