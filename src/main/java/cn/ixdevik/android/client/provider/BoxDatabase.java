/*
 * Creates and maintains the SQLite database behind the contract. It builds five tables: files,
 * directories, groups, events and users. Every table gets an autoincrement _id plus a UNIQUE
 * constraint with ON CONFLICT REPLACE, so inserting a row whose key already exists replaces the
 * old row instead of failing. Upgrades have no migration path: a version change drops every table
 * and recreates the current schema, which discards all cached and stored rows.
 */
package cn.ixdevik.android.client.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class BoxDatabase extends SQLiteOpenHelper {
    private static final String TAG = "BoxDatabase";

    /**
     * The table names here equal the path segments used in the contract URIs.
     */
    public interface Tables {
        String GROUPS = "groups";
        String DIRECTORYS = "directorys";
        String FILES = "files";
        String EVENTS = "events";
        String USERS = "users";
    }

    /**
     * Changing this number makes SQLiteOpenHelper run onUpgrade on existing databases, and
     * onUpgrade then drops and recreates every table.
     */
    protected static final int DATABASE_VERSION = 23;

    /**
     * The alias is passed as the database name, so each alias opens its own separate database.
     */
    public BoxDatabase(Context ctx, String alias) {
        super(ctx, alias, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Files are unique per node and group pair. Re-inserting a file from a later sync page
        // replaces its row, so list updates act as upserts.
        db.execSQL("CREATE TABLE " + Tables.FILES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BoxContract.Files.FILE_NODE + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_PARENT + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_GROUP + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_VERSION + " INTEGER NOT NULL,"

                + BoxContract.Files.FILE_NAME + " TEXT NOT NULL,"
                + BoxContract.Files.FILE_SIZE + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_FINISH + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_ACTION + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_CTIME + " INTEGER NOT NULL,"
                + BoxContract.Files.FILE_HASH + " BLOB NOT NULL,"
                + BoxContract.Files.FILE_SHASH + " BLOB NOT NULL,"

                + BoxContract.Files.FILE_OFFSET + " INTEGER,"
                + BoxContract.Files.FILE_STATUS + " INTEGER,"
                + BoxContract.Files.FILE_FLAG + " INTEGER NOT NULL,"

                + "UNIQUE (" + BoxContract.Files.FILE_NODE + ", "
                + BoxContract.Files.FILE_GROUP + ") ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE " + Tables.DIRECTORYS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BoxContract.Directorys.DIRECTORY_NODE + " INTEGER NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_PARENT + " INTEGER NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_GROUP + " INTEGER NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_NAME + " TEXT NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_FINISH + " INTEGER NOT NULL,"

                + BoxContract.Directorys.DIRECTORY_ACTION + " INTEGER NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_CTIME + " INTEGER NOT NULL,"
                + BoxContract.Directorys.DIRECTORY_FLAG + " INTEGER NOT NULL,"

                + "UNIQUE (" + BoxContract.Directorys.DIRECTORY_NODE + ", "
                + BoxContract.Directorys.DIRECTORY_GROUP + ") ON CONFLICT REPLACE)");

        // Groups are unique on the node alone, so writing a group's finish id again replaces the
        // previous value.
        db.execSQL("CREATE TABLE " + Tables.GROUPS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BoxContract.Groups.GROUP_NODE + " INTEGER NOT NULL,"
                + BoxContract.Groups.GROUP_FINISH + " INTEGER NOT NULL,"

                + BoxContract.Groups.GROUP_FLAG + " INTEGER NOT NULL,"
                
                + "UNIQUE (" + BoxContract.Groups.GROUP_NODE
                + ") ON CONFLICT REPLACE)");

        // Events are keyed by their number. The hash column may be null, while the flag column
        // must be set.
        db.execSQL("CREATE TABLE " + Tables.EVENTS + " (" 
                + BaseColumns._ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BoxContract.Events.EVENT_NUMBER + " INTEGER NOT NULL,"
                + BoxContract.Events.EVENT_NODE + " INTEGER NOT NULL,"
                + BoxContract.Events.EVENT_GROUP + " INTEGER NOT NULL,"

                + BoxContract.Events.EVENT_TARGET + " TEXT NOT NULL,"
                + BoxContract.Events.EVENT_TYPE + " INTEGER NOT NULL,"
                + BoxContract.Events.EVENT_USER + " TEXT NOT NULL,"
                + BoxContract.Events.EVENT_TIME + " INTEGER NOT NULL,"

                + BoxContract.Events.EVENT_HASH + " BLOB,"
                + BoxContract.Events.EVENT_FLAG + " INTEGER NOT NULL,"

                + "UNIQUE (" + BoxContract.Events.EVENT_NUMBER
                + ") ON CONFLICT REPLACE)");
        
        // Users are unique per name and domain pair. Serial, address, token and client id may be
        // null until they are known.
        db.execSQL("CREATE TABLE " + Tables.USERS + " (" 
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BoxContract.Users.USER_SUID + " INTEGER NOT NULL,"
                + BoxContract.Users.USER_NAME + " TEXT NOT NULL,"
                + BoxContract.Users.USER_PASSWD + " TEXT NOT NULL,"
                + BoxContract.Users.USER_SERIAL + " TEXT,"
                + BoxContract.Users.USER_PORT + " INTEGER NOT NULL,"

                + BoxContract.Users.USER_DOMAN + " TEXT NOT NULL,"
                + BoxContract.Users.USER_IPADDR + " TEXT,"

                + BoxContract.Users.USER_TOKEN + " BLOB,"
                + BoxContract.Users.USER_CLIENTID + " BLOB,"

                + "UNIQUE (" + BoxContract.Users.USER_NAME + ", "
                + BoxContract.Users.USER_DOMAN
                + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // The version starts at oldVersion and is not changed between these lines. For example,
        // opening a version 22 database gives 22, which differs from 23, so all five tables are
        // dropped and rebuilt.
        int version = oldVersion;
        Log.d(TAG, "after upgrade logic, at version " + version);
        if (version != DATABASE_VERSION) {
            // No migration path: drop everything and recreate
            db.execSQL("DROP TABLE IF EXISTS " + Tables.FILES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.DIRECTORYS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.EVENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
            // Recreating the schema through onCreate keeps the upgraded layout identical to a
            // fresh install.
            onCreate(db);
        } 
    }
}
