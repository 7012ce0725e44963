/*
 * Base class for one server operation run by ProtobufExecutor. Subclasses call super.execute first
 * so the executor is stored, then use getExecutor and getContentResolver for packet exchange and
 * local writes. Status goes back to an optional ResultReceiver taken from the extras under
 * "receiver".
 */
package cn.ixdevik.android.client.io;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import cn.ixdevik.protocol.ErrorCode;

import java.io.IOException;

public abstract class ProtobufHandler {
    private static final String TAG = "ProtobufHandler";
    
    private ResultReceiver mReceiver = null;

    private ProtobufExecutor mExecutor = null;

    /**
     * IOException subtype carrying the server's numeric error code, 0 when none was given; the
     * executor retries handlers that throw it.
     */
    public static class ProtobufHandlerException extends IOException {
        private static final long serialVersionUID = 1L;

        private int mErrorCode = 0;

        public ProtobufHandlerException(String message) {
            super(message);
        }

        public ProtobufHandlerException(String message, int errorCode) {
            super(message);
            this.mErrorCode = errorCode;
        }

        public ProtobufHandlerException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        @Override
        public String toString() {
            // Appends the cause after a colon only when one was set.
            return getCause() != null ? (getLocalizedMessage() + ": " + getCause())
                    : getLocalizedMessage();
        }
    }

    public ProtobufHandler(Bundle extra) {
    	if(extra != null) 
    		mReceiver = extra.getParcelable("receiver");
    }

    public boolean execute(ProtobufExecutor exec) throws ProtobufHandlerException,
            IOException {
        mExecutor = exec;
        return true;
    }

    /**
     * Does nothing when no receiver was passed in.
     */
    public void sendStatus(int status, Bundle extra) {
    	if (mReceiver != null) 
            mReceiver.send(status, extra);
    }

    protected ProtobufExecutor getExecutor() {
        return mExecutor;
    }

    protected ContentResolver getContentResolver() {
        return mExecutor.getContentResolver();
    }

    /**
     * Seconds as a double to milliseconds, truncated: 1.2345 becomes 1234.
     */
    protected long convertTimeToLocal(double time) {
    	return (long)(time *1000);
    }
    
    /**
     * The long division happens before widening, so only whole seconds remain: 1999 becomes 1.0.
     */
    protected double convertTimeToServer(long time) {
    	return (time/1000);
    }
    
    protected String showException(ErrorCode.ErrCode code) {
        String message = "code: " + code.getNumber() + " message: " + code.toString();
        Log.e(TAG, message);
        return message;
    }

    /**
     * Always throws, using the enum's name as the message and its number as the error code.
     */
    protected void throwHandlerException(ErrorCode.ErrCode code)
            throws ProtobufHandlerException {
        int errorCode = code.getNumber();
        String message = code.toString();
        throw new ProtobufHandlerException(message, errorCode);
    }

}
