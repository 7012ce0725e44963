/*
 * Drives the Explorer screen against the box server as a user would. Each test creates files and
 * folders on the box, signs in through the base class, then taps rows, opens row popups, chooses
 * menu items, fills dialogs and answers a file picker. Helpers find pages, rows and dialogs, and
 * wait through await, which also runs started services, until a page shows an expected list of
 * names. Assertions check both what the pages show and what the box or the local index then holds.
 * Two tests hold uploads mid-transfer with a content observer and semaphores, so they can act at a
 * chosen point.
 */
package cn.ixdevik.android.client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdevik.android.client.BoxTestCase;
import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.io.CopyNodeHandler;
import cn.ixdevik.android.client.io.MoveNodeHandler;
import cn.ixdevik.android.client.io.NewDirectoryHandler;
import cn.ixdevik.android.client.io.ProtobufExecutor;
import cn.ixdevik.android.client.io.RenameNodeHandler;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.ui.phone.FileDetailActivity;
import cn.ixdevik.android.client.ui.phone.GroupDetailActivity;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.ui.phone.PublicDetailActivity;
import cn.ixdevik.android.client.ui.phone.SignInActivity;
import cn.ixdevik.android.client.util.BoxFileHelper;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.Clipboard;
import cn.ixdevik.stubs.BoxServer;

import com.actionbarsherlock.view.ActionMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Explorer's file jobs against the box stand-in, through the activity's pages, menus, dialogs and actions. */
public class ExplorerJobsTest extends BoxTestCase {
	/**
	 * Set by open, or built directly in the share test; every page helper below reads pages from
	 * it.
	 */
	private ExplorerActivity ex;

	/**
	 * signIn returns only once the first sync has put group rows into the index, so the Explorer
	 * starts with data to load.
	 */
	private void open() {
		signIn();
		ex = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
	}

	private ListView list(String page) {
		// Each page's fragment view holds its list under the same id, and the page name selects
		// the fragment.
		return (ListView) ex.getSelectedPage(page).getView().findViewById(R.id.list);
	}

	private String names(String page) {
		ListView l = list(page);
		List<String> s = new ArrayList<String>();
		// Reads column 4 of every adapter row, in adapter order; this is the column compared with
		// names throughout. The result looks like [Docs, Public, A.txt].
		for (int i = 0; i < l.getAdapter().getCount(); i++) s.add(((Cursor) l.getAdapter().getItem(i)).getString(4));
		return s.toString();
	}

	private void shows(String page, String names) {
		// Lists fill from loaders after syncs, so the check is polled. await keeps running started
		// services and the main looper, and fails after 20 seconds.
		await(() -> names(page).equals(names));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches only the child views the list has laid out, not every adapter item, so the row must
	 * be on screen. The error lists all names the page holds.
	 */
	private View row(String page, String name) {
		ListView l = list(page);
		for (int i = 0; i < l.getChildCount(); i++)
			if (text(l.getChildAt(i), R.id.title).equals(name)) return l.getChildAt(i);
		throw new AssertionError(name + " not in " + names(page));
	}

	private void tap(String page, String name) {
		ListView l = list(page);
		View v = row(page, name);
		// Passes the position of that view, so the click reaches the list's item listener as a
		// real tap would.
		l.performItemClick(v, l.getPositionForView(v), 0);
		idle();
	}

	private void act(String page, String name, String action) {
		// The action button opens a popup window whose content is a column of text items. The item
		// with the matching text is clicked; if none matches, the test fails with the action name.
		row(page, name).findViewById(R.id.action).performClick();
		LinearLayout items = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(action)) {
				items.getChildAt(i).performClick();
				idle();
				return;
			}
		fail(action);
	}

