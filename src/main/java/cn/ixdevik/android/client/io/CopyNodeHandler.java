/*
 * Copies a file node into a destination directory and group by sending a create-file request over
 * the protobuf channel. execute reads flag, node, group, dnode and dgroup from the Bundle given to
 * the constructor. When the file bit is set, copyFile loads the source row through QueryHelper and
 * builds a CreateFile message from the source's name, size and both hashes, addressed to the
 * destination directory and group. It then swaps that message synchronously through the executor,
 * and the reply's OK flag becomes the result. Any other flag value is only logged.
 */
package cn.ixdevik.android.client.io;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.protocol.Version;

import com.google.protobuf.ByteString;

import java.io.IOException;

public class CopyNodeHandler extends ProtobufHandler {
    private static final String TAG = "CopyNodeHandler";
    private Bundle mExtra;

    public CopyNodeHandler(Bundle extra) {
        super(extra);
        mExtra = extra;
    }

    public boolean execute(ProtobufExecutor executor) throws IOException {
        super.execute(executor);

        int flag = mExtra.getInt("flag");
        long node = mExtra.getLong("node");
        long group = mExtra.getLong("group");
        long dnode = mExtra.getLong("dnode");
        long dgroup = mExtra.getLong("dgroup");

        // bit 0 of the flag marks a file
        if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
            return copyFile(node, group, dnode, dgroup);
        } else {
            // Directories are not copied, yet execute still returns true, so callers see success
            // for this case.
            Log.e(TAG, "Unsupport copy directory");
        }

        return true;
    }

    private boolean copyFile(long node, long group, long dnode, long dgroup)
    throws IOException {
        // Columns are read by position (4 name, 9 size, 10 full hash, 11 fast hash), so a change
        // to the projection QueryHelper uses would shift these reads; the cursor is closed before
        // the network round trip starts.
        Cursor cursor = QueryHelper.getFileNode(
            getExecutor().getContentResolver(),
            node, group);

        String name = cursor.getString(4);              /* _name */
        long size = cursor.getLong(9);                  /* _size */
        byte[] fullHash = cursor.getBlob(10);           /* _hash */
        byte[] fastHash = cursor.getBlob(11);           /* _fasthash */
        cursor.close();

        PackageWraper.RawBuf sendBuf =
            new PackageWraper.RawBuf();
        sendBuf.type = Version.PackageType.PKG_CREATE_FILE.getNumber();
        sendBuf.buffer = Version.CreateFile.newBuilder()
            .setActionid(getExecutor().allocUniqueId(dgroup))
            .setPdirid(dnode)
            .setFileName(name)
            .setSize(size)
            .setHash(ByteString.copyFrom(fullHash))
            .setSampleHash(ByteString.copyFrom(fastHash))
            .setGroupId(dgroup)
            .build().toByteArray();

        // Blocks until the server's reply package arrives; its buffer must parse as
        // ReplyCreateFile or parseFrom throws.
        PackageWraper.RawBuf recvBuf = getExecutor().syncSwapRawBuf(sendBuf);
        Version.ReplyCreateFile reply = 
            Version.ReplyCreateFile.parseFrom(recvBuf.buffer);
        boolean isOK = reply.getIsOk();
        // A refused copy is logged with both the numeric error code and its enum name, and false
        // is returned.
        if (!isOK) {
            int errorCode = reply.getErrCode().getNumber();
            String errorString = reply.getErrCode().toString();
            Log.e(TAG, "" + errorCode + " / " + errorString);
        }

        // Whether the file already exists only changes the log line, never the result.
        boolean isExists = reply.getIsFileExists();
        if (isExists) {
            Log.d(TAG, "File is exists");
        } else {
            Log.d(TAG, "File is NOT exists");
        }

        return isOK;
    }
}
