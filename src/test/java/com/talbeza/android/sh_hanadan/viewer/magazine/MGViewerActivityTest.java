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
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** A downloaded four-page jpg comic (its info, licence and page images). */
    static PBApplication setUpDownloadedComic() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // the storage root mounted as a device has it, and the managers the main screen starts
        ScreenWait.startSession();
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
        return application;
    }

    /** Opens the comic and runs the renderer until its content is loaded. */
    static ActivityController<MGViewerActivity> open(PBApplication application) {
        Intent intent = new Intent(application, MGViewerActivity.class)
                .putExtra("CONTENT_ID", "C001").putExtra("CONTENT_TITLE", "Comic");
        ActivityController<MGViewerActivity> controller = Robolectric.buildActivity(MGViewerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MgvGLSurfaceView gl = controller.get().glView;
        gl.renderer.onSurfaceCreated(null, null);
        gl.renderer.onSurfaceChanged(null, 480, 800);
        drawFrames(gl);
        return controller;
    }

    @Test
    public void comicOpensAndTurnsPages() throws Exception {
        MGViewerActivity activity = open(setUpDownloadedComic()).get();
        MgvGLSurfaceView gl = activity.glView;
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

    /**
     * The page is kept when the view mode goes back to pages (the slide view's close button), and the next open
     * resumes there.
     */
    @Test
    public void keptPageIsWhereTheComicOpensNextTime() throws Exception {
        PBApplication application = setUpDownloadedComic();
        ActivityController<MGViewerActivity> controller = open(application);
        MgvGLSurfaceView gl = controller.get().glView;
        gl.glHandler.requestPageTransition(2, true);
        drawFrames(gl);
        gl.glHandler.requestApplyMode(6);
        drawFrames(gl);
        // stored as the page's file index (third page: 1)
        assertEquals(1, ViewerUtil.getResumePageData(application.getMGDatabaseManager(), false, "C001").extra1);
        controller.pause().stop().destroy();

        MGViewerActivity next = open(application).get();
        assertTrue(next.glView.contentLoaded.get());
        assertEquals(2, MGNativeManager.getCurrentPage());
    }
}
