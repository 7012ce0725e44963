/*
 * Turns each file operation into an explicit intent for SyncService and starts the service with
 * it; the service does the work and answers through the optional ResultReceiver. Every request
 * carries the action code set by newIntent, plus the extras that action needs: node, group, flag,
 * a name or path, or a destination node and group for move and copy. Instances keep no state, and
 * the static batch methods make a helper and send one request per item.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import cn.ixdevik.android.client.service.SyncService;

/**
 * Starts SyncService with one request per call.
 */
public class BoxServiceHelper {

	/**
	 * A helper has no fields, so any instance does the same work and creating one per call costs
	 * nothing in behavior.
	 */
	public static BoxServiceHelper newInstance() {
		return new BoxServiceHelper();
	}

	public void refresh(Context context, ResultReceiver receiver) {
		// Only the action is sent, with no node or group.
		context.startService(newIntent(context, receiver, SyncService.Action.UPDATE));
	}

	public void uploadFile(Context context, ResultReceiver receiver, long node, long group, String path) {
		Intent intent = newIntent(context, receiver, SyncService.Action.START_PUT_FILE);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.PATH, path);
		context.startService(intent);
	}

	public void downloadFile(Context context, ResultReceiver receiver, long node, long group) {
		Intent intent = newIntent(context, receiver, SyncService.Action.START_GET_FILE);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		context.startService(intent);
	}

	public void newDirectory(Context context, ResultReceiver receiver, long parent, long group, String name) {
		Intent intent = newIntent(context, receiver, SyncService.Action.NEW_DIRECTORY);
		// The parent directory goes into the NODE extra; no separate parent key is sent.
		intent.putExtra(SyncService.Extra.NODE, parent);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.NAME, name);
		context.startService(intent);
	}

	public void moveNode(Context context, ResultReceiver receiver, long node, long group, int flag,
			long dnode, long dgroup) {
		// Move and copy differ only in their action code; both use newNodeIntent for the source
		// and destination extras.
		context.startService(newNodeIntent(context, receiver, SyncService.Action.MOVE_NODE, node, group, flag,
				dnode, dgroup));
	}

	public void copyNode(Context context, ResultReceiver receiver, long node, long group, int flag,
			long dnode, long dgroup) {
		context.startService(newNodeIntent(context, receiver, SyncService.Action.COPY_NODE, node, group, flag,
				dnode, dgroup));
	}

	public void renameNode(Context context, ResultReceiver receiver, long node, long group, int flag, String name) {
		Intent intent = newIntent(context, receiver, SyncService.Action.RENAME_NODE);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.FLAG, flag);
		intent.putExtra(SyncService.Extra.NAME, name);
		context.startService(intent);
	}

	public void deleteNode(Context context, ResultReceiver receiver, long node, long group, int flag) {
		Intent intent = newIntent(context, receiver, SyncService.Action.DELETE_NODE);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.FLAG, flag);
		context.startService(intent);
	}

	public void getEvent(Context context, ResultReceiver receiver, long group) {
		Intent intent = newIntent(context, receiver, SyncService.Action.GET_EVENT);
		intent.putExtra(SyncService.Extra.GROUP, group);
		context.startService(intent);
	}

	public void getThumbnail(Context context, ResultReceiver receiver, long node, long group, byte[] hash,
			int level) {
		Intent intent = newIntent(context, receiver, SyncService.Action.GET_PREVIEW);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.HASH, hash);
		// The preview level is sent in the TAG extra.
		intent.putExtra(SyncService.Extra.TAG, level);
		context.startService(intent);
	}

	// batch mode: one request per item, nothing for an empty selection

	public static void downloadFile(Context context, ResultReceiver receiver, MetaData[] data) {
		// A null array sends nothing; otherwise each item becomes its own request, so n items
		// start the service n times.
		if (data != null) {
			BoxServiceHelper helper = newInstance();
			for (MetaData item : data) {
				helper.downloadFile(context, receiver, item.node, item.group);
			}
		}
	}

	public static void deleteNode(Context context, ResultReceiver receiver, MetaData[] data) {
		if (data != null) {
			BoxServiceHelper helper = newInstance();
			for (MetaData item : data) {
				helper.deleteNode(context, receiver, item.node, item.group, item.flag);
			}
		}
	}

	private static Intent newNodeIntent(Context context, ResultReceiver receiver, int action, long node,
			long group, int flag, long dnode, long dgroup) {
		Intent intent = newIntent(context, receiver, action);
		intent.putExtra(SyncService.Extra.NODE, node);
		intent.putExtra(SyncService.Extra.GROUP, group);
		intent.putExtra(SyncService.Extra.FLAG, flag);
		intent.putExtra(SyncService.Extra.DNODE, dnode);
		intent.putExtra(SyncService.Extra.DGROUP, dgroup);
		return intent;
	}

	private static Intent newIntent(Context context, ResultReceiver receiver, int action) {
		// An explicit component, so the intent can only reach SyncService.
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra(SyncService.Extra.ACTION, action);
		// A null receiver is allowed: the request is still sent, just without a receiver extra.
		if (receiver != null) {
			intent.putExtra(SyncService.Extra.RECEIVER, receiver);
		}
		return intent;
	}
}
