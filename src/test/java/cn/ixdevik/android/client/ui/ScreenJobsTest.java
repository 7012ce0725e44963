/*
 * Exercises the remaining phone screens: events, extension, settings, info, try-it and sign-up,
 * reusing GalleryJobsTest's static helpers. Most tests seed the box, sign in and open a screen
 * from HomeActivity or IndexActivity, then check rows, summaries or started intents. One test
 * instead points UserInfo at a port with no listener to check how the HTTP layer fails.
 */
package cn.ixdevik.android.client.ui;

import static cn.ixdevik.android.client.ui.GalleryJobsTest.fromHome;
import static cn.ixdevik.android.client.ui.GalleryJobsTest.names;
import static cn.ixdevik.android.client.ui.GalleryJobsTest.open;
import static cn.ixdevik.android.client.ui.GalleryJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdevik.android.client.BoxTestCase;
import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.io.GetEventHandler;
import cn.ixdevik.android.client.io.HttpExecutor;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.CompatSettingActivity;
import cn.ixdevik.android.client.ui.phone.EventActivity;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.ui.phone.ExtensionActivity;
import cn.ixdevik.android.client.ui.phone.InfoActivity;
import cn.ixdevik.android.client.ui.phone.SignUpActivity;
import cn.ixdevik.android.client.ui.phone.TryItActivity;
import cn.ixdevik.android.client.util.BoxApplication;
import cn.ixdevik.android.client.util.QueryHelper;
import cn.ixdevik.android.client.util.UserInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Events, extension, settings, info, try-it and sign-up screens, against the box stand-in. */
public class ScreenJobsTest extends BoxTestCase {

