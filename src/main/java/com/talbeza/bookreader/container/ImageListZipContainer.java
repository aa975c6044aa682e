package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An image-only Container implementation for a zip file.
 */
public class ImageListZipContainer extends AbstractImageListContainer {
    /**
     * Suffixes are matched case-insensitively, so "a/B.JPG" counts as an image.
     */
    private static final String[] SUPPORTED_IMAGE_TYPE =
            new String[]{
                    ".jpg",
                    ".jpeg",
                    ".png",
            };

    private final ZipFile mZipFile;

    /**
     * Creates the instance, and opens the backing file on the disk using a ZipFile class.
     *
     * @param backingFile The file to open.
     * @throws IOException if failed to open the backing file, or the internal zip is broken.
     */
    public ImageListZipContainer(@NonNull final File backingFile) throws IOException {
        // super(...) must come first, so the path list opens its own ZipFile. The backing file is
        // therefore opened twice.
        super(createPathList(backingFile));
        mZipFile = new ZipFile(backingFile);
    }

    /**
     * Utility function to create the path list.
     *
     * @param backingFile The zip file to open.
     * @return The list of paths, sorted by their filenames (not by the whole paths).
     * @throws IOException if the zip file is broken.
     */
    @NonNull
    private static String[] createPathList(@NonNull final File backingFile) throws IOException {
        final ZipFile zipFile = new ZipFile(backingFile);
        final Enumeration<? extends ZipEntry> entryEnumeration = zipFile.entries();
        final List<String> entries = new ArrayList<>(zipFile.size());
        try {
            while (entryEnumeration.hasMoreElements()) {
                final ZipEntry entry = entryEnumeration.nextElement();
                if (!entry.isDirectory() && isSupportedImageType(entry.getName())) {
                    entries.add(entry.getName());
                }
            }
        } catch (IllegalArgumentException e) {
            // Wrapped so constructor callers only have to handle IOException.
            throw new IOException(e);
        } finally {
            // Closed on both the success and failure paths. Only mZipFile stays open afterwards.
            zipFile.close();
        }

        // Sort the list only by the filename part (so the dirname part is ignored here).
        Collections.sort(entries, new Comparator<String>() {
            @Override
            public int compare(final String s1, final String s2) {
                final int start1 = s1.lastIndexOf('/') + 1;
                final int start2 = s2.lastIndexOf('/') + 1;
                // Example: "z/01.jpg" sorts before "a/02.jpg". Equal filenames in different
                // directories compare as 0, and Collections.sort is stable, so those keep their
                // zip order.
                return s1.substring(start1).compareTo(s2.substring(start2));
            }
        });

        // Convert the list into an array.
        return entries.toArray(new String[0]);
    }

    private static boolean isSupportedImageType(@NonNull final String name) {
        for (final String extension : SUPPORTED_IMAGE_TYPE) {
            // No extension is null, so a null name never matches and the method returns false.
            if (name == null && extension == null ||
                    name != null && extension != null &&
                        name.length() >= extension.length() &&
                        name.substring(name.length() - extension.length()).equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        mZipFile.close();
    }

    @Override
    @NonNull
    public InputStream openContent(@NonNull final String contentPath) throws IOException {
        final ZipEntry entry = mZipFile.getEntry(contentPath);
        if (entry == null) {
            throw new IOException(contentPath + " is not found.");
        }
        return mZipFile.getInputStream(entry);
    }

    @Override
    @Nullable
    public Publication getPublication() {
        // Always null for this container.
        return null;
    }
}
