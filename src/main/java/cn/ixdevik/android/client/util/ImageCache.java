/*
 * Serves preview drawables from a memory cache keyed by hash and size, and decodes misses on a
 * dedicated background looper. loadImage queues a holder for decoding when its preview file
 * exists. Otherwise, in network mode, it parks the holder under a hash-and-level key and asks the
 * box service for a thumbnail, and onReceiveResult later queues that parked holder. The decode
 * thread subsamples or scales the file, stores the drawable in the memory cache and posts a
 * LoadResult to a handler on the constructing thread, which hands it to every registered listener.
 * The memory cache is touched from both threads, and the pending map from the receiver and from
 * loadImage's thread.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;

import cn.ixdevik.android.client.service.SyncService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads preview images, decodes and scales them on a background thread and
 * keeps the resulting drawables in an in-memory cache. Missing previews are
 * requested from the box service when network mode is enabled.
 */
public class ImageCache extends DiskCache<String, Bitmap> implements
        DetachableResultReceiver.Receiver {

    static final boolean DEBUG = false;
    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes is the default memory budget; setMemCacheMaxSize replaces
     * the cache with a new size.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8; // in Bytes

    /**
     * Shared by getInstance, so every caller gets the same caches, listeners and decode thread.
     */
    private static ImageCache mInstance;

    private final Context mContext;
    private final Resources mResources;

    /**
     * Passed with each thumbnail request so the service's reply comes back to onReceiveResult.
     */
    private final DetachableResultReceiver mReceiver;
    
    private final HandlerThread mDecodeScaleThread;
    private final Handler mDecodeScaleHandler;
    
    /**
     * Code for a LoadResult posted to mImageLoadHandler.
     */
    private static final int MSG_IMAGE_LOADED = 100;
    /**
     * Code for an ImageHolder posted to mDecodeScaleHandler.
     */
    private static final int MSG_DECODE_SCALE = 200;
    
    private final Handler mImageLoadHandler;
    /**
     * A set, so a listener registered twice is still notified once per result.
     */
    private final HashSet<OnImageLoadListener> mImageLoadListeners = new HashSet<OnImageLoadListener>();
    
	public final static int LEVEL_LARGE = 1;
	public final static int LEVEL_XLARGE = 2;
	public final static int LEVEL_MEDIUM = 3;
    
    
    /**
     * Holders waiting for a downloaded preview, keyed by hash plus level. Soft references let an
     * unused holder be reclaimed, and the entry is then simply dropped when the result arrives.
     */
    private final HashMap<String, SoftReference<ImageHolder>> mPendingHolder = new HashMap<String, SoftReference<ImageHolder>>();
    
    private DrawableMemCache<String> mMemCache = new DrawableMemCache<String>(DEFAULT_CACHE_SIZE);
    
    private long mIDCounter = 0;
    
    /**
     * When false, a missing preview file makes loadImage return null without asking the service.
     */
    private boolean mNetworkMode = true;

    /**
     * The caller fills hash, node, group and level. loadImage fills id, size and ratio before the
     * decode thread reads them, so a queued holder should not be changed by the caller.
     */
    public static class ImageHolder{
        public byte[] hash;
        public long node;
        public long group;
        public int level;
        private long id;
        private int width;
        private int height;
        /**
         * True keeps the aspect ratio by rounding the sample size up; false rounds down, then
         * stretches to exactly width by height.
         */
        private boolean ratio;
    }
    
    public static interface OnImageLoadListener{
        public void onImageLoaded(long id, ImageHolder holder, Drawable drawable);
    }
    
    private class LoadResult{
        final ImageHolder holder;
        final Drawable drawable;
        final long id;
        
        public LoadResult(long id, ImageHolder holder, Drawable drawable){
            this.id = id;
            this.drawable = drawable;
            this.holder = holder;
        }
    }
    
    private ImageCache(Context context) {
        super(context.getCacheDir(), null, "null");
        mContext = context;
        mResources = context.getResources();
        // Handler() binds to the constructing thread's Looper, so the instance must be created on
        // a thread that has one, typically the main thread.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        mDecodeScaleThread = new HandlerThread("DecodeScaleThread");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mDecodeScaleThread.start();
        mDecodeScaleHandler = new Handler(mDecodeScaleThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                ImageHolder holder = (ImageHolder) msg.obj;
                Drawable drawable = null;
                File file = BoxFileHelper.getPreviewFile(holder.hash, holder.level);
                // With no preview file, nothing is posted, so listeners hear nothing for this
                // holder.
                if (file != null && file.exists()){
                    Bitmap bitmap;
                    // retry once after clearing the memory cache on OOM
                    boolean retry = false;
                    do{
                        try {
                            // With no target size, the whole file is decoded and the drawable is
                            // not stored in the memory cache.
                            if (holder.width <= 0 || holder.height <= 0){
                                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                drawable = new BitmapDrawable(mResources, bitmap);
                            } else {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Reads only the dimensions into options, without allocating
                                // pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                
                                int height = options.outHeight;
                                int width = options.outWidth;
                                
                                int inSampleSize = 1;
                                // Example: 1000×700 into 300×300 gives wr 3.33, hr 2.33 and ratio
                                // 3.33. In ratio mode ceil gives 4 (250×175, inside the target);
                                // otherwise floor gives 3 (333×233, then scaled to 300×300).
                                // Images already within the target keep a sample size of 1.
                                if ((height > holder.height || width > holder.width)){
                                    float wr = (float) width / holder.width;
                                    float hr = (float) height / holder.height;
                                    float ratio = wr > hr ? wr : hr;
                                    if (holder.ratio)
                                        inSampleSize = (int) FloatMath.ceil(ratio);
                                    else
                                        inSampleSize = (int) FloatMath.floor(ratio);
                                }
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = inSampleSize;
                                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            
                                if (bitmap != null){
                                if (!holder.ratio) {
                                    Bitmap tmpbmp = bitmap;
                                    bitmap = Bitmap.createScaledBitmap(tmpbmp, 
                                            holder.width, holder.height, true);
                                    // createScaledBitmap can return the same bitmap when the size
                                    // already matches, so the source is recycled only when a new
                                    // one was made.
                                    if (!bitmap.equals(tmpbmp))
                                        tmpbmp.recycle();
                                }
                                
                                if (bitmap != null){
                                    drawable = new BitmapDrawable(mResources, bitmap);
                                    // Uses the same hash-and-size key that loadImage and
                                    // loadCachedImage look up.
                                    putDrawable(getKey(holder.hash, holder.width, holder.height), drawable);
                                }}
                            }
                            retry = false;
                        } catch (OutOfMemoryError e) {
                            Log.w(TAG, "decode bitmap OOM");
                            // The first OOM sets retry true, clears the cache and loops. A second
                            // OOM sets it false and ends the loop with whatever drawable was set,
                            // possibly null.
                            retry = !retry;
                            if (retry)
                                oomClear();
                        } 
                        
                    } while(retry);
                    // Posted even when decoding failed, so listeners may receive a null drawable.
                    LoadResult result = new LoadResult(holder.id, holder, drawable);
                    mImageLoadHandler.obtainMessage(MSG_IMAGE_LOADED, result).sendToTarget();
                } 
            }
        };
        
        mImageLoadHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_IMAGE_LOADED:
                    notifyListeners((LoadResult) msg.obj);
                    break;

                default:
                    break;
                }
            }
            
        };
    }

    /**
     * Utility method to get an instance of {@link ImageCache}, where a single
     * instance will be shared among Activities.
     *
     * @param context Used to access {@link Context#getCacheDir()} when creating
     *            {@link DiskCache}
     */
    public static ImageCache getInstance(Context context) {
        // The first context is kept for good; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new ImageCache(context);
        }
        return mInstance;
    }
    
    public void setMemCacheMaxSize(int bytes){
        mMemCache = new DrawableMemCache<String>(bytes);
    }
    
    /**
     * Synchronized so concurrent callers get distinct ids, counting up from 0.
     */
    public synchronized long getNewID(){
        return mIDCounter++;
    }

    @Override
    protected Bitmap fromDisk(String key, InputStream in) {
        Bitmap bitmap = null;
        // On OOM the memory cache is cleared and null is returned.
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (OutOfMemoryError e) {
            oomClear();
        }
        return bitmap;
    }

    @Override
    protected void toDisk(String key, Bitmap image, OutputStream out) {
        if (image != null) {
            Log.e(TAG,
                    "error writing compressed image to disk for key " + key);
        } else {
            Log.e(TAG, "Ignoring attempt to write null image to disk cache");
        }
    }

    /**
     * Listeners stay strongly referenced until unregistered.
     */
    public void registerOnImageLoadListener(OnImageLoadListener onImageLoadListener){
        this.mImageLoadListeners.add(onImageLoadListener);
    }
    
    public void unregisterOnImageLoadListener(OnImageLoadListener onImageLoadListener){
        this.mImageLoadListeners.remove(onImageLoadListener);
    }
    
    public Drawable getDrawable(String key){
        return mMemCache.get(key);
    }
    
    public void putDrawable(String key, Drawable drawable){
        mMemCache.put(key, drawable);
    }
    
    /**
     * Memory-cache key. For example, width 120 and height 90 give "Kx", the hash text, then
     * "Wx120Hx90".
     */
    private String getKey(byte[] hash, int width, int height){
        String sHash = ByteArrayUtils.byteToString(hash, 4);
        return "Kx"+sHash+ "Wx" +width+ "Hx" +height;
    }
    
    /**
     * Pending-request key, rebuilt in onReceiveResult from the result's "hash" and "tag" values.
     */
    private String getKey(byte[] hash, int level){
        String sHash = ByteArrayUtils.byteToString(hash, 4);
        return "Kx"+sHash+ "Lx" +level;
    }

    private void oomClear(){
        Log.w(TAG, "out of memory, clearing mem cache");
        mMemCache.evictAll();
    }

    /**
     * Checks only the memory cache and never starts a load.
     */
    public Drawable loadCachedImage(byte[] hash, int width, int height) {
        return getDrawable(getKey(hash, width, height));
    }
    
    /**
     * Returns the cached drawable, or null when a load was started or could not be. A started load
     * reaches listeners later, tagged with id.
     */
    public Drawable loadImage(long id, ImageHolder holder, int width, int height, boolean ratio) throws IOException {
        Drawable res = getDrawable(getKey(holder.hash, width, height));
        if (res == null){
            holder.id = id;
            holder.ratio = ratio;
            holder.width = width;
            holder.height = height;
            File file = BoxFileHelper.getPreviewFile(holder.hash, holder.level);
            if (file != null && file.exists()){
                mDecodeScaleHandler.obtainMessage(MSG_DECODE_SCALE, holder).sendToTarget();
            } else if (mNetworkMode){
                // A second request for the same hash and level replaces the earlier holder, so
                // only the latest one is decoded when the thumbnail arrives.
                mPendingHolder.put(getKey(holder.hash, holder.level), new SoftReference<ImageHolder>(holder));
                BoxServiceHelper boxServiceHelper = BoxServiceHelper.newInstance();
                boxServiceHelper.getThumbnail(mContext, mReceiver, holder.node, holder.group, holder.hash, holder.level);
            } 
        }
        return res;
    }
    
    public void cancelLoads(){
    }
    
    public void setNetworkMode(boolean mode){
        this.mNetworkMode = mode;
    }

    private void notifyListeners(LoadResult result){
        // Runs on mImageLoadHandler's thread. A listener must not register or unregister inside
        // onImageLoaded, because that changes the set during iteration.
        for (OnImageLoadListener listener : mImageLoadListeners) {
            listener.onImageLoaded(result.id, result.holder, result.drawable);
        }
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        // Only FINISHED is handled; every other status is ignored.
        case SyncService.Status.FINISHED:
            if (resultData == null || resultData.equals(Bundle.EMPTY))
                break;
            // The "tag" value carries the preview level used in the pending key.
            int level = resultData.getInt("tag");
            byte[] hash = resultData.getByteArray("hash");
            String key = getKey(hash, level);
            SoftReference<ImageHolder> srWrapHolder = mPendingHolder.get(key);
            if (srWrapHolder != null){
                ImageHolder holder = srWrapHolder.get();
                // Either way the entry is removed. A live holder is queued for decoding, and a
                // reclaimed one is just discarded.
                if (holder != null){
                    mDecodeScaleHandler.obtainMessage(MSG_DECODE_SCALE, holder).sendToTarget();
                    mPendingHolder.remove(key);
                } else {
                    mPendingHolder.remove(key);
                }
            }
            break;

        default:
            break;
        }
    }

}
