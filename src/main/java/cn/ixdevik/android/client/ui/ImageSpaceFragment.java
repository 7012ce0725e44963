/*
 * Pages through the images of one query full-screen, one page per cursor row, and acts on the page
 * being shown. The fragment arguments supply the flag, the start position and the query
 * parameters. A loader fills a custom PagerAdapter, which is wrapped in an
 * ImageLoaderPagerAdapter. Each time the pager picks a primary page, that page's holder and
 * position are recorded and the title is updated. The options menu and the image tap both act on
 * that recorded holder. Destroyed pages are pushed onto a stack and reused by later
 * instantiateItem calls.
 */
package cn.ixdevik.android.client.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.ImageLoaderAdapter;
import cn.ixdevik.android.client.util.ImageLoaderPagerAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Stack;

public class ImageSpaceFragment extends BoxFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ImageSpaceFragment";

	public interface Extra extends ImageGridFragment.Extra {
		String FLAG = "flag";
		String POSITION = "position";
	}

	private int mPosition;
	private int mFlag;
	private View mRootView;
	private ViewPager mPager;
	private TextView mTitle;

	private SpaceAdapter mAdapter;
	private ImageLoaderPagerAdapter mImageAdapter;

	private ViewHolder mActionHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Arguments must be set; the flag and position come only from here.
		mFlag = arguments.getInt(Extra.FLAG);
		mPosition = arguments.getInt(Extra.POSITION);

		mAdapter = new SpaceAdapter();
		ImageCache imageCache = ImageCache.getInstance(getActivity());
		mImageAdapter = new ImageLoaderPagerAdapter(getActivity(), mAdapter,
				imageCache);
		// The loader is started in onCreate, before the view exists. onCreateLoader requires
		// non-null args because it reads them without a check.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_space_image, container,
				false);
		mPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
		mTitle = (TextView) mRootView.findViewById(R.id.title);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPager.setAdapter(mImageAdapter);
		mPager.setOnPageChangeListener(mImageAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_image_space, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// mActionHolder stays null until the pager has chosen a primary page, and in that case
		// every item falls through to the default handling.
		ViewHolder viewHolder = mActionHolder;
		if (viewHolder == null) {
			return super.onOptionsItemSelected(item);
		}
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_copy:
			getFileSystem().copyNode(viewHolder.node, viewHolder.group,
					viewHolder.flag);
			break;
		case R.id.menu_cut:
			getFileSystem().cutNode(viewHolder.node, viewHolder.group,
					viewHolder.flag);
			break;
		case R.id.menu_delete:
			getFileSystem().deleteNode(viewHolder.node, viewHolder.group,
					viewHolder.flag);
			break;
		case R.id.menu_save:
			// Fetches the node and then shows a progress dialog keyed by node, group and hash.
			getFileSystem().getNode(viewHolder.node, viewHolder.group, true);
			DialogFragment dialog = FileProgressDialog.newInstance(
					viewHolder.node, viewHolder.group, viewHolder.hash);
			startDialog(dialog);
			break;
		case R.id.menu_openfolder:
			Intent intent = new Intent(getActivity(), ExplorerActivity.class);
			intent.putExtra("flag", viewHolder.flag);
			intent.putExtra("node", viewHolder.node);
			intent.putExtra("group", viewHolder.group);
			startActivity(intent);
			break;
		case R.id.menu_rename:
			DialogFragment renameDialog = RenameDialog.newInstance(viewHolder.node,
					viewHolder.group, viewHolder.flag, viewHolder.name);
			startDialog(renameDialog);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long startTime = args.getLong(Extra.START);
		long endTime = args.getLong(Extra.END);
		int sort = args.getInt(Extra.SORT);
		boolean desc = args.getBoolean(Extra.DESC);
		return BoxLoaderHelper.getImageLoader(getActivity(), mFlag, startTime,
				endTime, sort, desc);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The position is copied before the swap: notifying the pager can call setPrimaryItem,
		// which overwrites mPosition. After a reload, the pager returns to the page last shown.
		int position = mPosition;
		mAdapter.swapCursor(data);
		mPager.setCurrentItem(position, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	static class ViewHolder implements ImageLoaderAdapter.ImageViewHolder {
		View view;
		ImageView image;
		long node;
		long group;
		long parent;
		byte[] hash;
		String name;
		int flag;

		@Override
		public ImageView[] getImageViews() {
			ImageView[] images = { image };
			return images;
		}
	}

	/**
	 * Pages are ViewHolders rather than views. Cursor columns: 1 node, 2 group, 3 parent, 4 name,
	 * 5 hash, 6 flag.
	 */
	public class SpaceAdapter extends PagerAdapter {

		private Cursor mCursor;
		private Stack<ViewHolder> mStack;

		public SpaceAdapter() {
			mStack = new Stack<ViewHolder>();
		}

		@Override
		public int getCount() {
			// A null cursor reports zero pages, so instantiateItem is not asked for a page before
			// the first load.
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			ViewHolder holder = (ViewHolder) object;
			return view == holder.view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			ViewHolder holder = (ViewHolder) object;
			if (holder != null) {
				// The primary page drives the menu actions, the image tap and the restored
				// position.
				mActionHolder = holder;
				mPosition = position;
				mTitle.setText(holder.name);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A position outside the cursor throws instead of binding stale row data.
			if (!mCursor.moveToPosition(position)) {
				throw new CursorIndexOutOfBoundsException(
						"instantiateItem: " + position);
			}
			ViewHolder holder;
			// Only newly inflated holders get a click listener. Recycled ones keep theirs.
			if (mStack.isEmpty()) {
				Log.d(TAG, "instantiateItem(create): " + position);
				holder = new ViewHolder();
				View view = getActivity()
						.getLayoutInflater().inflate(
								R.layout.space_item_image, null);
				holder.view = view;
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener acts on the primary page's holder, not on the holder it was
						// created with.
						ViewHolder holder = mActionHolder;
						getFileSystem().getNode(holder.node, holder.group, true);
						startDialog(FileProgressDialog.newInstance(holder.node,
								holder.group, holder.hash));
					}
				});
			} else {
				Log.d(TAG, "instantiateItem(reuse):" + position);
				holder = mStack.pop();
			}
			holder.flag = mCursor.getInt(6);
			holder.node = mCursor.getLong(1);
			holder.group = mCursor.getLong(2);
			holder.parent = mCursor.getLong(3);
			holder.hash = mCursor.getBlob(5);
			holder.name = mCursor.getString(4);

			int level;
			// Rows with the image type bit get the extra-large level, and all others get the large
			// level.
			if ((holder.flag & BoxContract.Flags.TYPE_IMAGE) != 0) {
				level = ImageCache.LEVEL_XLARGE;
			} else {
				level = ImageCache.LEVEL_LARGE;
			}

			ImageCache.ImageHolder imageHolder = (ImageCache.ImageHolder) holder.image.getTag();
			if (imageHolder == null) {
				imageHolder = new ImageCache.ImageHolder();
			}
			imageHolder.node = holder.node;
			imageHolder.group = holder.group;
			imageHolder.hash = holder.hash;
			imageHolder.level = level;
			holder.image.setTag(imageHolder);
			// The placeholder clears the image of a recycled page before new content arrives.
			holder.image.setImageResource(R.drawable.ic_gallery_empty);

			container.addView(holder.view);
			return holder;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroyItem: " + position);
			ViewHolder holder = (ViewHolder) object;
			container.removeView(holder.view);
			// The holder is kept for reuse; the stack is never trimmed.
			mStack.push(holder);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and rebuild every page on each data change, so
			// all pages rebind to the new cursor.
			return PagerAdapter.POSITION_NONE;
		}

		public void swapCursor(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}

	}
}
