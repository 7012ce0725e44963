/*
 * Forwards results from a service to whatever Receiver is attached at that moment, on the thread
 * of the given handler; a result that arrives while no receiver is set is dropped.
 */
package cn.ixdevik.android.client.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands results to a receiver which can be detached.
 */
public class DetachableResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	/**
	 * Replaces any earlier receiver; clearReceiver lets the owner drop it again.
	 */
	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public void clearReceiver() {
		mReceiver = null;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
