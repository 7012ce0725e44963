/*
 * Defines the content provider contract: the authority, the per-table URIs and MIME types, the
 * column names for groups, directories, files, events and users, and the bit flags stored in their
 * flag columns. Each table class combines its column interface with BaseColumns, so rows also
 * expose _ID. Column names such as _node, _group and _finish repeat across tables, so a name alone
 * does not say which table it belongs to. The builder methods append ids to each table's base URI
 * in a fixed segment order.
 */
package cn.ixdevik.android.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class BoxContract {
    /**
     * Values stored in the _flag column. The type bits occupy separate bits, so they can be OR-ed:
     * a file row holds TYPE_FILE plus any of the image, media or document bits.
     */
    public interface Flags {
        public static final int TYPE_FILE = 0x01;
        public static final int TYPE_DIRECTORY = 0x02;
        public static final int TYPE_GROUPS = 0x04;
        public static final int TYPE_IMAGE = 0x10;
        public static final int TYPE_MEDIA = 0x20;
        public static final int TYPE_DOCUMENT = 0x40;
    }
    
    /**
     * Transfer states use bits above 0xFF, so they never overlap the Flags values. TYPE_NOACTION
     * is zero, meaning no bit is set.
     */
    public interface TransitStatus {
        public static final int TYPE_NOACTION = 0x00;
        public static final int TYPE_PENDDING = 0x100;
        public static final int TYPE_TRANSIT = 0x200;
        public static final int TYPE_COMPLETE = 0x400;
        public static final int TYPE_PAUSE = 0x1000;
    }

    public static final String CONTENT_AUTHORITY = "cn.ixdevik.android.client";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_GROUPS = "groups";
    private static final String PATH_DIRECTORYS = "directorys";
    private static final String PATH_FILES = "files";
    private static final String PATH_EVENTS = "events";
    private static final String PATH_USERS = "users";
    /**
     * The bare base URI, with no table path appended.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI;

    public interface SyncColumns {
        String UPDATED = "updated";
    }

    interface GroupsColumns {
        String GROUP_NODE = "_node";
        String GROUP_FINISH = "_finish";
        String GROUP_FLAG = "_flag";
    }

    /**
     * Groups table: one row per group node with its last finish id. Rows are addressed by
     * appending the node as a single path segment.
     */
    public static class Groups implements GroupsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GROUPS).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixdevik.groups";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixdevik.groups";
        
        public static Uri buildGroupsUri(long groupNode) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(groupNode)).build();
        }
    }

    interface DirectorysColumns {
        String DIRECTORY_NODE = "_node";
        
        String DIRECTORY_PARENT = "_parent";

        String DIRECTORY_GROUP = "_group";

        String DIRECTORY_NAME = "_name";

        String DIRECTORY_FINISH = "_finish";

        String DIRECTORY_ACTION = "_action";

        String DIRECTORY_CTIME = "_ctime";

        String DIRECTORY_FLAG = "_flag";
    }

    public static class Directorys implements DirectorysColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DIRECTORYS).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixdevik.directory";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixdevik.directory";
        
        /**
         * The group comes first and the node second, so directory 12 in group 3 becomes
         * directorys/3/12. The parameter order is the reverse of the segment order.
         */
        public static Uri buildDirectorysUri(long node, long group) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(group)).appendPath(String.valueOf(node)).build();
        }
    }

    /**
     * The name columns of this interface and the directory interface share the same strings, so
     * _node, _parent, _group, _name, _finish, _action, _ctime and _flag mean the same column names
     * in both tables.
     */
    interface FilesColumns {
        String FILE_NODE = "_node";

        String FILE_VERSION = "_versin";

        String FILE_PARENT = "_parent";

        String FILE_GROUP = "_group";

        //Content information
        String FILE_NAME = "_name";

        String FILE_SIZE = "_szie";

        String FILE_FINISH = "_finish";

        String FILE_ACTION = "_action";

        String FILE_CTIME = "_ctime";

        String FILE_HASH = "_hash";

        String FILE_SHASH = "_shash";

        //Transit information
        String FILE_OFFSET = "_offset";
        
        //Transit information
        String FILE_STATUS = "_status";

        //Extra content
        String FILE_FLAG = "_flag";
    }

    public static class Files implements FilesColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixdevik.file";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixdevik.file";
        
        /**
         * Uses the same group-then-node layout as buildDirectorysUri.
         */
        public static Uri buildFilesUri(long node, long group) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(group)).appendPath(String.valueOf(node)).build();
        }
    }

    interface EventsColumns {

        String EVENT_NUMBER = "_number";

        String EVENT_NODE = "_node";

        String EVENT_GROUP = "_group";


        String EVENT_TARGET = "_target";

        String EVENT_TYPE = "_type";

        String EVENT_USER = "_user";

        String EVENT_TIME = "_time";

        String EVENT_HASH = "_hash";

        String EVENT_FLAG = "_flag";
    }

    public static class Events implements EventsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENTS)
                .build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixdevik.events";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixdevik.events";
        
        /**
         * Events are addressed by their event number, which is also the unique key of the events
         * table.
         */
        public static Uri buildEventsUri(int number) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(number)).build();
        }
    }

    interface UsersColumns {
        String USER_SUID = "_suid";
        
        String USER_NAME = "_name";

        String USER_PASSWD = "_passwd";

        String USER_SERIAL = "_serial";
        
        String USER_PORT = "_port";
        
        String USER_DOMAN = "_domain";

        String USER_IPADDR = "_ipaddr";

        String USER_TOKEN = "_token";
        
        String USER_CLIENTID = "_clientid";
    }

    interface MessageColumns {
    }

    public static class Users implements UsersColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS)
                .build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ixdevik.users";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ixdevik.users";

        /**
         * The domain and user name are joined into one path segment. Because appendPath encodes
         * its argument, the slash is escaped rather than creating a second segment.
         */
        public static Uri buildUsersUri(String userName, String domain) {
            return CONTENT_URI.buildUpon().appendPath(domain + "/" + userName).build();
        }
    }
}
