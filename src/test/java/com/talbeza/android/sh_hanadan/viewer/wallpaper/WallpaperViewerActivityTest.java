package com.talbeza.android.sh_hanadan.viewer.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

/** A downloaded wallpaper content opens in WallpaperViewerActivity with one entry per page file. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperViewerActivityTest {

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void downloadedWallpaperOpens() throws Exception {
        // the managers are made first: their start reads the storage roots that the test mounts next
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // Robolectric's app directory ("<tmp>/external-files") is not below its external storage root as on a
        // device; the storage root is mounted as a device has it
        ScreenWait.mountStorage();
        assertEquals(MGFileManager.StorageUpdateResult.OK, application.getMGFileManager().updateStorage(false));
        application.getMGDatabaseManager().saveContentsInfo(new ContentsInfo(null, "W001", "Wallpapers", "1.0", 0,
                false, new ArrayList<String>(), false, new ArrayList<Integer>(), false, new ArrayList<Integer>(),
                new ArrayList<Integer>(), 0, 2, 0, "wp", ".jpg", ".txt", ".json", 0, 320, 480, 640, 960, new Date()));
        // The license and the page files, as a download leaves them (the stand-in's content passes through
        // unencrypted).
        assertTrue(MGFileManager.writeFile("W001/license", "{\"license\":{}}".getBytes("UTF-8")));
        assertTrue(MGFileManager.writeFile("W001/wp_001_large.enc", png(0xffff0000)));
        assertTrue(MGFileManager.writeFile("W001/wp_002_large.enc", png(0xff0000ff)));

        Intent intent = new Intent(application, WallpaperViewerActivity.class).putExtra("CONTENT_ID", "W001");
        WallpaperViewerActivity activity = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals(2, activity.wallpaperView.adapter.count);
        Bitmap first = BitmapFactory.decodeStream(activity.viewInterface.openFullStream(0));
        assertNotNull(first);
        assertEquals(0xffff0000, first.getPixel(0, 0));
    }

    /** Content that is not on the device closes the viewer at once. */
    @Test
    public void missingContentCloses() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, WallpaperViewerActivity.class).putExtra("CONTENT_ID", "W404");
        WallpaperViewerActivity activity = Robolectric.buildActivity(WallpaperViewerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
