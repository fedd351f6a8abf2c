package com.torvetix.utils;

import com.google.common.base.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * This class is a collection of IO Utilities with enhances the
 * {@link java.io.File} and similar classes.
 * 
 */
public class IOUtils {
	/**
	 * This word is appended to a name by getAutoRename and searched for in existing names.
	 */
	private final static String COPY_PREFIX = "copy";

	/**
	 * Move one File from one location to another
	 * 
	 * @param from
	 *            the source
	 * @param to
	 *            where to move to
	 */
	public static boolean move(File from, File to) {
		// renameTo reports failure by returning false instead of throwing, and its behaviour
		// depends on the platform.
		return from.renameTo(to);
	}

	/**
	 * Move one File from one location to another Directory with a new file Name
	 * 
	 * @param from
	 *            the source
	 * @param toDir
	 *            move to the new Directory
	 * @param newFilename
	 *            of the file with extension
	 * @return
	 */
	public static boolean move(File from, File toDir, String newFilename) {
		// toDir must already exist; it is not created here.
		return from.renameTo(new File(toDir, newFilename));
	}

	/**
	 * Move one File from one location to another Directory keeping the same
	 * filename
	 * 
	 * @param from
	 *            source
	 * @param toDir
	 *            new Directory
	 * @param toFile
	 *            the file whose name is used
	 * @return
	 */
	public static boolean move(File from, File toDir, File toFile) {
		// Only the name of toFile is used; its own directory is ignored.
		return from.renameTo(new File(toDir, toFile.getName()));
	}

	/**
	 * Reads a text file in the Platform specific default encoding.
	 * 
	 * @param path
	 *            the file to use
	 * @return the content of the file
	 * @throws IOException
	 */
	public static String readTextFile(String path) throws IOException {
		return readTextFile(new File(path));
	}

	/**
	 * Reades a text file in the Platform specific default encoding.
	 * 
	 * @param file
	 *            the file to use
	 * @return the content of the file
	 * @throws IOException
	 */
	public static String readTextFile(File file) throws IOException {
		return readTextFile(file, getDefaultInputEncoding());
	}

	/**
	 * Reads a text file using {@link java.io.BufferedReader Buffered Reader}
	 * 
	 * @param path
	 *            the path to use
	 * @param encoding
	 *            the encoding for the text file
	 * @return the contents of the file
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static String readTextFile(String path, String encoding)
			throws IOException, UnsupportedEncodingException {
		return readTextFile(new File(path), encoding);
	}

	/**
	 * Reads a text file using {@link java.io.BufferedReader Buffered Reader}
	 * 
	 * @param file
	 *            the file to use
	 * @param encoding
	 *            the encoding for the text file
	 * @return the contents of the file
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static String readTextFile(File file, String encoding)
			throws IOException, UnsupportedEncodingException {

		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), encoding));
		StringBuffer stringBuffer = new StringBuffer();
		String line;
		try {
			// readLine drops every line terminator, so "a\r\nb" read on Unix comes back as
			// "a\nb\n", with a separator even after the last line.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append(System.getProperty("line.separator"));
			}
		} finally {
			bufferedReader.close();
		}
		return stringBuffer.toString();
	}

	/**
	 * Reads a binary file
	 * 
	 * @param path
	 *            the path to use
	 * @return the contents of the file
	 * @throws IOException
	 */
	public static byte[] readBinary(String path) throws IOException {
		return readBinary(new File(path));
	}

