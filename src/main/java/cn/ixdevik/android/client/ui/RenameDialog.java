/*
 * Asks for a new name for a node and passes it to the hosting activity as an IBoxFileSystem.
 * newInstance stores the node, group, flag and current name in the arguments. onCreateDialog
 * inflates the form, prefills the current name and keeps the arguments in a field for the confirm
 * listener. On confirm, the dialog shows an invalid-name alert, does nothing if the name is
 * unchanged, or calls renameNode with the stored values.
 */
package cn.ixdevik.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxDialogFragment;
import cn.ixdevik.android.client.util.IBoxFileSystem;
import cn.ixdevik.android.client.util.InputValidator;

public class RenameDialog extends BoxDialogFragment {

    private static String TAG_NODE = "_node";
    private static String TAG_GROUP = "_group";
    private static String TAG_FLAG = "_flag";
    private static String TAG_NAME = "_name";

    private TextView mText;
    private Bundle mArgs;
    private IBoxFileSystem mBoxFileSystem;

    public static RenameDialog newInstance(long node, long group, int flag, String name) {
        RenameDialog frag = new RenameDialog();
        Bundle args = new Bundle();
        args.putLong(TAG_NODE, node);
        args.putLong(TAG_GROUP, group);
        args.putInt(TAG_FLAG, flag);
        args.putString(TAG_NAME, name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // IBoxFileSystem, so only such activities can show this dialog.
        mBoxFileSystem = (IBoxFileSystem) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_menu_add);
        builder.setTitle(R.string.dialog_title_rename);
        builder.setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mText and mArgs are assigned further down in onCreateDialog, before the dialog
                // is shown, so they are set by the time this listener runs.
                String newname = mText.getText().toString();
                String orgname = mArgs.getString(TAG_NAME);

                if (!InputValidator.isFileName(newname)) {
                    DialogFragment alertDialog = GeneralAlertDialog.newInstance(R.string.dialog_title_invalid_filename, R.string.dialog_msg_invalid_filename);
                    startDialog(alertDialog);
                } else if (!orgname.equals(newname)) {
                    mBoxFileSystem.renameNode(mArgs.getLong(TAG_NODE), mArgs.getLong(TAG_GROUP), mArgs.getInt(TAG_FLAG), newname);
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_dialog_rename, null);
        mArgs = getArguments();
        mText = (TextView) view.findViewById(R.id.new_name);
        // Because the current name is prefilled, confirming without edits falls into the unchanged
        // case and skips the rename.
        mText.setText(mArgs.getString(TAG_NAME));
        builder.setView(view);

        return builder.create();
    }
}
