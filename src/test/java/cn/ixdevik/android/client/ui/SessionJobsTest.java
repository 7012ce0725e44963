/*
 * Covers the path from app start to a synced index: IndexActivity choosing manual or automatic
 * sign-in, FindService discovery over UDP and how SignInFragment uses what it finds, sign-in
 * errors and success, and SyncService pulling the full list and then the changes. The helpers
 * build Callable conditions for await. find starts the service with a ResultReceiver on the main
 * looper and records every status code in arrival order. One test puts a UDP relay between the
 * service and the box to feed it replies that are not devices.
 */
package cn.ixdevik.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixdevik.android.client.BoxTestCase;
import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.service.FindService;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.ui.phone.SignInActivity;
import cn.ixdevik.android.client.util.UserInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, discovery, sign-in and sync, against the box stand-in. */
public class SessionJobsTest extends BoxTestCase {

	/**
	 * Peeks without consuming, so await can poll repeatedly and a later getNextStartedActivity
	 * still sees the intent.
	 */
	private Callable<Boolean> started(final Activity activity, final Class<?> next) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(activity).peekNextStartedActivity();
				return intent != null && next.getName().equals(intent.getComponent().getClassName());
			}
		};
	}

	/**
	 * True once the field has any text, used to wait for discovery to fill the form.
	 */
	private Callable<Boolean> filled(final EditText text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().length() > 0;
			}
		};
	}

	@Test
	public void startShowsManualSignInThenSignsInAgainWithSavedUser() {
		IndexActivity first = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// With no saved user the manual sign-in panel is shown and the automatic one hidden.
		assertEquals(View.VISIBLE, first.findViewById(R.id.manual_sign).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.auto_sign).getVisibility());

		signIn();
		// Clears the saved id, port and address but keeps name and password, so the port check at
		// the end shows automatic sign-in set the port again.
		UserInfo.getUserInfo().lock().setSuid(0).setPort(0).setIpaddr(null).unlock();
		IndexActivity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.auto_sign).getVisibility());
		await(started(again, HomeActivity.class));
		assertEquals(port, UserInfo.getUserInfo().getPort());
	}

	/** Runs a discovery as the sign-in screen starts it, until it finishes; returns the last device it reported. */
	private Bundle find(final ArrayList<Integer> codes) {
		// A one-element array lets the anonymous receiver store its result for the enclosing
		// method.
		final Bundle[] found = new Bundle[1];
		Intent intent = new Intent(app, FindService.class);
		intent.putExtra(FindService.Extra.RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
			protected void onReceiveResult(int code, Bundle data) {
				codes.add(code);
				// Only UPDATE carries a device; each later UPDATE overwrites the earlier one, and
				// found stays null when none arrives.
				if (code == FindService.Status.UPDATE) {
					found[0] = data;
				}
			}
		});
		app.startService(intent);
		// Returns only after FINISHED, so every code reported before it is already in the list.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return codes.contains(FindService.Status.FINISHED);
			}
		});
		return found[0];
	}

	@Test
	public void findServiceReportsTheBoxAndSignInFillsIt() {
		Bundle found = find(new ArrayList<Integer>());
		assertEquals(port, found.getInt(FindService.Extra.PORT));
		assertEquals("localhost", found.getString(FindService.Extra.DOMAON));
		assertEquals("127.0.0.1", found.getString(FindService.Extra.IPADDR));
		assertEquals(USER, found.getStringArray(FindService.Extra.ACCOUNTS)[0]);

		// The sign-in screen runs its own discovery and fills the username and server from the
		// device found.
		Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		EditText username = (EditText) activity.findViewById(R.id.username);
		await(filled(username));
		assertEquals(USER, username.getText().toString());
		assertEquals("localhost", ((EditText) activity.findViewById(R.id.server)).getText().toString());
	}

	@Test
	public void findServiceSkipsRepliesThatAreNoDevicesAndFinishesWhenTheHostIsUnknown() throws Exception {
		// answers the discovery with a JSON array and a device lacking its port, then relays the box's answer
		final DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The 5 second timeout ends the relay thread with an IOException if a receive never gets a
		// packet, so join cannot hang forever.
		relay.setSoTimeout(5000);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					DatagramPacket query = new DatagramPacket(new byte[4096], 4096);
					relay.receive(query);
					SocketAddress finder = query.getSocketAddress();
					for (String reply : new String[] { "[1]", "{\"serial_num\":\"X\",\"domain\":\"x\"}" }) {
						// reply.length() equals the byte count only because both replies are
						// ASCII.
						relay.send(new DatagramPacket(reply.getBytes("UTF-8"), reply.length(), finder));
					}
					// Forwards the service's original query to the box, then relays the box's
					// answer back to the service.
					relay.send(new DatagramPacket(query.getData(), query.getLength(), InetAddress.getLoopbackAddress(), port));
					relay.receive(query);
					relay.send(new DatagramPacket(query.getData(), query.getLength(), finder));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		// The service sends its query to the port in this preference, which now points at the
		// relay.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("find_service_port", relay.getLocalPort()).commit();
		try {
			// The two bad replies are skipped and the relayed answer still yields the box's port.
			assertEquals(port, find(new ArrayList<Integer>()).getInt(FindService.Extra.PORT));
		} finally {
			// Joined before closing so the relay finishes sending before its socket goes.
			thread.join();
			relay.close();
		}

		// A host name under .invalid never resolves, so discovery cannot send its query.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("find_service_host", "unknown.invalid").commit();
		ArrayList<Integer> codes = new ArrayList<Integer>();
		assertNull(find(codes));
		// Exactly RUNNING then FINISHED: no UPDATE is reported when the host is unknown.
		assertEquals(Arrays.asList(FindService.Status.RUNNING, FindService.Status.FINISHED), codes);
	}

	/**
	 * Fills server, username and password, in that order, then clicks the sign-in button.
	 */
	private static void type(Activity activity, String username, String password, String server) {
		((EditText) activity.findViewById(R.id.server)).setText(server);
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in).performClick();
	}

	@Test
	public void signInStartsHomeOrShowsWhatIsWrong() {
		Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		await(filled((EditText) activity.findViewById(R.id.username)));

		type(activity, "not valid", PASSWORD, "");
		// A name with a space and an empty server are rejected locally with a toast.
		assertEquals("ERROR: invalid input", ShadowToast.getTextOfLatestToast());

		type(activity, USER, "wrong", "localhost");
		final String error = app.getString(R.string.server_info_pwd_error);
		// The wrong password is only found by the box, so the check polls until a shown dialog
		// carries the password-error message.
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
				return message != null && dialog.isShowing() && error.equals(message.getText().toString());
			}
		});

		type(activity, USER, PASSWORD, "localhost");
		await(started(activity, HomeActivity.class));
	}

	@Test
	public void aStoppedAndRestartedSignInScreenTakesThePickOfABoxNoLongerFoundAndStillSignsIn() {
		// The controller is kept so the screen's lifecycle can be driven again later.
		ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
		Activity activity = screen.get();
		await(filled((EditText) activity.findViewById(R.id.username)));
		final SignInFragment fragment = (SignInFragment) screen.get().getSupportFragmentManager().findFragmentByTag("sign_in");
		// a second box answers the same discovery: the select-box dialog shows both
		SignInFragment.Device other = new SignInFragment.Device();
		// Same port as the box but another domain and serial, so it counts as a second device.
		other.port = port;
		other.domain = "other.local";
		other.ipaddr = "http://other.local";
		other.serial = "other";
		// Reports the device as if discovery had found it; idling the main looper lets the
		// select-box dialog appear.
		fragment.findNewDevice(other);
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
		// the user leaves and comes back once the discovery is over; the new one finds only the stand-in
		await(new Callable<Boolean>() {
			public Boolean call() {
				try {
					// Waits until port 16384 can be bound, that is, until no socket of the earlier
					// discovery still holds it.
					new DatagramSocket(16384).close();
					return true;
				} catch (SocketException e) {
					return false;
				}
			}
		});
		// Stopping and restarting the screen starts a new discovery.
		screen.pause().stop().restart().start().resume();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// mFindDevices is read by reflection; one entry means the new discovery kept only
				// the box and dropped the other device.
				return ((ArrayList<?>) ReflectionHelpers.getField(fragment, "mFindDevices")).size() == 1;
			}
		});
		// the name is filled, so the one box found opens its page
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		// Picks the other device in the dialog opened before the restart, though that device is no
		// longer in the list.
		shadowOf(select).clickOnItem(1);
		type(activity, USER, PASSWORD, "localhost");
		await(started(activity, HomeActivity.class));
	}

	/**
	 * Counts rows with this exact name, in the files table for "f" and the directories table
	 * otherwise.
	 */
	private int count(String table, String name) {
		Cursor c = app.getContentResolver().query(
				table.equals("f") ? BoxContract.Files.CONTENT_URI : BoxContract.Directorys.CONTENT_URI, null,
				"_name = ?", new String[] { name }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void syncTakesTheFullListThenTheChanges() throws Exception {
		box.createDirectory(USER, 0, "Old");
		box.createFile(USER, 0, "a.txt", "hello".getBytes());
		signIn();
		// Public exists after sign-in though the test never created it.
		assertEquals(1, count("d", "Public"));
		assertEquals(1, count("d", "Old"));
		assertEquals(1, count("f", "a.txt"));

		box.createDirectory(USER, 0, "Added");
		box.rename(USER, "Old", "Renamed");
		box.delete(USER, "a.txt");
		// Asks for a sync of the changes made on the box after the first full listing.
		cn.ixdevik.android.client.util.BoxServiceHelper.newInstance().refresh(app, null);
		// Waits for the rename to reach the index before checking the other two changes.
		awaitRows(BoxContract.Directorys.CONTENT_URI, "_name = 'Renamed'");
		assertEquals(1, count("d", "Added"));
		assertEquals(0, count("d", "Old"));
		assertEquals(0, count("f", "a.txt"));
		// the index is the app's own, not on the storage other apps share
		try (Stream<Path> shared = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			// try-with-resources closes the directory stream that Files.walk opens.
			assertEquals(0, shared.filter(p -> p.endsWith("ixdevik.db")).count());
		}
	}

	@Test
	public void syncServiceStopsItselfAtTheQuitCheckWhenIdle() {
		// Only created, never sent a start command, so the service has no work to do.
		final ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		try {
			// Moving the clock 10 seconds ahead lets the idle check that stops the service come
			// due.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
			await(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(service.get()).isStoppedBySelf();
				}
			});
		} finally {
			// Destroyed in finally so the service does not outlive a failed wait.
			service.destroy();
		}
	}
}
