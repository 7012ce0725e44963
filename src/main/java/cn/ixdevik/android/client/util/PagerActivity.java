/*
 * Base activity that shows a ViewPager of fragments with one action bar tab per page, and keeps
 * the two in step. onCreate inflates the pager layout, turns on tab navigation and builds the
 * private TabsAdapter. The adapter makes itself the pager's adapter, the pager's page-change
 * listener and the listener of every tab it adds. Subclasses call addPager after super.onCreate to
 * append a page and its tab. Choosing a tab moves the pager; swiping selects the matching tab and
 * passes the page's fragment to onPagerChanged.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import cn.ixdevik.android.client.R;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * This base activity implement all of the feature on how to use Pager.
 * 
 */
public class PagerActivity extends BoxActivity {

	private static final String TAG = "PagerActivity";

	private ViewPager mPager;

	private TabsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must hold a view with id pager, because it is cast to ViewPager below and
		// handed to the adapter, which calls setAdapter on it at once.
		setContentView(R.layout.fragment_pager);

		ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode makes the tabs added through addPager appear in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mPager = (ViewPager) findViewById(R.id.pager);

		// Every public pager method goes through mAdapter, so none of them can be used before
		// onCreate has run.
		mAdapter = new TabsAdapter(this, actionBar, mPager);

	}

	/**
	 * The tag is both the text shown on the tab and the key for the lookups by tag. Duplicate tags
	 * are accepted: getPagerByTag returns the first match, while setCurrentPager(String) ends on
	 * the last.
	 */
	public void addPager(String tag, Class<?> clss, Bundle args) {
		mAdapter.addTab(tag, clss, args);
	}

	public android.support.v4.app.Fragment getPagerByTag(String tag) {
		return mAdapter.getItemByTag(tag);
	}

	/**
	 * The current page comes from the action bar's selected tab index, not from the pager itself.
	 */
	public android.support.v4.app.Fragment getCurrentPager() {
		return mAdapter.getCurrentTab();
	}

	public void setCurrentPager(int index) {
		mAdapter.setCurrentTab(index);
	}

	public void setCurrentPager(String tag) {
		mAdapter.setCurrentTab(tag);
	}

	/**
	 * Hook that does nothing by default; onPageSelected calls it with the fragment of the newly
	 * shown page.
	 */
	public void onPagerChanged(android.support.v4.app.Fragment pager) {
	}

	/**
	 * Connects the ViewPager with the action bar tabs and keeps the selected
	 * tab and the shown page in sync.
	 */
	private class TabsAdapter extends FragmentPagerAdapter implements
			ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final Context mContext;
		private final ActionBar mActionBar;
		private final ViewPager mViewPager;
		/**
		 * The list index of an entry is both its page position and its tab position, because
		 * addTab appends to the list and to the action bar together.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		private final class TabInfo {

			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			/**
			 * Null until the page's fragment is first asked for; after that, getItem and
			 * getItemByTag both return this same object.
			 */
			private Fragment instance;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		public TabsAdapter(FragmentActivity activity, ActionBar actionBar,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mActionBar = actionBar;
			mViewPager = pager;
			// Registering as both adapter and page-change listener connects swipes to
			// onPageSelected.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String text, Class<?> clss, Bundle args) {

			TabInfo info = new TabInfo(text, clss, args);
			mTabs.add(info);

			ActionBar.Tab tab = mActionBar.newTab().setText(text)
					.setTabListener(this);
			mActionBar.addTab(tab);

			// Tells the pager that getCount has grown, so the new page can be shown.
			notifyDataSetChanged();

		}

		public Fragment getCurrentTab() {
			int position = mActionBar.getSelectedNavigationIndex();
			// If the action bar returns -1 because no tab is selected, the list lookup in getItem
			// throws.
			return getItem(position);
		}

		public void setCurrentTab(int index) {
			// This only selects the tab; onTabSelected then moves the pager, so this one call
			// updates both views.
			mActionBar.setSelectedNavigationItem(index);
		}

		public void setCurrentTab(String tag) {

			final int size = mTabs.size();

			// The loop has no break. With duplicate tags each match is selected in turn and the
			// last one wins. An unknown tag changes nothing.
			for (int i = 0; i < size; i++) {
				TabInfo tabInfo = mTabs.get(i);

				if (tabInfo.tag.equals(tag)) {

					setCurrentTab(i);

				}

			}

		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {

			// An out-of-range position throws IndexOutOfBoundsException from the list.
			TabInfo info = mTabs.get(position);

			if (info.instance == null) {
				// The fragment is built by class name with the arguments stored when its tab was
				// added.
				info.instance = Fragment.instantiate(mContext,
						info.clss.getName(), info.args);
			}

			// This is logged on every call, including calls that return the cached fragment.
			Log.d(TAG, "new pager: " + info.tag);

			return info.instance;
		}

		public Fragment getItemByTag(String tag) {

			// Stays null when no tab has this tag.
			Fragment fragment = null;

			for (TabInfo info : mTabs) {

				if (info.tag.equals(tag)) {

					if (info.instance == null) {
						info.instance = Fragment.instantiate(mContext,
								info.clss.getName(), info.args);
					}

					Log.d(TAG, "new pager: " + info.tag);

					fragment = info.instance;

					break;

				}

			}

			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the tab fires onTabSelected, which asks the pager for the position it
			// already shows.
			mActionBar.setSelectedNavigationItem(position);

			// May create the fragment, if this page has not been asked for before.
			onPagerChanged(getItem(position));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {
			// The tab position equals the list index (see mTabs), so it is also the page position.
			mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {
		}
	}

}
