/*
 * Runs HttpHandler jobs against the box web service over one logged-in Apache HttpClient session.
 * execute calls initSession lazily. initSession builds a client, reads host and credentials from
 * UserInfo, fetches an _xsrf cookie (from the IP address first, then the domain) and logs in. The
 * token header and the base URL last set by doGetXSRF are then shared by doJsonPost, doJsonGet and
 * doGetFile. A handler that throws IOException gets its session torn down and one more attempt on
 * a fresh one; a false result also tears the session down, so the next call logs in again.
 */
package cn.ixdevik.android.client.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.ixdevik.android.client.util.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All HTTP layer logic, such as login
 */
public class HttpExecutor {
    private static final String TAG = "HttpExecutor";
    /**
     * Null until initSession builds it and again after deInitSession.
     */
    private DefaultHttpClient mClient;
    /**
     * True only after login answered isvalid 1; while true, initSession does nothing.
     */
    private boolean mInitialization = false;
    private final Context mContext;
    private ContentResolver mResolver;

    private int mPort;
    private String mDomain;
    private String mIPAddr;
    /**
     * Rewritten by every doGetXSRF call, even a failing one, so after a failed IP attempt it
     * points at the domain.
     */
    private String mServerUrl;
    /**
     * Added to POST and file GET requests; doJsonGet does not send it.
     */
    private Header mXSRFToken;

    public HttpExecutor(Context context, ContentResolver resolver) {
        mContext = context;
        mResolver = resolver;
    }

    public void setHostInfo(String domain, String ipaddr, int port) {
        mPort = port;
        mDomain = domain;
        mIPAddr = ipaddr;
    }

    /**
     * At most two passes. If initSession fails, the session is torn down and the exception
     * rethrown without retry. If the handler throws on the first pass, the session is closed and
     * the second pass logs in again; a second IOException is rethrown.
     */
    public boolean execute(HttpHandler handler) throws IOException {
        boolean result = false;

        for (int i = 0; i < 2; i++) {
            try {
                initSession();
            } catch (IOException e) {
                deInitSession();
                Log.e(TAG, "http init failed:");
                Log.e(TAG, e.getMessage());
                throw e;
            }

            try {
                result = handler.execute(this);
            } catch (IOException e) {
                deInitSession();
                if (i > 0) {
                    throw e;
                }
                Log.w(TAG, "try again exec : " + handler.toString());
                continue;
            }

            break;
        }

        // A false result also drops the session, forcing a fresh login on the next execute.
        if (!result) {
            deInitSession();
        }

        return result;
    }

