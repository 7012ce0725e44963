/*
 * Checks UIUtils' size formatting, its sorting of file names into flag types, and that every
 * ErrCode maps to a string resource named after it.
 */
package cn.ixdevik.android.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract.Flags;
import cn.ixdevik.protocol.ErrorCode.ErrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

	@Test
	public void formatSizeStepsUnitsByTheKilo() {
		// 1023 stays in bytes because it is below 1024. 3L << 29 is 1.5 × 1024³ bytes, and with 0
		// as the second argument it comes out as 2 GB, so that case rounds up.
		assertArrayEquals(new String[] { "1023", "bytes" }, UIUtils.formatSize(1023, 1));
		assertArrayEquals(new String[] { "1.5", "KB" }, UIUtils.formatSize(1536, 1));
		assertArrayEquals(new String[] { "2", "GB" }, UIUtils.formatSize(3L << 29, 0));
		// formatSizeKilo steps by 1000 instead of 1024, so 1000 bytes is exactly 1 KB.
		assertArrayEquals(new String[] { "1", "KB" }, UIUtils.formatSizeKilo(1000, 0));
	}

	@Test
	public void flagTypeSortsFilesIntoTheGalleryGrids() {
		assertEquals(Flags.TYPE_IMAGE, UIUtils.getFlagType("/a/photo.jpg"));
		assertEquals(Flags.TYPE_MEDIA, UIUtils.getFlagType("song.mp3"));
		assertEquals(Flags.TYPE_MEDIA, UIUtils.getFlagType("film.mp4"));
		assertEquals(Flags.TYPE_DOCUMENT, UIUtils.getFlagType("paper.pdf"));
		assertEquals(Flags.TYPE_DOCUMENT, UIUtils.getFlagType("letter.doc"));
		// An unlisted extension, no extension at all, or null each give 0.
		assertEquals(0, UIUtils.getFlagType("notes.txt"));
		assertEquals(0, UIUtils.getFlagType("README"));
		assertEquals(0, UIUtils.getFlagType(null));
	}

	@Test
	public void everyBoxErrorCodeShowsItsOwnMessage() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (ErrCode code : ErrCode.values()) {
			// The expected resource name drops the first four characters of the enum name (ERR_)
			// and lower-cases the rest. ERR_OK alone maps to server_info_not_resporse.
			String name = code == ErrCode.ERR_OK ? "not_resporse" : code.name().substring(4).toLowerCase();
			assertEquals("server_info_" + name, res.getResourceEntryName(UIUtils.code2StringID(code.getNumber())));
		}
		// A number no ErrCode is checked against here, 99, falls back to server_info_unknown.
		assertEquals(R.string.server_info_unknown, UIUtils.code2StringID(99));
	}
}
