/*
 * Exercises IOUtils against real files in a per-test temporary folder: text and charset round
 * trips, binary files, moves, path splitting, directories, automatic copy names and stream
 * reading. Expected strings use the platform line and file separators, so the checks hold on any
 * system.
 */
package com.torvetix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
	private static final String LS = System.getProperty("line.separator");
	private static final String SEP = Systems.FILE_SEPARATOR;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeAppendAndReadText() throws IOException {
		File file = new File(tmp.getRoot(), "text.txt");
		IOUtils.writeTextFile("hello", file);
		IOUtils.appendText("world", file);
		// Each line read back ends with the platform separator, the last one included.
		assertEquals("hello" + LS + "world" + LS, IOUtils.readTextFile(file));

		IOUtils.writeTextFile("gr\u00fc\u00dfe", "ISO-8859-1", file);
		// Five characters give five bytes, so each is stored as one ISO-8859-1 byte and writing
		// adds no line separator.
		assertEquals(5, file.length());
		assertEquals("gr\u00fc\u00dfe" + LS, IOUtils.readTextFile(file, "ISO-8859-1"));
	}

	@Test(expected = IOException.class)
	public void appendToAFullDiskThrows() throws IOException {
		// Writes to this device fail for lack of space; the assumption skips the test where it is
		// absent.
		File full = new File("/dev/full");
		Assume.assumeTrue(full.exists());
		IOUtils.appendText("x", full);
	}

	@Test
	public void writeAndReadBinary() throws IOException {
		// Over 64 KiB, and the cast cycles through all 256 byte values.
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File file = new File(tmp.getRoot(), "data.bin");
		IOUtils.writeBinaryFile(data, file);
		assertArrayEquals(data, IOUtils.readBinary(file));
	}

	@Test(expected = FileNotFoundException.class)
	public void readBinaryOfAMissingFileThrowsNotFound() throws IOException {
		IOUtils.readBinary(new File(tmp.getRoot(), "missing.bin"));
	}

	@Test
	public void move() throws IOException {
		File from = tmp.newFile("a.txt");
		File dir = tmp.newFolder("dir");
		assertTrue(IOUtils.move(from, new File(tmp.getRoot(), "b.txt")));
		// The file lands in dir as c.txt, so only the name of the third argument counts.
		assertTrue(IOUtils.move(new File(tmp.getRoot(), "b.txt"), dir, new File("elsewhere", "c.txt")));
		assertFalse(from.exists());
		assertTrue(new File(dir, "c.txt").exists());
	}

	@Test
	public void pathParts() throws IOException {
		assertEquals("gz", IOUtils.getExtension("dir" + SEP + "a.tar.gz"));
		// The dot in the directory name is ignored, so a file without one has an empty extension.
		assertEquals("", IOUtils.getExtension("dir.d" + SEP + "file"));
		assertEquals("a.tar", IOUtils.getFilename("dir" + SEP + "a.tar.gz"));
		assertEquals("dir", IOUtils.getBaseDir("dir" + SEP + "a.txt"));
		// A File argument yields the canonical path of its parent.
		assertEquals(tmp.getRoot().getCanonicalPath(), IOUtils.getBaseDir(new File(tmp.getRoot(), "a.txt")));
	}

	@Test
	public void makeAndDeleteDirectories() throws IOException {
		File root = new File(tmp.getRoot(), "root");
		File deep = new File(root, "a" + SEP + "b");
		File other = new File(root, "c");
		assertTrue(IOUtils.makeDirectories(new HashSet<File>(Arrays.asList(deep, other))));
		assertTrue(deep.isDirectory() && other.isDirectory());
		File added = new File(root, "d");
		// other already exists, and the call still reports success.
		assertTrue(IOUtils.makeDirectories(new HashSet<File>(Arrays.asList(other, added))));
		assertTrue(added.isDirectory());
		IOUtils.writeTextFile("x", new File(deep, "x.txt"));

		// x.txt inside a/b shows the deletion removes non-empty subtrees.
		assertTrue(IOUtils.deleteDirectory(root));
		assertFalse(root.exists());
	}

	@Test
	public void getAutoRename() throws IOException {
		File file = tmp.newFile("testfile.txt");
		// Each created copy takes the next number, so names run copy, copy 2, copy 3.
		String[] expected = { "testfile copy.txt", "testfile copy 2.txt", "testfile copy 3.txt" };
		for (String name : expected) {
			File renamed = IOUtils.getAutoRename(file);
			assertEquals(new File(tmp.getRoot(), name).getCanonicalPath(), renamed.getPath());
			assertTrue(renamed.createNewFile());
		}

		File free = new File(tmp.getRoot(), "free.txt");
		// A file that does not exist is returned unchanged.
		assertEquals(free, IOUtils.getAutoRename(free));
		// A name already starting with copy is suffixed like any other.
		assertEquals("copyright copy.txt", IOUtils.getAutoRename(tmp.newFile("copyright.txt")).getName());
	}

	@Test(expected = IllegalArgumentException.class)
	public void getAutoRenameOfDirectoryThrows() throws IOException {
		IOUtils.getAutoRename(tmp.getRoot());
	}

	@Test
	public void streamToStringNormalisesLineEndsAndCloses() throws IOException {
		final boolean[] closed = { false };
		ByteArrayInputStream stream = new ByteArrayInputStream("a\r\nb\nc".getBytes("UTF-8")) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// Both line ends become \n, the last line gains one, and the stream is closed.
		assertEquals("a\nb\nc\n", IOUtils.streamToString(stream));
		assertTrue(closed[0]);
	}
}
