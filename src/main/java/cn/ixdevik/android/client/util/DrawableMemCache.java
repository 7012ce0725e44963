package cn.ixdevik.android.client.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * An in-memory cache of drawables bounded by their bitmaps' size in bytes.
 */
public class DrawableMemCache<K> extends LruCache<K, Drawable> {

	/**
	 * maxSize is in bytes, matching sizeOf.
	 */
	public DrawableMemCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(K key, Drawable value) {
		// Only BitmapDrawable values fit; any other drawable throws ClassCastException when sized.
		Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
