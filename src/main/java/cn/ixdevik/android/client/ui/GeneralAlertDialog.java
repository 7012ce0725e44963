/*
 * Alert built from title and message string resource ids held in its arguments. If a listener is
 * set before the dialog is created, its create and cancel buttons are forwarded to that listener.
 * Otherwise a single confirm button dismisses it.
 */
package cn.ixdevik.android.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxDialogFragment;

public class GeneralAlertDialog extends BoxDialogFragment {

	public interface AlertDialogListener{
		public void onPositiveButton();
		public void onNegativeButton();
	}
	
	/**
	 * Kept only in this field, not in the arguments.
	 */
	private AlertDialogListener mListener = null;
	
	public static final String TAG_TITLE = "_title";
	public static final String TAG_MESSAGE = "_message";
	
	public GeneralAlertDialog() {}
	
	/**
	 * Both parameters are string resource ids, not literal text.
	 */
	public static GeneralAlertDialog newInstance(int title, int message) {
		GeneralAlertDialog frag = new GeneralAlertDialog();
		Bundle args = new Bundle();
		args.putInt(TAG_TITLE, title);
		args.putInt(TAG_MESSAGE, message);
        frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Must be called before the dialog is created, since onCreateDialog picks the buttons from
	 * whether a listener is set.
	 */
	public void setListener(AlertDialogListener listener){
		this.mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_info_details);
		builder.setTitle(bundle.getInt(TAG_TITLE));
		builder.setMessage(bundle.getInt(TAG_MESSAGE));
		if(this.mListener == null){
			builder.setPositiveButton(R.string.alert_dialog_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});
		}else{
			builder.setPositiveButton(R.string.alert_dialog_create,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The check is repeated at click time.
							if(mListener != null){
								mListener.onPositiveButton();
							}
						}
					});
			
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(mListener != null){
								mListener.onNegativeButton();
							}
						}
					});
		}
		return builder.create();
	}
	
}
