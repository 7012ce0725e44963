package cn.ixdevik.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixdevik.android.client.BoxTestCase;
import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.service.FindService;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.ui.phone.SignInActivity;
import cn.ixdevik.android.client.util.UserInfo;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, discovery, sign-in and sync, against the box stand-in. */
public class SessionJobsTest extends BoxTestCase {

	private Callable<Boolean> started(final Activity activity, final Class<?> next) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(activity).peekNextStartedActivity();
				return intent != null && next.getName().equals(intent.getComponent().getClassName());
			}
		};
	}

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
		assertEquals(View.VISIBLE, first.findViewById(R.id.manual_sign).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.auto_sign).getVisibility());

		signIn();
		UserInfo.getUserInfo().lock().setSuid(0).setPort(0).setIpaddr(null).unlock();
		IndexActivity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.auto_sign).getVisibility());
		await(started(again, HomeActivity.class));
		assertEquals(port, UserInfo.getUserInfo().getPort());
	}

	@Test
	public void findServiceReportsTheBoxAndSignInFillsIt() {
		final ArrayList<Integer> codes = new ArrayList<Integer>();
		final Bundle[] found = new Bundle[1];
		Intent intent = new Intent(app, FindService.class);
		intent.putExtra(FindService.Extra.RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
			protected void onReceiveResult(int code, Bundle data) {
				codes.add(code);
				if (code == FindService.Status.UPDATE) {
					found[0] = data;
				}
			}
		});
		app.startService(intent);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return codes.contains(FindService.Status.FINISHED);
			}
		});
		assertEquals(port, found[0].getInt(FindService.Extra.PORT));
		assertEquals("localhost", found[0].getString(FindService.Extra.DOMAON));
		assertEquals("127.0.0.1", found[0].getString(FindService.Extra.IPADDR));
		assertEquals(USER, found[0].getStringArray(FindService.Extra.ACCOUNTS)[0]);

		Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		EditText username = (EditText) activity.findViewById(R.id.username);
		await(filled(username));
		assertEquals(USER, username.getText().toString());
		assertEquals("localhost", ((EditText) activity.findViewById(R.id.server)).getText().toString());
	}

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
		assertEquals("ERROR: invalid input", ShadowToast.getTextOfLatestToast());

		type(activity, USER, "wrong", "localhost");
		final String error = app.getString(R.string.server_info_pwd_error);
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
		ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
		Activity activity = screen.get();
		await(filled((EditText) activity.findViewById(R.id.username)));
		final SignInFragment fragment = (SignInFragment) screen.get().getSupportFragmentManager().findFragmentByTag("sign_in");
		// a second box answers the same discovery: the select-box dialog shows both
		SignInFragment.Device other = new SignInFragment.Device();
		other.port = port;
		other.domain = "other.local";
		other.ipaddr = "http://other.local";
		other.serial = "other";
		fragment.findNewDevice(other);
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
		// the user leaves and comes back once the discovery is over; the new one finds only the stand-in
		await(new Callable<Boolean>() {
			public Boolean call() {
				try {
					new DatagramSocket(16384).close();
					return true;
				} catch (SocketException e) {
					return false;
				}
			}
		});
		screen.pause().stop().restart().start().resume();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ((ArrayList<?>) ReflectionHelpers.getField(fragment, "mFindDevices")).size() == 1;
			}
		});
		// the name is filled, so the one box found opens its page
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(select).clickOnItem(1);
		type(activity, USER, PASSWORD, "localhost");
		await(started(activity, HomeActivity.class));
	}

	private int count(String table, String name) {
		Cursor c = app.getContentResolver().query(
				table.equals("f") ? BoxContract.Files.CONTENT_URI : BoxContract.Directorys.CONTENT_URI, null,
				"_name = ?", new String[] { name }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void syncTakesTheFullListThenTheChanges() {
		box.createDirectory(USER, 0, "Old");
		box.createFile(USER, 0, "a.txt", "hello".getBytes());
		signIn();
		assertEquals(1, count("d", "Public"));
		assertEquals(1, count("d", "Old"));
		assertEquals(1, count("f", "a.txt"));

		box.createDirectory(USER, 0, "Added");
		box.rename(USER, "Old", "Renamed");
		box.delete(USER, "a.txt");
		cn.ixdevik.android.client.util.BoxServiceHelper.newInstance().refresh(app, null);
		awaitRows(BoxContract.Directorys.CONTENT_URI, "_name = 'Renamed'");
		assertEquals(1, count("d", "Added"));
		assertEquals(0, count("d", "Old"));
		assertEquals(0, count("f", "a.txt"));
	}
}
