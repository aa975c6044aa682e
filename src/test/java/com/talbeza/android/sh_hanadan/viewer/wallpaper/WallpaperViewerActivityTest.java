/*
 * Checks that WallpaperViewerActivity, opened with a CONTENT_ID extra, shows content the app has
 * downloaded and closes when the content is absent. The first test downloads WP001 through
 * DownloadToBookshelfTest and runs the full activity setup. The second skips the download and runs
 * only onCreate.
 */
package com.talbeza.android.sh_hanadan.viewer.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A wallpaper downloaded from the server opens in WallpaperViewerActivity with one entry per image file, and shows it. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperViewerActivityTest {

    @Test
    public void downloadedWallpaperShowsItsImage() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(false, "WP001");

        Intent intent = new Intent(application, WallpaperViewerActivity.class).putExtra("CONTENT_ID", "WP001");
        // setup() drives the activity through create, start and resume, so the wallpaper view and
        // its adapter are built before the checks below.
        WallpaperViewerActivity activity = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        // One entry here means the downloaded wallpaper holds exactly one image file.
        assertEquals(1, activity.wallpaperView.adapter.count);
        // the stand-in's 240 x 400 image, through the app's (pass-through) decryption
        Bitmap image = BitmapFactory.decodeStream(activity.viewInterface.openFullStream(0));
        // BitmapFactory returns null for bytes it cannot decode, so this checks the opened stream
        // is a readable image.
        assertNotNull(image);
        assertEquals(240, image.getWidth());
        assertEquals(400, image.getHeight());
    }

    /** Content that is not on the device closes the viewer at once. */
    @Test
    public void missingContentCloses() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, WallpaperViewerActivity.class).putExtra("CONTENT_ID", "W404");
        // Only create() runs. isFinishing() is already true after it, so finish() must be called
        // during onCreate for an unknown content ID.
        WallpaperViewerActivity activity = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
