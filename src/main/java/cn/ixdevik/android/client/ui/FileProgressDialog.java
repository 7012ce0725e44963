/*
 * Follows one node's transfer through a single-row file loader and shows the name, direction,
 * percentage and transferred size. The Pause and Cancel buttons send those requests for the node
 * and group held in the arguments. Once the status reads complete, it tries to open the file by
 * hash and dismisses itself. onCreateDialog assigns the views before onActivityCreated starts the
 * loader and sets the thumbnail, and onLoadFinished relies on that order.
 */
package cn.ixdevik.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.BoxLoaderHelper;
import cn.ixdevik.android.client.util.ImageCache;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.android.client.util.UIUtils;

public class FileProgressDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument keys written by newInstance and read by the loader, the buttons and the thumbnail
	 * lookup.
	 */
	public static final String TAG_GROUP = "group";
	public static final String TAG_HASH = "hash";
	public static final String TAG_NODE = "node";
	private ProgressBar mProgressBar;
	private TextView mTransitSize;
	private TextView mParcent;
	private TextView mMessage;
	private ImageView mImage;
	private Dialog mDialog;

	public FileProgressDialog() {}
	
	public static FileProgressDialog newInstance(long node, long group, byte[] hash) {
		FileProgressDialog frag = new FileProgressDialog();
		Bundle args = new Bundle();
		args.putLong(TAG_NODE, node);
		args.putLong(TAG_GROUP, group);
		args.putByteArray(TAG_HASH, hash);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments are passed as the loader bundle, so onCreateLoader reads node and group
		// from them.
		getLoaderManager().initLoader(0, getArguments(), this);
		Bundle bundle = getArguments();
		// The dimension is in pixels, truncated to int, and requested as a square thumbnail.
		int dimension = (int) getResources().getDimension(R.dimen.image_size);
		ImageCache cache = ImageCache.getInstance(getActivity());
		Drawable drawable = 
				cache.loadCachedImage(bundle.getByteArray(TAG_HASH), dimension, dimension);
		// With no cached image, the layout's own image stays.
		if (drawable != null) {
			mImage.setImageDrawable(drawable);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_dialog_progress, null);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mTransitSize = (TextView) view.findViewById(R.id.transit_size);
		mParcent = (TextView) view.findViewById(R.id.parcent);
		mMessage = (TextView) view.findViewById(R.id.message);
		mImage = (ImageView) view.findViewById(R.id.image);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_archive);
		builder.setTitle(R.string.dialog_progress_title);
		builder.setView(view);
		// A null listener means this button only closes the dialog; no transfer request is sent.
		builder.setPositiveButton(R.string.dialog_progress_background, null);
		
		builder.setNeutralButton(R.string.dialog_progress_pause,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = getArguments();
						long node = bundle.getLong(TAG_NODE);
						long group = bundle.getLong(TAG_GROUP);
						QueryHelper.transitPause(getActivity().getContentResolver(), node, group);
					}
				});
		
		builder.setNegativeButton(R.string.dialog_progress_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = getArguments();
						long node = bundle.getLong(TAG_NODE);
						long group = bundle.getLong(TAG_GROUP);
						QueryHelper.transitCancel(getActivity().getContentResolver(), node, group);
					}
				});
		
		mDialog = builder.create();
		return mDialog;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long node = args.getLong(TAG_NODE);
		long group = args.getLong(TAG_GROUP);
		return BoxLoaderHelper.getFileLoader(getActivity(), node, group);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// Results that are not exactly one row are ignored and leave the display unchanged.
		if (cursor != null && cursor.getCount() == 1) {
			
			cursor.moveToFirst();
			long node = cursor.getLong(1);
			int status = cursor.getInt(13);
			long total = cursor.getLong(9);
			long offset = cursor.getLong(12);
			String name = cursor.getString(4);
			mDialog.setTitle(name);
			// A positive node id shows the download text; zero or negative shows upload.
			if (node > 0) {
				mMessage.setText(R.string.dialog_progress_download);
			} else {
				mMessage.setText(R.string.dialog_progress_upload);
			}
			
			// at least 1 keeps an empty file from dividing by zero
			int progress = (int)(offset * 100 / Math.max(total, 1));
			mProgressBar.setProgress(progress);
			mProgressBar.setIndeterminate(false);
			mParcent.setText(String.valueOf(progress) + "%");

			String[] strSize = UIUtils.formatSize(
					total, 1);
			String[] strTranSize = UIUtils.formatSize(
					offset, 1);
			// Shown as transferred over total, each as number and unit, e.g. the offset text, then
			// '/', then the total text.
			mTransitSize.setText(new StringBuilder(strTranSize[0]).append(
					strTranSize[1]).append('/').append(strSize[0]).append(strSize[1]).toString());
			
			// a complete transfer lets the file be opened
			if (status == BoxContract.TransitStatus.TYPE_COMPLETE) {
				// Column 10 holds the hash used to find the local file.
				byte[] hash = cursor.getBlob(10);
				BoxFileHelper.tryOpenIntent(getActivity(), hash);
				mDialog.dismiss();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
}
