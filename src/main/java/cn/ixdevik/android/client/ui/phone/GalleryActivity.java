/*
 * Shows image, media and document pages in a pager, with an action-bar drop-down list of filters
 * read from a string array. Picking a filter maps its position to a date range from DateUtils and
 * restarts loader 0 on the current page with start and end arguments. The sort menu restarts the
 * same loader with a sort code instead. Each page's chosen filter is kept in mStateMap and
 * restored to the drop-down when that page is selected again.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ArrayAdapter;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.DocumentGridFragment;
import cn.ixdevik.android.client.ui.ImageGridFragment;
import cn.ixdevik.android.client.ui.MediaGridFragment;
import cn.ixdevik.android.client.util.DateUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

public class GalleryActivity extends PagerActivity implements
		ActionBar.OnNavigationListener {

	final static String TAG = "GalleryActivity";
	private static final String TAG_IMAGE = "Image";
	private static final String TAG_DOCUMENT = "Document";
	private static final String TAG_MEDIA = "Media";

	private ArrayAdapter<String> mAdapter;
	/**
	 * Maps a fragment's toString value to its selected filter position; pages with no entry count
	 * as position 0.
	 */
	private HashMap<String, Integer> mStateMap = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_item_text, R.id.text);

		CharSequence[] list = getResources().getTextArray(
				R.array.gallery_filter_list);
		for (CharSequence item : list) {
			mAdapter.add(item.toString());
		}

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(mAdapter, this);

		addFragment(TAG_IMAGE, 
				getString(R.string.tab_image),
				new ImageGridFragment());
		addFragment(TAG_MEDIA, 
				getString(R.string.tab_media),
				new MediaGridFragment());
		addFragment(TAG_DOCUMENT, 
				getString(R.string.tab_document),
				new DocumentGridFragment());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort codes: 1 for name, 2 for date, 3 for size; any other item goes to the superclass.
		int sortOrder = 0;
		switch (item.getItemId()) {
		case R.id.menu_sort_by_name:
			sortOrder = 1;
			break;
		case R.id.menu_sort_by_date:
			sortOrder = 2;
			break;
		case R.id.menu_sort_by_szie:
			sortOrder = 3;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		Bundle args = new Bundle();
		args.putInt("sort", sortOrder);

		ImageGridFragment grid = (ImageGridFragment) getSelectedPage();
		// The args carry only the sort code, with no start or end dates.
		getSupportLoaderManager().restartLoader(0, args, grid);
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		Log.d(TAG, "onNavigationItemSelected: " + position);
		long start = 0;
		long end = 0;
		long[] range = null;

		ImageGridFragment grid = (ImageGridFragment) getSelectedPage();
		int state = getNavigationState(grid);
		// Setting the selection in onPageSelected also fires this callback, so a page already at
		// this position is not reloaded.
		if (state == position) {
			return true;
		}

		// Position 0 and any position above 5 leave range null, so start and end stay 0; for
		// example, position 2 loads yesterday's range.
		switch (position) {
		case 1:
			range = DateUtils.getToday();
			break;
		case 2:
			range = DateUtils.getYesterday();
			break;
		case 3:
			range = DateUtils.getThisWeek();
			break;
		case 4:
			range = DateUtils.getLastWeek();
			break;
		case 5:
			range = DateUtils.getThisMonth();
			break;
		}
		if (range != null) {
			start = range[DateUtils.START];
			end = range[DateUtils.END];
		}

		Bundle args = new Bundle();
		args.putLong("end", end);
		args.putLong("start", start);

		getSupportLoaderManager().restartLoader(0, args, grid);
		// The position is recorded only after the reload, and only when it differs from the saved
		// one.
		setNavigationState(grid, position);
		return true;
	}

	@Override
	public void setPrimaryPager(Fragment fragment) {
		super.setPrimaryPager(fragment);

		ImageGridFragment grid = (ImageGridFragment) fragment;
		grid.setLoadImage(true);
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		ImageGridFragment grid = (ImageGridFragment) getSelectedPage();
		ActionBar bar = getSupportActionBar();
		// Restores the new page's saved filter, or the first item if it has none.
		bar.setSelectedNavigationItem(getNavigationState(grid));		
	}


	private int getNavigationState(Fragment fragment) {
		String tag = fragment.toString();
		Integer value = mStateMap.get(tag);
		return value != null ? value : 0;
	}

	private void setNavigationState(Fragment fragment, int value) {
		String tag = fragment.toString();
		mStateMap.put(tag, value);
	}
}
