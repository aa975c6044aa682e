package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * MGFileManager places a content's files under "<content id>/" below the download target that StorageManager
 * publishes, reads them back from any read root, unpacks a content jar there and deletes the content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MGFileManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void placesReadsUnpacksAndDeletesContentFiles() throws Exception {
        File target = tmp.newFolder("target");
        File oldRoot = tmp.newFolder("old");
        MGFileManager.pathLock.lock();
        try {
            MGFileManager.readPaths = new String[]{target.getPath(), oldRoot.getPath()};
            MGFileManager.writePaths = new String[]{target.getPath()};
        } finally {
            MGFileManager.pathLock.unlock();
        }
        MGFileManager fm = new MGFileManager(RuntimeEnvironment.getApplication(), "did", "device");

        byte[] json = "{\"version\":\"1.0\"}".getBytes(StandardCharsets.UTF_8);
        assertTrue(MGFileManager.writeFile("C001/info_1_0_0.json", json));
        assertEquals(new File(target, "C001/info_1_0_0.json").getPath(), MGFileManager.toFullPath("C001/info_1_0_0.json", false));
        assertArrayEquals(json, MGFileManager.readFile("C001/info_1_0_0.json"));

        // a file on an older root is found for reading, while writes always go to the target
        new File(oldRoot, "C002").mkdirs();
        new File(oldRoot, "C002/license").createNewFile();
        assertTrue(MGFileManager.exists("C002/license"));
        assertEquals(new File(target, "C002/license").getPath(), MGFileManager.toFullPath("C002/license", true));

        File jar = new File(target, "C001/pages.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("page_001.jpg"));
        zip.write(new byte[]{1, 2, 3});
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("../escape.jpg"));
        zip.closeEntry();
        zip.close();
        // an entry leading out of the content directory stops the unpacking
        assertEquals(-1001, fm.copyJarContents("C001/pages.jar", "C001/", true, false, true, null, null));
        assertTrue(MGFileManager.isDownloaded("C001/page_001.jpg", 3));
        assertFalse(new File(target, "escape.jpg").exists());

        assertTrue(MGFileManager.delete("C001"));
        assertFalse(new File(target, "C001").exists());
    }
}
