/*
 * Drives the phone gallery, image viewer and explorer through Robolectric against the box that
 * BoxTestCase provides. Each test seeds files with box.createFile or createDirectory and calls
 * signIn so the local index holds them, then opens a screen from HomeActivity. The static helpers
 * are also imported by ScreenJobsTest: open checks and builds the activity a click started, page
 * reaches into the pager's selected fragment, and names reads the rows an adapter view shows.
 * Checks that depend on background loading go through await, so they poll instead of reading once.
 */
package cn.ixdevik.android.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixdevik.android.client.BoxTestCase;
import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.ui.phone.GalleryActivity;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.ui.phone.ImageSpaceActivity;
import cn.ixdevik.android.client.ui.phone.PagerActivity;
import cn.ixdevik.android.client.util.BoxApplication;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Gallery, image viewer and thumbnails, against the box stand-in. */
public class GalleryJobsTest extends BoxTestCase {

	/**
	 * Encodes a blank bitmap as PNG so the file carries real dimensions a decoder can read; width
	 * and height set the aspect ratio that a later check measures.
	 */
	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Clicks the button (none: 0) and builds the activity it started. */
	static <T extends Activity> T open(Activity from, int button, Class<T> next) {
		// Button 0 skips the click for callers that already started an activity, for example with
		// performItemClick; getNextStartedActivity then consumes that intent, and a null intent
		// fails on getComponent.
		if (button != 0) from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// Building from the captured intent hands its extras, such as the folder or file to show,
		// to the new activity.
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	static <T extends Activity> T fromHome(int button, Class<T> next) {
		return open(Robolectric.buildActivity(HomeActivity.class).setup().get(), button, next);
	}

	static <T> T page(PagerActivity activity, int id) {
		// The cast is unchecked, so the caller's variable type picks the view type and a mismatch
		// fails with ClassCastException at the call site.
		return (T) activity.getSelectedPage().getView().findViewById(id);
	}

	static List<String> names(AdapterView<?> view, boolean ordered) {
		List<String> names = new ArrayList<String>();
		// Column 4 of each row's cursor is taken as the file name; sorting when order is not
		// checked lets rows loaded in any order compare equal.
		for (int i = 0; i < view.getCount(); i++) names.add(((Cursor) view.getItemAtPosition(i)).getString(4));
		if (!ordered) Collections.sort(names);
		return names;
	}

	void awaitNames(AdapterView<?> view, boolean ordered, String... expected) {
		// Matches the whole list, count included, so an extra or missing row keeps the poll
		// waiting.
		await(() -> names(view, ordered).equals(Arrays.asList(expected)));
	}

	@Test
	public void galleryListsImagesMediaAndDocumentsAndReloadsOnFilterAndSort() {
		// Two images, one audio file, one document and one text file, one per tab plus a file no
		// tab should show.
		for (String name : new String[] { "a.png", "b.jpg", "old.png", "song.mp3", "doc.pdf", "notes.txt" })
			box.createFile(USER, 0, name, name.getBytes());
		signIn();
		ContentValues old = new ContentValues();
		// 3 * 86400000 ms moves the creation time back three days; old.png becomes the only file
		// that differs from the others.
		old.put(BoxContract.Files.FILE_CTIME, System.currentTimeMillis() - 3 * 86400000L);
		app.getContentResolver().update(BoxContract.Files.CONTENT_URI, old, "_name = 'old.png'", null);

		GalleryActivity gallery = fromHome(R.id.home_btn_gallery, GalleryActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		awaitNames(page(gallery, R.id.grid_view), false, "a.png", "b.jpg", "old.png");
		pager.setCurrentItem(1);
		awaitNames(page(gallery, R.id.grid_view), false, "song.mp3");
		pager.setCurrentItem(2);
		awaitNames(page(gallery, R.id.grid_view), false, "doc.pdf");
		pager.setCurrentItem(0);
		shadowOf(gallery).clickMenuItem(R.id.menu_sort_by_name);
		GridView grid = page(gallery, R.id.grid_view);
		// Name sort yields old.png, b.jpg, a.png, which is descending order.
		awaitNames(grid, true, "old.png", "b.jpg", "a.png");
		gallery.getSupportActionBar().setSelectedNavigationItem(1);
		// Navigation item 1 drops old.png, the one file whose creation time was moved back.
		awaitNames(grid, true, "b.jpg", "a.png");
	}

	@Test
	public void tappingAGridImageOpensTheViewerWhoseMenuOpensItsFolder() {
		long pics = box.createDirectory(USER, 0, "Pics");
		box.createFile(USER, 0, "top.png", png(8, 8));
		box.createFile(USER, pics, "in.png", png(9, 9));
		signIn();
		GalleryActivity gallery = fromHome(R.id.home_btn_gallery, GalleryActivity.class);
		GridView grid = page(gallery, R.id.grid_view);
		// in.png sits in a subfolder yet still shows, so the gallery lists images across folders.
		await(() -> grid.getChildCount() == 2);
		// The position comes from the name-sorted list, so this relies on the grid listing the two
		// images in name order.
		int at = names(grid, true).indexOf("in.png");
		grid.performItemClick(grid.getChildAt(at), at, grid.getItemIdAtPosition(at));

		// Button 0 because the item click has already started the viewer.
		ImageSpaceActivity viewer = open(gallery, 0, ImageSpaceActivity.class);
		TextView title = (TextView) viewer.findViewById(R.id.title);
		await(() -> "in.png".equals(title.getText().toString()));
		shadowOf(viewer).clickMenuItem(R.id.menu_openfolder);
		ExplorerActivity explorer = open(viewer, 0, ExplorerActivity.class);
		// The explorer opens on the id of the folder holding the image, not on the root.
		assertEquals(pics, ((FileListFragment) explorer.getSelectedPage()).getNode());
		awaitNames(page(explorer, R.id.list), true, "in.png");
	}

	@Test
	public void anImageRowShowsThePreviewTheBoxSends() throws Exception {
		// A 60x30 image gives the 2:1 ratio checked against the row's bitmap.
		byte[] image = png(60, 30);
		box.createFile(USER, 0, "photo.png", image);
		signIn();
		ExplorerActivity explorer = fromHome(R.id.home_btn_explorer, ExplorerActivity.class);
		ListView list = page(explorer, R.id.list);
		await(() -> list.getChildCount() == 2);
		ImageView view = (ImageView) list.getChildAt(names(list, true).indexOf("photo.png")).findViewById(R.id.image);
		await(() -> view.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(2 * shown.getHeight(), shown.getWidth()); // the 60x30 image, sampled to the row's 48dp
		// The first file in the Medium preview cache must equal the uploaded bytes, so this
		// expects a single cached preview stored as received.
		assertArrayEquals(image, Files.readAllBytes(BoxApplication.getPreviewPath("Medium").listFiles()[0].toPath()));
	}
}