	/** Long-presses the row, which starts batch mode, and returns the mode, whose items its overflow shows. */
	private ActionMode longPress(String page, String name) {
		ListView l = list(page);
		View v = row(page, name);
		// The listener must report that it consumed the long press, or batch mode did not start.
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, v, l.getPositionForView(v), 0));
		idle();
		// The mode is read by reflection from the page fragment's field, because the test needs
		// its menu.
		return ReflectionHelpers.getField(ex.getSelectedPage(page), "mActionMode");
	}

	private void menu(int id) {
		shadowOf(ex).clickMenuItem(id);
		idle();
	}

	/**
	 * Always the most recently shown dialog, so each helper acts on whatever dialog the previous
	 * step opened.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Sets the text of a field in the latest dialog and confirms with the positive button.
	 */
	private static void type(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static void idle() {
		// Runs only main-looper tasks. Unlike await, it starts no services, so steps that need a
		// sync wait through shows or await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rows(String selection) {
		// Counts the rows of the Files table that match a raw SQL selection.
		Cursor c = app.getContentResolver().query(BoxContract.Files.CONTENT_URI, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private File pick(String name, byte[] data) throws Exception {
		// Writes the bytes into the app's files directory, so the upload has a real file to read.
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		menu(R.id.menu_add);
		// Entry 2 of the add dialog starts an activity for a result. Answering it with RESULT_OK
		// and the file's URI is how a picker returns the chosen file.
		shadowOf(dialog()).clickOnItem(2);
		idle();
		shadowOf(ex).receiveResult(shadowOf(ex).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		return file;
	}

	@Test
	public void explorerListsFoldersThenFilesOpensFolderGoesBackAndListsPublic() {
		long docs = box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "A.txt", "a".getBytes());
		box.createFile(USER, docs, "b.txt", "b".getBytes());
		box.createFile(USER, box.find(USER, "Public"), "p.txt", "p".getBytes());
		open();
		// Folders come first and files after, each in name order. Public exists on the box without
		// being created here.
		shows("File", "[Docs, Public, A.txt]");
		shows("Public", "[p.txt]");
		tap("File", "Docs");
		shows("File", "[b.txt]");
		// The path bar shows the folder trail with a trailing separator, and is empty again at the
		// root.
		assertEquals("Docs > ", text(ex.getSelectedPage("File").getView(), R.id.path));
		ex.onBackPressed();
		shows("File", "[Docs, Public, A.txt]");
		assertEquals("", text(ex.getSelectedPage("File").getView(), R.id.path));
	}

	@Test
	public void newFolderIsCreatedOrRefusedWithTheInvalidNameAlert() {
		open();
		shows("File", "[Public]");
		menu(R.id.menu_add);
		shadowOf(dialog()).clickOnItem(3);
		idle();
		// A name containing a slash opens the invalid-name alert instead, and no service is
		// started for it.
		type(R.id.folder_name, "a/b");
		assertEquals(app.getString(R.string.dialog_title_invalid_filename), shadowOf(dialog()).getTitle());
		assertNull(shadowOf(app).peekNextStartedService());
		menu(R.id.menu_add);
		shadowOf(dialog()).clickOnItem(3);
		idle();
		type(R.id.folder_name, "New");
		// With a valid name the list refreshes with the new folder sorted before Public, and the
		// box holds it too.
		shows("File", "[New, Public]");
		assertTrue(box.find(USER, "New") > 0);
	}

	@Test
	public void uploadStoresTheSameBytesOnTheBoxAndOpensTheLocalFile() throws Exception {
		long docs = box.createDirectory(USER, 0, "Docs");
		open();
		shows("File", "[Docs, Public]");
		tap("File", "Docs");
		byte[] data = new byte[300 * 1024];
		// A seeded generator, so every run uploads the same 300 KiB.
		new Random(7).nextBytes(data);
		File file = pick("up.bin", data);
		// Waits for exactly one Files row named up.bin in Docs with status 1024 and the node id
		// the box assigned. That ties the local row to the stored file before the bytes are
		// compared.
		await(() -> rows("_name = 'up.bin' AND _status = 1024 AND _parent = " + docs + " AND _node = "
				+ box.find(USER, "up.bin")) == 1);
		assertArrayEquals(data, box.read(USER, "up.bin"));
		shows("File", "[up.bin]");
		// Tapping an uploaded file opens the local file it came from, not a downloaded copy.
		tap("File", "up.bin");
		Intent view = shadowOf(ex).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
	}

	@Test
	public void tappingABoxFileDownloadsItShowingProgressAndOpensIt() throws Exception {
		byte[] data = "hello box".getBytes();
		box.createFile(USER, 0, "d.txt", data);
		open();
		shows("File", "[Public, d.txt]");
		tap("File", "d.txt");
		// While the download runs, a progress dialog fragment is shown under the tag dialog.
		assertTrue(ex.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FileProgressDialog);
		assertTrue(dialog().isShowing());
		// Downloads are stored, under their own name, in a directory derived from the SHA-1 of the
		// content.
		File blob = new File(BoxFileHelper.openHashPath(MessageDigest.getInstance("SHA-1").digest(data)), "d.txt");
		await(() -> shadowOf(ex).peekNextStartedActivity() != null);
		Intent view = shadowOf(ex).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(blob), view.getData());
		assertArrayEquals(data, Files.readAllBytes(blob.toPath()));
		// once the file is opened the dialog closes, and with it its loader
		idle();
		assertNull(ex.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void renameFileAndFolderOrRefuseWithTheInvalidNameAlert() {
		box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		open();
		shows("File", "[Docs, Public, a.txt]");
		act("File", "a.txt", "Rename");
		// A slash in the new name brings the invalid-name alert and starts no service. The next
		// two renames go through.
		type(R.id.new_name, "x/y");
		assertEquals(app.getString(R.string.dialog_title_invalid_filename), shadowOf(dialog()).getTitle());
		assertNull(shadowOf(app).peekNextStartedService());
		act("File", "a.txt", "Rename");
		type(R.id.new_name, "c.txt");
		act("File", "Docs", "Rename");
		type(R.id.new_name, "Papers");
		// Both renames show in the list, which re-sorts Papers before Public.
		shows("File", "[Papers, Public, c.txt]");
		assertTrue(box.find(USER, "c.txt") > 0 && box.find(USER, "Papers") > 0);
	}

	/**
	 * Builds the extras the handlers are constructed from: flag, node, destination node and name.
	 */
	private static Bundle request(int flag, long node, long dnode, String name) {
		Bundle extra = new Bundle();
		extra.putInt("flag", flag);
		extra.putLong("node", node);
		extra.putLong("dnode", dnode);
		extra.putString("name", name);
		return extra;
	}

	@Test
	public void aMoveCopyRenameOrNewFolderTheBoxRefusesIsReportedAsFailed() throws Exception {
		long docs = box.createDirectory(USER, 0, "Docs");
		long a = box.createFile(USER, 0, "a.txt", "a".getBytes());
		signIn();
		// Deleting Docs on the box after the sync leaves the local index still holding it. Every
		// request below therefore names a node the box no longer has.
		box.delete(USER, "Docs");
		// as SyncService runs them: a failed one is followed by no refresh
		ProtobufExecutor executor = new ProtobufExecutor(app, app.getContentResolver());
		// Move and copy target the deleted folder, while rename and new-folder work on it; each
		// execute call must return false.
		assertFalse(executor.execute(new MoveNodeHandler(request(1, a, docs, null))));
		assertFalse(executor.execute(new CopyNodeHandler(request(1, a, docs, null))));
		assertFalse(executor.execute(new RenameNodeHandler(request(2, docs, 0, "Papers"))));
		assertFalse(executor.execute(new NewDirectoryHandler(request(2, docs, 0, "New"))));
		// No directory row with an empty name may be left in the index after the refusals.
		Cursor c = app.getContentResolver().query(BoxContract.Directorys.CONTENT_URI, null, "_name = ''", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void deleteFileAndFolder() {
		box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		open();
		shows("File", "[Docs, Public, a.txt]");
		act("File", "a.txt", "Delete");
		act("File", "Docs", "Delete");
		shows("File", "[Public]");
		// find returns 0 for a name the box lacks, so a zero sum means both are gone.
		assertEquals(0, box.find(USER, "a.txt") + box.find(USER, "Docs"));
	}

	@Test
	public void cutAndCopyPasteIntoAFolderOrToastTheEmptyClipboard() {
		box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		box.createFile(USER, 0, "b.txt", "b".getBytes());
		Clipboard.setMetaData(0, null); // as the app starts: nothing cut or copied
		open();
		shows("File", "[Docs, Public, a.txt, b.txt]");
		menu(R.id.menu_paste);
		// Pasting with nothing cut or copied only shows a toast.
		assertEquals(app.getString(R.string.tips_clipboard_empty), ShadowToast.getTextOfLatestToast());
		act("File", "a.txt", "Cut");
		tap("File", "Docs");
		menu(R.id.menu_paste);
		// Cut then paste moves a.txt: Docs shows it and the root no longer does.
		shows("File", "[a.txt]");
		ex.onBackPressed();
		shows("File", "[Docs, Public, b.txt]");
		act("File", "b.txt", "Copy");
		tap("File", "Docs");
		menu(R.id.menu_paste);
		// Copy then paste leaves b.txt at the root and adds it to Docs beside a.txt.
		shows("File", "[a.txt, b.txt]");
		ex.onBackPressed();
		shows("File", "[Docs, Public, b.txt]");
	}

	@Test
	public void batchModeSelectsAllAndDeletesTheFiles() {
		box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		box.createFile(USER, 0, "b.txt", "b".getBytes());
		open();
		shows("File", "[Docs, Public, a.txt, b.txt]");
		ActionMode mode = longPress("File", "a.txt");
		// Batch mode shows a check box on every row, not only on the pressed one.
		assertEquals(View.VISIBLE, row("File", "b.txt").findViewById(R.id.check).getVisibility());
		mode.getMenu().performIdentifierAction(R.id.menu_all, 0);
		idle();
		assertTrue(((CheckBox) row("File", "b.txt").findViewById(R.id.check)).isChecked());
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// After the delete only Docs and Public remain, and their check boxes are hidden once the
		// mode has ended.
		shows("File", "[Docs, Public]");
		assertEquals(0, box.find(USER, "a.txt") + box.find(USER, "b.txt"));
		assertEquals(View.INVISIBLE, row("File", "Docs").findViewById(R.id.check).getVisibility());
	}

	@Test
	public void batchModeKeepsTheCheckedFilesWhenTheListChanges() {
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		box.createFile(USER, 0, "b.txt", "b".getBytes());
		open();
		shows("File", "[Public, a.txt, b.txt]");
		ActionMode mode = longPress("File", "a.txt");
		tap("File", "a.txt");
		// c.txt exists only on the box until the refresh reloads the list; the check on a.txt must
		// survive that reload.
		box.createFile(USER, 0, "c.txt", "c".getBytes());
		menu(R.id.menu_refresh);
		shows("File", "[Public, a.txt, b.txt, c.txt]");
		assertTrue(((CheckBox) row("File", "a.txt").findViewById(R.id.check)).isChecked());
		// The delete removes only a.txt, so b.txt and the new c.txt stay.
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		shows("File", "[Public, b.txt, c.txt]");
		assertEquals(0, box.find(USER, "a.txt"));
	}

	@Test
	public void transfersPauseAndCancelFromTheProgressDialogAndRestoreStartsAgain() throws Exception {
		open();
		shows("File", "[Public]");
		// holds the upload where it starts sending (status 512) until the user has acted
		final Semaphore gate = new Semaphore(0);
		// An array so the observer can count holds across threads it runs on.
		final int[] held = { 0 };
		app.getContentResolver().registerContentObserver(BoxContract.Files.CONTENT_URI, true, new ContentObserver(null) {
			public void onChange(boolean self) {
				// With a null handler, onChange runs on the thread that notified. Only a transfer
				// thread is therefore blocked; a notification from the main looper never waits on
				// the gate.
				if (Looper.myLooper() != Looper.getMainLooper() && rows("_status = 512") > 0) {
					held[0]++;
					gate.acquireUninterruptibly();
				}
			}
		});
		pick("big.bin", new byte[300 * 1024]);
		await(() -> held[0] == 1);
		shows("File", "[Public, big.bin]");
		tap("File", "big.bin");
		// The neutral button of the progress dialog pauses the transfer: the row gets status 4096
		// while the upload is still held.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, rows("_status = 4096"));
		// Lets the paused upload thread go on.
		gate.release();
		// Restore starts the upload again, and it is held a second time at status 512.
		act("File", "big.bin", "Restore");
		await(() -> held[0] == 2);
		// Waits for the row to leave the paused state before opening the dialog, so the negative
		// button acts on a running transfer.
		await(() -> ((FileListFragment.ViewHolder) row("File", "big.bin").getTag()).status != BoxContract.TransitStatus.TYPE_PAUSE);
		tap("File", "big.bin");
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button cancels, and the row's status becomes 0.
		assertEquals(1, rows("_name = 'big.bin' AND _status = 0"));
		// Releases the last hold, so the transfer thread can end before stopBox joins the service
		// threads.
		gate.release();
	}

	@Test
	public void anUploadOfAFileThatChangesOrWhoseRowIsRemovedMeanwhileReportsAnError() throws Exception {
		open();
		shows("File", "[Public]");
		// holds each upload where it starts sending (status 512, nothing sent) until the test has acted
		final Semaphore held = new Semaphore(0);
		final Semaphore gate = new Semaphore(0);
		app.getContentResolver().registerContentObserver(BoxContract.Files.CONTENT_URI, true, new ContentObserver(null) {
			public void onChange(boolean self) {
				// Matches only rows at offset 0, so each upload is held exactly once, before any
				// bytes are sent.
				if (Looper.myLooper() != Looper.getMainLooper() && rows("_status = 512 AND _offset = 0") > 0) {
					held.release();
					gate.acquireUninterruptibly();
				}
			}
		});
		final List<Integer> codes = new ArrayList<Integer>();
		ResultReceiver receiver = new ResultReceiver(null) {
			protected void onReceiveResult(int code, Bundle data) {
				// postToMain reposts each result onto the main looper, so codes only grows while
				// await runs that looper.
				codes.add(code);
			}
		};
		File file = new File(app.getFilesDir(), "log.bin");
		Files.write(file.toPath(), new byte[300 * 1024]);
		// Starts the upload through the service helper, without the Explorer, with the receiver
		// collecting result codes.
		BoxServiceHelper.newInstance().uploadFile(app, receiver, 0, 0, file.getPath());
		// tryAcquire takes the permit the observer released, so the next hold starts from zero
		// permits.
		await(() -> held.tryAcquire());
		// the file is written to while it is sent: the box gets other bytes than it was told of
		RandomAccessFile changed = new RandomAccessFile(file, "rw");
		// Overwrites the first four bytes without changing the length, so only the content differs
		// from what the box was told.
		changed.write("more".getBytes());
		changed.close();
		gate.release();
		await(() -> codes.size() == 2);
		// A file that changed during the upload ends with codes 34 then 35.
		assertEquals("[34, 35]", codes.toString());
		File gone = new File(app.getFilesDir(), "gone.bin");
		Files.write(gone.toPath(), new byte[300 * 1024]);
		BoxServiceHelper.newInstance().uploadFile(app, receiver, 0, 0, gone.getPath());
		await(() -> held.tryAcquire());
		// Removing the row while the upload is held must produce the same two codes.
		app.getContentResolver().delete(BoxContract.Files.CONTENT_URI, "_name = 'gone.bin'", null);
		gate.release();
		await(() -> codes.size() == 4);
		assertEquals("[34, 35, 34, 35]", codes.toString());
	}

	@Test
	public void fileDetailsPageThroughTheFolderAndRenameAndDeleteFromTheMenu() {
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		box.createFile(USER, 0, "b.txt", "bb".getBytes());
		open();
		shows("File", "[Public, a.txt, b.txt]");
		act("File", "a.txt", "Detail");
		// the loader answers before the menu is prepared
		ActivityController<FileDetailActivity> details = Robolectric.buildActivity(FileDetailActivity.class,
				shadowOf(ex).getNextStartedActivity()).create().start();
		Activity d = details.get();
		ViewPager pager = (ViewPager) d.findViewById(R.id.view_pager);
		// The folder holds Public, a.txt and b.txt, so the pager has three entries to page
		// through.
		await(() -> pager.getAdapter().getCount() == 3);
		// The lifecycle is finished only now, after the pager has its items.
		details.postCreate(null).resume().visible();
		View page = d.getWindow().getDecorView();
		assertEquals("a.txt", text(page, R.id.title));
		assertEquals("Size: 1bytes", text(page, R.id.size));
		// The date must match the one the list row shows for the same file.
		assertEquals("Date: " + text(row("File", "a.txt"), R.id.date), text(page, R.id.date));
		assertEquals("Version: 1", text(page, R.id.version));
		shadowOf(d).clickMenuItem(R.id.menu_rename);
		idle();
		type(R.id.new_name, "a2.txt");
		// The details page takes the new name once the rename has synced.
		await(() -> text(page, R.id.title).equals("a2.txt"));
		// Item 2 is b.txt, after Public and a2.txt.
		pager.setCurrentItem(2);
		idle();
		assertEquals("b.txt", text(page, R.id.title));
		assertEquals("Size: 2bytes", text(page, R.id.size));
		shadowOf(d).clickMenuItem(R.id.menu_delete);
		// After b.txt is deleted, the page shows a2.txt again and the box no longer has b.txt.
		await(() -> text(page, R.id.title).equals("a2.txt"));
		assertEquals(0, box.find(USER, "b.txt"));
	}

	@Test
	public void fileDetailsPagedToAFolderRenameThatFolder() {
		box.createDirectory(USER, 0, "Docs");
		box.createFile(USER, 0, "a.txt", "a".getBytes());
		open();
		shows("File", "[Docs, Public, a.txt]");
		act("File", "a.txt", "Detail");
		Activity d = Robolectric.buildActivity(FileDetailActivity.class, shadowOf(ex).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) d.findViewById(R.id.view_pager);
		View page = d.getWindow().getDecorView();
		await(() -> text(page, R.id.title).equals("a.txt"));
		// Item 0 is Docs, so the rename below acts on the folder.
		pager.setCurrentItem(0);
		idle();
		assertEquals("Docs", text(page, R.id.title));
		shadowOf(d).clickMenuItem(R.id.menu_rename);
		idle();
		type(R.id.new_name, "Papers");
		shows("File", "[Papers, Public, a.txt]");
		assertTrue(box.find(USER, "Papers") > 0 && box.find(USER, "a.txt") > 0);
	}

	@Test
	public void publicDetailsShareThePublicLink() {
		long id = box.createFile(USER, box.find(USER, "Public"), "p.txt", "p".getBytes());
		open();
		shows("Public", "[p.txt]");
		act("Public", "p.txt", "Detail");
		Activity d = Robolectric.buildActivity(PublicDetailActivity.class, shadowOf(ex).getNextStartedActivity()).setup().get();
		await(() -> text(d.getWindow().getDecorView(), R.id.title).equals("p.txt"));
		shadowOf(d).clickMenuItem(R.id.menu_share);
		idle();
		// The share dialog's message is the public link, built from the domain, the node id the
		// box returned and the file name.
		assertEquals("localhost/public/10000/0/" + id + "/p.txt", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void sharePageOfAnIxdevikMeBoxListsGroupsOpensOneDownloadsItsFileAndShowsGroupDetails() throws Exception {
		String other = "you@example.com";
		// Restarts the box server on the same port with its own domain and two accounts, which
		// then share one group.
		box.stop();
		box = BoxServer.start(port, "box.ixdevik.me", USER + ":" + PASSWORD, other + ":other");
		long team = box.createGroup("Team", USER, other);
		box.createDirectory(other, team, 0, "Plans");
		byte[] data = "shared".getBytes();
		box.createFile(other, team, 0, "s.txt", data);
		Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		EditText server = (EditText) signIn.findViewById(R.id.server);
		// The sign-in screen fills the server field by itself; the test waits for that before
		// typing only the password.
		await(() -> server.getText().toString().equals("box.ixdevik.me"));
		((EditText) signIn.findViewById(R.id.password)).setText(PASSWORD);
		signIn.findViewById(R.id.sign_in).performClick();
		await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		Intent home = shadowOf(signIn).getNextStartedActivity();
		// A successful sign-in starts the home screen.
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		ex = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
		// The Share page lists groups, and tapping a group lists its folders and files.
		shows("Share", "[Team]");
		tap("Share", "Team");
		shows("Share", "[Plans, s.txt]");
		tap("Share", "s.txt");
		File blob = new File(BoxFileHelper.openHashPath(MessageDigest.getInstance("SHA-1").digest(data)), "s.txt");
		await(() -> shadowOf(ex).peekNextStartedActivity() != null);
		// The shared file is downloaded to the content-hash path and opened from there.
		assertEquals(Uri.fromFile(blob), shadowOf(ex).getNextStartedActivity().getData());
		assertArrayEquals(data, Files.readAllBytes(blob.toPath()));
		act("Share", "s.txt", "Detail");
		Activity d = Robolectric.buildActivity(GroupDetailActivity.class, shadowOf(ex).getNextStartedActivity())
				.setup().get();
		await(() -> text(d.getWindow().getDecorView(), R.id.title).equals("Team"));
		// A file added by the other member shows up after a refresh from the Explorer menu.
		box.createFile(other, team, 0, "t.txt", "t".getBytes());
		menu(R.id.menu_refresh);
		shows("Share", "[Plans, s.txt, t.txt]");
	}
}
