/*
 * Shows the event list from BoxContract.Events, newest first by _number, loaded through a
 * CursorLoader. onActivityCreated asks BoxServiceHelper for events and starts loader 0. Each
 * finished load is swapped into EventAdapter, which is wrapped by an ImageLoaderAdapter that acts
 * as both the list adapter and the scroll listener. EventAdapter turns each type code into a label
 * string and stores type, node, group and flag in the row's ViewHolder. File rows also get an
 * ImageCache.ImageHolder tag on their image view. Tapping a row reads its ViewHolder and, for some
 * event types, opens ExplorerActivity on that node.
 */
package cn.ixdevik.android.client.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.ImageLoaderAdapter;

import java.util.HashMap;

public class EventFragment extends BoxFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	private View mView;
	private View mLoadingView;
	private ListView mListView;

	private EventAdapter mAdapter;
	private ImageLoaderAdapter mImageAdapter;
	
	/**
	 * The index constants below must match the positions in EVENT_PROJECTION; if the array is
	 * reordered, these indexes have to change with it.
	 */
	public interface EventQuery {
        String[] EVENT_PROJECTION = {
        		"_id",
        		"_number",
        		"_node",
        		"_group",
        		"_target",
        		"_type",
        		"_user",
        		"_time",
        		"_hash",
        		"_flag"
        };
        
        int _ID = 0;
        int _NUMBER = 1;
        int _NODE = 2;
        int _GROUP = 3;
        int _TARGET = 4;
        int _TYPE = 5;
        int _USER = 6;
        int _TIME = 7;
        int _HASH = 8;
        int _FLAG = 9;
    }

	/**
	 * newView creates one of these and attaches it to each row view as its tag, and bindView fills
	 * it in. The click listener reads event, node, group and flag from it, and ImageLoaderAdapter
	 * gets the row's image view through getImageViews.
	 */
	static class ViewHolder implements ImageLoaderAdapter.ImageViewHolder {
		ImageView image;
		TextView action;
		TextView target;
		TextView date;
		TextView user;
		
    	int event;
    	long node;
    	long group;
    	int flag;
		
		@Override
		public ImageView[] getImageViews() {
			ImageView[] imageViews = { image };
			return imageViews;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Thumbnails are requested at 48 by 48 in dip units.
		ImageCache cache = ImageCache.getInstance(getActivity());
		mAdapter = new EventAdapter(getActivity(), null, true);
		mImageAdapter = new ImageLoaderAdapter(getActivity(),
				mAdapter, cache, 48, 48, ImageLoaderAdapter.UNIT_DIP);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_event, container, false);
		mListView = (ListView) mView.findViewById(R.id.list);
		mLoadingView = mView.findViewById(R.id.loading);

		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The loading indicator stays visible until a load returns at least one row.
		showLoading(true);
		mListView.setAdapter(mImageAdapter);
		mListView.setOnScrollListener(mImageAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				EventFragment.ViewHolder holder = (EventFragment.ViewHolder) view
						.getTag();
				// A row with no holder, or with node 0, has no target to open.
				if (holder == null || holder.node == 0L)
					return;
				// Only events that point to a file or folder open the explorer
				switch (holder.event) {
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
				case 16:
				case 17:
				case 18:
				case 19:
				case 105:
				case 106:
					// ExplorerActivity receives the row's flag, node and group as the "flag",
					// "node" and "group" extras.
					Intent intent = new Intent(getActivity(),
							ExplorerActivity.class);
					intent.putExtra("flag", holder.flag);
					intent.putExtra("node", holder.node);
					intent.putExtra("group", holder.group);
					startActivity(intent);
					break;
				}
			}
		});

		// The fetch request is sent before the loader starts; the loader then reads whatever the
		// events URI holds, and the bundle passed with it is not used by onCreateLoader.
		BoxServiceHelper.newInstance().getEvent(getActivity(), null, 0L);
		getLoaderManager().initLoader(0, getArguments(), this);
	}
	
	private void showLoading(boolean loading) {
        if (loading) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortOrder = "_number DESC ";

		return new CursorLoader(
				getActivity(), 
				BoxContract.Events.CONTENT_URI, 
				EventQuery.EVENT_PROJECTION, 
				null, null,
				sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// An empty cursor leaves the loading indicator showing, so an empty event list looks the
		// same as one that is still loading.
		if (mAdapter.getCount() > 0)
			showLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Removes the cursor from the adapter when the loader resets, so the list stops using it.
		mAdapter.swapCursor(null);
	}
	
	private class EventAdapter extends CursorAdapter {
		/**
		 * Maps event type codes to string resource IDs; it is filled once in the constructor, and
		 * many codes share a label.
		 */
		private HashMap<Integer, Integer> mActionMap = 
				new HashMap<Integer, Integer>();
		
		public EventAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			initActionMap();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			int action = cursor.getInt(EventQuery._TYPE);
			long time = cursor.getLong(EventQuery._TIME);
			String user = cursor.getString(EventQuery._USER);
			String target = cursor.getString(EventQuery._TARGET);
			
			// Types that are not in the map show the same label as type 0; for example, type 25
			// shows event_opt_reserve.
			Integer actionResId = mActionMap.get(action);
			if (actionResId == null) {
				actionResId = R.string.event_opt_reserve;
			}
			
			holder.action.setText(actionResId);
			holder.target.setText(target);
			holder.user.setText(user);
			// Shows the time as abbreviated month, day, and 12-hour time with an AM/PM marker;
			// DateFormat.format treats time as milliseconds since the epoch.
			holder.date.setText(DateFormat.format("MMM dd, h:mmaa", time).toString());
			
			holder.event = action;
			holder.flag = cursor.getInt(EventQuery._FLAG);
			holder.node = cursor.getLong(EventQuery._NODE);
			holder.group = cursor.getLong(EventQuery._GROUP);
			// The file bit is tested before the directory bit, so a flag with both bits set is
			// shown as a file.
			if ((holder.flag & BoxContract.Flags.TYPE_FILE) != 0) {
				ImageCache.ImageHolder imgholder = (ImageCache.ImageHolder) holder.image.getTag();
    			// A recycled row keeps its old ImageHolder, so it is reused and its node, group,
    			// hash and level are overwritten with this row's values.
    			if (imgholder == null)
    				imgholder = new ImageCache.ImageHolder();
    			imgholder.node = holder.node;
    			imgholder.group = holder.group;
    			imgholder.hash = cursor.getBlob(EventQuery._HASH);
    			imgholder.level = ImageCache.LEVEL_MEDIUM;
    			holder.image.setTag(imgholder);
    			// The generic file icon is shown first, and the image view's tag carries what is
    			// needed to find this file's thumbnail.
    			holder.image.setImageResource(R.drawable.ic_type_file);
    		} else if ((holder.flag & BoxContract.Flags.TYPE_DIRECTORY) != 0) {
    			// Clearing the tag stops a recycled row from keeping an earlier file's image data.
    			holder.image.setTag(null);
    			holder.image.setImageResource(R.drawable.ic_type_folder);
    		} else {
    			holder.image.setTag(null);
    			holder.image.setImageResource(R.drawable.ic_contact_picture_2);
    		}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only builds the row and its holder; bindView sets every value that is shown.
			View item = getActivity().getLayoutInflater().inflate(
							R.layout.list_item_event, parent, false);
			EventFragment.ViewHolder holder = 
					new EventFragment.ViewHolder();
			holder.image = (ImageView) item.findViewById(R.id.image);
			holder.action = (TextView) item.findViewById(R.id.action);
			holder.target = (TextView) item.findViewById(R.id.target);
			holder.user = (TextView) item.findViewById(R.id.user);
			holder.date = (TextView) item.findViewById(R.id.date);
			
			item.setTag(holder);
			return item;
		}

		/**
		 * Codes 0 to 19 and 100 to 106 have labels for file and folder actions, 20 to 24 for
		 * account and machine actions, and 30 to 33 for group actions.
		 */
		private void initActionMap() {
			mActionMap.put(0, R.string.event_opt_reserve);
			mActionMap.put(1, R.string.event_opt_added);
			mActionMap.put(2, R.string.event_opt_restore);
			mActionMap.put(3, R.string.event_opt_moved);
			mActionMap.put(4, R.string.event_opt_deleted);
			mActionMap.put(5, R.string.event_opt_rename);
			mActionMap.put(6, R.string.event_opt_added);
			mActionMap.put(7, R.string.event_opt_update);
			mActionMap.put(8, R.string.event_opt_moved);
			mActionMap.put(9, R.string.event_opt_update);
			mActionMap.put(10, R.string.event_opt_deleted);
			mActionMap.put(11, R.string.event_opt_rename);
            mActionMap.put(12, R.string.event_opt_added);
            mActionMap.put(13, R.string.event_opt_added);
            mActionMap.put(14, R.string.event_opt_deleted);
            mActionMap.put(15, R.string.event_opt_deleted);
            mActionMap.put(16, R.string.event_opt_rename);
            mActionMap.put(17, R.string.event_opt_rename);
            mActionMap.put(18, R.string.event_opt_restore);
            mActionMap.put(19, R.string.event_opt_restore);
            mActionMap.put(100, R.string.event_opt_deleted);
            mActionMap.put(101, R.string.event_opt_deleted);
            mActionMap.put(102, R.string.event_opt_deleted);
            mActionMap.put(103, R.string.event_opt_deleted);
            mActionMap.put(104, R.string.event_opt_deleted);
            mActionMap.put(105, R.string.event_opt_moved);
            mActionMap.put(106, R.string.event_opt_moved);
            mActionMap.put(20, R.string.event_opt_register);
            mActionMap.put(21, R.string.event_opt_new_machine);
            mActionMap.put(22, R.string.event_opt_cancel_machine);
            mActionMap.put(23, R.string.event_opt_change_pwd);
            mActionMap.put(24, R.string.event_opt_reset_pwd);
            mActionMap.put(30, R.string.event_opt_create_group);
            mActionMap.put(31, R.string.event_opt_added_user);
            mActionMap.put(32, R.string.event_opt_drop_group);
            mActionMap.put(33, R.string.event_opt_set_group_root);
		}
	}
}