	/**
	 * Reads the text of the TextView with the given id inside a list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eventsListNewestFirstAndAFileEventOpensTheExplorerAtItsFolder() {
		long docs = box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, docs, "r.txt", "r".getBytes());
		// The rename adds a third event after the two creations.
		box.rename(USER, "r.txt", "notes.txt");
		signIn();
		EventActivity events = fromHome(R.id.home_btn_event, EventActivity.class);
		ListView list = page(events, R.id.list);
		await(() -> list.getChildCount() == 3);
		// Expected newest first, the reverse of the order the three changes were made.
		int[] actions = { R.string.event_opt_rename, R.string.event_opt_added, R.string.event_opt_added };
		String[] targets = { "notes.txt", "r.txt", "Docs" };
		for (int i = 0; i < 3; i++) {
			assertEquals(app.getString(actions[i]), text(list.getChildAt(i), R.id.action));
			assertEquals(targets[i], text(list.getChildAt(i), R.id.target));
		}
		// The newest event is the rename of a file inside Docs, so the explorer must open on Docs.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ExplorerActivity explorer = open(events, 0, ExplorerActivity.class);
		assertEquals(docs, ((FileListFragment) explorer.getSelectedPage()).getNode());
	}

	@Test
	public void eventsOfABoxThatDoesNotAnswerFailWithAnIOError() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket leaves that port with no
		// listener.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// the web service is on the box's port + 2
		UserInfo.getUserInfo().lock().setPort(closed.getLocalPort() - 2).setDomain("localhost").setIpaddr("127.0.0.1")
				.setName(USER).setPasswd(PASSWORD).unlock();
		Bundle extra = new Bundle();
		// Group 0 is the only extra the event handler is given here.
		extra.putLong("group", 0);
		// The failed connection must surface as an IOException from execute rather than as an
		// empty result.
		assertThrows(IOException.class,
				() -> new HttpExecutor(app, app.getContentResolver()).execute(new GetEventHandler(extra)));
	}

	@Test
	public void extensionListsTheFilesInTransferAndOpensContacts() {
		// createFile returns the file's id, used below to mark that file in the local index.
		long moving = box.createFile(USER, 0, "moving.bin", "m".getBytes());
		box.createFile(USER, 0, "still.bin", "s".getBytes());
		signIn();
		// Setting _status to the in-transit type on one file is what makes it the only row the
		// extension list shows.
		QueryHelper.updateRecordValue(app.getContentResolver(), moving, 0, "_status", BoxContract.TransitStatus.TYPE_TRANSIT);
		ExtensionActivity extension = fromHome(R.id.home_btn_extension, ExtensionActivity.class);
		ListView list = page(extension, R.id.list);
		await(() -> names(list, true).equals(Arrays.asList("moving.bin")));
		((ViewPager) extension.findViewById(R.id.pager)).setCurrentItem(1);
		// Page 1 must hold ContactsFragment, and the wait lasts until that fragment is resumed,
		// not merely attached.
		await(() -> extension.getSelectedPage() instanceof ContactsFragment && extension.getSelectedPage().isResumed());
	}

	/**
	 * Finds the preference's row by identity, clicks it to open its confirmation dialog, then
	 * presses the positive button of the latest dialog.
	 */
	private static void confirm(CompatSettingActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Counts the rows at the given URI and closes the cursor before returning.
	 */
	private int rows(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void settingsShowTheAccountClearTheCacheAndUnlink() throws Exception {
		signIn();
		File[] caches = { BoxApplication.getBlobPath(), BoxApplication.getPreviewPath("Medium"),
				BoxApplication.getPreviewPath("Large") };
		// One file in each of the blob and two preview caches, so clearing is visible in all
		// three.
		for (File cache : caches) new File(cache, "x").createNewFile();
		CompatSettingActivity settings = fromHome(R.id.home_btn_setting, CompatSettingActivity.class);
		assertEquals(USER, settings.findPreference("pref_username").getSummary());
		assertEquals("localhost", settings.findPreference("pref_service").getSummary());
		// Each summary comes from the signed-in account and the app's version.
		assertEquals("1.0 (release 1)", settings.findPreference("pref_version").getSummary());

		confirm(settings, "pref_cache_clear");
		// Clearing runs in the background, so the check waits until all three directories are
		// empty.
		await(() -> caches[0].list().length + caches[1].list().length + caches[2].list().length == 0);

		File client = new File(BoxApplication.getIndexPath(), "client");
		assertTrue(client.exists());
		confirm(settings, "pref_unlink");
		// peekNextStartedActivity leaves the intent queued, so the next line still reads it.
		await(() -> shadowOf(settings).peekNextStartedActivity() != null);
		assertEquals(IndexActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Unlinking must empty all four tables of the local index.
		assertEquals(0, rows(BoxContract.Files.CONTENT_URI) + rows(BoxContract.Directorys.CONTENT_URI)
				+ rows(BoxContract.Groups.CONTENT_URI) + rows(BoxContract.Users.CONTENT_URI));
		assertFalse(client.exists());
		// All default shared preferences are wiped as well.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
	}

	@Test
	public void infoTryItAndSignUpOpenFromTheirButtonsAndSignUpReadsItsForm() {
		FragmentActivity info = fromHome(R.id.home_btn_info, InfoActivity.class);
		assertTrue(info.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof InfoFragment);
		// Built without a sign-in, so its buttons lead to try-it and sign-up.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		FragmentActivity tryIt = open(index, R.id.explore, TryItActivity.class);
		assertTrue(tryIt.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TryItFragment);

		// open consumed the try-it intent, so this call reads only the sign-up start from the same
		// IndexActivity.
		SignUpActivity signUp = open(index, R.id.sign_up, SignUpActivity.class);
		((EditText) signUp.findViewById(R.id.username)).setText(USER);
		((EditText) signUp.findViewById(R.id.password)).setText(PASSWORD);
		((EditText) signUp.findViewById(R.id.confirm)).setText(PASSWORD);
		((EditText) signUp.findViewById(R.id.server)).setText("localhost");
		((CheckBox) signUp.findViewById(R.id.check_private_ixdevik)).setChecked(true);
		// The submit control is taken as the last child of the server field's parent.
		ViewGroup form = (ViewGroup) signUp.findViewById(R.id.server).getParent();
		// performClick returns true only when a click listener handled the click.
		assertTrue(form.getChildAt(form.getChildCount() - 1).performClick());
		// After a handled submit, neither an activity nor a service has been started.
		assertNull(shadowOf(signUp).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
