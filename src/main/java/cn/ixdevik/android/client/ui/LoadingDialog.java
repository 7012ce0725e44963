/*
 * Shows a spinner-style progress dialog whose title and message come from the arguments that
 * newInstance stores. The fragment is marked non-cancelable, so the user cannot close it and the
 * caller must dismiss it, as the sign-in screen does when a result arrives.
 */
package cn.ixdevik.android.client.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cn.ixdevik.android.client.R;

/**
 * Implements a non-cancelable loading dialog
 */
public class LoadingDialog extends DialogFragment {
    public static final String TAG_TITLE = "_title";
    public static final String TAG_MESSAGE = "_message";

    public static LoadingDialog newInstance(String title, String message) {
        LoadingDialog frag = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(TAG_TITLE, title);
        args.putString(TAG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the fragment must be built through newInstance; otherwise getArguments
        // returns null and the following lines fail.
        Bundle args = getArguments();

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIcon(R.drawable.ic_menu_info_details);
        dialog.setTitle(args.getString(TAG_TITLE));
        dialog.setMessage(args.getString(TAG_MESSAGE));
        dialog.setIndeterminate(true);
        dialog.setInverseBackgroundForced(true);
        setCancelable(false);

        return dialog;
    }
}