    /**
     * Returns the value of the last cookie with that name, or null when none matches.
     */
    protected String getCookie(String name) {
        String value = null;

        List<Cookie> cookies = mClient.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                value = cookie.getValue();
            }
        }

        return value;
    }

    protected void dumpCookie() {
        List<Cookie> cookies = mClient.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            Log.d(TAG, "Cookie: " + cookie.getName());
        }
    }

    /**
     * Does nothing when no client exists, so repeated calls are harmless.
     */
    public void deInitSession() {
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
            mClient = null;
            mInitialization = false;
        }
    }

    public void initSession() throws IOException {
        if (!mInitialization) {
            Log.d(TAG, "http executor initSession");

            mClient = getHttpClient(mContext);
            UserInfo userInfo = UserInfo.getUserInfo();

            setHostInfo(userInfo.getDomain(),
                        userInfo.getIpaddr(),
                        userInfo.getPort() + 2);

            String xsrfString = null;
            // The IP address is tried first; the domain is the fallback when the IP is absent or
            // its token request failed.
            if (mIPAddr != null) {
                xsrfString = doGetXSRF(mIPAddr, mPort);
            }

            if (xsrfString == null) {
                xsrfString = doGetXSRF(mDomain, mPort);
            }

            mXSRFToken = new BasicHeader("X-XSRFToken", xsrfString);

            dumpCookie();

            List <NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", userInfo.getName()));
            params.add(new BasicNameValuePair("password", userInfo.getPasswd()));

            // Only isvalid equal to 1 counts as logged in; any other value, including 0 from a
            // missing key, throws.
            int iRet = doSimplePost("/service/login", params);
            if (iRet == 1) {
                mInitialization = true;
            } else {
                Log.e(TAG, "Login failed: " + userInfo.getName());
                throw new HttpHandler.HttpHandlerException("Login failed: " + userInfo.getName());
            }
        }
    }

    /**
     * The response body is discarded and the token is read from the cookie store; an IOException
     * yields null so the caller can try another host.
     */
    protected String doGetXSRF(String host, int port) {
        String xSRF = null;
        HttpUriRequest request = null;

        try {
            mServerUrl = buildUrl(host, port);
            request = new HttpGet(mServerUrl + "/service/request_xsrf_token");
            HttpResponse response = mClient.execute(request);
            HttpEntity httpEntity = response.getEntity();
            // Consuming the entity releases the single connection that SingleClientConnManager
            // holds, which must happen before the next request on this client.
            httpEntity.consumeContent();

            xSRF = getCookie("_xsrf");
        } catch (IOException e) {
            request.abort();
            Log.d(TAG, "try " + host + ":" + port );
        }

        return xSRF;
    }

    /**
     * Returns the isvalid field, or 0 when it is missing or not an int.
     */
    protected int doSimplePost(String service, List <NameValuePair> params)
            throws IOException {
        int result = 0;
        JSONObject jsonObj = doJsonPost(service, params);

        try {
            result = jsonObj.getInt("isvalid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected JSONObject doJsonPost(String service, List <NameValuePair> params)
    throws IOException {
        HttpPost request = null;
        try {
            request = new HttpPost();
            request.setHeader(mXSRFToken);
            request.setURI(new URI(getServerUrl() + service));
            // Parameters are form-encoded as UTF-8 in the request body.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

            request.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return doJsonRequest(request);
    }

    protected JSONObject doJsonGet(String service, List <NameValuePair> params)
    throws IOException {
        HttpGet request = null;
        try {
            request = new HttpGet();
            request.setURI(new URI(getServerUrl() + service));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return doJsonRequest(request);
    }

    /**
     * A non-200 status aborts the request and throws HttpHandlerException with the URL, code and
     * reason phrase. Only the first line of the body is read, so the server's JSON must fit on one
     * line. The entity is consumed in the finally block so the connection is released even when
     * reading fails.
     */
    protected JSONObject doJsonRequest(HttpUriRequest request) throws IOException {
        String jsonText = null;
        HttpResponse response = null;
        JSONObject jsonObject = null;

        try {
            response = mClient.execute(request);
        } catch (IOException e) {
            request.abort();
            throw e;
        }

        int httpCode = response.getStatusLine().getStatusCode();
        if (httpCode != HttpStatus.SC_OK) {
            request.abort();

            String exceptionParam = request.getURI().toString();
            String exceptionCause = response.getStatusLine().getReasonPhrase();
            throw new HttpHandler.HttpHandlerException
                (exceptionParam + "(" + httpCode + ": " + exceptionCause + ")");
        }

        HttpEntity httpEntity = response.getEntity();
        BufferedReader bufReader;

        try {
            bufReader = new BufferedReader(new InputStreamReader(
                httpEntity.getContent(),
                "UTF-8"));
            jsonText = bufReader.readLine();
        } finally {
            httpEntity.consumeContent();
        }

        try {
            jsonObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            throw new HttpHandler.HttpHandlerException(request.getURI() + ": " + e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Names and values are appended to the query string without URL encoding.
     */
    protected File doGetFile(String service, List <NameValuePair> params,
                             File targetFile) throws IOException {
        HttpGet request = null;
        String param_str = new String();
        java.util.Iterator<NameValuePair> it = params.iterator();
        while (it.hasNext()) {
            NameValuePair param = it.next();

            param_str += (param_str.length() == 0) ? "?" : "&";
            param_str += param.getName() + "=" + param.getValue();
        }

        HttpResponse response = null;
        try {
            request = new HttpGet();
            request.setHeader(mXSRFToken);
            request.setURI(new URI(getServerUrl() + service + param_str));

            response = mClient.execute(request);
        } catch (Exception e) {
            request.abort();
            throw new HttpHandler.HttpHandlerException("web request failed");
        }

        int httpCode = response.getStatusLine().getStatusCode();
        if (httpCode != HttpStatus.SC_OK) {
            request.abort();
            String exceptionParam = request.getURI().toString();
            String exceptionCause = response.getStatusLine().getReasonPhrase();
            throw new HttpHandler.HttpHandlerException(
                exceptionParam + "(" + httpCode + ": " + exceptionCause + ")");
        }

        HttpEntity httpEntity = response.getEntity();
        // The body goes to a .tmp file and is renamed only when complete, so a caller checking
        // targetFile.exists(), as GetThumbHandler does, never sees a partial download.
        File tmpFile = new File(targetFile.getPath() + ".tmp");

        try {
            // Copies in 64 KiB chunks; the output stream is closed even if a read or write fails.
            byte[] buf = new byte[65536];
            int readbytes = 0;
            BufferedInputStream in =
                new BufferedInputStream(httpEntity.getContent());
            BufferedOutputStream out =
                new BufferedOutputStream(new FileOutputStream(tmpFile));

            try {
                while ((readbytes = in.read(buf)) != -1) {
                    out.write(buf, 0, readbytes);
                }
            } finally {
                out.close();
            }
            in.close();
        } finally {
            httpEntity.consumeContent();
        }

        // A failed rename throws, leaving the .tmp file behind and the target absent.
        if (!tmpFile.renameTo(targetFile)) {
            throw new HttpHandler.HttpHandlerException("rename failed: " + targetFile);
        }

        return targetFile;
    }

    private String buildUrl(String host, int port) {
        /* force-set port to 80 by domainname starts "www." */
        port = (host.startsWith("www.")) ? 80 : port;
        return "http://" + host + ":" + port;
    }

    protected String getServerUrl() {
        return mServerUrl;
    }

    protected HttpClient getClient() {
        return mClient;
    }

    protected ContentResolver getResolver() {
        return mResolver;
    }

    /**
     * Builds a client with 20-second connect and read timeouts, an 8 KiB socket buffer and
     * http/https schemes on 80/443. SingleClientConnManager allows one connection at a time, so
     * every response entity must be consumed or the request aborted before the next call.
     */
    public static DefaultHttpClient getHttpClient(Context context) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, buildUserAgent(context));
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
            PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
            SSLSocketFactory.getSocketFactory(), 443));

        final ClientConnectionManager manager = new SingleClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(manager , params);
    }

    /**
     * Appends the package name, versionName and versionCode to a fixed browser string; if the
     * package lookup fails, null is returned and passed on to setUserAgent.
     */
    private static String buildUserAgent(Context context) {
        String defaultAgent = "Mozilla/5.0 " +
                              "(Linux; U; Android 4.0.3; en-us; sdk Build/MR1) " +
                              "AppleWebKit/534.30 (KHTML, like Gecko) " +
                              "Version/4.0 Mobile Safari/534.30 ";
        String userAgent = null;

        try {
            final PackageManager mngr = context.getPackageManager();
            final PackageInfo pkgInfo = mngr.getPackageInfo(
                context.getPackageName(), 0);

            userAgent = defaultAgent + pkgInfo.packageName + "/" + pkgInfo.versionName
                + " (" + pkgInfo.versionCode + ") (gzip)";
        } catch (PackageManager.NameNotFoundException e) {
            ; // userAgent stays null
        }

        return userAgent;
    }
}
