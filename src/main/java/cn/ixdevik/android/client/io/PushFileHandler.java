/*
 * Uploads one pending local file to the server for a node in a group. execute reads the file's
 * row, finds the local path through a softlink file or the "file" extra, and computes and stores
 * the hashes if the row lacks them. It then asks the version server to create or update the file
 * record; if the server already holds identical content, the upload is skipped. Otherwise it opens
 * a storage connection, streams the content in blocks with progress and cancel checks, ends the
 * upload and closes the action with the version server. Status and offset are written to the local
 * row along the way, and the receiver, if given, hears RUNNING, FINISHED or ERROR.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.ByteArrayUtils;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.android.client.util.UIUtils;
import cn.ixdevik.protocol.Storage;
import cn.ixdevik.protocol.Version;

import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class PushFileHandler extends StorageHandler {
    private static final String TAG = "PushFileHandler";

    /**
     * Local id of the file. It starts from the "node" extra, is re-read from the row, and is
     * replaced by the server's file id whenever updateFileInfo applies a reply.
     */
    private long mNode;
    private long mParent;
    /**
     * Action id that ties the create or update request, the storage upload and the finish request
     * together. execute allocates one per group when the row holds zero or less.
     */
    private long mAction;
    /**
     * Version code from the row. Zero or less makes execute create the file instead of updating
     * it. It is also sent as the parent version in beginUpload.
     */
    private int mVersion;
    private long mGroup;
    private ResultReceiver mReceiver;
    private File mFile;
    /**
     * SHA-1 of the whole file and the sampled hash from getFastHash. A stored full hash shorter
     * than 16 bytes counts as not yet computed.
     */
    private byte[] mFullHash;
    private byte[] mFastHash;

    private Bundle mExtra;

    /**
     * Storage connection owned by execute: queryStorage opens it, beginUpload and endUpload use
     * it, and execute's finally block shuts it down.
     */
    private PackageWraper mTransitWraper;

    /**
     * Cleared by a failed create or update reply. It is only combined with &=, so once false it
     * stays false.
     */
    private boolean mIsOK = true;

    /**
     * Set when the server reports it already holds the same content. This makes execute skip the
     * upload and the finish request.
     */
    private boolean mSameFileExists = false;

    /**
     * Missing "node" or "group" extras default to 0. The receiver may be null, and every send to
     * it checks for that.
     */
    public PushFileHandler(Bundle extra) {
        super(extra);

        mExtra = extra;
        mNode = mExtra.getLong("node", 0);
        mGroup = mExtra.getLong("group", 0);
        mReceiver = mExtra.getParcelable("receiver");
    }

    @Override
    public boolean execute(ProtobufExecutor executor) throws IOException {
        super.execute(executor);
        Log.d(TAG, "START PUSH FILE: " + mNode + "/" + mGroup);
        // A null cursor makes execute return false. The column indexes read below (1 node, 2
        // parent, 7 version, 10 full hash, 11 fast hash, 13 status, 14 action) must match the row
        // this query returns.
        Cursor cursor = QueryHelper.getFileNode(getExecutor()
                .getContentResolver(), mNode, mGroup);
        if (cursor != null) {
            mNode = cursor.getLong(1);
            mParent = cursor.getLong(2);
            mAction = cursor.getLong(14);
            mVersion = cursor.getInt(7);
            mFullHash = cursor.getBlob(10);
            mFastHash = cursor.getBlob(11);
            int status = cursor.getInt(13);
            cursor.close();
            // Only rows still pending are uploaded. Any other status returns true without doing
            // any work.
            if (status != BoxContract.TransitStatus.TYPE_PENDDING) {
                return true;
            }
            // open local file
            String filePath = null;
            File softlinkFile;
            // Subtracting Long.MIN_VALUE wraps around, which flips only the sign bit: node -1
            // gives 9223372036854775807 and node 5 gives -9223372036854775803. The result names
            // the softlink file.
            long cookie = mNode - Long.MIN_VALUE;
            // Without a real hash, the softlink sits under the blob path. Once hashed, it sits in
            // the directory derived from the full hash.
            if (mFullHash.length < 16) {
                softlinkFile = new File(BoxApplication.getBlobPath(), String
                        .valueOf(cookie)
                        + ".softlink");
            } else {
                softlinkFile = new File(BoxFileHelper
                        .openHashPath(mFullHash), String
                        .valueOf(cookie)
                        + ".softlink");
            }
            if (softlinkFile.exists()) {
                // The softlink's first line is the local file path. A read error only prints the
                // trace and leaves filePath null.
                try (BufferedReader input = new BufferedReader(
                            new InputStreamReader(new FileInputStream(
                                    softlinkFile)))) {
                    filePath = input.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a softlink file, the path comes from the "file" extra.
                filePath = mExtra.getString("file");
            }
            // If neither source gave a path, this constructor throws NullPointerException on the
            // null argument.
            mFile = new File(filePath);
            // Both hashes are stored in the row before the softlink moves into the hash directory.
            // A later run then reads a full-length hash from the row and looks for the softlink
            // there, so this block does not run again.
            if (mFullHash.length < 16) {
                mFastHash = getFastHash(mFile);
                QueryHelper.updateRecordValue(getContentResolver(), mNode,
                        mGroup, "_shash", mFastHash);
                mFullHash = getFullHash(mFile);
                QueryHelper.updateRecordValue(getContentResolver(), mNode,
                        mGroup, "_hash", mFullHash);
                File newSoftlinkFile = new File(BoxFileHelper
                        .createHashPath(mFullHash),
                        cookie + ".softlink");
                softlinkFile.renameTo(newSoftlinkFile);
            }
            // create or update file record
            if (mAction <= 0) {
                // The action id is persisted right away, so a later run on this row reads it from
                // column 14 and reuses it instead of allocating another.
                mAction = getExecutor().allocUniqueId(mGroup);
                QueryHelper.updateRecordValue(getContentResolver(), mNode,
                        mGroup, "_action", mAction);
            }
            // A node or version of zero or less selects createNewFile. Otherwise updateExistFile
            // sends the new content against the current version.
            if (mNode <= 0 || mVersion <= 0) {
                createNewFile();
            } else {
                updateExistFile();
            }
            // The upload runs only when the server lacks the content and no create or update reply
            // has failed.
            if (!mSameFileExists & mIsOK) {
                try {
                    if (mReceiver != null) {
                        mReceiver.send(SyncService.Status.RUNNING, mExtra);
                    }
                    // TYPE_TRANSIT must be in the row before beginUpload starts, because its
                    // progress check stops feeding data as soon as the row shows any other status.
                    QueryHelper.updateRecordValue(getContentResolver(), mNode,
                            mGroup, "_status", BoxContract.TransitStatus.TYPE_TRANSIT);
                    // Connects, versions and authorizes a storage connection. A failure there
                    // surfaces as a ProtobufHandlerException.
                    mTransitWraper = queryStorage(mFullHash);
                    beginUpload();
                    endUpload();
                    if (mReceiver != null) {
                        mReceiver.send(SyncService.Status.FINISHED, mExtra);
                    }
                    QueryHelper.updateRecordValue(getContentResolver(), mNode,
                            mGroup, "_status", BoxContract.TransitStatus.TYPE_COMPLETE);
                } catch (IOException e) {
                    // An IOException from any upload step reports ERROR and is not rethrown. The
                    // row keeps whatever status was last written: TYPE_TRANSIT, or TYPE_COMPLETE
                    // if beginUpload had already reached the end of the file.
                    if (mReceiver != null) {
                        mReceiver.send(SyncService.Status.ERROR, mExtra);
                    }
                    e.printStackTrace();
                } finally {
                    // Runs on every path. The field stays null when queryStorage did not return,
                    // hence the check.
                    if (mTransitWraper != null) {
                        mTransitWraper.shutdown();
                    }
                }
                // finishFile runs after the try block, whether the upload succeeded or an
                // IOException was caught.
                finishFile();
            }
            Log.d(TAG, "END PUSH FILE: " + mNode + "/" + mGroup);
        } else {
            // false is returned only when the row could not be read.
            return false;
        }
        return true;
    }

    /**
     * Copies a server FileInfo into the local row, then moves mNode to the server's file id.
     */
    private void updateFileInfo(Version.FileInfo info) {
        int flag = BoxContract.Flags.TYPE_FILE;

        // update flag
        String name = info.getFileName();
        // The TYPE_FILE bit is kept, and the kind bits derived from the file name are ORed in.
        flag |= UIUtils.getFlagType(name);

        // update timestamp
        long createTime = convertTimeToLocal(info.getCreateTime());

        ContentValues values = new ContentValues();
        values.put("_node", info.getFileid());
        values.put("_parent", info.getPdirid());
        values.put("_group", info.getGroupId());
        values.put("_versin", info.getVercode());
        values.put("_name", info.getFileName());
        values.put("_szie", info.getSize());
        values.put("_finish", info.getFinishId());
        values.put("_action", info.getActionid());
        values.put("_ctime", createTime);
        values.put("_hash", info.getHash().toByteArray());
        values.put("_shash", info.getSampleHash().toByteArray());
        values.put("_flag", flag);

        // The row is matched by the old mNode, so this update must run before mNode is reassigned
        // at the end.
        final String selection = "_node = ? AND _group = ? ";
        final String[] selectionArgs = { String.valueOf(mNode),
                String.valueOf(mGroup) };
        Uri uri = BoxContract.Files.buildFilesUri(mNode, mGroup);
        getContentResolver().update(uri, values, selection, selectionArgs);

        // Later requests and row updates in this run use the server's id.
        mNode = info.getFileid();
    }

    /**
     * Deletes the local row or rows for the current node and group from the files table.
     */
    private void cleanFakeFileRecord() {
        final String selection = "_node = ?  AND _group = ? ";
        final String[] selectionArgs = { String.valueOf(mNode),
                String.valueOf(mGroup) };
        getContentResolver().delete(BoxContract.Files.CONTENT_URI, selection,
                selectionArgs);
    }

    /**
     * Asks the version server to create the file under mParent with its name, size and both
     * hashes, tagged with the action id. The reply decides whether an upload is still needed.
     */
    private boolean createNewFile() throws IOException {
        // send request
        Version.PackageType pt = Version.PackageType.PKG_CREATE_FILE;
        Version.CreateFile content = Version.CreateFile.newBuilder().setActionid(mAction)
                .setPdirid(mParent).setFileName(mFile.getName()).setSize(
                        mFile.length()).setHash(ByteString.copyFrom(mFullHash))
                .setSampleHash(ByteString.copyFrom(mFastHash)).setGroupId(
                        mGroup).build();
        PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
        raw.type = pt.getNumber();
        raw.buffer = content.toByteArray();

        // send to server
        raw = getExecutor().syncSwapRawBuf(raw);

        // parse buffer
        Version.ReplyCreateFile reply = Version.ReplyCreateFile.parseFrom(raw.buffer);
        Log.d(TAG, "Full hash: " + ByteArrayUtils.byteToString(mFullHash));
        Log.d(TAG, "Fast hash: " + ByteArrayUtils.byteToString(mFastHash));

        // &= keeps any earlier failure. On success, the reply says whether identical content is
        // already stored; if it is, that FileInfo replaces the local row and no upload follows.
        mIsOK &= reply.getIsOk();
        if (mIsOK) {
            mSameFileExists = reply.getIsFileExists();
            if (mSameFileExists) {
                updateFileInfo(reply.getFileInfo());
                Log.d(TAG, "Create file is exists");
            } else {
                Log.d(TAG, "Create file is NOT exists");
            }
        } else {
            throwHandlerException(reply.getErrCode());
        }

        return mIsOK;
    }

    /**
     * Same exchange as createNewFile, but for a file the server already knows. It is identified by
     * mNode and sent with mVersion as the base version code.
     */
    private void updateExistFile() throws IOException {
        // send request
        Version.PackageType pt = Version.PackageType.PKG_UPDATE_FILE;
        Version.UpdateFile content = Version.UpdateFile.newBuilder().setFileid(mNode)
                .setActionid(mAction).setSize(mFile.length()).setHash(
                        ByteString.copyFrom(mFullHash)).setSampleHash(
                        ByteString.copyFrom(mFastHash))
                .setBaseVercode(mVersion).setGroupId(mGroup).build();
        PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
        raw.type = pt.getNumber();
        raw.buffer = content.toByteArray();

        // send to server
        raw = getExecutor().syncSwapRawBuf(raw);

        // parse buffer
        Version.ReplyUpdateFile reply = Version.ReplyUpdateFile.parseFrom(raw.buffer);
        // Handled like the create reply: a failure goes to throwHandlerException, and existing
        // content updates the row so the upload is skipped.
        mIsOK &= reply.getIsOk();
        if (mIsOK) {
            mSameFileExists = reply.getIsFileExists();
            if (mSameFileExists) {
                updateFileInfo(reply.getFileInfo());
                Log.d(TAG, "Update file is exists");
            } else {
                Log.d(TAG, "Update file is NOT exists");
            }
        } else {
            throwHandlerException(reply.getErrCode());
        }
    }

    /**
     * Closes the action with the version server. Only a reply that is both ok and finished updates
     * the local row; any other outcome is logged, not thrown, so execute still returns true.
     */
    private void finishFile() throws IOException {
        // send request
        Version.PackageType pt = Version.PackageType.PKG_FINISH_UPLOAD_FILE;
        Version.FinishUploadFile content = Version.FinishUploadFile.newBuilder().setActionid(
                mAction).setGroupId(mGroup).build();
        PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
        raw.type = pt.getNumber();
        raw.buffer = content.toByteArray();

        // send to server
        raw = getExecutor().syncSwapRawBuf(raw);

        // parse buffer
        Version.ReplyFinishUploadFile reply = Version.ReplyFinishUploadFile.parseFrom(raw.buffer);
        boolean ok = reply.getIsOk();
        boolean finish = reply.getFinished();
        if (ok && finish) {
            updateFileInfo(reply.getInfo());
            Log.d(TAG, "finish file success");
        } else {
            Log.e(TAG, "finish file failed");
            Log.e(TAG, "ok: " + ok + " finish: " + finish);
        }
    }

    /**
     * Opens the upload on the storage connection and streams the file. Each round sends one block
     * header announcing an inline stream, pushes that many file bytes, then reads one block reply,
     * until the local offset reaches the file length.
     */
    private void beginUpload() throws IOException {
        PackageWraper.RawBuf raw;
        // send request
        Storage.PackageType pt = Storage.PackageType.PKG_BEGIN_UPLOAD_FILE;
        // A single CTT_ORIGINAL transfer description carrying the full size and hash. Inline
        // streaming is the only stream mode offered.
        Storage.ContentTransfer transfer = Storage.ContentTransfer.newBuilder().setType(
                Storage.ContentTransferType.CTT_ORIGINAL).setSize(mFile.length())
                .setHash(ByteString.copyFrom(mFullHash)).build();
        Storage.BeginUploadFile content = Storage.BeginUploadFile.newBuilder().setActionid(
                mAction).setParentVercode(mVersion).setSize(mFile.length())
                .setHash(ByteString.copyFrom(mFullHash)).setSampleHash(
                        ByteString.copyFrom(mFastHash)).addTransfers(transfer)
                .addStreamTransfers(Storage.StreamTransferType.STT_INLINE_STREAM)
                .setGroupId(mGroup).build();
        raw = new PackageWraper.RawBuf();
        raw.type = pt.getNumber();
        raw.buffer = content.toByteArray();
        mTransitWraper.sendRawBuf(raw);

        // recv what storage need
        raw = mTransitWraper.recvRawBuf();
        Storage.ReplyBeginUploadFile reply = Storage.ReplyBeginUploadFile.parseFrom(raw.buffer);
        // Sending starts at this offset. When it is above zero, the reader seeks there before each
        // block.
        long offset = reply.getStartOffset();
        boolean accpet = reply.getAccept();
        Log.d(TAG, "accpet: " + accpet);
        Log.d(TAG, "need transfer: " + reply.getNeedTransfer());
        String value = "CTT_ORIGINAL";
        // The type numbers only choose the log text: 1 is logged as CTT_ORIGINAL or STT_BLOCK, and
        // anything else as the other name.
        if (reply.getType().getNumber() != 1) {
            value = "CTT_PATCH";
        }
        Log.d(TAG, "type: " + value);
        value = "STT_BLOCK";
        if (reply.getStreamType().getNumber() != 1) {
            value = "STT_INLINE_STREAM";
        }
        Log.d(TAG, "stream type: " + value);
        Log.d(TAG, "start offset: " + reply.getStartOffset());
        Log.d(TAG, "end offset: " + reply.getEndOffset());
        Log.d(TAG, "suggested size: " + reply.getSuggestedBlockSize());
        // A rejection ends the upload before any content is sent.
        if (!accpet) {
            throw new ProtobufHandlerException("FS Server reject");
        }

        long offsetOfLastNotification = 0;
        long timeOfLastNotification = 0;
        long offsetOfBuffer = offset;
        long lengthOfBlob;

        boolean blockStreamContinue = true;
        // Each block announces at most 1 MiB of inline stream, which is fed from the file in reads
        // of at most 256 KiB.
        final int lengthOfBuffer = 256 * 1024;
        final int lengthOfStream = 1 * 1024 * 1024;
        byte[] swapBuf = new byte[lengthOfBuffer];
        RandomAccessFile swapReader = new RandomAccessFile(mFile, "r");
        lengthOfBlob = swapReader.length();
        try {
            while (blockStreamContinue) {
                // prepare and send each block
                int lengthOfLimit;
                // The remaining bytes are capped at 1 MiB, so the int cast cannot overflow.
                // Example: a 2.5 MiB file from offset 0 goes out as blocks of 1 MiB, 1 MiB and 0.5
                // MiB, each 1 MiB block in four 256 KiB reads. An empty file sends one zero-length
                // block and stops.
                lengthOfLimit = (int) Math.min(lengthOfBlob - offsetOfBuffer, lengthOfStream);
                PackageWraper.RawBuf smallRaw = new PackageWraper.RawBuf();
                smallRaw.type = Storage.PackageType.PKG_CONTENT_TRANSFER_BLOCK
                        .getNumber();
                // The header carries no bytes itself: block size -1 and an empty content block,
                // with the data following as the inline stream of lengthOfLimit bytes opened just
                // before it is sent.
                Storage.ContentTransferBlock smallContent = Storage.ContentTransferBlock
                        .newBuilder().setOffset(offsetOfBuffer).setBlockSize(-1)
                        .setContentBlock(ByteString.EMPTY).setInlineStreamSize(
                                lengthOfLimit).build();
                smallRaw.buffer = smallContent.toByteArray();
                // send stream
                mTransitWraper.newStream(lengthOfLimit);
                mTransitWraper.sendRawBuf(smallRaw);
                // Starting from zero, the reader already sits at the right position and each read
                // moves it forward. When resuming, every block seeks to offsetOfBuffer first.
                if (offset > 0) {
                    swapReader.seek(offsetOfBuffer);
                }
                while (mTransitWraper.availableOfStream() > 0) {
                    // Never reads more than the stream still expects, so no read goes past the
                    // announced block.
                    int predictedSize = swapBuf.length;
                    int availableOfStream = mTransitWraper.availableOfStream();
                    if (predictedSize > availableOfStream) {
                        predictedSize = availableOfStream;
                    }
                    predictedSize = swapReader.read(swapBuf, 0, predictedSize);
                    // Reaching end of file before the block is full means the file got shorter
                    // after lengthOfBlob was measured.
                    if (predictedSize == -1) {
                        throw new IOException("file shrank while uploading");
                    }
                    mTransitWraper.pushStream(swapBuf, 0, predictedSize);
                    offsetOfBuffer += predictedSize;

                    // try to check cancelled
                    long currentTime = System.currentTimeMillis();
                    // Progress is saved and cancellation checked only when more than 4 KiB and
                    // more than 1.5 s have passed since the last check. Both markers start at
                    // zero, so the first read that moves the position beyond 4 KiB triggers a
                    // check.
                    if (offsetOfBuffer - offsetOfLastNotification > MIN_PROGRESS_STEP
                            && currentTime - timeOfLastNotification > MIN_PROGRESS_TIME) {
                        QueryHelper.updateRecordValue(getContentResolver(), mNode,
                                mGroup, "_offset", offsetOfBuffer);
                        Cursor cursor = QueryHelper.getFileNode(
                                getContentResolver(), mNode, mGroup);
                        // A deleted row, or any status other than TYPE_TRANSIT, stops feeding this
                        // block. The endOfStream check below then decides the outcome.
                        if (cursor == null) {
                            break;
                        }
                        int status = cursor.getInt(13);
                        cursor.close();
                        if (status != BoxContract.TransitStatus.TYPE_TRANSIT) {
                            break;
                        }
                        offsetOfLastNotification = offsetOfBuffer;
                        timeOfLastNotification = currentTime;
                    }
                }

                // A stream that did not end where it was announced is treated as an I/O failure
                // before the block reply is read.
                if (!mTransitWraper.endOfStream()) {
                    throw new IOException("invalid end of stream");
                }

                smallRaw = mTransitWraper.recvRawBuf();
                Storage.ReplyContentTransferBlock block = Storage.ReplyContentTransferBlock
                        .parseFrom(smallRaw.buffer);
                // The block reply is only logged. The loop ends when the local offset reaches the
                // file length.
                boolean blockOk = block.getBlockOk();
                long nextOffset = block.getNextOffset();
                Log.d(TAG, "block is " + blockOk + ", next offset: " + nextOffset);
                // The final _offset and TYPE_COMPLETE are written here, before endUpload has
                // confirmed the file.
                if (offsetOfBuffer >= lengthOfBlob) {
                    QueryHelper.updateRecordValue(getContentResolver(), mNode,
                            mGroup, "_offset", offsetOfBuffer);
                    QueryHelper.updateRecordValue(getContentResolver(), mNode,
                            mGroup, "_status", BoxContract.TransitStatus.TYPE_COMPLETE);
                    blockStreamContinue = false;
                }
            }
        } finally {
            // The file is closed however the loop ends.
            swapReader.close();
        }
    }

    /**
     * Tells storage the upload is over. A reply without fileComplete becomes a
     * ProtobufHandlerException.
     */
    private void endUpload() throws IOException {
        // send request
        Storage.PackageType pt = Storage.PackageType.PKG_END_UPLOAD_FILE;
        Storage.EndUploadFile content = Storage.EndUploadFile.newBuilder().setActionid(mAction)
                .setGroupId(mGroup).build();
        PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
        raw.type = pt.getNumber();
        raw.buffer = content.toByteArray();
        mTransitWraper.sendRawBuf(raw);

        // recv
        raw = mTransitWraper.recvRawBuf();
        Storage.ReplyEndUploadFile reply = Storage.ReplyEndUploadFile.parseFrom(raw.buffer);
        boolean complete = reply.getFileComplete();
        if (complete) {
            Log.d(TAG, "upload file success");
        } else {
            Log.e(TAG, "upload file failed");
            throw new ProtobufHandlerException("upload file failed");
        }
    }
}
