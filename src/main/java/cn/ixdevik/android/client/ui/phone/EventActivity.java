/*
 * Shows one pager page, tagged "Event" and titled from tab_event, holding an EventFragment added
 * through PagerActivity's addFragment.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.EventFragment;

public class EventActivity extends PagerActivity {

	private static final String TAG_EVENT = "Event";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(TAG_EVENT, 
				getString(R.string.tab_event), 
				new EventFragment());
	}
}
