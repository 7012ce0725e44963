/*
 * Uses the same LRU key scheme as MemoryCache, but holds values by soft reference, so the garbage
 * collector may clear them when memory runs low.
 */
package cn.ixdevik.android.client.util;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemorySoftCache {

	private Map<String, SoftReference<Object>> mCache;

	public MemorySoftCache(int maxCapacity) {
		mCache = new LRULinkedHashMap<String, SoftReference<Object>>(maxCapacity);
	}

	public void put(String key, Object object) {
		mCache.put(key, new SoftReference<Object>(object));
	}

	public Object get(String key) {
		if (!mCache.containsKey(key)) {
			return null;
		} else {
			SoftReference<Object> ref = mCache.get(key);
			// A cleared reference returns null even though the key stays in the map and still
			// counts toward capacity until it is evicted.
			return ref.get();
		}
	}

	public void put(byte[] hash, Object object) {
		String key = ByteArrayUtils.byteToString(hash);
		put(key, object);
	}

	public Object get(byte[] hash) {
		String key = ByteArrayUtils.byteToString(hash);
		return get(key);
	}

	public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;
		private final int mMaxCapacity;

		public LRULinkedHashMap(int maxCapacity) {
			// 1.1f may prevent the internal array resize when put the
			// (maxCapacity+1)th item
			super(maxCapacity, 1.1f, true);
			mMaxCapacity = maxCapacity;
		}

		/**
		 * Evicts the least recently accessed entry once a put takes the size past mMaxCapacity;
		 * gets count as access.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > mMaxCapacity;
		}
	}

}
