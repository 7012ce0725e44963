/*
 * Shows images from a time range as a grid of thumbnails and opens a full-screen pager at the
 * tapped cell. In onCreate, the fragment wraps a CursorAdapter in an ImageLoaderAdapter. The
 * column count is set in onCreateView. In onActivityCreated, the grid is wired up and a cursor
 * loader is started from the fragment arguments. Each finished load swaps the cursor into the
 * adapter and toggles an empty-state view. A tap passes the cell position and the current range
 * and sort settings to ImageSpaceActivity, so the pager can rebuild the same query.
 */
package cn.ixdevik.android.client.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.phone.ImageSpaceActivity;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.ImageLoaderAdapter;

public class ImageGridFragment extends BoxFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ImageGridFragment";

	public interface Extra {
		String SORT = "sort";
		String DESC = "desc";
		String START = "start";
		String END = "end";
	}

	private long mEndTime = 0;
	private long mStartTime = 0;
	private int mSort = 0;
	private boolean mDesc = true;

	private GridAdapter mAdapter;
	private ImageLoaderAdapter mImageAdapter;
	private GridView mGridView;
	private View mNoContent;
	private View mRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new GridAdapter(getActivity(), null, true);
		ImageCache imageCache = ImageCache.getInstance(getActivity());
		mImageAdapter = new ImageLoaderAdapter(getActivity(), mAdapter,
				imageCache);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view fields are set here and used from onActivityCreated and onLoadFinished, so they
		// are valid only while the view exists.
		mRoot = inflater.inflate(R.layout.fragement_grid, container, false);
		mGridView = (GridView) mRoot.findViewById(R.id.grid_view);
		mNoContent = mRoot.findViewById(R.id.no_content);

		// Larger cells when the shorter screen side exceeds 400dp
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The width is taken from widthPixels, so in landscape the column count grows while the
		// size test below still uses the shorter side.
		float screenWidth = metrics.widthPixels / metrics.density;
		int lineSize;
		float screenSize = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		screenSize /= metrics.density;
		// Example: a 360dp-wide phone has a shorter side of 360, so it gets floor(360/96) = 3
		// columns; an 800x600dp screen gets floor(800/144) = 5.
		if (screenSize > 400) {
			lineSize = (int) FloatMath.floor(screenWidth / 144f);
		} else {
			lineSize = (int) FloatMath.floor(screenWidth / 96f);
		}
		mGridView.setNumColumns(lineSize);
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mGridView.setAdapter(mImageAdapter);
		mGridView.setOnScrollListener(mImageAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		// Loader id 0 is the only loader; the fragment arguments seed the range and sort read in
		// onCreateLoader.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, final long id) {
			Log.d(TAG, "onClick position: " + position + " id: " + id);
			// ImageSpaceFragment reads these same keys in its own onCreateLoader and calls the
			// same loader helper, so position indexes the same row order.
			Intent intent = new Intent(getActivity(), ImageSpaceActivity.class);
			intent.putExtra(ImageSpaceFragment.Extra.FLAG, getMediaFlag());
			intent.putExtra(ImageSpaceFragment.Extra.POSITION, position);
			intent.putExtra(ImageSpaceFragment.Extra.START, mStartTime);
			intent.putExtra(ImageSpaceFragment.Extra.END, mEndTime);
			intent.putExtra(ImageSpaceFragment.Extra.SORT, mSort);
			intent.putExtra(ImageSpaceFragment.Extra.DESC, mDesc);
			startActivity(intent);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int flag = getMediaFlag();
		// The range and sort persist in fields, so a restart without arguments reuses the last
		// values.
		if (args != null) {
			if (args.containsKey(ImageSpaceFragment.Extra.END)) {
				mEndTime = args.getLong(ImageSpaceFragment.Extra.END);
			}
			if (args.containsKey(ImageSpaceFragment.Extra.START)) {
				mStartTime = args.getLong(ImageSpaceFragment.Extra.START);
			}
			if (args.containsKey(ImageSpaceFragment.Extra.SORT)) {
				int sort = args.getInt(ImageSpaceFragment.Extra.SORT);
				// Sending the same sort key again flips the direction, and a new key starts
				// descending. Example: mSort 0 and mDesc true, then SORT 0 gives mDesc false, and
				// a later SORT 2 gives mDesc true.
				if (mSort != sort) {
					mDesc = true;
				} else {
					mDesc = !mDesc;
				}
				mSort = sort;
			}
		}
		return BoxLoaderHelper.getImageLoader(getActivity(), flag, mStartTime,
				mEndTime, mSort, mDesc);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		if (mAdapter.getCount() > 0) {
			// INVISIBLE rather than GONE, so the placeholder keeps its layout space.
			mNoContent.setVisibility(View.INVISIBLE);
		} else {
			mNoContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * A protected hook that subclasses can override to query a different flag; the same value is
	 * also sent to the pager.
	 */
	protected int getMediaFlag() {
		return 17;
	}

	static class ViewHolder implements ImageLoaderAdapter.ImageViewHolder {
		ImageView image;
		long node;
		long group;
		byte[] hash;
		boolean needApha;
		/**
		 * Each holder gets its own 250 ms fade from 30% to full opacity; needApha is reset to
		 * false on every bind.
		 */
		Animation alpha = new AlphaAnimation(0.3f, 1.0f);
		{
			alpha.setDuration(250);
		}

		@Override
		public ImageView[] getImageViews() {
			ImageView[] images = { image };
			return images;
		}

	}

	public class GridAdapter extends CursorAdapter {

		public GridAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cursor columns used here are 1 for node, 2 for group and 5 for hash.
			long node = cursor.getLong(1);
			long group = cursor.getLong(2);
			byte[] hash = cursor.getBlob(5);
			// The cast relies on newView having stored a ViewHolder as the row tag.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.node = node;
			holder.group = group;
			holder.hash = hash;
			holder.needApha = false;
			// The ImageHolder tag is reused when present, so recycled cells overwrite it instead
			// of allocating a new one. It carries the item's identity and medium level, while the
			// placeholder drawable clears any stale image.
			ImageCache.ImageHolder imageHolder = (ImageCache.ImageHolder) holder.image.getTag();
			if (imageHolder == null) {
				imageHolder = new ImageCache.ImageHolder();
			}
			imageHolder.node = holder.node;
			imageHolder.group = holder.group;
			imageHolder.hash = holder.hash;
			imageHolder.level = ImageCache.LEVEL_MEDIUM;
			holder.image.setTag(imageHolder);
			holder.image.setImageResource(R.drawable.ic_gallery_empty);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = getActivity()
					.getLayoutInflater();
			View view = inflater.inflate(R.layout.grid_item_gallery,
					parent, false);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.image);
			view.setTag(holder);
			return view;
		}
	}

	/**
	 * Passes the load switch straight to the image-loading wrapper.
	 */
	public void setLoadImage(boolean load) {
		mImageAdapter.setLoadImage(load);
	}

}
