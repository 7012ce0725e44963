/*
 * Offers a list of ways to add something to the folder given by node and group: take a photo, pick
 * an image, pick a file, or create a new folder. The first three start an external activity for a
 * result and set mWaitForResult, which makes onDismiss hold back the fragment's own dismissal so
 * it stays around to get onActivityResult. That callback works out a local file path for the
 * request code, uploads it through BoxServiceHelper, and then finishes the dismissal it held back.
 * The new-folder choice passes node and group to AddFolderDialog and dismisses normally.
 */
package cn.ixdevik.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxDialogFragment;
import cn.ixdevik.android.client.util.BoxServiceHelper;

import java.io.File;

/**
 * Fragment Add From
 */
public class AddFromDialog extends BoxDialogFragment {
	private static final String TAG = "AddFromDialogFragment";

	private static final String TAG_NODE = "_node";
	private static final String TAG_GROUP = "_group";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int TAG_CAPTURE_IMAGE = 0;
	private static final int TAG_PICK_IMAGE = 1;
	private static final int TAG_PICK_FILE = 2;

	/**
	 * Set to true after an external activity is launched; from then on, dismissal waits until
	 * onActivityResult.
	 */
	private boolean mWaitForResult = false;

	public static AddFromDialog newInstance(long node, long group) {
		AddFromDialog frag = new AddFromDialog();
		Bundle args = new Bundle();
		args.putLong(TAG_NODE, node);
		args.putLong(TAG_GROUP, group);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Tapping a list item closes the dialog and calls this method; skipping super here keeps
		// the fragment attached so its onActivityResult can still run.
		if (!mWaitForResult) {
			super.onDismiss(dialog);
		}
		Log.d(TAG, "onDismiss, wait for result: " + mWaitForResult);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");

		if (resultCode == Activity.RESULT_OK) {
			String localPath = null;
			switch (requestCode) {
			// The camera saved into the fixed file IMG_Ixdevik.jpg set up in onCreateDialog. That
			// file is renamed to IMG_<seconds since epoch>.jpg so that the next capture does not
			// overwrite it.
			case TAG_CAPTURE_IMAGE: {
				File tmpPath = new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
						+ "/Ixdevik");
				File tmpFile = new File(tmpPath, "IMG_Ixdevik.jpg");
				if (tmpFile.exists()) {
					long time = System.currentTimeMillis() / 1000L;
					File file = new File(tmpPath, "IMG_" + time + ".jpg");
					tmpFile.renameTo(file);
					// The result of renameTo is not read; the path is used only if the old file is
					// gone and the new one exists, which confirms that the move happened.
					if (!tmpFile.exists() && file.exists()) {
						localPath = file.getPath();
					}
				}
				break;
			}

			case TAG_PICK_IMAGE:
				// The picker returns a content URI, which is turned into a file path through the
				// media store DATA column.
				localPath = getRealPathFromURI(data.getData());
				break;

			case TAG_PICK_FILE:
				localPath = Uri.decode(data.getData().toString()).substring(7);
				break;

			default:
				break;
			}

			// A null path (no photo file found, or an unknown request code) means nothing is
			// uploaded.
			if (localPath != null) {
				long node = getArguments().getLong(TAG_NODE);
				long group = getArguments().getLong(TAG_GROUP);
				BoxServiceHelper.newInstance().uploadFile(getActivity(), null,
						node, group, localPath);

				Log.d(TAG, localPath);
			}
		}

		// Finishes the dismissal that onDismiss held back. This runs whatever the resultCode is,
		// so a cancelled pick closes the dialog too.
		if (mWaitForResult) {
			super.onDismiss(null);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_add);
		builder.setTitle(R.string.dialog_title_add_from);
		builder.setItems(R.array.add_from,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							// Capture Image
							File path = new File(
									Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
											+ "/Ixdevik");
							// The camera app can only write EXTRA_OUTPUT into a folder that
							// already exists.
							if (!path.exists()) {
								path.mkdirs();
							}
							File file = new File(path, "IMG_Ixdevik.jpg");
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(file));

							startActivityForResult(intent, TAG_CAPTURE_IMAGE);
							// Set after launching, so the dismissal that follows this click is
							// held back until the photo result comes in.
							mWaitForResult = true;
							break;
						}

						case 1: {
							// Pick Image
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");

							startActivityForResult(intent, TAG_PICK_IMAGE);
							mWaitForResult = true;
							break;
						}
						case 2: {
							// Pick File
							try {
								Intent intent = new Intent(
										"org.openintents.action.PICK_FILE");
								startActivityForResult(intent, TAG_PICK_FILE);
							} catch (ActivityNotFoundException anf) {
								Log.d(TAG, "not found IO FileManager");
								DialogFragment alertDialog = GeneralAlertDialog
										.newInstance(
												R.string.tips_title_tips,
												R.string.tips_message_not_found_filemanager);
								startDialog(alertDialog);
							}
							mWaitForResult = true;
							break;
						}

						// No activity result is expected here, so mWaitForResult stays false and
						// this dialog dismisses normally while the folder dialog opens.
						case 3: {
							// New folder
							long node = getArguments().getLong(TAG_NODE);
							long group = getArguments().getLong(TAG_GROUP);

							DialogFragment folderDialog = AddFolderDialog
									.newInstance(node, group);
							startDialog(folderDialog);
							break;
						}

						default:
							break;
						}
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

	/**
	 * Queries the URI for the DATA column only, moves to the first row, reads that column, and
	 * closes the cursor before returning.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		ContentResolver resolver = getActivity().getContentResolver();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
}
