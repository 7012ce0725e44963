/*
 * Hosts the fragment returned by SwitchUserDialog.newInstance as its single pane, rather than
 * constructing it directly.
 */
package cn.ixdevik.android.client.ui.phone;

import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.ui.SinglePaneActivity;
import cn.ixdevik.android.client.ui.SwitchUserDialog;

public class SwitchUserActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return SwitchUserDialog.newInstance();
	}
	
}
