/*
 * Tests the renderer's file callbacks, using the renderer that a normal activity build creates.
 * Each result is read back from a return value, from the files on disk, or from the bytes the
 * native interface has been handed. Paths carry a prefix: res: for bundled resources, and_home:
 * for the app's internal files, and and: for external storage, with the internal directory used
 * when external storage isn't mounted or isn't writable. Handles come from a numbered slot table,
 * which the tests fill, free and reuse. External storage state is switched through Robolectric's
 * shadow between steps.
 */
package com.solleza.android.motoxmayhem1;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 7-15: the file layer that the native side calls back into, on the activity's own renderer. */
@RunWith(RobolectricTestRunner.class)
public class MotoXMayhemRendererFileTest {

	MotoXMayhem mActivity;
	MotoXMayhemRenderer mRenderer;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the renderer tested here is the one onCreate
		// wired to NativeInterfaceImpl.
		mActivity = Robolectric.buildActivity(MotoXMayhem.class).setup().get();
		mRenderer = mActivity.mRenderer;
	}

	File internal(String name) {
		return new File(mActivity.getFilesDir(), name);
	}

	File external(String name) {
		return new File(mActivity.getExternalFilesDir(null), name);
	}

	static File write(File file, String text) throws IOException {
		// Creates any missing parent directories first, so a file can be written even when its
		// directory doesn't exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// ISO-8859-1 maps each char below 256 to exactly one byte, so a length in chars equals
			// a length in bytes, and the 0x89 byte of the PNG check comes back unchanged through
			// delivered().
			out.write(text.getBytes("ISO-8859-1"));
		}
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	/** What the native side has been handed so far. */
	String delivered() throws IOException {
		// m_ReadResult is never reset, so this holds every byte delivered since setUp, in order.
		// That is why the seek test compares all three reads together and the PNG check looks only
		// at the end.
		return mRenderer.m_NativeInterface.m_ReadResult.toString("ISO-8859-1");
	}

	@Test
	public void storageStatusFollowsTheMediaState() {
		// With the shadow's default state, storage counts as neither available nor writable and
		// reports 0 KB free.
		assertEquals(0, mRenderer.ExternalStorageAvailable());
		assertEquals(0, mRenderer.ExternalStorageWritable());
		assertEquals(0, mRenderer.ExternalStorageAvailableMemory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only media counts as available but not writable.
		assertEquals(1, mRenderer.ExternalStorageAvailable());
		assertEquals(0, mRenderer.ExternalStorageWritable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, mRenderer.ExternalStorageWritable());
		// 4096-byte blocks times 1,000,000 free is past an int in bytes, 4,000,000 in KB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		assertEquals(4000000, mRenderer.ExternalStorageAvailableMemory());
	}

	@Test
	public void existsLooksUpEachPrefix() throws IOException {
		// res: looks among the bundled resources and and_home: in the internal files directory; a
		// name with no prefix is never found.
		assertEquals(1, mRenderer.IFileExists("res:icon.png"));
		assertEquals(0, mRenderer.IFileExists("res:missing.png"));
		assertEquals(0, mRenderer.IFileExists("and_home:save.dat"));
		write(internal("save.dat"), "x");
		assertEquals(1, mRenderer.IFileExists("and_home:save.dat"));
		// While external storage isn't mounted, and: looks in the internal directory.
		assertEquals(1, mRenderer.IFileExists("and:save.dat"));
		assertEquals(0, mRenderer.IFileExists("save.dat"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once external storage is mounted, and: checks only the external directory, so the
		// internal copy no longer counts.
		assertEquals(0, mRenderer.IFileExists("and:save.dat"));
		write(external("save.dat"), "x");
		assertEquals(1, mRenderer.IFileExists("and:save.dat"));
	}

	@Test
	public void openGivesHandlesForEachPrefixAndCloseFreesThem() throws IOException {
		write(internal("level.dat"), "1");
		int resource = mRenderer.IFileOpen("res:icon.png", "rb");
		int home = mRenderer.IFileOpen("and_home:level.dat", "r");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage can't take a write, so and: with wb creates the file in the internal
		// directory instead.
		int notWritable = mRenderer.IFileOpen("and:score.dat", "wb");
		assertTrue(internal("score.dat").exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int ext = mRenderer.IFileOpen("and:replay.dat", "ab");
		assertTrue(external("replay.dat").exists());
		// There is no external level.dat, yet open still gives a handle, unlike IFileExists, which
		// gives 0 for such a name in this state.
		int fallback = mRenderer.IFileOpen("and:level.dat", "rb");
		// Handles start at 1 and rise in the order files are opened; 0 is kept to mean failure.
		assertEquals(asList(1, 2, 3, 4, 5), asList(resource, home, notWritable, ext, fallback));
		for (int handle = 1; handle <= 5; handle++)
			mRenderer.IFileClose(handle);
		// With every slot closed, the lowest free slot is 1 again.
		assertEquals(1, mRenderer.m_FileInfoManager.GetNextFree());
	}

	@Test
	public void readHandsDataOnInChunks() throws IOException {
		StringBuilder text = new StringBuilder();
		// The letters a to z repeat, so a chunk that is dropped, doubled or out of order would
		// change the text.
		for (int i = 0; i < 250000; i++)
			text.append((char) ('a' + i % 26));
		write(internal("big.dat"), text.toString());
		int handle = mRenderer.IFileOpen("and_home:big.dat", "rb");
		// Asking for 300000 bytes from a 250000-byte file returns only what the file holds.
		assertEquals(250000, mRenderer.IFileRead(300000, handle));
		assertEquals(text.toString(), delivered());
		// Data reaches the native side in chunks of at most 102400 bytes: 102400 + 102400 + 45200
		// = 250000.
		assertEquals(asList("IFileReadResult(102400)", "IFileReadResult(102400)", "IFileReadResult(45200)"),
				MotoXMayhemTest.nativeCalls());
	}

	@Test
	public void getStringReadsLinesWithEachEnding() throws IOException {
		// The text holds an LF, a CR, a CRLF, an empty line and a last line with no ending.
		write(internal("lines.txt"), "one\ntwo\rthree\r\n\nlast");
		int file = mRenderer.IFileOpen("and_home:lines.txt", "r");
		int[] counts = new int[6];
		for (int i = 0; i < counts.length; i++)
			counts[i] = mRenderer.IFileGetString(file);
		// Each count is the line's length plus a terminating zero: one is 3+1, two is 3+1, three
		// is 5+1 with CRLF taken as a single ending, the empty line is 0+1, last is 4+1 at end of
		// file, and once nothing is left the count is 0.
		assertArrayEquals(new int[] { 4, 4, 6, 1, 5, 0 }, counts);
		assertEquals("one\0two\0three\0\0last\0", delivered());

		// A PNG starts with 0x89 "PNG" CR LF 0x1A LF.
		int resource = mRenderer.IFileOpen("res:icon.png", "rb");
		// 0x89 plus PNG is four bytes plus the zero, and the CR LF after it ends that line. Then
		// 0x1A up to the LF gives 1+1.
		assertEquals(5, mRenderer.IFileGetString(resource));
		assertEquals(2, mRenderer.IFileGetString(resource));
		assertTrue(delivered().endsWith("\u0089PNG\0\u001a\0"));
	}

	@Test
	public void writeTruncatesOrAppends() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : new String[] { "and_home:save.dat", "and:save.dat" }) {
			// wb truncates and ab appends, so the content goes abc, abcde, f, fg.
			for (String[] step : new String[][] { { "wb", "abc" }, { "ab", "de" }, { "wb", "f" }, { "ab", "g" } }) {
				int handle = mRenderer.IFileOpen(name, step[0]);
				// IFileWrite returns the number of bytes written.
				assertEquals(step[1].length(), mRenderer.IFileWrite(step[1].getBytes("ISO-8859-1"), handle));
				mRenderer.IFileClose(handle);
			}
		}
		assertEquals("fg", read(internal("save.dat")));
		assertEquals("fg", read(external("save.dat")));
	}

	@Test
	public void seekMovesReadHandlesOnly() throws IOException {
		write(internal("digits.txt"), "0123456789");
		int handle = mRenderer.IFileOpen("and_home:digits.txt", "rb");
		// Origin 0 counts from the start, 1 from the current position and 2 from the end, and
		// success returns 0. Trace: seek to 2 and read "2", leaving the position at 3; +3 gives 6,
		// read "6"; end minus 1 gives 9, read "9".
		assertEquals(0, mRenderer.IFileSeek(2, 0, handle));
		mRenderer.IFileRead(1, handle);
		assertEquals(0, mRenderer.IFileSeek(3, 1, handle));
		mRenderer.IFileRead(1, handle);
		assertEquals(0, mRenderer.IFileSeek(-1, 2, handle));
		mRenderer.IFileRead(1, handle);
		assertEquals("269", delivered());

		int output = mRenderer.IFileOpen("and_home:out.dat", "wb");
		// A handle opened for writing can't be moved, and the seek returns 1.
		assertEquals(1, mRenderer.IFileSeek(0, 0, output));
	}

	@Test
	public void sizeOfResourceInternalAndExternalFiles() throws IOException {
		int handle = mRenderer.IFileOpen("res:icon.png", "rb");
		// A count above the resource's length delivers all of it, so the returned count is the
		// resource's size.
		int length = mRenderer.IFileRead(100000, handle);
		assertNotEquals(0, length);
		assertEquals(length, mRenderer.IFileGetSize("res:icon.png"));
		write(internal("save.dat"), "1234567");
		assertEquals(7, mRenderer.IFileGetSize("and_home:save.dat"));
		// Without mounted storage, and: sizes the internal file.
		assertEquals(7, mRenderer.IFileGetSize("and:save.dat"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		write(external("save.dat"), "12345");
		// Once storage is mounted, and: sizes the external copy, 5 bytes against the internal 7.
		assertEquals(5, mRenderer.IFileGetSize("and:save.dat"));
	}

	@Test
	public void deleteRemovesInternalOrExternalFile() throws IOException {
		write(internal("a.dat"), "1");
		write(internal("b.dat"), "1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		write(external("a.dat"), "1");
		// With storage mounted, and: removes only the external copy.
		mRenderer.IFileDelete("and:a.dat");
		assertFalse(external("a.dat").exists());
		assertTrue(internal("a.dat").exists());
		mRenderer.IFileDelete("and_home:a.dat");
		assertFalse(internal("a.dat").exists());
		// There is no external b.dat, so and: removes the internal one.
		mRenderer.IFileDelete("and:b.dat");
		assertFalse(internal("b.dat").exists());
	}

	@Test
	public void badModeUnknownResourceOrMissingFileGiveHandleZero() {
		// Each failure gives handle 0 rather than throwing: resources open only for reading, and
		// rt is refused for both internal and external paths.
		assertEquals(0, mRenderer.IFileOpen("res:icon.png", "wb"));
		assertEquals(0, mRenderer.IFileOpen("res:missing.png", "rb"));
		assertEquals(0, mRenderer.IFileOpen("and_home:save.dat", "rt"));
		assertEquals(0, mRenderer.IFileOpen("and_home:missing.dat", "rb"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(0, mRenderer.IFileOpen("and:save.dat", "rt"));
	}

	@Test
	public void closedHandleIsRefused() throws IOException {
		int handle = mRenderer.IFileOpen("and_home:save.dat", "wb");
		mRenderer.IFileClose(handle);
		// Closing handle 0, the failure handle, returns without throwing.
		mRenderer.IFileClose(0);
		// On a closed handle, write, read and line reads give 0, and seek gives 1.
		assertEquals(0, mRenderer.IFileWrite(new byte[] { 1 }, handle));
		assertEquals(0, mRenderer.IFileRead(1, handle));
		assertEquals(0, mRenderer.IFileGetString(handle));
		assertEquals(1, mRenderer.IFileSeek(0, 0, handle));
		try {
			// Closing the same handle a second time throws a RuntimeException.
			mRenderer.IFileClose(handle);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void tableThrowsWhenFullAndHandsOutFreedSlotsAgain() {
		// The table has 99 slots, numbered 1 to 99.
		for (int handle = 1; handle <= 99; handle++)
			assertEquals(handle, mRenderer.IFileOpen("res:icon.png", "rb"));
		try {
			// A hundredth open throws instead of returning 0.
			mRenderer.IFileOpen("res:icon.png", "rb");
			fail();
		} catch (RuntimeException expected) {
		}
		mRenderer.IFileClose(50);
		mRenderer.IFileClose(10);
		// Freed slots come back lowest first, not in the order they were freed: 10 before 50.
		assertEquals(10, mRenderer.IFileOpen("res:icon.png", "rb"));
		assertEquals(50, mRenderer.IFileOpen("res:icon.png", "rb"));
	}
}
