/*
 * Shows a dialog that asks for a folder name and, when Create is pressed, either opens an alert
 * about an invalid name or asks BoxServiceHelper to create a directory with that name under the
 * node and group given to newInstance. The name field is looked up in onCreateDialog and then read
 * by the Create button's listener.
 */
package cn.ixdevik.android.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxDialogFragment;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.InputValidator;

public class AddFolderDialog extends BoxDialogFragment {
	private static final String TAG_NODE = "_node";
	private static final String TAG_GROUP = "_group";
	private TextView mText;

	/**
	 * Node and group go into the arguments bundle, which the fragment keeps when it is recreated;
	 * the Create listener reads them back from there.
	 */
	public static AddFolderDialog newInstance(long node, long group) {
		AddFolderDialog frag = new AddFolderDialog();
		Bundle args = new Bundle();
		args.putLong(TAG_NODE, node);
		args.putLong(TAG_GROUP, group);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_add);
		builder.setTitle(R.string.dialog_title_add_folder);
		builder.setPositiveButton(R.string.alert_dialog_create,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// mText was set further down in onCreateDialog, before the dialog was
						// built, so it is always set by the time a button can be pressed.
						String name = mText.getText().toString();
						// An invalid name opens a separate alert and creates nothing, so the user
						// has to open this dialog again to retry.
						if (!InputValidator.isFileName(name)) {
							DialogFragment alertDialog = GeneralAlertDialog
									.newInstance(
											R.string.dialog_title_invalid_filename,
											R.string.dialog_msg_invalid_filename);
							startDialog(alertDialog);
						} else {
							long node = getArguments().getLong(TAG_NODE);
							long group = getArguments().getLong(TAG_GROUP);
							BoxServiceHelper.newInstance().newDirectory(
									getActivity(), null, node, group, name);
						}
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_dialog_add_folder, null);
		mText = (TextView) view.findViewById(R.id.folder_name);
		builder.setView(view);

		return builder.create();
	}
}
