/*
 * Shows a set of fragment pages, added at runtime, in a swipeable ViewPager paired with a page
 * indicator. Each page is added through addFragment with a tag and a title. The mPages list is the
 * only source the adapter reads for count, fragment and title. onCreate must run before
 * addFragment or any lookup, since it creates the adapter, pager and indicator those methods use.
 * Pages can then be fetched by position or tag, or selected by tag.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxActivity;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class PagerActivity extends BoxActivity implements ViewPager.OnPageChangeListener {

	private static final String TAG = "PagerActivity(phone)";
	private PagerAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	/**
	 * Kept in insertion order, so a page's index here is its pager position. Entries are only ever
	 * appended.
	 */
	private final ArrayList<PageInfo> mPages = new ArrayList<PageInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);
		
		mAdapter = new PagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		// The activity is registered with both the pager and the indicator, but its page-change
		// callbacks do nothing.
		mPager.setOnPageChangeListener(this);
		mPager.setAdapter(mAdapter);
		mIndicator = (PageIndicator)findViewById(R.id.indicator);
		mIndicator.setOnPageChangeListener(this);
		// The pager already has its adapter when it is handed to the indicator, so the indicator
		// sees the current page set from the start.
		mIndicator.setViewPager(mPager);
		
		Log.d(TAG, "Instance: " + TAG);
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
	
	public void addFragment(String tag, String title, Fragment fragment) {
		final PageInfo info = new PageInfo(tag, title, fragment);
		mPages.add(info);
		// Both notifications are needed: the adapter's makes the pager pick up the new count, and
		// the indicator's refreshes its titles.
		mAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
	}
	
	public void setPrimaryPager(Fragment fragment) {
	}
	
	public Fragment getSelectedPage() {
		int index = mPager.getCurrentItem();
		return getSelectedPage(index);
	}
	
	/**
	 * Returns null rather than throwing for an index outside 0 to size-1. For example, with three
	 * pages, index -1 or 3 both give null.
	 */
	public Fragment getSelectedPage(int index) {
		Fragment f = null;
		if (index >=0 && index < mPages.size()) {
			final PageInfo info = mPages.get(index);
			f = info.fragment;
		}
		return f;
	}
	
	/**
	 * Searches in insertion order, and the first page with an equal tag wins. Returns null if none
	 * matches. Stored tags must be non-null, since equals is called on them.
	 */
	public Fragment getSelectedPage(String tag) {
		Fragment f = null;
		for (int i = 0; i < mPages.size(); i++) {
			final PageInfo info = mPages.get(i);
			if (info.tag.equals(tag)) {
				f = info.fragment;
				break;
			}
		}
		return f;
	}
	
	/**
	 * Does not stop at the first match, so with duplicate tags the last matching page ends up
	 * selected. The pager jumps there without smooth scrolling. An unknown tag leaves the
	 * selection unchanged.
	 */
	public void setSelectedPage(String tag) {
		for (int i = 0; i < mPages.size(); i++) {
			final PageInfo info = mPages.get(i);
			if (info.tag.equals(tag)) {
				mIndicator.setCurrentItem(i);
				mPager.setCurrentItem(i, false);
			}
		}
	}
	
	/**
	 * getItem returns the instance already stored in mPages rather than building a new fragment.
	 * Count and titles also come straight from that list.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
		
		@Override
		public Fragment getItem(int position) {
			final PageInfo info = mPages.get(position);
			return info.fragment;
		}

		@Override
		public int getCount() {
			return mPages.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			final PageInfo info = mPages.get(position);
			return info.title;
		}
	}
	
	/**
	 * Immutable record pairing a page's lookup tag and indicator title with its fragment.
	 */
	private final class PageInfo {
		
        private final String tag;
        private final String title;
        private final Fragment fragment;

        PageInfo(String tag, String title, Fragment fragment) {
            this.tag = tag;
            this.title = title;
            this.fragment = fragment;
        }
    }
	
}
