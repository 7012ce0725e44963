/*
 * Keeps bitmaps in memory, keyed by a hash and a level of detail, and evicts the least recently
 * used ones when either an entry count or a byte budget is passed. The map runs in access order,
 * so get moves an entry to the end and trimming works from the front. mTotalSize is an estimate
 * shared by put and the map's eviction hook, and it must drop whenever an entry leaves.
 */
package cn.ixdevik.android.client.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

	private static final String TAG = "BitmapCache";

	private Map<String, Bitmap> mCache;
	private int mMaxSize = 0;
	private int mTotalSize = 0;

	@SuppressWarnings("serial")
	private class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;
		private static final float sLoadFactor = 0.85f;
		private int mCapacity;

		public LRULinkedHashMap(int capacity) {
			super(capacity, sLoadFactor, true);
			// The entry cap is 85% of the given capacity; for example, 100 gives 85 entries.
			mCapacity = (int) (capacity * sLoadFactor);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			boolean ret = false;
			// This runs only while a new key is being inserted, before put has added the new
			// bitmap's size to the total.
			ret |= (size() > mCapacity);
			ret |= (mTotalSize > mMaxSize);
			if (ret) {
				Bitmap bitmap = (Bitmap) eldest.getValue();
				mTotalSize -= getSize(bitmap);
			}

			return ret;
		}

	}

	public BitmapCache(int maxCapacity, int maxSizeByByte) {
		mMaxSize = maxSizeByByte;

		mCache = new LRULinkedHashMap<String, Bitmap>(maxCapacity);
	}

	public void put(int levelOfDetail, byte[] hash, Bitmap bitmap) {
		if (bitmap != null) {
			String key = getKey(levelOfDetail, hash);
			if (mCache.put(key, bitmap) == null) {
				mTotalSize += getSize(bitmap); // accumulate size only if the key
												// was not already cached
			}
			// Values run from least to most recently used, so this drops the oldest until the byte
			// budget holds. That can include the bitmap just added.
			Iterator<Bitmap> eldest = mCache.values().iterator();
			while (mTotalSize > mMaxSize && eldest.hasNext()) {
				mTotalSize -= getSize(eldest.next());
				eldest.remove();
			}
		}

	}

	public Object get(int levelOfDetail, byte[] hash) {
		String key = getKey(levelOfDetail, hash);
		return mCache.get(key);
	}

	private String getKey(int levelOfDetail, byte[] hash) {
		String hashString = ByteArrayUtils.byteToString(hash, 4);
		return "Hx" + hashString + "Lx" + levelOfDetail;
	}

	private int getBitPerPixel(Bitmap bitmap) {
		int ret = 16;

		Bitmap.Config config = bitmap.getConfig();
		if (Bitmap.Config.ALPHA_8 == config) {
			ret = 8;
		} else if (Bitmap.Config.RGB_565 == config) {
			ret = 16;
		} else if (Bitmap.Config.ARGB_4444 == config) {
			ret = 16;
		} else if (Bitmap.Config.ARGB_8888 == config) {
			ret = 32;
		}

		return ret;
	}

	/** Get bitmap size in Byte */
	private int getSize(Bitmap bitmap) {
		// For example, a 100x50 ARGB_8888 bitmap counts as 100*50*32/8 = 20000 bytes; any config
		// not listed counts as 16 bits.
		return bitmap.getWidth() * bitmap.getHeight() * getBitPerPixel(bitmap) / 8;
	}
}
