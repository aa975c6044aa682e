/*
 * Serves the content of a pre-rendered book from a directory by resolving each relative path
 * against a fixed root and opening it as a file stream.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

/**
 * PreRenderedBook using a folder in the file system.
 */
public class PreRenderedFileSystemContainer extends AbstractPreRenderedContainer {
	private final @NonNull File mRootDirectory;

	public PreRenderedFileSystemContainer(@NonNull File root) {
		Objects.requireNonNull(root);
		mRootDirectory = root;
	}

	public @NonNull File getRootDirectory() {
		return mRootDirectory;
	}

	@Override
	public @NonNull InputStream openContent(@NonNull String relativePath)
			throws FileNotFoundException {
		// relativePath is relative to mRootDirectory.
		File file = new File(mRootDirectory, relativePath);
		// Throws FileNotFoundException when the file is missing or cannot be opened; the caller
		// owns the returned stream and must close it.
		return new FileInputStream(file);
	}
}
