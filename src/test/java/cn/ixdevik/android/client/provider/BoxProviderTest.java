/*
 * Exercises the index provider through the application's content resolver, covering unknown URIs
 * and bulk insert, update, delete and query on the directory and user tables. dir builds a
 * complete directory row. names lists the matching directory names, sorted and joined by spaces.
 */
package cn.ixdevik.android.client.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.ixdevik.android.client.provider.BoxContract.Directorys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The index provider as the app reaches it, through its content resolver. */
@RunWith(RobolectricTestRunner.class)
public class BoxProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Every row built here has parent 0, finish 1 and the directory type flag; only node, group
	 * and name vary.
	 */
	private static ContentValues dir(long node, long group, String name) {
		ContentValues v = new ContentValues();
		v.put("_node", node);
		v.put("_parent", 0);
		v.put("_group", group);
		v.put("_name", name);
		v.put("_finish", 1);
		v.put("_action", 0);
		v.put("_ctime", 0);
		v.put("_flag", BoxContract.Flags.TYPE_DIRECTORY);
		return v;
	}

	/**
	 * Sorted by name; an empty result gives an empty string.
	 */
	private String names(String selection, String... args) {
		Cursor c = resolver.query(Directorys.CONTENT_URI, new String[] { "_name" }, selection, args, "_name");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getString(0)).append(' ');
		}
		c.close();
		return s.toString().trim();
	}

	@Test
	public void unknownUriIsRefused() {
		final Uri unknown = Uri.parse("content://" + BoxContract.CONTENT_AUTHORITY + "/nothing");
		assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, dir(1, 1, "a")));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, dir(1, 1, "a"), null, null));
		// bulkInsert reports 0 rows for an unknown URI, whereas the other three calls throw.
		assertEquals(0, resolver.bulkInsert(unknown, new ContentValues[] { dir(1, 1, "a") }));
	}

	@Test
	public void bulkInsertReplacesTheSameNodeOfTheSameGroup() {
		// Node 1 appears in two groups, so all three rows are kept.
		assertEquals(3, resolver.bulkInsert(Directorys.CONTENT_URI,
				new ContentValues[] { dir(1, 1, "Old"), dir(2, 1, "Two"), dir(1, 2, "Other group") }));
		assertEquals("Old Other group Two", names(null));
		// This row has the same node and group as Old, so it replaces that row instead of adding
		// one, and the count stays at three.
		resolver.bulkInsert(Directorys.CONTENT_URI, new ContentValues[] { dir(1, 1, "Renamed") });
		assertEquals("Other group Renamed Two", names(null));

		assertEquals("Renamed Two", names("_group = ?", "1"));
		ContentValues finish = new ContentValues();
		finish.put("_finish", 9);
		// Only the row with node 2 in group 1 matches.
		assertEquals(1, resolver.update(Directorys.CONTENT_URI, finish, "_node = ? AND _group = ?", new String[] { "2", "1" }));
		assertEquals("Two", names("_finish = 9"));
		// Both group 1 rows go, and the group 2 row stays.
		assertEquals(2, resolver.delete(Directorys.CONTENT_URI, "_group = ?", new String[] { "1" }));
		assertEquals("Other group", names(null));

		ContentValues user = new ContentValues();
		user.put("_suid", 10000);
		user.put("_name", "me@example.com");
		user.put("_passwd", "secret");
		user.put("_port", 8886);
		user.put("_domain", "localhost");
		// The user table accepts bulk inserts as well.
		assertEquals(1, resolver.bulkInsert(BoxContract.Users.CONTENT_URI, new ContentValues[] { user }));
		Cursor c = resolver.query(BoxContract.Users.CONTENT_URI, new String[] { "_name" }, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
