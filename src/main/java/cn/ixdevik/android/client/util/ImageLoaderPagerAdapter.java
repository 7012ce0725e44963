/*
 * Loads images into the ImageViews of each page that a wrapped PagerAdapter creates, using
 * ImageCache. instantiateItem asks the cache for every tagged view. A hit sets the drawable at
 * once. A miss stores the view, under a soft reference, against a request id, and onImageLoaded
 * fills it in later. The size requested is the view's measured size when one is known, otherwise
 * the default size. Without a positive default size, loading waits until setPrimaryItem sees a
 * measured view.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerAdapterWrapper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageLoaderPagerAdapter extends PagerAdapterWrapper implements
		ImageCache.OnImageLoadListener, ViewPager.OnPageChangeListener {

	private static final String TAG = ImageLoaderPagerAdapter.class
			.getSimpleName();

	/**
	 * Unit codes for the constructor's width and height; any other value makes the constructor
	 * throw IllegalArgumentException.
	 */
	public static final int UNIT_PX = 0x00;
	public static final int UNIT_DIP = 0x01;

	/**
	 * Requests that missed the cache, keyed by the id passed to loadImage; soft references let a
	 * page's views be collected while their image is still pending.
	 */
	private final HashMap<Long, SoftReference<ImageView>> mImageViewsToLoad = new HashMap<Long, SoftReference<ImageView>>();

	private final int mDefaultWidth;
	private final int mDefaultHeight;
	private final ImageCache mCache;

	/**
	 * Measured size per view id, so every ImageView sharing an id reuses the first positive size
	 * recorded instead of the default.
	 */
	private final SparseArray<ViewDimensionCache> mViewDimensionCache = new SparseArray<ViewDimensionCache>();

	private boolean mLoadImage = true;
	/**
	 * True while no usable size is known; instantiateItem then loads nothing until setPrimaryItem
	 * sees a measured view.
	 */
	private boolean mPreLayout = true;

	public ImageLoaderPagerAdapter(Context context, PagerAdapter wrapped,
			ImageCache cache, int width, int height, int unit) {
		super(wrapped);
		mCache = cache;
		mCache.registerOnImageLoadListener(this);

		switch (unit) {
		case UNIT_PX:
			mDefaultHeight = height;
			mDefaultWidth = width;
			break;
		// Dip values are scaled by display density and truncated, e.g. 100 dip at density 1.5
		// gives 150 px.
		case UNIT_DIP: {
			float scale = context.getResources().getDisplayMetrics().density;
			mDefaultHeight = (int) (height * scale);
			mDefaultWidth = (int) (width * scale);
		}
			break;
		default:
			throw new IllegalArgumentException("invalid unit type");
		}
		
		// Only a positive default in both directions lets loading start before any page is
		// measured; the three-argument constructor passes 0 x 0 and so waits.
		if (mDefaultWidth > 0 && mDefaultHeight > 0) {
			mPreLayout = false;
		}
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		final String strPreviewMode = sp.getString("pref_preview_mode", "");
		// The preference value "never" turns loading off; setLoadImage can turn it back on.
		if (strPreviewMode.equals("never")) {
			mLoadImage = false;
		}

	}

	public ImageLoaderPagerAdapter(Context context, PagerAdapter wrapped,
			ImageCache cache, int width, int height) {
		this(context, wrapped, cache, width, height, UNIT_DIP);
	}

	public ImageLoaderPagerAdapter(Context context, PagerAdapter wrapped,
			ImageCache cache) {
		this(context, wrapped, cache, 0, 0, UNIT_DIP);
	}

	@Override
	protected void finalize() throws Throwable {
		mCache.unregisterOnImageLoadListener(this);
		super.finalize();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object != null) {
			ImageLoaderAdapter.ImageViewHolder holder = (ImageLoaderAdapter.ImageViewHolder) object;
			for (ImageView iv : holder.getImageViews()) {
				int w = iv.getMeasuredWidth();
				int h = iv.getMeasuredHeight();
				if (w > 0 && h > 0) {
					Log.e(TAG, "Pager size: " + w + "x" + h);
					// The first measured page ends pre-layout once, and the data-change notice
					// asks the pager to refresh so instantiateItem can run again with loading
					// enabled.
					if (mPreLayout) {
						mPreLayout = false;
						notifyDataSetChanged();
					}
				} else {
					Log.e(TAG, "Pager size: " + w + "x" + h);
				}
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object object = super.instantiateItem(container, position);
		
		if (mPreLayout) {
			return object;
		}

		ImageLoaderAdapter.ImageViewHolder holder = (ImageLoaderAdapter.ImageViewHolder) object;
		if (holder == null || !mLoadImage) {
			return object;
		}

		ImageView ivs[] = holder.getImageViews();
		for (ImageView iv : ivs) {

			ViewDimensionCache viewDimension = mViewDimensionCache.get(iv
					.getId());

			if (viewDimension == null) {
				int w = iv.getMeasuredWidth();
				int h = iv.getMeasuredHeight();
				if (w > 0 && h > 0) {
					viewDimension = new ViewDimensionCache();
					viewDimension.width = w;
					viewDimension.height = h;
					mViewDimensionCache.put(iv.getId(), viewDimension);
				}
			}

			// the ImageView's tag has the ImageView's ImageHolder inside
			ImageCache.ImageHolder ivh = (ImageCache.ImageHolder) iv.getTag();

			if (ivh != null) {
				// Each request gets a new id so that a later onImageLoaded call can be matched to
				// this view.
				long imageID = mCache.getNewID();

				Drawable d = null;
				try {
					if (viewDimension != null && viewDimension.width > 0
							&& viewDimension.height > 0) {
						d = mCache.loadImage(imageID, ivh,
								viewDimension.width, viewDimension.height, true);
					} else {
						Log.d(TAG, "call loadImage default size ");
						d = mCache.loadImage(imageID, ivh, mDefaultWidth,
								mDefaultHeight, true);
					}
				} catch (IOException e) {
					// An IOException leaves d null, so the view is queued just like a cache miss.
					e.printStackTrace();
				}
				if (d != null) {
					iv.setImageDrawable(d);
				} else {
					mImageViewsToLoad
							.put(imageID, new SoftReference<ImageView>(iv));
				}
			}
		}
		return object;
	}

	public void setLoadImage(boolean load) {
		boolean oldLoadImage = mLoadImage;
		mLoadImage = load;
		// Only a false-to-true change triggers a refresh; turning loading off keeps drawables
		// already set.
		if (mLoadImage) {
			// if image load before is disable, so we need reload again.
			if (!oldLoadImage) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onImageLoaded(long id, ImageCache.ImageHolder holder, Drawable image) {
		// A null holder or image drops the pending entry, so the lookup below finds nothing and
		// the view keeps its current drawable.
		if (holder == null || image == null) {
			mImageViewsToLoad.remove(id);
		}
		SoftReference<ImageView> ivRef = mImageViewsToLoad.get(id);
		if (ivRef != null) {
			ImageView iv = ivRef.get();
			if (iv == null) {
				mImageViewsToLoad.remove(id);
			} else {
				// The view may have been reused for another image since the request; only a tag
				// still equal to the requested holder gets the drawable, and the entry is removed
				// either way.
				if (holder.equals(iv.getTag())) {
					iv.setImageDrawable(image);
				}
				mImageViewsToLoad.remove(id);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * Width and height in pixels, measured from a laid-out ImageView.
	 */
	private static class ViewDimensionCache {
		int width;
		int height;
	}

}
