/*
 * Brings the local file tree in line with the server by exchanging protobuf requests and replies
 * and writing the results through the content resolver. execute reads each group's last finish id
 * from the groups table into mGroupsMap. If the table is empty, it first pages through the full
 * list before the incremental update. Each reply batch is applied as deletions, then directory and
 * file inserts, and the finish ids are raised as items arrive. On the batch marked over, the
 * buffered rows are flushed and mGroupsMap is written back to the groups table.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.android.client.util.UIUtils;
import cn.ixdevik.protocol.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateHandler extends ProtobufHandler {
    private static final String TAG = "UpdateHandler";
    /**
     * Maps a group id to the highest finish id seen for it. It is rebuilt in each execute call and
     * sent in every update request, so the server knows where each group left off.
     */
    private HashMap<Long, Long> mGroupsMap = null;

    /**
     * Added rows are buffered here across reply batches and flushed in bulk. The capacity of 2400
     * leaves headroom above the CACHE_ROW_SIZE flush threshold.
     */
    private final ArrayList<ContentValues> mFileValues = new ArrayList<ContentValues>(2400);
    private final ArrayList<ContentValues> mDirectoryValues = new ArrayList<ContentValues>(2400);
    private static final int CACHE_ROW_SIZE = 2000;

    public UpdateHandler(Bundle extra) {
        super(extra);
    }

    @Override
    public boolean execute(ProtobufExecutor executor) throws IOException {
        super.execute(executor);
        // RUNNING is sent before any database or network work. FINISHED is reached only if nothing
        // below throws.
        sendStatus(SyncService.Status.RUNNING, Bundle.EMPTY);

        boolean ret = false;
        mGroupsMap = new HashMap<Long, Long>();
        Cursor groupsCursor = getContentResolver().query(BoxContract.Groups.CONTENT_URI, Group.PROJECTION, null, null, null);
        // An empty groups table means there are no stored finish ids to resume from, so the else
        // branch fetches the full list first. That list fills mGroupsMap before updateList sends
        // it.
        if (groupsCursor.getCount() != 0) {
            while (groupsCursor.moveToNext()) {
                // The Group index constants must match the order of Group.PROJECTION for these
                // reads to hit the node and finish columns.
                mGroupsMap.put(groupsCursor.getLong(Group._NODE), groupsCursor.getLong(Group._FINISH));
            }
            groupsCursor.close();
            ret = updateList();
        } else {
            groupsCursor.close();
            initialList();
            ret = updateList();
        }
        
        sendStatus(SyncService.Status.FINISHED, Bundle.EMPTY);
        return ret;
    }

    /**
     * Requests update pages until a reply has isOver set. Each reply is applied to the local
     * tables, and the finish ids it raises are sent in the next request. A reply with isOk false
     * throws, so the loop does not continue on a failed page.
     */
    private boolean updateList() throws IOException {
        boolean isOver = false;
        boolean isFirst = true;
        do {
            Version.GetUpdateList_v2.Builder request = Version.GetUpdateList_v2.newBuilder();
            // Every group in the map goes into each request, including groups that
            // parseAddDirectory added during earlier pages of this same loop.
            for (Map.Entry<Long, Long> entry : mGroupsMap.entrySet()) {
                request.addGroupList(Version.GroupUpdateList.newBuilder().setGroupId(entry.getKey()).setLastFinishId(entry.getValue()));
            }
            PackageWraper.RawBuf rawBuf = new PackageWraper.RawBuf();
            rawBuf.type = Version.PackageType.PKG_GET_UPDATE_LIST_V2.getNumber();
            rawBuf.embtype = rawBuf.type + 1;
            // isFirst is true only on the first request of the loop and false on every later page.
            rawBuf.buffer = request.setIsFirst(isFirst).setUpdateWebToken(false).build().toByteArray();
            PackageWraper.RawBuf buf;
            buf = getExecutor().syncSwapRawBuf(rawBuf);
            Version.ReplyGetUpdateList_v2 reply;
            reply = Version.ReplyGetUpdateList_v2.parseFrom(buf.buffer);
            boolean isOk = reply.getIsOk();
            if (!isOk) {
                throw new ProtobufHandlerException("get update failed");
            }
            isOver = reply.getIsOver();

            // Deletions are applied before additions, so a node that is both deleted and re-added
            // in one reply ends up present.
            parseDeleteDirectory(reply.getDeletedDirsList(), isOver);
            parseDeleteFile(reply.getDeletedFilesList(), isOver);
            parseAddDirectory(reply.getDirsList(), isOver);
            parseAddFile(reply.getFilesList(), isOver);
            updateGroup(isOver);
            if (isFirst) {
                isFirst = false;
            }
        } while (!isOver);
        
        return true;
    }

    /**
     * Pages through the full list the same way updateList does, but with no group ids in the
     * request and no deletions to apply. On an error code, it hands off to throwHandlerException
     * instead of continuing.
     */
    private boolean initialList() throws IOException {
        boolean isOver = false;
        boolean isFirst = true;
        do {
            PackageWraper.RawBuf rawBuf = new PackageWraper.RawBuf();
            rawBuf.type = Version.PackageType.PKG_GET_FULL_LIST_V2.getNumber();
            rawBuf.embtype = rawBuf.type + 1;
            rawBuf.buffer = Version.GetFullList_v2.newBuilder().setIsFirst(isFirst).build().toByteArray();
            PackageWraper.RawBuf buf;
            buf = getExecutor().syncSwapRawBuf(rawBuf);
            Version.ReplyGetFullList_v2 reply;
            reply = Version.ReplyGetFullList_v2.parseFrom(buf.buffer);
            boolean isOk = reply.getIsOk();
            if (!isOk) {
                throwHandlerException(reply.getErrCode());
            }
            isOver = reply.getIsOver();

            parseAddDirectory(reply.getDirsList(), isOver);
            parseAddFile(reply.getFilesList(), isOver);
            updateGroup(isOver);
            if (isFirst) {
                isFirst = false;
            }
        } while (!isOver);

        return true;
    }

    /**
     * Converts each file entry into a files-table row and raises mGroupsMap for its group. Rows
     * stay buffered until the flush condition below holds.
     */
    private boolean parseAddFile(List<Version.FileInfo> list, boolean isOver) {
        ContentValues value;
        for (Version.FileInfo fileInfo : list) {
            value = new ContentValues();
            long finish = fileInfo.getFinishId();
            long group = fileInfo.getGroupId();
            Long lastFinish = mGroupsMap.get(group);
            // Only a higher finish id replaces the stored one. For example, if group 5 maps to
            // 100, a file with finish 120 sets it to 120, while a later file with finish 90 leaves
            // it at 120.
            if (lastFinish == null || lastFinish < finish) {
                mGroupsMap.put(group, finish);
            }
            int flag = 0;
            flag |= BoxContract.Flags.TYPE_FILE;
            String filename = fileInfo.getFileName();
            // The type bit is combined with whatever bits getFlagType derives from the name. If it
            // returns TYPE_IMAGE, the stored flag is 0x01 | 0x10 = 0x11.
            flag |= UIUtils.getFlagType(filename);
            long createTime = convertTimeToLocal(fileInfo.getCreateTime());
            value.put(BoxContract.Files.FILE_NODE, fileInfo.getFileid());
            value.put(BoxContract.Files.FILE_PARENT, fileInfo.getPdirid());
            value.put(BoxContract.Files.FILE_GROUP, fileInfo.getGroupId());
            value.put(BoxContract.Files.FILE_VERSION, fileInfo.getVercode());
            //Content file
            value.put(BoxContract.Files.FILE_NAME, fileInfo.getFileName());
            value.put(BoxContract.Files.FILE_SIZE, fileInfo.getSize());
            value.put(BoxContract.Files.FILE_FINISH, fileInfo.getFinishId());
            value.put(BoxContract.Files.FILE_ACTION, fileInfo.getActionid());
            value.put(BoxContract.Files.FILE_CTIME, createTime);
            value.put(BoxContract.Files.FILE_HASH, fileInfo.getHash().toByteArray());
            value.put(BoxContract.Files.FILE_SHASH, fileInfo.getSampleHash().toByteArray());
            //Our extra content, not ixdevik metadata
            value.put(BoxContract.Files.FILE_FLAG, flag);
            mFileValues.add(value);
        }
        // The batch is flushed once the buffer passes 2000 rows, for example at 2001, or on the
        // last page. The last-page flush ensures no remainder is left behind.
        if (mFileValues.size() > CACHE_ROW_SIZE || isOver) {
            getContentResolver().bulkInsert(BoxContract.Files.CONTENT_URI,
                    mFileValues.toArray(new ContentValues[mFileValues.size()]));
            mFileValues.clear();
        }
        return true;
    }

    /**
     * Converts directory entries into rows, tagging group roots with TYPE_GROUPS and all others
     * with TYPE_DIRECTORY. Directory rows are flushed after more than 200 rows or on the last
     * page.
     */
    private boolean parseAddDirectory(List<Version.DirectoryInfo> list, boolean isOver) {
        ContentValues value;
        Long lastFinish;
        for (Version.DirectoryInfo directoryInfo : list) {
            value = new ContentValues();
            int flag = 0;
            long finish = directoryInfo.getFinishId();
            long group = directoryInfo.getGroupId();
            // A group root registers its own group with finish 0, so the group is requested from
            // the start. Its finish id is then tracked under key 0. For example, a root for group
            // 7 with finish 50 puts 7→0, then raises key 0 to 50 if that value is higher.
            if (directoryInfo.hasGroupRoot() && directoryInfo.getGroupRoot() > 0) {
                flag |= BoxContract.Flags.TYPE_GROUPS;
                mGroupsMap.put(group, 0L);
                group = 0L;
                lastFinish = mGroupsMap.get(group);
            } else {
                flag |= BoxContract.Flags.TYPE_DIRECTORY;
                lastFinish = mGroupsMap.get(group);
            }

            if (lastFinish == null || lastFinish < finish) {
                mGroupsMap.put(group, finish);
            }
            long createTime = convertTimeToLocal(directoryInfo.getCreateTime());
            value.put(BoxContract.Directorys.DIRECTORY_NODE, directoryInfo.getDirid());
            value.put(BoxContract.Directorys.DIRECTORY_PARENT, directoryInfo.getParentDirid());
            // The row keeps the entry's original group id even when the finish bookkeeping above
            // moved to key 0.
            value.put(BoxContract.Directorys.DIRECTORY_GROUP, directoryInfo.getGroupId());
            value.put(BoxContract.Directorys.DIRECTORY_FINISH, directoryInfo.getFinishId());
            value.put(BoxContract.Directorys.DIRECTORY_ACTION, directoryInfo.getActionid());
            value.put(BoxContract.Directorys.DIRECTORY_CTIME, createTime);
            //Content Files
            value.put(BoxContract.Directorys.DIRECTORY_NAME, directoryInfo.getDirName());
            //Our extra content, not ixdevik metadata
            value.put(BoxContract.Directorys.DIRECTORY_FLAG, flag);
            mDirectoryValues.add(value);
        }
        if (mDirectoryValues.size() > 200 || mFileValues.size() > CACHE_ROW_SIZE || isOver) {
            getContentResolver().bulkInsert(BoxContract.Directorys.CONTENT_URI,
                    mDirectoryValues.toArray(new ContentValues[mDirectoryValues.size()]));
            mDirectoryValues.clear();
        }
        return true;
    }

    /**
     * Removes each listed file by its node and group pair, which matches the unique key of the
     * files table. It also raises the group's finish id just as additions do.
     */
    private boolean parseDeleteFile(List<Version.FileInfo> list, boolean isOver) {
        for (Version.FileInfo fileInfo : list) {
            long finish = fileInfo.getFinishId();
            long group = fileInfo.getGroupId();
            Long lastFinish = mGroupsMap.get(group);
            if (lastFinish == null || lastFinish < finish) {
                mGroupsMap.put(group, finish);
            }
            String selection = BoxContract.Files.FILE_NODE + " = ? " + " AND " + BoxContract.Files.FILE_GROUP
                    + " = ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(fileInfo.getFileid()), String.valueOf(fileInfo.getGroupId())
            };
            getContentResolver().delete(BoxContract.Files.CONTENT_URI, selection, selectionArgs);
        }
        return true;
    }

    /**
     * Deletes each directory by node and group. Unlike file deletions, it leaves mGroupsMap
     * unchanged.
     */
    private boolean parseDeleteDirectory(List<Version.DirectoryInfo> list, boolean isOver) {
        for (Version.DirectoryInfo directoryInfo : list) {
            String selection = BoxContract.Directorys.DIRECTORY_NODE + " = ? " + " AND "
                    + BoxContract.Directorys.DIRECTORY_GROUP + " = ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(directoryInfo.getDirid()), String.valueOf(directoryInfo.getGroupId())
            };
            getContentResolver().delete(BoxContract.Directorys.CONTENT_URI, selection, selectionArgs);
        }
        return true;
    }

    /**
     * Does nothing until the last page. It then writes one row per map entry, with flag 0, into
     * the groups table, so the next execute resumes from these finish ids.
     */
    private boolean updateGroup(boolean isOver) {
        if(!isOver) {
            return true;
        }
        ArrayList<ContentValues> groupValues = new ArrayList<ContentValues>();
        for (Map.Entry<Long, Long> entry : mGroupsMap.entrySet()) {
            ContentValues value;
            value = new ContentValues();
            value.put(BoxContract.Groups.GROUP_NODE, entry.getKey());
            value.put(BoxContract.Groups.GROUP_FINISH, entry.getValue());
            value.put(BoxContract.Groups.GROUP_FLAG, 0L);
            Log.d(TAG, "update group: " + String.valueOf(entry.getKey()) + " finish:" + String.valueOf(entry.getValue()));
            groupValues.add(value);
        }
        if (groupValues.size() > CACHE_ROW_SIZE || isOver) {
            getContentResolver().bulkInsert(BoxContract.Groups.CONTENT_URI,
                    groupValues.toArray(new ContentValues[groupValues.size()]));
            groupValues.clear();
        }
        return true;
    }
    
    /**
     * Column list and matching cursor indices used to read the groups table in execute.
     */
    public interface Group {
        String[] PROJECTION = {
                BoxContract.Groups._ID, BoxContract.Groups.GROUP_NODE, BoxContract.Groups.GROUP_FINISH,
                BoxContract.Groups.GROUP_FLAG
        };

        int _ID = 0;
        int _NODE = 1;
        int _FINISH = 2;
        int _FLAG = 3;
    }
}
