/*
 * Holds the current user's credentials, server address, token and client id in one process-wide
 * instance, created with the class. Getters read the fields without locking. Writes go through the
 * UserInfoEdit returned by lock(), which holds a one-permit semaphore until its unlock() is
 * called. saveUserInfo inserts the instance's fields as a Users row. restoreUserInfo copies the
 * row found by QueryHelper.getUser back into the instance. Both methods work on the static
 * instance, whatever object they are called on.
 */
package cn.ixdevik.android.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import cn.ixdevik.android.client.provider.BoxContract;

import java.util.concurrent.Semaphore;

public class UserInfo {

    private static final String TAG = "UserInfo";

    String mName;

    String mPasswd;

    String mSerial;

    int mPort;

    String mDomain;

    String mIpaddr;

    long mSuid;

    byte [] mToken;

    byte [] mClientId;

    private static UserInfo mUserInfo = new UserInfo();

    /**
     * One permit, so only one editor can hold it at a time. It is not reentrant: calling lock()
     * twice without unlock() blocks that thread for good.
     */
    Semaphore mLock;


    private UserInfo () {
        mLock = new Semaphore(1);
    }

    public String getName() {
        return mName;
    }

    public String getPasswd() {
        return mPasswd;
    }

    public String getSerial() {
        return mSerial;
    }

    public int getPort() {
        return mPort;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getIpaddr() {
        return mIpaddr;
    }

    public long getSuid() {
        return mSuid;
    }

    public byte [] getToken() {
        return mToken;
    }

    public byte[] getClientId() {
        return mClientId;
    }

    /**
     * If interrupted while waiting, it falls back to an uninterruptible acquire, so it returns
     * only once it holds the permit.
     */
    public UserInfoEdit lock() {

        try {
            mLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            mLock.acquireUninterruptibly();
        }

        return new UserInfoEdit();
    }

    /**
     * The setters change the outer instance directly and do not check that the permit is held.
     * Each lock() must be matched by exactly one unlock().
     */
    public class UserInfoEdit {

        public UserInfoEdit setName(String name) {
            mName = name;
            return this;
        }

        public UserInfoEdit setPasswd(String passwd) {
            mPasswd = passwd;
            return this;

        }

        public UserInfoEdit setSerial(String serial) {
            mSerial = serial;
            return this;
        }

        public UserInfoEdit setPort(int port) {
            mPort = port;
            return this;
        }

        public UserInfoEdit setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public UserInfoEdit setIpaddr(String ipaddr) {
            mIpaddr = ipaddr;
            return this;
        }

        public UserInfoEdit setSuid(long suid) {
            mSuid = suid;
            return this;
        }

        public UserInfoEdit setToken(byte [] token) {
            mToken = token;
            return this;
        }

        public UserInfoEdit setClientId(byte [] clientId) {
            mClientId = clientId;
            return this;
        }

        public void unlock() {
            mLock.release();
        }
    }

    /**
     * Reads the fields without taking the lock. Column names must match the Users table that
     * QueryHelper.getUser queries.
     */
    public void saveUserInfo(ContentResolver resolver) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("_suid", mUserInfo.mSuid);
        contentValues.put("_name", mUserInfo.mName);
        contentValues.put("_passwd", mUserInfo.mPasswd);
        contentValues.put("_serial", mUserInfo.mSerial);
        contentValues.put("_port", mUserInfo.mPort);
        contentValues.put("_domain", mUserInfo.mDomain);
        contentValues.put("_ipaddr", mUserInfo.mIpaddr);
        contentValues.put("_token", mUserInfo.mToken);
        contentValues.put("_clientid", mUserInfo.mClientId);

        resolver.insert(BoxContract.Users.CONTENT_URI, contentValues);
    }

    public UserInfo restoreUserInfo(ContentResolver resolver, String name, String domain) {

        Cursor c = QueryHelper.getUser(resolver, name, domain);

        if(c != null) {
            // Positions 1 to 9 follow BoxLoaderHelper.UserQuery.PROJECTION. The suid column is
            // read with getInt and then widened to long.
            mUserInfo.lock().setSuid(c.getInt(1)).
                             setName(c.getString(2)).
                             setPasswd(c.getString(3)).
                             setSerial(c.getString(4)).
                             setPort(c.getInt(5)).
                             setDomain(c.getString(6)).
                             setIpaddr(c.getString(7)).
                             setToken(c.getBlob(8)).
                             setClientId(c.getBlob(9)).unlock();
            c.close();
        }

        // The shared instance is returned even when no single row matched; in that case its fields
        // are unchanged.
        return mUserInfo;
    }

    public static UserInfo getUserInfo() {
        return mUserInfo;
    }
}
