package cn.ixdevik.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.provider.BoxProvider;
import cn.ixdevik.android.client.service.FindService;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.UserInfo;
import cn.ixdevik.stubs.BoxServer;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the box stand-in on this machine, the app's services run as the app starts them, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestCase {
	protected static final String USER = "me@example.com";
	protected static final String PASSWORD = "secret";

	protected BoxServer box;
	protected int port;
	protected Application app;
	private ServiceController<SyncService> sync;
	private int startId;

	@Before
	public void startBox() throws Exception {
		// ACRA's handler, set by BoxApplication, would end the test JVM on a crash in a background thread
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Port 0 asks the system for a free port. The socket is closed again so that the box can
		// bind that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		box = BoxServer.start(port, USER + ":" + PASSWORD);
		app = RuntimeEnvironment.getApplication();
		// a loader the previous test left running may have made the provider on that test's index before this test began
		Robolectric.setupContentProvider(BoxProvider.class);
		// These point FindService at the box on loopback. commit writes them before the test goes
		// on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("find_service_host", "127.0.0.1")
				.putInt("find_service_port", port).commit();
		// This clears the signed-in user, so every test starts signed out.
		UserInfo.getUserInfo().lock().setSuid(0).setName(null).setPasswd(null).setDomain(null).setIpaddr(null)
				.setSerial(null).setPort(0).setToken(null).unlock();
	}

	@After
	public void stopBox() throws Exception {
		// sync is set only once await has started SyncService in this test.
		if (sync != null) {
			sync.destroy();
			// its threads end the request they run against this box, so that none reaches the next test's provider
			for (String thread : new String[] { "mServiceThread", "mTransitThread", "mWebThread" }) {
				((Thread) ReflectionHelpers.getField(sync.get(), thread)).join(20000);
			}
		}
		box.stop();
		// a discovery still waiting for answers holds FindService's port until it times out
		for (int i = 0; i < 100; i++) {
			try {
				// Binding the port and closing it at once only tests that the port is free. The
				// loop gives up after about 100 × 50 ms = 5 s.
				new DatagramSocket(16384).close();
				break;
			} catch (SocketException e) {
				Thread.sleep(50);
			}
		}
	}

	/** Signs in to the box as the sign-in screen does and waits for the first sync. */
	protected void signIn() {
		UserInfo.getUserInfo().lock().setPort(port).setDomain("localhost").setIpaddr("127.0.0.1")
				.setName(USER).setPasswd(PASSWORD).unlock();
		// refresh only starts SyncService; it is await below that runs it.
		BoxServiceHelper.newInstance().refresh(app, null);
		// A group row in the index marks the end of the first sync.
		awaitRows(BoxContract.Groups.CONTENT_URI, null);
	}

	/** Waits until the query finds a row. */
	protected void awaitRows(final Uri uri, final String selection) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
				boolean found = c.getCount() > 0;
				c.close();
				return found;
			}
		});
	}

	/** On Android a receiver passed in an intent answers on its handler; Robolectric's answers on the caller's thread. */
	private static void postToMain(Intent intent) {
		final ResultReceiver receiver = intent.getParcelableExtra(SyncService.Extra.RECEIVER);
		if (receiver != null) {
			// Intents without a receiver are left unchanged. The wrapper replaces the extra, and
			// the original receiver gets the answer only when the main looper runs.
			intent.putExtra(SyncService.Extra.RECEIVER, new ResultReceiver(null) {
				protected void onReceiveResult(final int code, final Bundle data) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							receiver.send(code, data);
						}
					});
				}
			});
		}
	}

	/** Runs the services the app started and the main looper until the condition holds, 20 s at most. */
	protected void await(Callable<Boolean> done) {
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		// The deadline is checked each round, so a condition that never holds fails with "timed
		// out" after about 20 s.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!done.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Intent intent;
				// Every intent started since the last round is handled, including those started
				// while the previous round ran.
				while ((intent = shadowOf(app).getNextStartedService()) != null) {
					postToMain(intent);
					if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
						// A single SyncService instance serves the whole test, as a started
						// service does on Android, and its start ids rise with each intent.
						if (sync == null) {
							sync = Robolectric.buildService(SyncService.class).create();
						}
						sync.get().onStartCommand(intent, 0, ++startId);
					} else if (FindService.class.getName().equals(intent.getComponent().getClassName())) {
						// Each FindService intent gets a fresh instance with start id 1.
						Robolectric.buildService(FindService.class, intent).create().startCommand(0, 1);
					}
				}
				// poll waits up to 50 ms for work posted from background threads, and idle then
				// runs it.
				main.poll(50);
				main.idle();
			}
		} catch (Exception e) {
			// Exceptions from the condition or from a service fail the test.
			throw new AssertionError(e);
		}
	}
}