	/***
	 * Reads a binary file
	 * 
	 * @param file
	 *            the file to use
	 * @return the contents of the file
	 * @throws IOException
	 */
	public static byte[] readBinary(File file) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			// The array length is taken from available() before any byte is read, and readFully
			// fills it.
			int size = bis.available();
			byte[] bytes = new byte[size];
			new DataInputStream(bis).readFully(bytes);
			return bytes;
		} finally {
			close(bis);
		}
	}

	/**
	 * Writes a binary file
	 * 
	 * @param data
	 * @param path
	 * @throws IOException
	 */
	public static void writeBinaryFile(byte[] data, String path)
			throws IOException {
		writeBinaryFile(data, new File(path));
	}

	/**
	 * Writes a binary file
	 * 
	 * @param data
	 * @param file
	 * @throws IOException
	 */
	public static void writeBinaryFile(byte[] data, File file)
			throws IOException {
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		// Data is copied in chunks of 64 KiB (65536 bytes).
		byte[] buffer = new byte[64 * 1024]; // 64k
		int read = -1;
		try {
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			// Closing flushes the BufferedOutputStream; without it the last partial chunk never
			// reaches the file.
			out.close();
		}
	}

	/**
	 * Write String into a text file using the default system encoding.
	 * 
	 * @param text
	 * @param path
	 * @throws IOException
	 */
	public static void writeTextFile(String text, String path)
			throws IOException {
		writeTextFile(text, new File(path));
	}

	/**
	 * Write String into a text file using the default system encoding.
	 * 
	 * @param text
	 * @param file
	 */
	public static void writeTextFile(String text, File file) throws IOException {
		writeTextFile(text, getDefaultOutputEncoding(), file);
	}

	/**
	 * Write String into a text file.
	 * 
	 * @param text
	 * @param encoding
	 * @param path
	 * @throws IOException
	 */
	public static void writeTextFile(String text, String encoding, String path)
			throws IOException {
		writeTextFile(text, encoding, new File(path));
	}

	/**
	 * Write String into a text file.
	 * 
	 * @param text
	 * @param encoding
	 * @param file
	 */
	public static void writeTextFile(String text, String encoding, File file)
			throws IOException {

		try {
			// Deleting first turns the append below into an overwrite. A file that is still there
			// afterwards would be appended to, so that fails too.
			if (!file.delete() && file.exists()) {
				throw new IOException("Can't delete old file. Check Access Control.");
			}
		} catch (SecurityException se) {
			throw new IOException("Can't delete old file. Check Access Control.");
		}
		appendText(text, encoding, file);

	}

	/**
	 * Appends Text to a file using the system default encoding
	 * 
	 * @param text
	 * @param path
	 * @throws IOException
	 */
	public static void appendText(String text, String path) throws IOException {
		appendText(text, new File(path));
	}

	/**
	 * Appends Text to a file using the system default encoding
	 * 
	 * @param text
	 * @param file
	 * @throws IOException
	 */
	public static void appendText(String text, File file) throws IOException {
		appendText(text, getDefaultOutputEncoding(), file);
	}

	/**
	 * Appends Text to a file using the specified encoding
	 * 
	 * @param text
	 * @param encoding
	 * @param path
	 * @throws IOException
	 */
	public static void appendText(String text, String encoding, String path)
			throws IOException {
		appendText(text, encoding, new File(path));
	}

	/**
	 * Appends Text to a file using the specified encoding
	 * 
	 * @param text
	 * @param encoding
	 * @param file
	 * @throws IOException
	 */
	public static void appendText(String text, String encoding, File file)
			throws IOException {

		// A missing file is created first, so that canWrite below checks a real file.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new IOException("Can't create new File. Check Access Control.");
			}
		}
		if (!file.canWrite()) {
			throw new IOException("Can't write to file. Check Access Control.");
		}

		// The second argument of FileOutputStream opens the file in append mode.
		PrintWriter pw = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file, true),
						encoding)));

		try {
			// The separator is written before the text and none after it, so each appended text
			// begins on a new line. An empty file gets no separator.
			if (file.length() > 0) {
				pw.println();
			}
			pw.print(text);
			// PrintWriter does not throw IOException on write errors and only records them;
			// checkError flushes the BufferedWriter and reports them.
			if (pw.checkError()) {
				throw new IOException("Can't write to file.");
			}
		} finally {
			pw.close();
		}
	}

	/**
	 * Get the extension of a file.
	 * 
	 * @param path
	 *            The path of the file, either absolute or relative.
	 * @return The extension of the file.
	 */
	public static String getExtension(String path) {
		int lastSep = path.lastIndexOf(Systems.FILE_SEPARATOR);
		int lastExt = path.lastIndexOf('.');
		// A dot counts only when it comes after the last separator: "a.tar.gz" gives "gz",
		// "dir.d/file" gives "", and "name." gives "".
		if (lastExt != -1 && lastSep <= lastExt) {
			return path.substring(lastExt + 1, path.length());
		} else {
			return "";
		}
	}

	/**
	 * Get the extension of a file.
	 * 
	 * @param file
	 *            the file
	 * @return The extension of the file.
	 */
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * Get the filename of a file.
	 * 
	 * @param path
	 *            The path of the file, either absolute or relative.
	 * @return The name of the file without extension.
	 */
	public static String getFilename(String path) {
		// Without a separator, lastIndexOf gives -1 and the whole path is kept. Only the last
		// extension is cut, so "dir/a.tar.gz" gives "a.tar" and ".bashrc" gives "".
		String name = path.substring(path.lastIndexOf(Systems.FILE_SEPARATOR) + 1, path.length());
		if (name.lastIndexOf('.') >= 0) {
			return name.substring(0, name.lastIndexOf('.'));
		} else {
			return name;
		}
	}

	/**
	 * Get the filename of a file.
	 * 
	 * @param file
	 *            the file
	 * @return The name of the file without extension.
	 */
	public static String getFilename(File file) {
		return getFilename(file.getName());
	}

	/**
	 * Returns the directory of the given file.
	 * 
	 * @param file
	 * 
	 * @return The name of the base dir.
	 * 
	 * @throws IOException
	 *             if the file access fails.
	 */
	public static String getBaseDir(File file) throws IOException {
		String path = file.getCanonicalPath();
		// The canonical path resolves relative parts and "..", so "/home/x/a.txt" gives "/home/x".
		return path.substring(0, path.lastIndexOf(Systems.FILE_SEPARATOR));
	}

	/**
	 * Returns the directory of the given file.
	 * 
	 * @param path
	 *            The path of the file.
	 * 
	 * @return The name of the dir.
	 */
	public static String getBaseDir(String path) {
		// A path without a separator makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf(Systems.FILE_SEPARATOR));
	}

	/**
	 * Get the default encoding of this system for writing files.
	 * <p>
	 * The platform default may change, therefore this class calls
	 * {@link java.io.OutputStreamWriter#getEncoding} on every call to
	 * guarantee the up-to-date encoding.
	 * 
	 * @return The default encoding of the System.
	 */
	public static String getDefaultOutputEncoding() {
		// The writer only wraps an empty in-memory stream so the platform default charset name can
		// be read. getEncoding returns the historical name, such as "UTF8".
		OutputStreamWriter writer = new OutputStreamWriter(
				new ByteArrayOutputStream(0));
		return writer.getEncoding();
	}

	/**
	 * Get the default encoding of this system for reading files.
	 * <p>
	 * The platform default may change, therefore this class calls
	 * {@link java.io.InputStreamReader#getEncoding} on every call to
	 * guarantee the up-to-date encoding.
	 * 
	 * @return The default encoding of the System.
	 */
	public static String getDefaultInputEncoding() {
		// The reader wraps an empty array only to learn the default charset name. Nothing is read.
		InputStreamReader reader = new InputStreamReader(
				new ByteArrayInputStream(new byte[0]));
		return reader.getEncoding();
	}

	/**
	 * Create a group of directories, if they do not exist yet.
	 * 
	 * @param directories
	 *            {@link java.io.File Files} to create
	 * @return true if and only if all directories specified in the set <tt>directories</tt>
	 * 		   have been created successfully or already exist
	 * @throws IOException
	 */
	public static boolean makeDirectories(Set<File> directories)
			throws IOException {
		boolean result = true;

		for (File file : directories) {
			// Every directory is attempted. One that already exists counts as created.
			result = (file.mkdirs() || file.isDirectory()) && result;
		}
		return result;
	}

	/**
	 * Deletes a directory and all its contents
	 * 
	 * @param dir
	 *            directory to delete
	 * @return true if and only if all files successfully deleted; false
	 *         otherwise
	 */
	public static boolean deleteDirectory(File dir) {
		// Children are deleted depth-first before the directory itself. The first failure stops
		// the walk and leaves the rest in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Auto-Renames a File. If a File already exists, it renames the file
	 * sequentially to a new free file.<br/>
	 * For insance: every new file with name "testfile.txt" is replaced by a
	 * file with "testfile copy.txt".
	 * 
	 * @param file
	 * @return the free or renamed (and freed) file
	 * @throws IOException
	 *             if filecheck fails
	 */
	public static File getAutoRename(File file) throws IOException {

		// A name that is still free is returned unchanged and nothing on disk is touched.
		if (!file.exists()) {
			return file;
		}
		if (file.isDirectory()) {
			throw new IllegalArgumentException("Can't rename directories.");
		}

		String filename = getFilename(file.getName()); // filename without
														// extension
		String extension = getExtension(file.getName());
		// The dot is added back only when there is an extension, so "README" becomes "README
		// copy".
		if (extension.length() > 0) {
			extension = "." + extension;
		}
		StringBuilder sb = new StringBuilder();

		// getBaseDir uses the canonical path, so the candidate is always absolute.
		sb.append(getBaseDir(file)); // path to file
		sb.append(Systems.FILE_SEPARATOR);

		sb.append(filename); // filename

		int pos = filename.lastIndexOf(IOUtils.COPY_PREFIX);
		// With no "copy" in the name, " copy" goes before the extension: "testfile.txt" becomes
		// "testfile copy.txt". The recursion checks that candidate in turn.
		if (pos < 0) {
			sb.append(" ");
			sb.append(IOUtils.COPY_PREFIX);
			sb.append(extension); // extension
			return getAutoRename(new File(sb.toString()));
		} else if (pos < filename.length() - IOUtils.COPY_PREFIX.length()) {
			int number;
			try {
				number = Integer.parseInt(filename.substring(
						pos + IOUtils.COPY_PREFIX.length(), filename.length()).trim());
			} catch (NumberFormatException nfe) {
				sb.append(" ");
				sb.append(IOUtils.COPY_PREFIX);
				sb.append(extension); // extension
				return getAutoRename(new File(sb.toString()));
			}
			// the old number after "copy" gives way to the next one
			sb.setLength(sb.length() - filename.length() + pos + IOUtils.COPY_PREFIX.length());
			sb.append(" ");
			sb.append(++number);
			sb.append(extension); // extension
			return (getAutoRename(new File(sb.toString())));
		} else {
			// a name ending in "copy" goes on to the number 2
			sb.append(" 2");
			sb.append(extension); // extension
			return getAutoRename(new File(sb.toString()));
		}

	}

	/**
	 * Converts an inputstream to a string. The stream is always closed.
	 * 
	 * @param stream
	 * @return
	 * @throws java.io.IOException
	 */
	public static String streamToString(InputStream stream) throws IOException {
		try {
			// No charset is given, so the platform default decodes the bytes.
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader buffered = new BufferedReader(reader);
			StringBuilder builder = new StringBuilder();

			String line;
			while ((line = buffered.readLine()) != null) {
				// Line ends become "\n" whatever the platform, and one follows the last line as
				// well.
				builder.append(line).append("\n");
			}

			return builder.toString();
		} finally {
			// The stream is closed here even when reading fails, so callers must not reuse it.
			close(stream);
		}
	}


	/**
	 * Closes inputs. Exceptions occurred during flush or close are logged to
	 * System.err as warnings
	 *
	 * @param inputs
	 */
	public static void close(@Nullable Closeable... inputs) {
		// A null array is accepted and ignored.
		if (inputs == null) {
			return;
		}

		for (Closeable input : inputs) {
			// A null input, such as a stream that never opened, is skipped.
			if (input == null) {
				continue;
			}
			// Flushing first pushes buffered output before close. Each failure is only logged, so
			// the remaining inputs are still closed.
			if (input instanceof Flushable) {
				try {
					((Flushable) input).flush();
				} catch (IOException e) {
					System.err.println("IO Exception during closing, when trying to flush stream (" + input + ")." + e);
				}
			}
			try {
				input.close();
			} catch (IOException e) {
				System.err.println("IO Exception during closing stream (" + input + ")." + e);
			}
		}
	}
}
