/*
 * Puts images from an ImageCache into a list adapter's rows. getView takes each row's
 * ImageViewHolder and asks the cache for every image view whose tag is an ImageCache.ImageHolder.
 * If the cache returns a drawable it is set at once; otherwise the view is recorded under the
 * request id, so onImageLoaded, which the cache calls as a registered listener, can set it later.
 * Sizes come from the first measured size seen for each view id, or from the default size. A
 * preview mode preference of never turns loading off.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Wraps a list or grid adapter and loads the images of each row's
 * {@link ImageViewHolder} through {@link ImageCache}.
 */
public class ImageLoaderAdapter extends AdapterWrapper implements
		ImageCache.OnImageLoadListener, AbsListView.OnScrollListener {

	public static final int UNIT_PX = 0x00;
	public static final int UNIT_DIP = 0x01;

	/** The view holder (tag of a row) gives the image views to load. */
	public interface ImageViewHolder {
		public ImageView[] getImageViews();
	}

	/**
	 * Pending requests by image id, held by soft references that the garbage collector may clear
	 * under memory pressure, in which case the late result is simply dropped.
	 */
	private final HashMap<Long, SoftReference<ImageView>> mImageViewsToLoad = new HashMap<Long, SoftReference<ImageView>>();

	private final int mDefaultWidth;
	private final int mDefaultHeight;
	private final ImageCache mCache;

	/**
	 * Measured sizes by view id, so all image views with the same id share the first size seen.
	 */
	private final SparseArray<ViewDimensionCache> mViewDimensionCache = new SparseArray<ViewDimensionCache>();

	private boolean mLoadImage = true;

	public ImageLoaderAdapter(Context context, BaseAdapter wrapped,
			ImageCache cache, int width, int height, int unit) {
		super(wrapped);
		mCache = cache;
		mCache.registerOnImageLoadListener(this);

		switch (unit) {
		case UNIT_PX:
			mDefaultHeight = height;
			mDefaultWidth = width;
			break;
		case UNIT_DIP: {
			float scale = context.getResources().getDisplayMetrics().density;
			// Converts dip to pixels: 48 dip at density 1.5 gives 72 px, and the cast truncates
			// any fraction.
			mDefaultHeight = (int) (height * scale);
			mDefaultWidth = (int) (width * scale);
		}
			break;
		default:
			throw new IllegalArgumentException("invalid unit type");
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		final String strPreviewMode = sp.getString("pref_preview_mode", "");
		if (strPreviewMode.equals("never")) {
			mLoadImage = false;
		}
	}

	public ImageLoaderAdapter(Context context, BaseAdapter wrapped,
			ImageCache cache) {
		// Gives a 0 by 0 default size, which is used only until a view with that id has been
		// measured.
		this(context, wrapped, cache, 0, 0, UNIT_DIP);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		ImageViewHolder holder = (ImageViewHolder) view.getTag();
		if (holder == null || !mLoadImage) {
			return view;
		}

		for (ImageView iv : holder.getImageViews()) {

			ViewDimensionCache viewDimension = mViewDimensionCache.get(iv
					.getId());

			if (viewDimension == null) {
				int w = iv.getMeasuredWidth();
				int h = iv.getMeasuredHeight();
				// A view that has not been laid out yet measures 0, so nothing is cached and the
				// default size is used.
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
				long imageID = mCache.getNewID();

				Drawable d = null;
				try {
					if (viewDimension != null) {
						d = mCache.loadImage(imageID, ivh,
								viewDimension.width, viewDimension.height, true);
					} else {
						d = mCache.loadImage(imageID, ivh, mDefaultWidth,
								mDefaultHeight, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A null drawable means the image is not ready yet, so the view waits in the map
				// for the callback.
				if (d != null) {
					iv.setImageDrawable(d);
				} else {
					mImageViewsToLoad
							.put(imageID, new SoftReference<ImageView>(iv));
				}
			}
		}
		return view;
	}

	public void setLoadImage(boolean load) {
		// Only a change from off to on rebuilds the rows; turning loading off needs no reload.
		boolean oldLoadImage = mLoadImage;
		mLoadImage = load;
		if (mLoadImage) {
			// if image load before is disable, so we need reload again.
			if (!oldLoadImage) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onImageLoaded(long id, ImageCache.ImageHolder holder, Drawable image) {
		// Removing failed loads first means the lookup below finds nothing for them, so a null
		// holder is never dereferenced and no stale entry is left.
		if (holder == null || image == null) {
			mImageViewsToLoad.remove(id);
		}
		SoftReference<ImageView> ivRef = mImageViewsToLoad.get(id);
		if (ivRef != null) {
			ImageView iv = ivRef.get();
			// The holder check skips a view that was reused for another row after the request was
			// made; the entry is removed either way.
			if (iv != null && holder.equals(iv.getTag())) {
				iv.setImageDrawable(image);
			}
			mImageViewsToLoad.remove(id);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private static class ViewDimensionCache {
		int width;
		int height;
	}
}
