package com.talbeza.android.sh_hanadan.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/**
 * A downloaded comic opens in MGViewerActivity on its first page, and the arrow key and the page switcher move
 * it through the native viewer (its stand-in in stubs/native). Robolectric runs no GL thread: the test calls the
 * renderer as that thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {

    static void drawFrames(MgvGLSurfaceView gl) {
        for (int i = 0; i < 3; i++) {
            gl.renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void press(MGViewerActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void comicOpensAndTurnsPages() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // the session the start screen opens
        application.getApplicationImpl().startSession();
        // Robolectric's app directory ("<tmp>/external-files") is not below its external storage root as on a
        // device; the storage root is mounted as a device has it
        synchronized (StorageManager.mountedPaths) {
            StorageManager.externalFilesPaths.clear();
            StorageManager.externalFilesPaths.add(Environment.getExternalStorageDirectory().getPath());
            StorageManager.mountListStale = true;
        }
        assertEquals(MGFileManager.StorageUpdateResult.OK, application.getMGFileManager().updateStorage(false));
        // a downloaded four-page jpg comic: its info, licence and page images
        application.getMGDatabaseManager().saveContentsInfo(new ContentsInfo(null, "C001", "Comic", "1.0", 1,
                false, new ArrayList<String>(), false, new ArrayList<Integer>(), false, new ArrayList<Integer>(),
                new ArrayList<Integer>(), 0, 4, 0, "page", ".jpg", ".txt", ".json", 0, 320, 480, 640, 960, new Date()));
        assertTrue(MGFileManager.writeFile("C001/license", ("[{\"version\":\"1\",\"agreement\":{\"content_id\":\"C001\","
                + "\"key\":\"\",\"content_type\":\"comic\",\"url_prefix\":\"\",\"content_version\":100,"
                + "\"content_format\":\"jpg\",\"jar_file_name\":\"\",\"jar_file_size\":0},\"contents\":[]}]").getBytes("UTF-8")));
        for (int i = 1; i <= 4; i++) {
            assertTrue(MGFileManager.writeFile(String.format("C001/page_%03d_large.jpg", i), new byte[]{(byte) i}));
        }

        Intent intent = new Intent(application, MGViewerActivity.class)
                .putExtra("CONTENT_ID", "C001").putExtra("CONTENT_TITLE", "Comic");
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MgvGLSurfaceView gl = activity.glView;
        gl.renderer.onSurfaceCreated(null, null);
        gl.renderer.onSurfaceChanged(null, 480, 800);
        drawFrames(gl);
        assertFalse(activity.isFinishing());
        assertTrue(gl.contentLoaded.get());
        assertEquals(0, MGNativeManager.getCurrentPage());

        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        drawFrames(gl);
        assertEquals(1, MGNativeManager.getCurrentPage());

        // the page switcher's jump
        gl.glHandler.requestPageTransition(3, true);
        drawFrames(gl);
        assertEquals(3, MGNativeManager.getCurrentPage());
        assertEquals(3, gl.nativePage);
    }
}
