/*
 * Shows one folder level as a swipeable pager of entries, one page per cursor row. The cursor
 * comes from a loader: the root list when the parent argument is 0, otherwise that parent's level
 * within the group. FileDetailAdapter builds each page from its row, reusing holders from
 * destroyed pages. The current page sets the title, the detail texts and mActionHolder. The menu
 * actions and the save/copy enabling both act on mActionHolder. After each load the pager returns
 * to mPosition, which starts from the arguments and then follows the page shown.
 */
package cn.ixdevik.android.client.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.ImageLoaderAdapter;
import cn.ixdevik.android.client.util.ImageLoaderPagerAdapter;
import cn.ixdevik.android.client.util.UIUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Stack;

public class FileDetailFragment extends BoxFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "FileDetailFragment";
	
	/**
	 * Argument keys; onCreate reads GROUP, PARENT and POSITION, and a missing key reads as 0.
	 */
	public interface Extra {
		public static final String GROUP = "group";
		public static final String NODE = "node";
		public static final String PARENT = "parent";
		public static final String POSITION = "position";
	}

	/**
	 * Per-page state copied from one cursor row; view is the key that isViewFromObject matches
	 * against the returned holder.
	 */
	static class ViewHolder implements ImageLoaderAdapter.ImageViewHolder {
		View view;
		String name;
		String size;
		String date;
		String version;
		ImageView image;
		long node;
		long group;
		/**
		 * Content hash from column 10; it is stored in the image tag and passed to the progress
		 * dialog on save.
		 */
		byte[] hash;
		/**
		 * Type bits, tested against BoxContract.Flags.TYPE_FILE and TYPE_IMAGE.
		 */
		int flag;
		
		@Override
		public ImageView[] getImageViews() {
			ImageView[] imageViews = {image};
			return imageViews;
		}
	}

	public class FileDetailAdapter extends PagerAdapter {

		/**
		 * Holders from destroyed pages; instantiateItem pops one before inflating, so views are
		 * inflated only while this is empty.
		 */
		private Stack<ViewHolder> mStack = new Stack<ViewHolder>();
		private Cursor mCursor;

		@Override
		public int getCount() {
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page makes each swapCursor rebuild all pages, so
			// no page keeps data from the old cursor.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			ViewHolder holder = (ViewHolder) object;
			return view == holder.view;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			ViewHolder holder = (ViewHolder) object;
			if (holder != null) {
				mTitle.setText(holder.name);
				mActionHolder = holder;
				mPosition = position;
				// details and save/copy are only offered for file entries
				if ((holder.flag & BoxContract.Flags.TYPE_FILE) != 0) {
					mSize.setText(holder.size);
					mDate.setText(holder.date);
					mVersion.setText(holder.version);
					mDetail.setVisibility(View.VISIBLE);
				} else {
					mDetail.setVisibility(View.INVISIBLE);
				}
				enableFileItems();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Only positions below getCount are requested, and that is 0 without a cursor, so
			// mCursor is set here.
			mCursor.moveToPosition(position);
			ViewHolder holder;
			if (mStack.isEmpty()) {
				Log.d(TAG, "instantiateItem(create): " + position);
				holder = new ViewHolder();
				holder.view = getActivity().getLayoutInflater().inflate(R.layout.space_item_image, null);
				holder.image = (ImageView) holder.view.findViewById(R.id.image);
			} else {
				Log.d(TAG, "instantiateItem(reuse):" + position);
				holder = mStack.pop();
			}
			// Fixed column indexes follow the loader's projection: 1 node, 3 group, 4 name, 6
			// flag, 7 version, 8 date, 9 size, 10 hash.
			holder.flag = mCursor.getInt(6);
			holder.name = mCursor.getString(4);
			holder.node = mCursor.getLong(1);
			holder.group = mCursor.getLong(3);
			if ((holder.flag & BoxContract.Flags.TYPE_FILE) != 0) {
				// formatSize returns two strings that are appended in order straight after the
				// label, with no separator between them.
				String[] sizes = UIUtils.formatSize(
						mCursor.getLong(9), 1);
				holder.size = new StringBuilder(getString(R.string.file_size))
						.append(": ").append(sizes[0]).append(sizes[1]).toString();
				// Column 8 is read as epoch milliseconds, so the label reads like "Mar 05,
				// 3:07PM".
				holder.date = new StringBuilder(getString(R.string.file_date))
						.append(": ").append(DateFormat.format("MMM dd, h:mmaa",
								mCursor.getLong(8)).toString()).toString();
				holder.version = new StringBuilder(getString(R.string.file_version))
						.append(": ").append(String.valueOf(mCursor.getInt(7))).toString();
				holder.hash = mCursor.getBlob(10);
				
				// flag bit 0x10 selects the second image level
				int level = ImageCache.LEVEL_LARGE;
				if ((holder.flag & BoxContract.Flags.TYPE_IMAGE) != 0) {
					level = ImageCache.LEVEL_XLARGE;
				}
				// A recycled view keeps its tag, so its ImageHolder is refilled instead of
				// allocated again.
				ImageCache.ImageHolder imgholder = (ImageCache.ImageHolder) holder.image.getTag();
				if (imgholder == null) {
					imgholder = new ImageCache.ImageHolder();
				}
				imgholder.node = holder.node;
				imgholder.group = holder.group;
				imgholder.hash = holder.hash;
				imgholder.level = level;
				holder.image.setTag(imgholder);
				// The placeholder shows until an image for the tag's node, group, hash and level
				// is set.
				holder.image.setImageResource(R.drawable.ic_gallery_empty);
				
			} else {
				// A null tag stops a view recycled from a file page from carrying that file's
				// image request.
				holder.image.setTag(null);
				holder.image.setImageResource(R.drawable.ic_type_folder);
			}
			container.addView(holder.view);
			return holder;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroyItem: " + position);
			ViewHolder holder = (ViewHolder) object;
			container.removeView(holder.view);
			// The detached holder is kept for the next instantiateItem instead of being dropped.
			mStack.push(holder);
		}
		
		public void swapCursor(Cursor cursor) {
			// The previous cursor is not closed here.
			mCursor = cursor;
			notifyDataSetChanged();
		}
	}

	private FileDetailAdapter mAdapter;
	private ImageLoaderPagerAdapter mImageAdapter;
	private int mPosition;
	/**
	 * 0 selects the root loader in onCreateLoader.
	 */
	private long mParent;
	private long mGroup;
	
	private View mRootView;
	private ViewPager mPager;
	private TextView mTitle;
	private View mDetail;
	private TextView mSize;
	private TextView mDate;
	private TextView mVersion;
	
	/**
	 * Holder of the page on screen, which is the target of every menu action; it stays null until
	 * the first page becomes primary.
	 */
	protected ViewHolder mActionHolder;

	/**
	 * These stay null until the menu is prepared; enableFileItems checks for that.
	 */
	private MenuItem mSaveItem;
	
	private MenuItem mCopyItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mGroup = args.getLong(Extra.GROUP);
		mParent = args.getLong(Extra.PARENT);
		mPosition = args.getInt(Extra.POSITION);
		
    	mAdapter = new FileDetailAdapter();
    	ImageCache cache = ImageCache.getInstance(getActivity());
    	// The pager is given this wrapper rather than mAdapter.
    	mImageAdapter = new ImageLoaderPagerAdapter(getActivity(), mAdapter, cache);
    
    	// Loader id 0, with this fragment as callbacks; results arrive in onLoadFinished.
    	this.getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragement_file_detail, container, false);
		mPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
		mTitle = (TextView) mRootView.findViewById(R.id.title);
		mDetail = mRootView.findViewById(R.id.detail);
		mSize = (TextView) mRootView.findViewById(R.id.size);
		mDate = (TextView) mRootView.findViewById(R.id.date);
		mVersion = (TextView) mRootView.findViewById(R.id.version);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPager.setAdapter(mImageAdapter);
		// The wrapper also receives page changes.
		mPager.setOnPageChangeListener(mImageAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_file_detail, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mSaveItem = menu.findItem(R.id.menu_save);
		mCopyItem = menu.findItem(R.id.menu_copy);
		enableFileItems();
	}

	/**
	 * Called both when the menu is prepared and when the page changes, because either can happen
	 * first.
	 */
	private void enableFileItems() {
		if (mActionHolder != null && mSaveItem != null) {
			mSaveItem.setEnabled((mActionHolder.flag & BoxContract.Flags.TYPE_FILE) != 0);
			mCopyItem.setEnabled((mActionHolder.flag & BoxContract.Flags.TYPE_FILE) != 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Actions use the holder captured now, even if the page changes during the action.
		final ViewHolder holder = mActionHolder;
		if (holder == null) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case R.id.menu_save: {
			// Save requests the node, then the progress dialog follows the transfer by node and
			// group and shows the thumbnail by hash.
			getFileSystem().getNode(holder.node, holder.group, true);
			DialogFragment progressDialog =
					FileProgressDialog.newInstance(holder.node, holder.group, holder.hash);
			startDialog(progressDialog);
			break;
		}
		case R.id.menu_rename: {
			DialogFragment renameDialog =
					RenameDialog.newInstance(holder.node, holder.group, holder.flag, holder.name);
			startDialog(renameDialog);
			break;
		}
		case R.id.menu_delete: {
			// Delete, cut and copy pass the flag along with node and group.
			getFileSystem().deleteNode(holder.node, holder.group, holder.flag);
			break;
		}
		case R.id.menu_cut: {
			getFileSystem().cutNode(holder.node, holder.group, holder.flag);
			break;
		}
		case R.id.menu_copy: {
			getFileSystem().copyNode(holder.node, holder.group, holder.flag);
			break;
		}
		default: {
			ret = super.onOptionsItemSelected(item);
		}
		}
		return ret;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The root loader ignores mGroup.
		return mParent == 0 ? BoxLoaderHelper.getRootLoader(getActivity())
				: BoxLoaderHelper.getLevelLoader(getActivity(), mParent, mGroup);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Saved first because swapCursor makes the pager repopulate, and setPrimaryItem can
		// overwrite mPosition during that.
		int lastPos = mPosition;
		mAdapter.swapCursor(cursor);
		// false jumps without a scroll animation.
		mPager.setCurrentItem(lastPos, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor makes getCount return 0 and clears all pages.
		mAdapter.swapCursor(null);
	}

}
