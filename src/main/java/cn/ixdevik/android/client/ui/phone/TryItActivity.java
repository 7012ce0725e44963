/*
 * Shows a new TryItFragment as the only pane of a single-pane activity.
 */
package cn.ixdevik.android.client.ui.phone;

import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.ui.SinglePaneActivity;
import cn.ixdevik.android.client.ui.TryItFragment;

public class TryItActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new TryItFragment();
	}
	
}
