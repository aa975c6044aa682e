/*
 * Fixed-layout container backed by a zip file that stays open for the object's lifetime.
 * openContent looks up an entry by its exact path and throws IOException when it is absent, and
 * close releases the superclass's resources before closing the zip.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FixedLayoutEpubZipContainer extends AbstractFixedLayoutEpubContainer {
    private final ZipFile mZipFile;

    public FixedLayoutEpubZipContainer(@NonNull File file) throws IOException {
        mZipFile = new ZipFile(file);
    }

    @Override
    public void close() throws IOException {
        super.close();
        mZipFile.close();
    }

    @Override
    @NonNull
    public InputStream openContent(@NonNull String contentPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(contentPath);
        if (entry == null) {
            throw new IOException(contentPath + " is not found.");
        }
        return mZipFile.getInputStream(entry);
    }
}
