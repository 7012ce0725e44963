/*
 * Downloads a preview image of a file at a size chosen by the tag and notifies a ResultReceiver.
 * The constructor copies tag, node, group, hash and receiver from the Bundle. execute asks
 * BoxFileHelper for the cache file for that hash and level and skips the download if that file
 * exists. Otherwise it GETs /preview/getfile with fileid, groupid and s, and HttpExecutor writes
 * the body into that file. Both paths send FINISHED with the original Bundle.
 */
package cn.ixdevik.android.client.io;

import android.os.Bundle;
import android.os.ResultReceiver;

import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.ImageCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetThumbHandler extends HttpHandler {
    private static final String TAG = "GetThumbHandler";

    private Bundle mExtra;
    private int mTag;
    private long mNode;
    private long mGroup;
    private byte[] mHash;
    private ResultReceiver mReceiver;

    public GetThumbHandler(Bundle extra) {
        mExtra = extra;
        mTag = extra.getInt("tag", 0);
        mNode = extra.getLong("node", 0);
        mGroup = extra.getLong("group", 0);
        mHash = extra.getByteArray("hash");
        mReceiver = extra.getParcelable("receiver");
    }

    public boolean execute(HttpExecutor executor) throws IOException {
        File fileName = BoxFileHelper.getPreviewFile(mHash, mTag);
        // Any level not listed below keeps 128; LARGE asks for 320 and XLARGE for 1280.
        int size = 128;

        switch (mTag) {
            case ImageCache.LEVEL_LARGE:
                size = 320;
                break;
            case ImageCache.LEVEL_XLARGE:
                size = 1280;
                break;
            case ImageCache.LEVEL_MEDIUM:
                size = 128;
                break;
        }

        if (fileName.exists()) {
            mReceiver.send(SyncService.Status.FINISHED, mExtra);
            return true;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fileid", Long.toString(mNode)));
        params.add(new BasicNameValuePair("groupid", Long.toString(mGroup)));
        params.add(new BasicNameValuePair("s", Integer.toString(size)));

        // If the download throws, FINISHED is not sent and the exception goes to
        // HttpExecutor.execute, which may run this handler once more.
        executor.doGetFile("/preview/getfile", params, fileName);
        mReceiver.send(SyncService.Status.FINISHED, mExtra);

        return true;
    }
}
