/*
 * Shared base for handlers that talk to the storage server. queryStorage connects to the
 * executor's storage address, runs the client-info and then the author handshake, and returns the
 * connection ready for use; the caller must shut it down. getFullHash and getFastHash produce the
 * whole-file SHA-1 and a sampled SHA-1 that describe a file for upload.
 */
package cn.ixdevik.android.client.io;

import android.os.Bundle;
import android.util.Log;

import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.protocol.Storage;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class StorageHandler extends ProtobufHandler {
	private static final String TAG = "StorageHandler";

	public static final byte[] FAKE_HASH = { 0, 0, 0, 0 };

	/**
	 * Upload progress throttle: a save-and-check happens only after more than MIN_PROGRESS_STEP
	 * bytes and more than MIN_PROGRESS_TIME milliseconds since the last one.
	 */
	public static final int MIN_PROGRESS_STEP = 4 * 1024;
	public static final long MIN_PROGRESS_TIME = 1500;

	public StorageHandler(Bundle extra) {
		super(extra);
	}

	/**
	 * Any IOException in connect or the handshake shuts the connection down before being wrapped
	 * and rethrown. Callers therefore receive a wrapper only when checkAuthor returned true.
	 */
	protected PackageWraper queryStorage(byte[] hash)
			throws ProtobufHandler.ProtobufHandlerException {
		PackageWraper wraper = new PackageWraper();
		InetSocketAddress address = getExecutor().getStorageAddress();
		wraper.addTargetHost(address);
        Log.d(TAG, "Default storage: " + address.toString());
		try {
			wraper.connect();
			checkVersion(wraper);
			if (!checkAuthor(wraper)) {
				throw new IOException("Storage author denied");
			}
		} catch (IOException e) {
			wraper.shutdown();
			throw new ProtobufHandler.ProtobufHandlerException("queryStorage", e);
		}

		return wraper;
	}

	/**
	 * SHA-1 of the entire file, read in 1 KiB pieces. Reads of zero bytes add nothing, and the
	 * loop stops at end of file (-1).
	 */
	protected byte[] getFullHash(File file) throws IOException {
		RandomAccessFile reader = new RandomAccessFile(file, "r");
		final int lengthOfBuffer = 1024;
		byte[] swapBuf = new byte[lengthOfBuffer];
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		int predictedSize = 0;
		try {
			do {
				predictedSize = reader.read(swapBuf);
				if (predictedSize > 0) {
					digest.update(swapBuf, 0, predictedSize);
				}
			} while (predictedSize != -1);
		} finally {
			reader.close();
		}
		return digest.digest();
	}

	protected byte[] getFastHash(File file) throws IOException {
		// Files up to 64 KiB get the full hash, so both hashes are equal for them.
		if (file.length() <= (64 * 1024)) {
			return getFullHash(file);
		} else {
			RandomAccessFile reader = new RandomAccessFile(file, "r");
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("SHA-1");
				digest.reset();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			long lengthOfBlob = file.length();
			byte[] swapBuf = new byte[32 * 1024];
			try {
				// Larger files hash exactly 64 KiB: the first 16 KiB, 32 KiB starting at 16 KiB
				// plus one third of (length - 64 KiB), and the last 16 KiB. Example: for a 160 KiB
				// file, the middle read covers 48 KiB to 80 KiB and the last read starts at 144
				// KiB.
				reader.seek(0);
				reader.readFully(swapBuf, 0, 16 * 1024);
				digest.update(swapBuf, 0, 16 * 1024);
				reader.seek(16 * 1024 + (lengthOfBlob - 64 * 1024) / 3);
				reader.readFully(swapBuf, 0, 32 * 1024);
				digest.update(swapBuf, 0, 32 * 1024);
				reader.seek(lengthOfBlob - 16 * 1024);
				reader.readFully(swapBuf, 0, 16 * 1024);
				digest.update(swapBuf, 0, 16 * 1024);
			} finally {
				reader.close();
			}
			return digest.digest();
		}
	}

	/**
	 * Sends client version 10001 and requires only that the reply parses. It returns true whenever
	 * no exception is thrown.
	 */
	protected boolean checkVersion(PackageWraper wraper) throws IOException {
		PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
		raw.type = Storage.PackageType.PKG_CLIENT_INFO.getNumber();
		Storage.ClientInfo ci = Storage.ClientInfo.newBuilder().setVersion(10001)
				.build();
		raw.buffer = ci.toByteArray();
		wraper.sendRawBuf(raw);
		raw = wraper.recvRawBuf();
		Storage.ReplyClientInfo.parseFrom(raw.buffer);
		return true;
	}

	/**
	 * Sends the executor's client id and token. A denial is logged and returned as false, which
	 * queryStorage turns into an exception.
	 */
	protected boolean checkAuthor(PackageWraper wraper) throws IOException {
		PackageWraper.RawBuf raw = new PackageWraper.RawBuf();
		raw.type = Storage.PackageType.PKG_AUTHOR.getNumber();
		Storage.Author a = Storage.Author.newBuilder().setClientId(ByteString.copyFrom(getExecutor()
				.getClientId())).setToken(ByteString.copyFrom(getExecutor().getToken())).build();
		raw.buffer = a.toByteArray();
		wraper.sendRawBuf(raw);
		raw = wraper.recvRawBuf();
		Storage.ReplyAuthor ra = Storage.ReplyAuthor.parseFrom(raw.buffer);
		if (ra.getAllow()) {
			Log.d(TAG, "connect to storage success");
		} else {
			Log.d(TAG, "connect to torage error: " + ra.getAuthorError());
		}
		return ra.getAllow();
	}
}
