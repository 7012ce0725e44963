/*
 * Tests JsonReportSender against a local HTTP server bound to the host and port of ACRA's
 * configured form URI. The first handler records the request method and path, then decodes the
 * url-encoded body into a map, and the test parses that map's report entry as JSON. The second
 * handler answers 500, and the sender must then throw ReportSenderException. Each test stops its
 * server in a finally block so that the port is free again.
 */
package cn.ixdevik.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.acra.ACRA;
import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash reports: the report as JSON to the form URI of BoxApplication's annotation, whose host the test JVM's hosts file maps here. */
@RunWith(RobolectricTestRunner.class)
public class JsonReportSenderTest {

	@Test
	public void sendPostsTheReportAsJsonToTheFormUri() throws Exception {
		URI uri = URI.create(ACRA.getConfig().formUri());
		Map<String, String> form = new HashMap<String, String>();
		// A one-element array lets the handler lambda, which may only capture effectively final
		// variables, hand the request line back to the test.
		String[] request = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
		server.createContext("/", exchange -> {
			request[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			// With \A as the delimiter, next() returns the whole body as one token. Each
			// &-separated pair is then split on = and both halves are URL-decoded.
			for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&"))
				form.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=")[1], "UTF-8"));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.Error: boom");
		report.put(ReportField.APP_VERSION_CODE, "1");
		try {
			new JsonReportSender().send(report);
		} finally {
			server.stop(0);
		}
		assertEquals("POST " + uri.getPath(), request[0]);
		// The JSON keys are the ReportField names in lower case, so STACK_TRACE is read as
		// stack_trace and APP_VERSION_CODE as app_version_code.
		JSONObject json = new JSONObject(form.get("report"));
		assertEquals("java.lang.Error: boom", json.getString("stack_trace"));
		assertEquals("1", json.getString("app_version_code"));
	}

	@Test
	public void sendFailsWhenTheServerAnswersAnError() throws Exception {
		URI uri = URI.create(ACRA.getConfig().formUri());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.Error: boom");
		try {
			assertThrows(ReportSenderException.class, () -> new JsonReportSender().send(report));
		} finally {
			server.stop(0);
		}
	}
}
