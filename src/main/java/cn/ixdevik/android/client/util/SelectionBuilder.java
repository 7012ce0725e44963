/*
 * Collects a table name and AND-joined where clauses with their arguments, then runs one query,
 * update or delete on a SQLiteDatabase with them; table and where calls must come before the
 * operation, and clauses pile up across calls on the same instance.
 */
package cn.ixdevik.android.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the table and selection of a BoxProvider query, update or delete.
 */
public class SelectionBuilder {

	private String mTable;
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// Each clause is wrapped in parentheses, so where("a=? OR b=?") then where("c=?") gives
		// "(a=? OR b=?) AND (c=?)" and the OR stays grouped.
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			// Arguments append in call order, which must match the order of the ? marks across all
			// clauses; an empty clause returns early, so its arguments are dropped too.
			Collections.addAll(mSelectionArgs, selectionArgs);
		}
		return this;
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}
}
