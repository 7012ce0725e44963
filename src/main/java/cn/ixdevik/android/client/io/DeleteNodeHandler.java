/*
 * Deletes a file or directory node on the server over the protobuf channel. execute picks the path
 * from the file bit of the Bundle's flag. Both paths send a delete message with the node id and
 * group, swap it synchronously through the executor and parse the typed reply. For files, the
 * local Files row is removed as well. execute and both private methods return true whatever the
 * reply says, so only an IOException from the exchange or parsing reaches the caller.
 */
package cn.ixdevik.android.client.io;

import android.os.Bundle;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.protocol.Version;

import java.io.IOException;

public class DeleteNodeHandler extends ProtobufHandler {
    private Bundle mExtra;

    public DeleteNodeHandler(Bundle extra) {
        super(extra);
        mExtra = extra;
    }

    public boolean execute(ProtobufExecutor executor) throws IOException {
        super.execute(executor);

        int flag = mExtra.getInt("flag");
        long node = mExtra.getLong("node");
        long group = mExtra.getLong("group");

        // bit 0 of the flag marks a file
        if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
            this.deleteFile(node, group, flag);
        } else {
            this.deleteDirectory(node, group, flag);
        }

        return true;
    }

    private boolean deleteFile(long node, long group, int flag)
            throws IOException {
        PackageWraper.RawBuf sendBuf = new PackageWraper.RawBuf();
        sendBuf.type = Version.PackageType.PKG_DELETE_FILE.getNumber();
        sendBuf.buffer = Version.DeleteFile.newBuilder()
                .setFileid(node)
                .setGroupId(group)
                .build().toByteArray();

        PackageWraper.RawBuf recvBuf = getExecutor().syncSwapRawBuf(sendBuf);
        Version.ReplyDeleteFile reply = Version.ReplyDeleteFile.parseFrom(recvBuf.buffer);

        boolean isOk = reply.getIsOk();
        boolean isDeleted = reply.getDeleted();
        // The local row is removed only when the server both accepted the request and reports the
        // file deleted, so a refused delete leaves the cached row in place.
        if (isOk && isDeleted) {
            // Node and group are bound as string arguments, so only the row matching both is
            // deleted.
            String selection = "_node = ?  AND _group = ? ";
            String[] selectionArgs = new String[] {
                    String.valueOf(node), String.valueOf(group)
            };
            getContentResolver().delete(BoxContract.Files.CONTENT_URI,
                    selection, selectionArgs);
        }

        return true;
    }

    private boolean deleteDirectory(long node, long group, int flag)
            throws IOException {
        PackageWraper.RawBuf sendBuf = new PackageWraper.RawBuf();
        sendBuf.type = Version.PackageType.PKG_DELETE_DIR.getNumber();
        sendBuf.buffer = Version.DeleteDir.newBuilder()
                .setDirid(node)
                .setGroupId(group)
                .build().toByteArray();

        PackageWraper.RawBuf recvBuf = getExecutor().syncSwapRawBuf(sendBuf);

        Version.ReplyDeleteDir reply = Version.ReplyDeleteDir.parseFrom(recvBuf.buffer);
        boolean isOk = reply.getIsOk();
        boolean isDeleted = reply.getDeleted();

        return true;
    }
}
