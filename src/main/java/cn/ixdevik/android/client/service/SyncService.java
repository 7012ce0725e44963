/*
 * Android service that takes requests as start intents whose extras carry an action code and runs
 * them on three low-priority handler threads. The service thread routes each request: node
 * operations (move, copy, rename, new directory, delete) run there followed by an update, file
 * transfers are marked pending and passed to the transit thread, and event and preview fetches go
 * to the web thread for HTTP execution. A QUIT message posted to itself every ten seconds stops
 * the service once no transfer is running and five minutes have passed since the last node
 * operation. Two broadcast receivers stop the service on an exit broadcast and refresh the cached
 * network type and state on connectivity changes.
 */
package cn.ixdevik.android.client.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.ixdevik.android.client.io.CopyNodeHandler;
import cn.ixdevik.android.client.io.DeleteNodeHandler;
import cn.ixdevik.android.client.io.GetEventHandler;
import cn.ixdevik.android.client.io.GetThumbHandler;
import cn.ixdevik.android.client.io.HttpExecutor;
import cn.ixdevik.android.client.io.MoveNodeHandler;
import cn.ixdevik.android.client.io.NewDirectoryHandler;
import cn.ixdevik.android.client.io.ProtobufExecutor;
import cn.ixdevik.android.client.io.ProtobufHandler;
import cn.ixdevik.android.client.io.PullFileHandler;
import cn.ixdevik.android.client.io.PushFileHandler;
import cn.ixdevik.android.client.io.RenameNodeHandler;
import cn.ixdevik.android.client.io.StorageHandler;
import cn.ixdevik.android.client.io.UpdateHandler;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.QueryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private static final int SECOND_IN_MILLIS = 1000;
    /**
     * 60 * 1000 = 60000 ms, used for the five-minute idle limit in onQuit.
     */
    private static final int MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    
    public interface Prefs {
        public static final String DOMAIN = "sync_service_domain";
        public static final String USERNAME = "sync_service_username";
    }
    
    /**
     * Codes read from Extra.ACTION. ServiceHandler routes QUIT, START_GET_FILE, START_PUT_FILE,
     * GET_EVENT and GET_PREVIEW itself; every other code goes to onLoopHandle, so UPDATE (42)
     * builds no operation handler there and runs only UpdateHandler.
     */
    public interface Action {
        public static final int QUIT = 0;
        public static final int SIGNUP = 18;
        public static final int SIGNIN = 20;
        public static final int SIGNOUT = 22;
        public static final int GET_EVENT = 129;
        public static final int GET_MESSAGE = 130;
        public static final int GET_PREVIEW = 131;
        public static final int COPY_NODE = 36;
        public static final int MOVE_NODE = 34;
        public static final int UPDATE = 42;
        public static final int NEW_DIRECTORY = 44;
        public static final int DELETE_NODE = 40;
        public static final int RENAME_NODE = 38;
        public static final int START_SYNC = 81;
        public static final int STOP_SYNC = 82;
        public static final int START_PUT_FILE = 50;
        public static final int START_GET_FILE = 49;
    }
    
    /**
     * Keys of the request Bundle; note that PATH is stored under the key "file".
     */
    public interface Extra {
        public static final String RECEIVER = "receiver";
        public static final String TAG = "tag";
        public static final String ACTION = "action";
        public static final String ACTIONID = "actionid";
        public static final String GROUP = "group";
        public static final String DGROUP = "dgroup";
        public static final String NODE = "node";
        public static final String DNODE = "dnode";
        public static final String PATH = "file";
        public static final String SIZE = "size";
        public static final String NAME = "name";
        public static final String HASH = "hash";
        public static final String FLAG = "flag";
        public static final String ERROR = "error";
    }
    
    public interface Status {
        public static final int FINISHED = 0x21;
        public static final int RUNNING  = 0x22;
        public static final int ERROR    = 0x23; 
    }
    
    /**
     * Registered in onCreate with both an action and a MIME type, so a broadcast matches only if
     * it carries ExitReceiver.ACTION and the type "exit/goodbye"; stopSelf then leads to
     * onDestroy.
     */
    public class ExitReceiver extends BroadcastReceiver {
        public static final String ACTION = "SyncService.ExitReceiver";
        public static final String TYPE   = "exit/goodbye";
        
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    }
    
    /**
     * Logs the connectivity broadcast extras, then re-reads the active network from
     * ConnectivityManager rather than trusting the extras.
     */
    public class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            String extra  = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            boolean isFailOver = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            Log.d(TAG, "reason: " + reason);
            Log.d(TAG, "extra info: " + extra);
            Log.d(TAG, "is failover: " + isFailOver);
            Log.d(TAG, "no connectivity: " + noConnectivity);
            updateNetworkStatus();
            Log.d(TAG, "==============");
        }
    }

    /**
     * Runs on the service thread, one message at a time, so node operations and the routing of
     * transfers are serialised in arrival order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Each message must carry a Bundle in obj, either the intent extras from onStart or
            // one built by postQuitMsg.
            Bundle extra = (Bundle)msg.obj;
            // getInt yields 0 when the key is absent, and 0 is Action.QUIT, so a bundle without an
            // action is handled as an idle check.
            int action = extra.getInt(Extra.ACTION);
            switch (action) {
                case Action.QUIT:
                    onQuit();
                    break;
                case Action.START_GET_FILE:
                    startGetFile(extra);
                    break;
                case Action.START_PUT_FILE:
                    startPutFile(extra);
                    break;
                case Action.GET_EVENT:
                    passToWebHandler(extra);
                    break;
                case Action.GET_PREVIEW:
                    passToWebHandler(extra);
                    break;
                default:
                    onLoopHandle(action, extra);
                    break;
            }
        }
    }
    
    /**
     * Runs pull and push transfers one after another on their own thread so a long transfer does
     * not block node operations on the service thread.
     */
    private final class TransitHandler extends Handler {
        
        public TransitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle extra = (Bundle)msg.obj;
            int action = extra.getInt(Extra.ACTION);
            
            // Cleared for the duration of the transfer so onQuit, on the service thread, will not
            // stop the service mid-transfer; onTransitHandle catches Exception, so the flag is
            // restored when a transfer throws one.
            mIdle = false;
            onTransitHandle(action, extra);
            mIdle = true;
        }
    }
    
    /**
     * Runs HTTP fetches on a third thread so event and thumbnail requests are not queued behind
     * transfers.
     */
    private final class WebHandler extends Handler {
        
        public WebHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle extra = (Bundle)msg.obj;
            int action = extra.getInt(Extra.ACTION);
            onWebHandle(action, extra);
        }
    }
    
    /**
     * Volatile because these are assigned on the main thread in onCreate and read by handlers
     * running on other threads.
     */
    private volatile HandlerThread mServiceThread;
    private volatile HandlerThread mTransitThread;
    private volatile HandlerThread mWebThread;
    
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    
    private volatile TransitHandler mTransitHandler;
    private volatile Looper mTransitLooper;
    
    private volatile WebHandler mWebHandler;
    private volatile Looper mWebLooper;
    
    /**
     * Time of the last finished onLoopHandle call; transfers and web fetches do not update it.
     */
    private long mLastTime;
    /**
     * True whenever the transit thread is not inside onTransitHandle.
     */
    private volatile boolean mIdle = true;
    
    private ProtobufExecutor mExecutor;
    private HttpExecutor mHttpExecutor;
    
    /**
     * Cached by updateNetworkStatus; stays at TYPE_DUMMY and UNKNOWN until a connectivity
     * broadcast arrives with an active network.
     */
    private int mNetworkType = ConnectivityManager.TYPE_DUMMY;
    private NetworkInfo.State mNetworkStatus = NetworkInfo.State.UNKNOWN;
    
    BroadcastReceiver mExitReceiver;
    BroadcastReceiver mConnectionReceiver;
    
    @Override
    public void onDestroy() {
        // Quitting each looper drops its pending messages, including the next scheduled QUIT
        // check.
        mServiceLooper.quit();
        mTransitLooper.quit();
        mWebLooper.quit();
        unregisterReceiver(mExitReceiver);
        unregisterReceiver(mConnectionReceiver);
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        mServiceThread = new HandlerThread("SyncService#ServiceThread");
        mServiceThread.setPriority(Thread.MIN_PRIORITY);
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        mServiceThread.start();
        mServiceLooper = mServiceThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        mTransitThread = new HandlerThread("SyncService#TransitThread");
        mTransitThread.setPriority(Thread.MIN_PRIORITY);
        mTransitThread.start();
        mTransitLooper = mTransitThread.getLooper();
        mTransitHandler = new TransitHandler(mTransitLooper);
        
        mWebThread = new HandlerThread("SyncService#WebThread");
        mWebThread.setPriority(Thread.MIN_PRIORITY);
        mWebThread.start();
        mWebLooper = mWebThread.getLooper();
        mWebHandler = new WebHandler(mWebLooper);
        
        mExitReceiver = new ExitReceiver();
        // IntentFilter.create builds a filter from an action plus a data MIME type.
        registerReceiver(mExitReceiver, IntentFilter.create(ExitReceiver.ACTION, ExitReceiver.TYPE));
        
        mConnectionReceiver = new ConnectionReceiver();
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        // With mLastTime at 0, the first check ten seconds later sees a huge elapsed time, so the
        // service stops then unless a transfer is running or a node operation has run meanwhile.
        mLastTime = 0;
        postQuitMsg();
        
        ContentResolver resolver = getContentResolver();
        mExecutor = new ProtobufExecutor(this, resolver);
        mHttpExecutor = new HttpExecutor(this, resolver);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // Forwards the intent extras to the service thread; arg1 carries startId but the handlers
        // never read it.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj  = intent.getExtras();
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // The system will not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }
    
    /**
     * Runs the requested node operation, then UpdateHandler only if that operation reported
     * success or none was built; exceptions are logged and swallowed so the service thread keeps
     * looping.
     */
    protected void onLoopHandle(int action, Bundle extra) {
        boolean isOk = true;
        try {
            ProtobufHandler handler = null;
            
            switch (action) {
                case Action.MOVE_NODE:
                    handler = new MoveNodeHandler(extra);
                    break;
                case Action.COPY_NODE:
                    handler = new CopyNodeHandler(extra);
                    break;
                case Action.RENAME_NODE:
                    handler = new RenameNodeHandler(extra);
                    break;
                case Action.NEW_DIRECTORY:
                    handler = new NewDirectoryHandler(extra);
                    break;
                case Action.DELETE_NODE:
                    handler = new DeleteNodeHandler(extra);
                    break;
            }
            if (handler != null) {
                // &= keeps isOk false once any step fails, so a failed operation skips the update.
                isOk &= mExecutor.execute(handler);
            }
            if (isOk) {
                isOk &= mExecutor.execute(new UpdateHandler(extra));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded even after a failure or exception, so any loop request restarts the five-minute
        // idle window.
        mLastTime = System.currentTimeMillis();
    }
    
    /**
     * Schedules the next idle check ten seconds ahead on the service thread.
     */
    protected void postQuitMsg() {
        Bundle extra = new Bundle();
        extra.putInt(SyncService.Extra.ACTION, SyncService.Action.QUIT);
        
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = 0;
        msg.obj  = extra;
        mServiceHandler.sendMessageDelayed(msg, 10 * SECOND_IN_MILLIS);
    }
    
    /**
     * Polls instead of using a single timer: with the last operation at time t and no transfer
     * running, checks repeat every ten seconds until now - t exceeds 300000 ms, so the service
     * stops between 5:00 and 5:10 after t.
     */
    protected void onQuit() {
        long now = System.currentTimeMillis();
        if (mIdle && now - mLastTime > 5 * MINUTE_IN_MILLIS) {
            Log.d(TAG, "Idle timeout exit");
            stopSelf();
        } else {
            postQuitMsg();
        }
    }
    
    /**
     * With a path, records the local file in a time-named softlink file, finds or creates its file
     * row under the parent node and group, and rewrites Extra.NODE to that row's node before
     * queuing the push; without a path, Extra.NODE is taken as an existing file row and only
     * re-marked pending.
     */
    private boolean startPutFile(Bundle extra) {
        long group = extra.getLong(SyncService.Extra.GROUP, 0);
        long node  = extra.getLong(SyncService.Extra.NODE, 0);
        String path = extra.getString(SyncService.Extra.PATH);
        
        /* If path is non-null, make file node and replace node value in extra  */
        if (path != null) { 
            long now = System.currentTimeMillis();
            
            // The name is the current millisecond, so two put requests in the same millisecond
            // write the same softlink file; write errors are only logged and the request
            // continues.
            File softlink = new File(BoxApplication.getBlobPath(), now + ".softlink");
            try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(softlink))) {
                osw.write(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            File file = new File(path);
            long newNode;
            // Looks up an existing child of the parent node in the group with the same file name,
            // so re-uploading a name reuses its row instead of inserting a duplicate.
            Cursor cur = QueryHelper.getFileNode(getContentResolver(), node, group, file.getName());
            if (cur != null) {
                // The node id is read from column index 1 of the returned cursor.
                newNode = cur.getLong(1);
                cur.close();
                QueryHelper.updateRecordValue(getContentResolver(), newNode, group, "_status", BoxContract.TransitStatus.TYPE_PENDDING);
            } else {
                // Adding Long.MIN_VALUE makes the id negative for any non-negative time, e.g. now
                // = 5000 gives -9223372036854770808, keeping local placeholder nodes apart from
                // non-negative node values.
                newNode  = now + Long.MIN_VALUE;
                
                long ctime = System.currentTimeMillis();

                // New row starts at version 0, offset 0, not finished, pending, flagged as a file,
                // with StorageHandler.FAKE_HASH in both hash columns.
                ContentValues values = new ContentValues();
                values.put("_node", newNode);
                values.put("_parent", node);
                values.put("_group", group);
                values.put("_versin", 0L);
                values.put("_name", file.getName());
                values.put("_szie", file.length());
                values.put("_finish", 0L);
                values.put("_action", 0L);
                values.put("_ctime", ctime);
                values.put("_hash", StorageHandler.FAKE_HASH);
                values.put("_shash", StorageHandler.FAKE_HASH);
                values.put("_offset", 0);
                values.put("_status", BoxContract.TransitStatus.TYPE_PENDDING);
                values.put("_flag", BoxContract.Flags.TYPE_FILE);
                
                getContentResolver().insert(BoxContract.Files.CONTENT_URI, values);
            }
            // PushFileHandler on the transit thread receives this node instead of the parent node
            // sent by the caller.
            extra.putLong(Extra.NODE, newNode);
        } else {
            QueryHelper.updateRecordValue(getContentResolver(), node, group, "_status", BoxContract.TransitStatus.TYPE_PENDDING);
        }
        
        // Status is written before queuing, so the row reads as pending while the transfer waits;
        // the returned true is ignored by the caller.
        Message msg = mTransitHandler.obtainMessage();
        msg.arg1 = 0;
        msg.obj  = extra;
        mTransitHandler.sendMessage(msg);
        
        return true;
    }
    
    /**
     * Marks the requested file row pending, then queues the same bundle for PullFileHandler on the
     * transit thread.
     */
    private boolean startGetFile(Bundle extra) {
        long node  = extra.getLong(SyncService.Extra.NODE, 0);
        long group = extra.getLong(SyncService.Extra.GROUP, 0);

        QueryHelper.updateRecordValue(getContentResolver(), node, group, "_status", BoxContract.TransitStatus.TYPE_PENDDING);
        
        Message msg = mTransitHandler.obtainMessage();
        msg.arg1 = 0;
        msg.obj  = extra;
        mTransitHandler.sendMessage(msg);
        
        return true;
    }
    
    /**
     * Executor results are ignored and exceptions logged; any action other than the two transfers
     * does nothing.
     */
    protected void onTransitHandle(int action, Bundle extra) {
        try {
            switch (action) {
                case Action.START_GET_FILE:
                    mExecutor.execute(new PullFileHandler(extra));
                    break;
                case Action.START_PUT_FILE:
                    mExecutor.execute(new PushFileHandler(extra));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reuses the request bundle unchanged as the web message payload.
     */
    protected boolean passToWebHandler(Bundle extra) {
        Message msg = mWebHandler.obtainMessage();
        msg.arg1 = 0;
        msg.obj  = extra;
        mWebHandler.sendMessage(msg);
        return true;
    }
    
    /**
     * ServiceHandler forwards only GET_EVENT and GET_PREVIEW here, so the GET_MESSAGE branch is
     * reached only by messages sent to mWebHandler directly.
     */
    protected void onWebHandle(int action, Bundle extra) {
        try {
            switch (action) {
                case Action.GET_EVENT:
                    mHttpExecutor.execute(new GetEventHandler(extra));
                    break;
                case Action.GET_PREVIEW:
                    mHttpExecutor.execute(new GetThumbHandler(extra));
                    break;
                case Action.GET_MESSAGE:
                    Log.d(TAG, "GET_MESSAGE do not support");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called from ConnectionReceiver on the main thread; when no network is active, the cached
     * type and state keep their previous values.
     */
    private void updateNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        if (info != null) {
            Log.d(TAG, "type: " + info.getTypeName());
            Log.d(TAG, "subtype: " + info.getSubtypeName());
            Log.d(TAG, "status: " + info.getDetailedState().toString());
            
            if (mNetworkStatus != info.getState()) {
            }
            
            if (mNetworkType != info.getType()) {
            }
            
            // Cached after the comparisons, so those checks see the previous state and type.
            mNetworkStatus = info.getState();
            mNetworkType   = info.getType();
        } else {
            Log.d(TAG, "type: no network");
        }
        
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
