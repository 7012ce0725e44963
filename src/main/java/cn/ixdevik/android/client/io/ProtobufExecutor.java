/*
 * Owns the single control connection to the server and runs handlers on it. execute lazily opens a
 * session (connect, version check, client id, authentication) and then calls the handler, which
 * exchanges protobuf packets through syncSwapRawBuf. Credentials, client id, token and host
 * settings live in fields filled during initSession and read back by handlers through the getters.
 * A transport failure recycles the connection, so the next attempt reconnects and authenticates
 * again from scratch.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.PackageWraper;
import cn.ixdevik.android.client.util.UserInfo;
import cn.ixdevik.protocol.Version;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProtobufExecutor {

	private static final String TAG = "ProtobufExecutor";

	private final Context mContext;
	private final ContentResolver mResolver;
	
	private final PackageWraper mWraper = new PackageWraper();

	private String mUsername = null;
	private byte[] mPassword = null;
 
	private byte[] mClientId = null;
	
	private long mUserId = 0;
	private byte[] mToken = null;
	private String mWebToken = null;

	private String mDomain;
	private String mIPAddr;
	private int mPort;

	public ProtobufExecutor(Context context, ContentResolver resolver) {
		mContext = context;
		mResolver = resolver;
	}

	/**
	 * Runs the handler at most twice. A ProtobufHandlerException on the first attempt drops the
	 * session and retries; on the second it reports ERROR with the exception's code to the
	 * handler's receiver. Any other IOException reports ERROR with an empty bundle and gives up at
	 * once. Returns false unless the handler itself completed.
	 */
	public boolean execute(ProtobufHandler handler) throws IOException {
		boolean success = false;

		for (int retry = 0; retry < 2; ++retry) {
			try {
				initSession();
				success = handler.execute(this);
				break;
			} catch (ProtobufHandler.ProtobufHandlerException e) {
				deinitSession();

				Log.w(TAG, "catch execute except");

				if (retry == 0) {
					Log.w(TAG, "re-execute: " + handler.getClass().getName());
				} else {
					Log.e(TAG, "error again: " + handler.getClass().getName());

					final Bundle data = new Bundle();
					data.putInt("error", e.getErrorCode());

					handler.sendStatus(SyncService.Status.ERROR,
							data);
				}
			} catch (IOException e) {
				deinitSession();
				handler.sendStatus(SyncService.Status.ERROR,
						Bundle.EMPTY);
				break;
			}
		}
		return success;
	}

	protected ContentResolver getContentResolver() {
		return mResolver;
	}

	/**
	 * Asks the server whether a fixed client version is allowed; false makes initSession throw.
	 */
	private boolean checkVersion() throws IOException {
		PackageWraper.RawBuf request  = new PackageWraper.RawBuf();
        request.type    = Version.PackageType.PKG_CLIENT_INFO.getNumber();
        request.buffer  = Version.ClientInfo.newBuilder()
        		.setVersion(10000)
        		.build().toByteArray();
		PackageWraper.RawBuf reply = syncSwapRawBuf(request);
		Version.ReplyClientInfo info = Version.ReplyClientInfo.parseFrom(reply.buffer);
		return info.getAllow();
	}

	private byte[] allocClientId() throws IOException {
		PackageWraper.RawBuf request  = new PackageWraper.RawBuf();
        request.type    = Version.PackageType.PKG_ALLOC_CLIENT_ID.getNumber();
        request.buffer  = Version.AllocClientId.newBuilder().build().toByteArray();
		PackageWraper.RawBuf reply = syncSwapRawBuf(request);
		Version.ReplyClientId info = Version.ReplyClientId.parseFrom(reply.buffer);
		return info.getClientId().toByteArray();
	}

	/**
	 * Requests exactly one id for the group and returns the first id in the reply.
	 */
	protected long allocUniqueId(long groupId) throws IOException {
		PackageWraper.RawBuf request  = new PackageWraper.RawBuf();
        request.type    = Version.PackageType.PKG_ALLOC_UNIQUE_ID.getNumber();
        request.buffer  = Version.AllocUniqueId.newBuilder()
        	.setGroupId(groupId)
        	.setNumber(1)
        	.build().toByteArray();
		PackageWraper.RawBuf reply = syncSwapRawBuf(request);
		Version.UniqueIds ids = Version.UniqueIds.parseFrom(reply.buffer);
		return ids.getIds(0);
	}

	/**
	 * Authenticates with the username, password hash and client id, which initSession must have
	 * set. A refusal throws ProtobufHandlerException with the server's error code, so execute
	 * retries once. On success the uid, token and web token are kept here, the user's name and
	 * domain go to default shared preferences, and the uid and token are saved through UserInfo.
	 */
	protected void updateToken() throws IOException {
		
        PackageWraper.RawBuf requestBuf   = new PackageWraper.RawBuf();
        requestBuf.type     = Version.PackageType.PKG_AUTH_REQ.getNumber();
        requestBuf.buffer   = Version.AuthenReq.newBuilder()
        .setUsername(getUsername())
        .setPwdHash(ByteString.copyFrom(getPassword()))
        .setClientId(ByteString.copyFrom(getClientId()))
        .build().toByteArray();
        PackageWraper.RawBuf replyBuf = syncSwapRawBuf(requestBuf);

        Version.ReplyAuthenReq replyAuthenReq = Version.ReplyAuthenReq.parseFrom(replyBuf.buffer);

        boolean status = replyAuthenReq.getIsOk();
        if(!status) {
        	int errcode = replyAuthenReq.getErrCode().getNumber();
            throw new ProtobufHandler.ProtobufHandlerException("auth error", errcode);
        }
        
        updateSignInfo(replyAuthenReq.getUid(),
                		replyAuthenReq.getToken().toByteArray(),
                		replyAuthenReq.getWebToken());
        
        UserInfo userinfo = UserInfo.getUserInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit()
			.putString("sync_service_username", userinfo.getName())
			.putString("sync_service_domain", userinfo.getDomain())
			.commit();
		
        userinfo.lock()
        		.setSuid(replyAuthenReq.getUid())
        		.setToken(replyAuthenReq.getToken().toByteArray())
        		.unlock();
        userinfo.saveUserInfo(getContentResolver());
	}

	private void deinitSession() {
		
		mWraper.recycle();
		Log.d(TAG, "deinitSession");
	}
	
	/**
	 * Does nothing while the wrapper is connected, so handlers after the first reuse the
	 * authenticated session. Otherwise the steps run in a fixed order: host and credentials from
	 * UserInfo, connect, version check, client id, then authentication, which sends the client id
	 * and so needs it to be known first.
	 */
	private void initSession() throws IOException {

		if(!mWraper.isConnect()){
			
			Log.d(TAG, "initSession");
			
			UserInfo userinfo = UserInfo.getUserInfo();
			setHostInfo(userinfo.getDomain(),userinfo.getIpaddr(),userinfo.getPort());
			setUserInfo(userinfo.getName(),userinfo.getPasswd());
			// The IP address is registered before the domain name, and both use the same port.
			mWraper.addTargetHost(mIPAddr, mPort);
			mWraper.addTargetHost(mDomain, mPort);
			
			final int timeout = 3000;
			mWraper.connect(timeout);
			
			if(!checkVersion())
				throw new ProtobufHandler.ProtobufHandlerException("Server version not match");
			
			
			// A stored client id is reused; only when none is saved is a new one allocated from
			// the server and persisted.
			mClientId=BoxApplication.restoreClientId();
			if(mClientId==null){
			    mClientId = allocClientId();
			    BoxApplication.saveClientId(mClientId);
			}

			updateToken();
			
			Log.d(TAG, "initSession: "+mUserId);
		}
	}

	/**
	 * One request then one reply, in strict lockstep on the shared connection. An IOException
	 * recycles the connection before being rethrown as ProtobufHandlerException, which sends
	 * execute down its retry path.
	 */
	public PackageWraper.RawBuf syncSwapRawBuf(PackageWraper.RawBuf request) throws ProtobufHandler.ProtobufHandlerException {
		try {
			mWraper.sendRawBuf(request);
			return mWraper.recvRawBuf();
		} catch(IOException e) {
			deinitSession();
			throw new ProtobufHandler.ProtobufHandlerException("syncSwapRawBuf: " + e.getMessage());
		}
	}
	
	public void setHostInfo(String domain,String ipaddr,int port){
		mPort=port;
		mDomain=domain;
		mIPAddr=ipaddr;
	}

	public void setUserInfo(String username, String password) {
		mUsername = username;
		// Only the SHA-256 of name, a bar and password is kept; for "bob" and "pw" the UTF-8 bytes
		// of "bob|pw" are hashed. The digest is null if the algorithm or encoding is unavailable.
		mPassword = sha256sum(username+'|'+password);
	}
	
	public void updateSignInfo(long userId,byte[] token,String webtoken){
		mUserId=userId;
		mToken=token;
		mWebToken=webtoken;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public byte[] getPassword() {
		return mPassword;
	}

	public byte[] getClientId() {
		return mClientId;
	}
	
	public byte[] getToken(){
		return mToken;
	}
	
	public long getUserId(){
		return mUserId;
	}
	
	public String getWebToken(){
		return mWebToken;
	}
	
	/**
	 * Address and port of the host the control connection reached.
	 */
	public InetSocketAddress getStorageAddress() {
		return new InetSocketAddress(mWraper.getInetAddress(), mWraper.getPort());
	}
	
	private byte[] sha256sum(String string) {
		byte[] buf = null;
		
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			buf = sha256.digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return buf;
	}
	
}
