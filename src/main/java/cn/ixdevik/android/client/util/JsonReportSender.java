/*
 * Sends ACRA crash reports: send() reads the form URI from the ACRA configuration, encodeJSON
 * turns the report fields into a JSON object, and sendHttpPost posts that object as a URL-encoded
 * form. Any exception on that path is wrapped in ReportSenderException, so ACRA sees a single
 * failure type.
 */
package cn.ixdevik.android.client.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report sender which encodes the crash report as JSON and posts it to the
 * configured form uri.
 */
public class JsonReportSender implements ReportSender {
	private static final String TAG = "JsonReportSender";

	private List<ReportField> mBlackList = null;
	private Map<ReportField, String> mMapping = null;

	/**
	 * RADIOLOG and EVENTSLOG are never put into the JSON, whatever the configuration lists.
	 */
	public JsonReportSender() {
		mBlackList = new ArrayList<ReportField>();
		mBlackList.add(ReportField.RADIOLOG);
		mBlackList.add(ReportField.EVENTSLOG);
	}

	/** {@inheritDoc} */
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {

			String reportUrl = ACRA.getConfig().formUri();

			String basicAuthLogin = ACRA.getConfig().formUriBasicAuthLogin();
			String basicAuthPassword = ACRA.getConfig().formUriBasicAuthPassword();

			JSONObject json = encodeJSON(report);
			sendHttpPost(json.toString(), reportUrl, basicAuthLogin, basicAuthPassword);

		} catch (Exception e) {
			throw new ReportSenderException("Error while sending report to Http Post Form.", e);
		}
	}

	/**
	 * Encodes a CrashReportData into a JSON representation.
	 * @param report The CrashReportData to encode.
	 * @return A JSON representation of the report.
	 */
	private JSONObject encodeJSON(Map<ReportField, String> report) {
		JSONObject json = new JSONObject();

		// An empty customReportContent falls back to ACRA's default field list.
		ReportField[] fields = ACRA.getConfig().customReportContent();
		if (fields.length == 0) {
			fields = ACRA.DEFAULT_REPORT_FIELDS;
		}

		for (ReportField field : fields) {
			if (!mBlackList.contains(field)) {
				try {
					// A mapped name replaces the field name; either way the key is lower-cased, so
					// STACK_TRACE becomes stack_trace.
					if (mMapping != null && mMapping.get(field) != null) {
						json.put(mMapping.get(field).toLowerCase(), report.get(field));
					} else {
						json.put(field.toString().toLowerCase(), report.get(field));
					}
				} catch (JSONException e) {
					Log.e(TAG, "There was an error encoding JSON", e);
				}
			}
		}

		return json;
	}

	/**
	 * Send a JSON fields to an HTTP server as the parameter of a POST request.
	 *
	 * @param json The encoded report.
	 * @param url The report form url.
	 * @param username Optional login.
	 * @param password Optional password.
	 */
	private void sendHttpPost(String json, String url, String username, String password) throws IOException {
		// A new client is made per report; the finally block shuts its connection manager down on
		// success and failure alike.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		Log.d(TAG, "Report to " + url);

		try {
			HttpPost httpPost = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// The body has two form fields, a fixed version of 1 and the whole JSON text as
			// report, encoded as UTF-8.
			nameValuePairs.add(new BasicNameValuePair("version", "1"));
			nameValuePairs.add(new BasicNameValuePair("report", json));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Status and body are logged before the check, so the server's reply shows in the log
			// even when an exception follows.
			Log.d(TAG, "Server Status: " + httpResponse.getStatusLine());
			Log.d(TAG, "Server Response: " + EntityUtils.toString(httpResponse.getEntity()));
			// Any status of 400 or above becomes an IOException, which send() wraps as a
			// ReportSenderException.
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				throw new IOException("Host returned error code " + httpResponse.getStatusLine().getStatusCode());
			}

		} catch (ClientProtocolException e) {
			// Each catch only logs the trace and rethrows the same exception.
			e.printStackTrace();
			throw e;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
