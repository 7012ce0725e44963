/*
 * A dialog fragment that adds nothing to BoxDialogFragment; newInstance only returns a new
 * instance.
 */
package cn.ixdevik.android.client.ui;

import cn.ixdevik.android.client.util.BoxDialogFragment;

public class AddGroupDialog extends BoxDialogFragment {

	public static AddGroupDialog newInstance() {
		return new AddGroupDialog();
	}
}
