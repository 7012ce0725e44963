/*
 * Displays a URL given to newInstance and, on confirm, sends it as plain text with ACTION_SEND so
 * the user can share it with another app; cancel only dismisses. The URL is kept in the fragment
 * arguments, so it is read again whenever the dialog is rebuilt.
 */
package cn.ixdevik.android.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxDialogFragment;

/**
 * Shows a link and shares it as text on confirm.
 */
public class ShareToDialog extends BoxDialogFragment {
	private static final String TAG_URL = "_url";

	public static ShareToDialog newInstance(String url) {
		ShareToDialog frag = new ShareToDialog();
		Bundle args = new Bundle();
		args.putString(TAG_URL, url);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the confirm click listener can capture it.
		final String url = getArguments().getString(TAG_URL);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(url);
		builder.setPositiveButton(R.string.alert_dialog_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, url);
						// Started through the fragment, with no chooser wrapped around the intent.
						startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		return builder.create();
	}
}
