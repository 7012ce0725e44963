package cn.ixdevik.android.client.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of a cache whose entries are read from and written to streams;
 * ImageCache finds its files itself (BoxFileHelper.getPreviewFile).
 */
public abstract class DiskCache<K, V> {

	/**
	 * Stores nothing; subclasses find their own files and supply the stream hooks.
	 */
	public DiskCache(File cacheBase, String cachePrefix, String cacheSuffix) {
	}

	protected abstract V fromDisk(K key, InputStream in);

	protected abstract void toDisk(K key, V value, OutputStream out);
}
