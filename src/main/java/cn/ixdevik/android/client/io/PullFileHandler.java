/*
 * Downloads one file from a storage server into a local directory derived from its hash, resuming
 * from the offset saved in the file's provider row. execute reads the name, size and hash from
 * that row, allocates an action id, marks the row in transit, opens a storage connection through
 * queryStorage and asks for the download. It then streams the content into a temporary file that
 * is renamed once complete. Progress and the final state are written back to the row and reported
 * to the receiver from the extras.
 */
package cn.ixdevik.android.client.io;

import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.protocol.Storage;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class PullFileHandler extends StorageHandler {
    private static final String TAG = "GetFileHandler";
    private long mAction = 0;
    private long mNode = 0;
    private long mGroup = 0;
    private String mName = null;
    private long mSize = 0;
    private byte[] mHash = null;
    @SuppressWarnings("unused")
    private boolean mIsOK = true;
    private boolean mIsFileExists = false;
    private Bundle mExtra=null;
    private ResultReceiver mReceiver=null;
    
    private PackageWraper mTransitWraper=null;

    /**
     * extra must be non-null here; node and group read as 0 when absent.
     */
    public PullFileHandler(Bundle extra) {
        super(extra);
        
        mExtra=extra;
        mNode=mExtra.getLong("node");
        mGroup=mExtra.getLong("group");
        mReceiver=extra.getParcelable("receiver");
    }

    @Override
    public boolean execute(ProtobufExecutor exec) throws IOException {

        super.execute(exec);
        
        // Column positions 4, 9 and 10 supply the name, size and hash that the whole download
        // depends on.
        final Cursor c=QueryHelper.getFileNode(getContentResolver(), mNode, mGroup);
        
        try {
            mName=c.getString(4);
            mSize=c.getLong(9);
            mHash=c.getBlob(10);
        } finally {
            c.close();
        }
        
        // Allocated on the control connection before the storage connection is opened.
        mAction = getExecutor().allocUniqueId(mGroup);
        
        try {
        	
			if (mReceiver != null) {
				mReceiver.send(SyncService.Status.RUNNING, mExtra);
			}
			
			QueryHelper.updateRecordValue(getContentResolver(),
					mNode, mGroup, "_status",
					BoxContract.TransitStatus.TYPE_TRANSIT);

            {
                // beginDownloadFile runs only if requestDownloadFile did not throw, that is, after
                // the server allowed the download with a matching size.
                mTransitWraper=queryStorage(mHash);
            	requestDownloadFile();
	            beginDownloadFile();
            }
            
            
			
	        // The same extras go out with FINISHED, so after a completed download they also carry
	        // the hash under "hash".
	        if(mReceiver != null) 
	            mReceiver.send(SyncService.Status.FINISHED, mExtra);
	        
	        QueryHelper.updateRecordValue(getContentResolver(),
					mNode, mGroup, "_status",
					BoxContract.TransitStatus.TYPE_COMPLETE);
	        
        } catch(IOException e) {
            
            // Failures are reported as ERROR and not rethrown; the COMPLETE status update above is
            // skipped and execute still returns true.
            if(mReceiver != null) 
                mReceiver.send(SyncService.Status.ERROR, mExtra);
            e.printStackTrace();
        }finally{
        	// The storage connection is closed on every path once it has been opened.
        	if(mTransitWraper != null)
        		mTransitWraper.shutdown();
        }
        
        return true;
    }
    
    /**
     * Sends the hash, action id, expected size and group, accepting only original content. The
     * offered transfer and stream types are only logged. A refusal, or a size that differs from
     * the local record (1000 here against 999 from the server, say), throws.
     */
    private boolean requestDownloadFile() throws IOException {
        PackageWraper.RawBuf requestBuf = new PackageWraper.RawBuf();
        requestBuf.type = Storage.PackageType.PKG_REQUEST_DOWNLOAD_FILE.getNumber();
        requestBuf.buffer = Storage.RequestDownloadFile.newBuilder()
            .setHash(ByteString.copyFrom(mHash))
            .setActionid(mAction)
            .setSize(mSize)
            .addTypes(Storage.ContentTransferType.CTT_ORIGINAL)
            .setGroupId(mGroup)
            .build().toByteArray();
        
        mTransitWraper.sendRawBuf(requestBuf);
        PackageWraper.RawBuf replyBuf = mTransitWraper.recvRawBuf();

        Storage.ReplyRequestDownloadFile replyRequestDownloadFile =Storage.ReplyRequestDownloadFile.parseFrom(replyBuf.buffer); 

        List<Storage.ContentTransfer> contentList = replyRequestDownloadFile.getTransfersList();

        for(Storage.ContentTransfer content : contentList)
            Log.d(TAG, "Content: "+ content.getType());

        List<Storage.StreamTransferType> streamTypeList = replyRequestDownloadFile.getStreamTransfersList();

        for(Storage.StreamTransferType streamType: streamTypeList) 
            Log.d(TAG, "Stream: " + streamType);

        boolean status = replyRequestDownloadFile.getAllow();
        
        if(status) {
            if(mSize != replyRequestDownloadFile.getSize())
                status = false; // throw exception
        }
        
        if(!status) 
            throw new ProtobufHandler.ProtobufHandlerException("Request download file reject");
        
        return status;
    }
    
    /**
     * Resumes at the offset stored in column 12 and keeps requesting content until the offset
     * reaches the expected size. Each reply is a block header followed by an inline stream, read
     * in chunks of up to 256 KiB and written at the running offset. When the stored offset already
     * equals the size, nothing is requested and no rename happens.
     */
    private boolean beginDownloadFile() throws IOException {
        boolean undone = true;
        boolean more = false;
        long offset = 0;
        long notified = 0;
        long timePrevious=0;
        
        Cursor c=null;
        
        byte[] buf = new byte[256*1024];
        
        File file = BoxFileHelper.createHashPath(mHash);
        // Both names are checked to stay inside the hash directory, so a name with path parts such
        // as "../" is rejected.
        File download = resolveInside(file, mName);
        File tmpfile = resolveInside(file, mName + ".tempfile");
        RandomAccessFile rawFile = new RandomAccessFile(tmpfile, "rw");
        try {
        
            try {
        	
                c=QueryHelper.getFileNode(getContentResolver(), mNode, mGroup);
                offset=c.getLong(12);
            } finally {
                if(c != null) c.close();
            }
        
            if(mSize != offset) {
                do {
                    PackageWraper.RawBuf requestBuf = new PackageWraper.RawBuf();
                    requestBuf.type = Storage.PackageType.PKG_BEGIN_DOWNLOAD_FILE.getNumber();
                    requestBuf.buffer = Storage.BeginDownloadFile.newBuilder()
                        .setOffset(offset)
                        .setEndOffset(mSize)
                        .setType(Storage.ContentTransferType.CTT_ORIGINAL)
                        .setStreamType(Storage.StreamTransferType.STT_INLINE_STREAM)
                        .build().toByteArray();
                
                    // The first pass sends the begin request; each later pass sends the
                    // acknowledgement built below, whose next offset tells the server where to
                    // continue.
                    do {
                        mTransitWraper.sendRawBuf(requestBuf);
                        PackageWraper.RawBuf replyBuf = mTransitWraper.recvRawBuf();

                        Storage.ContentTransferBlock contentBlock=
                        		Storage.ContentTransferBlock.parseFrom(replyBuf.buffer);
                    
                        long currentOffset   = contentBlock.getOffset();
                        int currentInlineStreamSize = contentBlock.getInlineStreamSize();
                        Log.d(TAG, "file_offset:"+offset);
                        Log.d(TAG, "stream_offset:"+currentOffset+" stream_size:" + currentInlineStreamSize);
                    
                        int recv = 0;

                        while(mTransitWraper.availableOfStream() > 0) {
                            recv = mTransitWraper.pullStream(buf, 0, buf.length);
                            // Seeking before each write lets a resumed download continue at the
                            // saved offset instead of the start of the file.
                            rawFile.seek(offset);
                            rawFile.write(buf, 0, recv);

                            offset += recv;
                        
                            final long now=System.currentTimeMillis();
                            // Progress is saved only when more than MIN_PROGRESS_STEP bytes and
                            // more than MIN_PROGRESS_TIME have both passed since the last save,
                            // which limits provider writes.
                            if(offset-notified>MIN_PROGRESS_STEP&&
                            		now-timePrevious>MIN_PROGRESS_TIME){
                            	QueryHelper.updateRecordValue(getContentResolver(), mNode, mGroup, "_offset", offset);

                            	// stop pulling once the node is no longer in the downloading state
                            	c=QueryHelper.getFileNode(getContentResolver(), mNode, mGroup);
                            	// The row is read again so that a status changed away from
                            	// in-transit in the provider stops the pull at the next
                            	// checkpoint.
                            	if(c == null)
                            		break;
                            	int syncStatus=c.getInt(13);
                            	c.close();
                            	if(syncStatus!=BoxContract.TransitStatus.TYPE_TRANSIT)
                            		break;
    	                        notified=offset;
    	                        timePrevious=now;
                            }
                        }
                    
                        // The inline stream must be fully consumed, and a negative advertised size
                        // is rejected; either case ends the transfer with IOException.
                        if(!mTransitWraper.endOfStream())
                            throw new IOException("Stream invaild closed");
                        if(currentInlineStreamSize < 0)
                            throw new IOException("Stream size error");
                    
                        requestBuf  = new PackageWraper.RawBuf();
                        requestBuf.type = Storage.PackageType.PKG_REPLY_CONTENT_TRANSFER_BLOCK.getNumber();
                        requestBuf.buffer = Storage.ReplyContentTransferBlock.newBuilder()
                            .setBlockOk(true)
                            .setNextOffset(offset)
                            .build().toByteArray();
                    
                        // Reaching the expected size ends the request loop; otherwise another
                        // acknowledgement is sent.
                        if(offset >= mSize) undone = false;
                    } while(undone);
                
                } while(more);
            
                // The final offset and COMPLETE status are stored and the file is closed before
                // the temporary file is renamed to its real name.
                if(offset>=mSize){
                	QueryHelper.updateRecordValue(getContentResolver(), mNode, mGroup, "_offset", offset);
                	QueryHelper.updateRecordValue(getContentResolver(), mNode, mGroup, "_status", BoxContract.TransitStatus.TYPE_COMPLETE);
                	rawFile.close();
                	tmpfile.renameTo(download);
                }
                mExtra.putByteArray("hash", mHash);
                Log.d(TAG, "Complete file download, receive " + offset);
            }
        } finally {
            rawFile.close();
        }
        return true;
    }

    /**
     * Builds base/name and rejects it unless its canonical path lies under the canonical base. The
     * separator is appended to the prefix so that a sibling such as /data/ab does not pass as
     * being inside /data/a.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix))
            throw new IOException("Invalid file name: " + name);
        return target;
    }
}
