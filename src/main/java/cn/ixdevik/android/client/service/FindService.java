/*
 * Looks for devices on the local network by sending one UDP request and reading the JSON replies
 * that come back. IntentService runs onHandleIntent on a worker thread, one intent at a time.
 * Progress goes to the optional ResultReceiver in the intent: RUNNING first, then one UPDATE per
 * accepted reply, then FINISHED.
 */
package cn.ixdevik.android.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FindService extends IntentService {
	/**
	 * UPDATE carries a Bundle keyed by the Extra names; the other codes carry an empty Bundle.
	 */
	public interface Status {
		int FINISHED = 33;
		int RUNNING = 34;
		int ERROR = 35;
		
		int UPDATE = 36;
	}

	public interface Extra {
		String RECEIVER = "receiver";
		
		String PORT = "port";
		String DOMAON = "domain";
		String SERIAL = "serial";
		String IPADDR = "ipaddr";
		String ACCOUNTS = "accounts";
	}
	
	private final static String TAG = "FindService";
	
	private DatagramSocket mSocket;

	public FindService() {
		super("FindService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver rec = intent.getParcelableExtra(Extra.RECEIVER);
		if (rec != null)
			rec.send(Status.RUNNING, Bundle.EMPTY);

		// A reply longer than 4096 bytes is truncated, then fails JSON parsing and is skipped.
		byte[] rbuf = new byte[4096];
		DatagramPacket rp = new DatagramPacket(rbuf, rbuf.length);

		byte[] sbuf = null;
		String sjson = null;
		try {
			JSONStringer js = new JSONStringer();
			js.object().key("op").value("svr_info").endObject();
			sjson = js.toString();
			sbuf = sjson.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, sjson);

		DatagramPacket sp = new DatagramPacket(sbuf, sbuf.length);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The target defaults to the limited broadcast address on port 16384.
			sp.setPort(pref.getInt("find_service_port", 16384));
			sp.setAddress(InetAddress.getByName(pref.getString("find_service_host", "255.255.255.255")));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			if (rec != null)
				rec.send(Status.FINISHED, Bundle.EMPTY);
			return;
		}

		try {
			mSocket = new DatagramSocket(16384);
			// The timeout applies to each receive call, so the search lasts until 1500 ms pass
			// with no packet.
			mSocket.setSoTimeout(1500);
			mSocket.setBroadcast(true);
			mSocket.send(sp);

			// collect replies until no device answers within the timeout
			while (true) {
				// receive shrinks the packet length to the last datagram's size, and setData
				// restores the full 4096 bytes; otherwise, after a 120-byte reply, every later
				// reply would be cut to 120 bytes.
				rp.setData(rbuf);
				mSocket.receive(rp);

				String rstr = new String(rp.getData(), rp.getOffset(), rp.getLength(), "UTF-8");
				try {
					JSONObject recv = new JSONObject(rstr);

					// Packets carrying an op key, like the request sent above, are only logged.
					if (recv.has("op")) {
						String op = recv.getString("op");
						Log.d(TAG, "recv opt packet: " + op);
					} else if (recv.has("serial_num")) {
						int port = recv.getInt("port");
						String domain = recv.getString("domain");
						String ipaddr = recv.getString("local_ipaddr");
						String serial = recv.getString("serial_num");

						String[] accounts = null;
					
						// An empty user10 array leaves accounts null. Without user10, getString
						// throws if account is missing, and the whole reply goes to the
						// JSONException branch.
						if (recv.has("user10")) {
							JSONArray accountsArray = recv.getJSONArray("user10");
							if (accountsArray.length() > 0) {
								accounts = new String[accountsArray.length()];
								for (int i = 0; i < accountsArray.length(); ++i) {
									accounts[i] = accountsArray.getString(i);
								}
							}
						}
						else {
							String account = recv.getString("account");
							if (account != null && account.length() > 0)
								accounts = new String[] { recv.getString("account")};
						}
					
						// With no accounts, a non-empty admin URL replaces the local address
						// reported as IPADDR.
						if (accounts == null
							&& recv.has("ixdevik_admin_url")) {
							String admin_url = recv.getString("ixdevik_admin_url");
							if (admin_url != null && admin_url.length() > 0)
								ipaddr = admin_url;
						}
					
						// Replies with an empty domain are logged but not reported.
						if (rec != null && domain.length() > 0) {
							Bundle update = new Bundle();
						
							update.putInt(Extra.PORT, port);
							update.putString(Extra.DOMAON, domain);
							update.putString(Extra.IPADDR, ipaddr);
							update.putString(Extra.SERIAL, serial);
							update.putStringArray(Extra.ACCOUNTS, accounts);
						
							rec.send(Status.UPDATE, update);
						}
						
						Log.d(TAG, "find: " + serial + "[" + ipaddr + ":" + port + "]");
					} else {
						Log.d(TAG, "find invalid device " + rstr);
					}
				} catch (JSONException e) {
					// not a device's reply: skip it and go on collecting
					Log.d(TAG, "find invalid device " + rstr);
				}
			}
		} catch (SocketTimeoutException e) {
			mSocket.close();
			Log.d(TAG, "Close socket");
		} catch (IOException e) {
			// The null check covers a constructor failure before any socket was assigned; FINISHED
			// is still sent below.
			if (mSocket != null)
				mSocket.close();
			e.printStackTrace();
		}

		if (rec != null)
			rec.send(Status.FINISHED, Bundle.EMPTY);
	}
}
