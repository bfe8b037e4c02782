/*
 * Extracts ZIP archives into a directory, opens one named entry as a readable stream, and builds
 * new archives entry by entry. Unzip empties the destination first, then walks the entries in
 * order and rejects any whose canonical path falls outside the destination. Entry reading scans a
 * ZipInputStream until a name matches and hands that positioned stream to EntryInputStream, which
 * closes it on close. Writing goes through Up, which wraps one ZipOutputStream; each add opens an
 * EntryOutputStream whose close ends only the current entry, so entries are written one at a time
 * and Up is closed last.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import tv.dratenix.promise.Detachable;

@SuppressWarnings("unused")
public final class Zip {
	private Zip() {}

	// Private method
	private static void cleanDir(@NonNull File dir) throws IOException {
		// An existing folder is deleted and then recreated, so extraction starts from an empty
		// folder; if either step fails, an IOException stops unzip before any entry is read.
		if (dir.exists()) {
			if (!FileUtils.delete(dir))
				throw new IOException("Failed to delete directory for cleanup.");
		}
		if (!dir.mkdirs())
			throw new IOException("Failed to create directory.");
	}

	// Unzip
	/**
	 * 压缩包解压缩到指定文件夹（文件夹清空）
	 * @param zip_is 压缩包流
	 * @param dest 解压缩到的文件夹
	 * @throws IOException 失败原因
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void unzip(@NonNull InputStream zip_is, @NonNull File dest) throws IOException {
		cleanDir(dest);
		// The trailing separator makes the prefix check exact: with dest /data/out, a sibling path
		// /data/out2/x does not start with "/data/out/".
		String dest_path = dest.getCanonicalPath() + File.separator;
		// Closing the ZipInputStream also closes zip_is, so the caller's stream is consumed and
		// closed here.
		try (ZipInputStream zis = new ZipInputStream(zip_is)) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				try {
					String path = ze.getName();
					// Canonicalizing the joined path resolves ".." segments, so an entry "../evil"
					// under /data/out becomes /data/evil and fails the check below.
					File file = new File(FilePathUtils.append(dest.getPath(), path));
					// Reject entries that would be extracted outside of the destination folder
					String file_path = file.getCanonicalPath();
					// The second clause lets through an entry that resolves to dest itself, whose
					// canonical path has no trailing separator.
					if (!file_path.startsWith(dest_path) && !(file_path + File.separator).equals(dest_path)) {
						throw new IOException("Zip entry is outside of the target directory.");
					}
					// Directory entries only create folders, and a folder that already exists is
					// accepted.
					if (ze.isDirectory()) {
						// Create directories
						if (!file.exists() && !file.mkdirs()) {
							throw new IOException("Failed to create directory.");
						}
					}
					else {
						// Parent folders are made here because an archive may list a file without
						// an earlier entry for its directory.
						File parent_file = file.getParentFile();
						if (parent_file != null && !parent_file.exists()) {
							if (!parent_file.mkdirs())
								throw new IOException("Failed to create directory.");
						}
						// ZipInputStream reports end of stream at the end of the current entry, so
						// the copy writes just this entry's bytes.
						try (FileOutputStream fos = new FileOutputStream(file)) {
							FileUtils.copy(zis, fos);
						}
					}
				}
				finally {
					// Running closeEntry in finally leaves the stream at an entry boundary even
					// when an entry is rejected; the exception still ends the extraction.
					zis.closeEntry();
				}
			}
		}
	}

	/**
	 * 压缩包解压缩到指定文件夹（文件夹清空）
	 * @param zip_file 压缩包
	 * @param dest 解压缩到的文件夹
	 * @throws IOException 失败原因
	 */
	public static void unzip(@NonNull File zip_file, @NonNull File dest)
			throws IOException {
		try (FileInputStream fis = new FileInputStream(zip_file)) {
			unzip(fis, dest);
		}
	}

	/**
	 * Get InputStream from an entry in Zip
	 * @param zip_is 压缩包流
	 * @param entry_name 压缩包内文件地址
	 * @throws IOException 失败原因
	 */
	public static InputStream unzipEntry(@NonNull InputStream zip_is,
										 @NonNull String entry_name)
			throws IOException {
		// The returned stream reads from zip_is, and closing it closes zip_is.
		return new EntryInputStream(zip_is, entry_name);
	}

	/**
	 * Get InputStream from an entry in Zip
	 * @param zip_file 压缩包
	 * @param entry_name 压缩包内文件地址
	 * @throws IOException 失败原因
	 */
	public static InputStream unzipEntry(@NonNull File zip_file,
										 @NonNull String entry_name)
			throws IOException {
		return new EntryInputStream(zip_file, entry_name);
	}

	// Zip
	/**
	 * Create a writer that appends entries to a ZIP
	 * @param output_stream 流
	 */
	@SuppressWarnings("WeakerAccess")
	public static Up zip(@NonNull OutputStream output_stream) {
		return new Up(output_stream);
	}

	/**
	 * Create a writer that appends entries to a ZIP
	 * @param output_file 输出文件
	 * @throws IOException 失败原因
	 */
	@SuppressWarnings("WeakerAccess")
	public static Up zip(@NonNull File output_file)
			throws IOException {
		// The new FileOutputStream is owned by the returned Up and closed when Up is closed.
		return zip(new FileOutputStream(output_file));
	}

	// Up class
	public static class Up implements Closeable {
		private ZipOutputStream mStream;

		private Up(@NonNull OutputStream output_stream) {
			mStream = new ZipOutputStream(output_stream);
		}

		@Override
		public void close() throws IOException {
			// Swapping the field to null first makes a second close return early instead of
			// closing twice.
			ZipOutputStream stream = mStream;
			mStream = null;

			if (stream == null) return;
			stream.close();
		}

		public OutputStream putNextEntry(@NonNull String entry_name)
				throws IOException {
			// ZipOutputStream.putNextEntry closes any entry still open, so only one entry is being
			// written at a time.
			return new EntryOutputStream(mStream, entry_name);
		}

		public void addString(@NonNull String string, @NonNull String entry_name)
				throws IOException {
			// Resources close innermost first: the writer flushes its encoded characters in the
			// platform default charset, then closes os, which ends the entry but leaves the
			// archive open.
			try (StringReader reader = new StringReader(string)) {
				try (OutputStream os = putNextEntry(entry_name)) {
					try (OutputStreamWriter writer = new OutputStreamWriter(os)) {
						FileUtils.copy(reader, writer);
					}
				}
			}
		}

		public void addStream(@NonNull InputStream input_stream,
							  @NonNull String entry_name)
				throws IOException {
			// input_stream is read to its end but not closed here; the caller keeps ownership.
			try (OutputStream os = putNextEntry(entry_name)) {
				FileUtils.copy(input_stream, os);
			}
		}

		public void addFile(@NonNull File file, @NonNull String entry_name)
				throws IOException {
			try (FileInputStream fis = new FileInputStream(file)) {
				addStream(fis, entry_name);
			}
		}
	}
	// EntryOutputStream class
	public static class EntryOutputStream extends OutputStream {
		/**
		 * Closing this stream ends only its entry, so the shared ZipOutputStream stays open for
		 * the next entry.
		 */
		private ZipOutputStream mStream;

		public EntryOutputStream(@NonNull ZipOutputStream zos,
								 @NonNull String entry_name) throws IOException {
			zos.putNextEntry(new ZipEntry(entry_name));
			mStream = zos;
		}
		@Override
		public void close() throws IOException {
			ZipOutputStream stream = mStream;
			mStream = null;

			if (stream == null) return;
			stream.closeEntry();
		}
		@Override
		public void flush() throws IOException {
			mStream.flush();
		}
		@Override
		public void write(@NonNull byte[] buffer) throws IOException {
			mStream.write(buffer);
		}
		@Override
		public void write(@NonNull byte[] buffer, int offset, int count)
				throws IOException {
			mStream.write(buffer, offset, count);
		}
		@Override
		public void write(int oneByte) throws IOException {
			mStream.write(oneByte);
		}
	}
	// EntryInputStream class
	public static class EntryInputStream extends InputStream {
		private ZipInputStream mStream;

		public EntryInputStream(@NonNull InputStream inputStream,
								@NonNull String entry_name)
				throws IOException {
			attachEntry(inputStream, entry_name);
		}

		public EntryInputStream(@NonNull File input_file,
								@NonNull String entry_name)
				throws IOException {
			// If attachEntry throws, the file stream is still held and is closed on leaving the
			// block; on success it stays open under the ZipInputStream kept in mStream.
			try (Detachable<FileInputStream> fis = new Detachable<>(new FileInputStream(input_file))) {
				attachEntry(fis.ref(), entry_name);
				// Detach the stream to prevent it from being closed when leaving the block
				fis.detach();
			}
		}

		private void attachEntry(@NonNull InputStream input_stream,
								 @NonNull String entry_name)
				throws IOException {
			// The ZipInputStream is detached only on a match; otherwise leaving the block closes
			// it and, with it, input_stream.
			try (Detachable<ZipInputStream> zis = new Detachable<>(new ZipInputStream(input_stream))) {
				// Find entry
				ZipEntry ze;
				while ((ze = zis.ref().getNextEntry()) != null) {
					boolean found;
					try {
						// The match ignores case, so a request for "assets/a.txt" opens
						// "Assets/A.txt"; the first match in archive order wins.
						found = entry_name.equalsIgnoreCase(ze.getName());
						if (found) {
							if (ze.isDirectory()) {
								throw new IOException("Can not open directory as stream.");
							}
							// The stream stays at the found entry's data, so reads return only
							// that entry's bytes until the entry ends.
							mStream = zis.detach();
							break;
						}
					}
					catch (Exception e) {
						zis.ref().closeEntry();
						throw e;
					}
					zis.ref().closeEntry();
				}
				// Reached with mStream still null when the entries run out without a match.
				if (mStream == null)
					throw new FileNotFoundException("Zip entry not found." + "("
							+ entry_name + ")");
			}
		}
		@Override
		public void close() throws IOException {
			ZipInputStream stream = mStream;
			mStream = null;

			if (stream == null) return;
			try {
				// The entry is closed before the stream; if closeEntry fails, the underlying
				// stream is still closed before the error is rethrown.
				stream.closeEntry();
			}
			catch (Exception e) {
				stream.close();
				throw e;
			}
			stream.close();
		}
		@Override
		public int available() throws IOException {
			return mStream.available();
		}
		@Override
		public void mark(int limit) {
			mStream.mark(limit);
		}
		@Override
		public boolean markSupported() {
			return mStream.markSupported();
		}
		@Override
		public int read() throws IOException {
			return mStream.read();
		}
		@Override
		public int read(@NonNull byte[] buffer) throws IOException {
			return mStream.read(buffer);
		}
		@Override
		public int read(@NonNull byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			return mStream.read(buffer, byteOffset, byteCount);
		}
		@Override
		public synchronized void reset() throws IOException {
			mStream.reset();
		}
		@Override
		public long skip(long byteCount) throws IOException {
			return mStream.skip(byteCount);
		}
	}
}
