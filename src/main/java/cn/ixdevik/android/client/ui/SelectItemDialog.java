/*
 * Shows a titled list dialog of strings and passes the picked string to a listener. newInstance
 * stores the title in the arguments. Items can be added before or after the dialog is built,
 * because onCreateDialog backs the list with the same ArrayList the add methods fill. A later add
 * then only has to tell the adapter.
 */
package cn.ixdevik.android.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import cn.ixdevik.android.client.util.BoxDialogFragment;

import java.util.ArrayList;

/**
 * A list dialog that hands the chosen item to its listener.
 */
public class SelectItemDialog extends BoxDialogFragment {

	public interface OnDeviceSelectedListener {
		public void onItemSelected(String item);
	}

	private static final String TAG_TITLE = "_title";

	/**
	 * The ArrayAdapter keeps this list as its data, so the index a click reports is also an index
	 * into this list.
	 */
	private final ArrayList<String> mItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private OnDeviceSelectedListener mListener;

	public static SelectItemDialog newInstance(String title) {
		SelectItemDialog frag = new SelectItemDialog();
		Bundle args = new Bundle();
		args.putString(TAG_TITLE, title);
		frag.setArguments(args);
		return frag;
	}

	public void setOnItemSelectedListener(OnDeviceSelectedListener listener) {
		mListener = listener;
	}

	public void addSelectableItem(String item) {
		mItems.add(item);
		// items may still come in while the dialog is shown
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void addSelectableItems(String[] items) {
		for (String item : items) {
			addSelectableItem(item);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built here rather than in a field initializer because it needs the activity, which is
		// only available once the fragment is attached.
		mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.select_dialog_item, mItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString(TAG_TITLE));
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// There is no null check here, so setOnItemSelectedListener must have been called
				// before the user picks a row.
				mListener.onItemSelected(mItems.get(which));
			}
		});
		return builder.create();
	}
}
