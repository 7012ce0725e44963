package cn.ixdevik.android.client.ui.phone;

import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.ui.PublicDetailFragment;
import cn.ixdevik.android.client.ui.SinglePaneActivity;

/**
 * Single pane hosting PublicDetailFragment.
 */
public class PublicDetailActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new PublicDetailFragment();
	}
	
}
