/*
 * Base activity for the box screens. It turns IBoxFileSystem file operations into BoxServiceHelper
 * requests, keeps cut and copy selections in the shared Clipboard, and swaps dialog fragments
 * through a handler. Every request passes the same DetachableResultReceiver, whose results reach
 * onReceiveResult, where they are only logged. A broadcast from exitBoxActivities finishes each
 * BoxActivity whose exit receiver is registered, and each instance unregisters in onDestroy.
 */
package cn.ixdevik.android.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import cn.ixdevik.android.client.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class BoxActivity extends SherlockFragmentActivity implements IBoxFileSystem,
		DetachableResultReceiver.Receiver {

	private static final String TAG = "BoxActivity";

	/**
	 * Finishes its activity on the exit broadcast. The filter matches both ACTION and the TYPE
	 * MIME type, so the sender must set both.
	 */
	private class ExitReceiver extends BroadcastReceiver {

		public static final String TYPE = "exit/goodbye";
		public static final String ACTION = "BoxActivity.ExitReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	};

	private BoxServiceHelper mServiceHelper;
	private DetachableResultReceiver mReceiver;
	private ExitReceiver mExitReceiver;

	/**
	 * Runs dialog swaps as queued messages. It removes the fragment tagged dialog and shows the
	 * new dialog under that tag; when msg.obj is null it commits only the removal, which closes
	 * the current dialog.
	 */
	private Handler mDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			DialogFragment dialog = (DialogFragment) msg.obj;

			if (dialog != null)
				dialog.show(ft, "dialog");
			else
				ft.commit();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mServiceHelper = BoxServiceHelper.newInstance();
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		mExitReceiver = new ExitReceiver();
		registerReceiver(mExitReceiver, IntentFilter.create(
				ExitReceiver.ACTION, ExitReceiver.TYPE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mExitReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This reaches every registered BoxActivity instance, not just this one.
	 */
	protected void exitBoxActivities() {
		Intent intent = new Intent(ExitReceiver.ACTION);
		intent.setType(ExitReceiver.TYPE);
		sendBroadcast(intent);
		
	}

	// Implement IBoxFileSystem

	@Override
	public int refresh() {
		// Every file-system method here returns 0 whatever happens; the real outcome arrives later
		// in onReceiveResult.
		mServiceHelper.refresh(getActivity(), mReceiver);
		return 0;
	}

	@Override
	public int putNode(long node, long group, String path) {
		Log.d(TAG, "Put: " + path);
		mServiceHelper.uploadFile(getActivity(), mReceiver, node, group, path);
		return 0;
	}

	@Override
	public int getNode(long node, long group, boolean force) {
		Log.d(TAG, "Get: " + node);
		mServiceHelper.downloadFile(getActivity(), mReceiver, node, group);
		return 0;
	}

	@Override
	public int newNode(long parent, long group, String name) {
		Log.d(TAG, "New: " + name);
		mServiceHelper.newDirectory(getActivity(), mReceiver, parent, group, name);
		return 0;
	}

	@Override
	public int cutNode(long node, long group, int flag) {
		Log.d(TAG, "Cut: " + node);
		// 1 marks a cut in the clipboard
		Clipboard.setMetaData(1, node, group, flag);
		return 0;
	}

	@Override
	public int copyNode(long node, long group, int flag) {
		Log.d(TAG, "Copy: " + node);
		// 2 marks a copy in the clipboard
		Clipboard.setMetaData(2, node, group, flag);
		return 0;
	}

	@Override
	public int pasteNode(long node, long group, int flag) {
		// Pasting replays each clipped node onto the target node and group: tag 1 moves it and tag
		// 2 copies it. A negative node or group, or an empty clipboard (no data or tag 0), only
		// shows a toast.
		int clipTag = Clipboard.getTag();
		MetaData[] clipData = Clipboard.getMetaData();
		if (node < 0 || group < 0) {
			Log.d(TAG, "Paste: Target is invalid");
			Toast.makeText(getActivity(), getString(R.string.tips_target_invalid),
					Toast.LENGTH_SHORT).show();
		} else if (null == clipData || 0 == clipTag) {
			Log.d(TAG, "Paste: Clipboard is empty");
			Toast.makeText(getActivity(), getString(R.string.tips_clipboard_empty),
					Toast.LENGTH_SHORT).show();
		} else {
			for (MetaData clip : clipData) {
				Log.d(TAG, "Paste: " + clip.node + "/" + clip.group + " to "
						+ node + "/" + group);
				if (1 == clipTag) {
					mServiceHelper.moveNode(getActivity(), mReceiver, clip.node,
							clip.group, clip.flag, node, group);
				} else if (2 == clipTag) {
					mServiceHelper.copyNode(getActivity(), mReceiver, clip.node,
							clip.group, clip.flag, node, group);
				} else {
					Log.e(TAG, "do not thing");
				}
			}
		}
		return 0;
	}

	@Override
	public int renameNode(long node, long group, int flag, String name) {
		Log.d(TAG, "Rename: " + name);
		mServiceHelper.renameNode(getActivity(), mReceiver, node, group, flag, name);
		return 0;
	}

	@Override
	public int deleteNode(long node, long group, int flag) {
		Log.d(TAG, "Delete: " + node);
		mServiceHelper.deleteNode(getActivity(), mReceiver, node, group, flag);
		return 0;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		Log.d(TAG, "Operation complete: " + resultCode);
		switch (resultCode) {
		default:
			break;
		}

	}

	public void swapDialog(DialogFragment dialog) {
		// Posting the swap defers the transaction to a later turn of the message queue. Pass null
		// to close the current dialog.
		Message msg = mDialogHandler.obtainMessage();
		msg.obj = dialog;
		mDialogHandler.sendMessage(msg);
	}

	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}

	/**
	 * Packs the intent's data URI under the key _uri, plus all its extras; a null intent gives an
	 * empty Bundle. For example, data URI u with extra id=5 gives arguments {_uri=u, id=5}, and
	 * fragmentArgumentsToIntent turns that back into data u with extra id only.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		final Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(intent.getExtras());
		}

		return arguments;
	}

	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments == null) {
			return intent;
		}

		final Uri data = arguments.getParcelable("_uri");
		if (data != null) {
			intent.setData(data);
		}

		intent.putExtras(arguments);
		// putExtras above also copied _uri into the extras, so it is removed here to leave only
		// the original extras.
		intent.removeExtra("_uri");
		return intent;
	}

	/**
	 * Returns this activity, which serves as the Context for service-helper calls and toasts.
	 */
	protected BoxActivity getActivity() {
		return this;
		
	}
}
