/*
 * Presents file, share and public pages as FileListFragment pages; the share page is added only
 * when the user's domain ends with "ixdevik.me". An intent carrying the flag extra triggers a walk
 * from the given node up through its parent directories, which builds a stack of levels. The page
 * is chosen from the final group and the top level's name, and the stack is handed to that page.
 * Scrolling and page changes put the affected page back to normal mode, and back presses go to the
 * current page before the activity.
 */
package cn.ixdevik.android.client.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.FileListFragment;
import cn.ixdevik.android.client.ui.PublicListFragment;
import cn.ixdevik.android.client.ui.ShareListFragment;
import cn.ixdevik.android.client.util.IBoxExplorer;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.android.client.util.UserInfo;

import java.util.Stack;

public class ExplorerActivity extends PagerActivity {

	private static final String TAG = "ExplorerActivity";

	private static final String TAG_FILE = "File";
	private static final String TAG_SHARE = "Share";
	private static final String TAG_PUBLIC = "Public";

	/**
	 * Intent extra keys; only the presence of FLAG triggers the rebuild in onNewIntent.
	 */
	public interface Extra {
		public static final String NODE = "node";
		public static final String FLAG = "flag";
		public static final String GROUP = "group";
	}

	/**
	 * Index of the page shown before the latest selection, so onPageSelected can reset the page
	 * being left.
	 */
	private int mLastPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String domain = UserInfo.getUserInfo().getDomain();
		addFragment(TAG_FILE, getString(R.string.tab_file), new FileListFragment());
		if (domain != null && domain.endsWith("ixdevik.me")) {
			addFragment(TAG_SHARE, getString(R.string.tab_share), new ShareListFragment());
		}
		addFragment(TAG_PUBLIC, getString(R.string.tab_public), new PublicListFragment());

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent goes through the same path that onNewIntent uses for intents
			// delivered later to this instance.
			onNewIntent(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null || !intent.hasExtra(Extra.FLAG)) {
			return;
		}

		Log.d(TAG, "rebuilt state");
		int flag = intent.getIntExtra(Extra.FLAG, 0);
		long node = intent.getLongExtra(Extra.NODE, 0);
		long group = intent.getLongExtra(Extra.GROUP, 0);
		Stack<FileListFragment.Level> stack = new Stack<FileListFragment.Level>();
		// a file node starts the walk at its parent directory
		if ((flag & BoxContract.Flags.TYPE_FILE) != 0) {
			Cursor cursor = QueryHelper.getFileNode(getContentResolver(), node, group);
			if (cursor == null) {
				Log.e(TAG, "QueryHelper return null cursor");
				return;
			}
			node = cursor.getLong(2);
			cursor.close();
		}

		// Directories are pushed from the deepest outward, so the top of the stack ends up the
		// outermost one. For a file in public/a/b, the pushes are b, a, public, and peek returns
		// public. The walk stops at node 0 or when a lookup returns null.
		while (node != 0) {
			Cursor cursor = QueryHelper.getDirectoryNode(getContentResolver(), node, group);
			if (cursor == null) {
				Log.e(TAG, "QueryHelper return null cursor");
				break;
			}
			flag = cursor.getInt(6);
			node = cursor.getLong(1);
			// group is updated from each row, so after the loop it holds the group of the last
			// directory read.
			group = cursor.getLong(3);
			String name = cursor.getString(4);
			long parent = cursor.getLong(2);
			cursor.close();
			stack.push(new FileListFragment.Level(node, group, flag, name));
			Log.d(TAG, "name: " + name + " node: " + node + " group: " + group
					+ " parent: " + parent);
			node = parent;
		}

		String tag;
		// Group 0 means the user's own tree; an outermost directory named "public" in any case is
		// popped and the public page is used, so its stack starts below that directory.
		if (group == 0) {
			if (stack.empty()) {
				tag = TAG_FILE;
			} else {
				FileListFragment.Level level = stack.peek();

				if (level.name.equalsIgnoreCase("public")) {
					stack.pop();
					tag = TAG_PUBLIC;
				} else {
					tag = TAG_FILE;
				}
			}
		} else {		
			// Any non-zero group selects the share page.
			tag = TAG_SHARE;
		}
		
		setSelectedPage(tag);
		FileListFragment browser = (FileListFragment) getSelectedPage(tag);
		browser.initLevelStack(stack);
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
		// Only in the middle of a swipe, between 0.35 and 0.65 of the offset, is the page at
		// position reset to normal mode.
		if (positionOffset > 0.35f && positionOffset < 0.65f) {
			FileListFragment browser = (FileListFragment) getSelectedPage(position);
			if (browser != null) {
				browser.setNormalMode();
			}
		}
	}

	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);

		// Resets the page being left rather than the new one; on the first selection that is page
		// 0.
		FileListFragment browser = (FileListFragment) getSelectedPage(mLastPosition);
		if (browser != null) {
			browser.setNormalMode();
		}

		mLastPosition = position;
	}

	@Override
	public void onBackPressed() {

		IBoxExplorer browser = (IBoxExplorer) getSelectedPage();
		// back returns false when the page has nothing left to go back to, and only then does the
		// default back behavior run.
		boolean back = browser.back();
		if (!back) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void setPrimaryPager(Fragment fragment) {
		super.setPrimaryPager(fragment);
		FileListFragment browser = (FileListFragment) fragment;
		// The primary page is told to load images.
		browser.setLoadImage(true);
	}
}
