/*
 * Reads reflowable EPUB content from a zip archive that is opened once in the constructor. Content
 * names are looked up directly as entry names, and close releases the archive.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ReflowableEpubZipContainer extends AbstractReflowableEpubContainer {
	private final @NonNull String mPath;
	private final ZipFile mZipFile;

	public ReflowableEpubZipContainer(@NonNull String path) throws IOException {
		Objects.requireNonNull(path);
		mPath = path;
		mZipFile = new ZipFile(new File(path));
	}

	@Override
	public void close() throws IOException {
		// Closing the ZipFile also closes any streams that openContent returned earlier.
		mZipFile.close();
	}

	@Override
	public long getContentSize(@NonNull String url) {
		ZipEntry entry = mZipFile.getEntry(url);
		// Returns -1 both when no entry has that name and when the archive does not record the
		// entry's size.
		return (entry == null) ? -1 : entry.getSize();
	}

	public @NonNull String getPath() {
		return mPath;
	}

	@Override
	public @NonNull InputStream openContent(@NonNull String url) throws IOException {
		ZipEntry entry = mZipFile.getEntry(url);
		if (entry != null) {
			return mZipFile.getInputStream(entry);
		} else {
			// Unlike getContentSize, which returns -1, a missing entry here is an error.
			throw new IOException(url + " is not found.");
		}
	}
}
