package com.talbeza.android.sh_hanadan.viewer.magazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivityTest;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Comics downloaded from the server open in MGViewerActivity: a bought volume from the bookshelf (which keeps it once
 * the viewer closes), an episode as the episode screen opens it. The arrow keys and the page switcher move them through the native viewer (its stand-in in
 * stubs/native), and at an episode's last page the viewer offers the next episode from that page's layer. The comics
 * are bound on the right: reading goes to lower page indexes, and page 0 is the last. Robolectric runs no GL thread:
 * the test calls the renderer as that thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class MGViewerActivityTest {

    public static void drawFrames(MgvGLSurfaceView gl) {
        for (int i = 0; i < 3; i++) {
            gl.renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void press(MGViewerActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        drawFrames(activity.glView);
    }

    /** Opens the comic and runs the renderer until its content is loaded. */
    public static ActivityController<MGViewerActivity> open(Intent intent) {
        ActivityController<MGViewerActivity> controller = Robolectric.buildActivity(MGViewerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MgvGLSurfaceView gl = controller.get().glView;
        gl.renderer.onSurfaceCreated(null, null);
        gl.renderer.onSurfaceChanged(null, 480, 800);
        drawFrames(gl);
        return controller;
    }

    /** The free three-page episode C0001, downloaded from the server and opened. */
    public static ActivityController<MGViewerActivity> openDownloadedEpisode() throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(false, "C0001");
        return open(new Intent(app, MGViewerActivity.class).putExtra("CONTENT_ID", "C0001"));
    }

    @Test
    public void boughtComicOpensFromTheBookshelfAndTurnsPages() throws Exception {
        DownloadToBookshelfTest.downloadFromServer(true, "V0001");
        Intent intent = ShelfActivityTest.tapOnShelf("V0001");
        assertEquals(MGViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MGViewerActivity> controller = open(intent);
        MGViewerActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.glView.contentLoaded.get());
        int first = MGNativeManager.getCurrentPage();

        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(first - 1, MGNativeManager.getCurrentPage());
        // the page switcher's jump
        activity.glView.glHandler.requestPageTransition(2, true);
        drawFrames(activity.glView);
        assertEquals(2, MGNativeManager.getCurrentPage());

        // closed, the bought volume stays on the device and on the shelf
        activity.finish();
        controller.pause().stop().destroy();
        assertTrue(new File(MGFileManager.getWriteRoot(), "V0001").isDirectory());
        assertEquals(MGViewerActivity.class.getName(), ShelfActivityTest.tapOnShelf("V0001").getComponent().getClassName());
    }

    @Test
    public void episodeOffersTheNextEpisodeAtItsLastPage() throws Exception {
        MGViewerActivity activity = openDownloadedEpisode().get();
        MgvGLSurfaceView gl = activity.glView;
        // the next episode is looked up once the content is set
        assertTrue(ScreenWait.until(() -> activity.viewManager.getLayerView().nextContentReady, 10000));
        while (MGNativeManager.getCurrentPage() > 0) {
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertTrue(gl.endFunction != null && gl.endFunction.isAnyDialogShowing());
        assertEquals("C0002", gl.endFunction.dlgInfo.target);
        assertArrayEquals(new CharSequence[] {activity.getString(R.string.end_function_read_next_volume),
                activity.getString(R.string.end_function_close)}, shadowOf((AlertDialog) gl.endFunction.endDialog).getItems());
    }

    /**
     * The page is kept when the view mode goes back to pages (the slide view's close button), and the next open
     * resumes there.
     */
    @Test
    public void keptPageIsWhereTheComicOpensNextTime() throws Exception {
        ActivityController<MGViewerActivity> controller = openDownloadedEpisode();
        PBApplication application = (PBApplication) controller.get().getApplication();
        MgvGLSurfaceView gl = controller.get().glView;
        gl.glHandler.requestPageTransition(2, true);
        drawFrames(gl);
        gl.glHandler.requestApplyMode(6);
        drawFrames(gl);
        // stored as the page's file index (third page: 1)
        assertEquals(1, ViewerUtil.getResumePageData(application.getMGDatabaseManager(), false, "C0001").extra1);
        Intent intent = controller.getIntent();
        controller.pause().stop().destroy();

        MGViewerActivity next = open(intent).get();
        assertTrue(next.glView.contentLoaded.get());
        assertEquals(2, MGNativeManager.getCurrentPage());
    }

    /** In the slide view (mode 7, as the engine sets it for a slide show) a tap shows the slide control with its close button. */
    @Test
    public void tapInTheSlideViewShowsTheCloseButton() throws Exception {
        ActivityController<MGViewerActivity> controller = openDownloadedEpisode();
        MGViewerActivity viewer = controller.get();
        viewer.glView.glHandler.requestApplyMode(7);
        drawFrames(viewer.glView);
        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
        MGSlideControlView control = viewer.viewManager.getSlideControlView();
        assertTrue(control.controlView.isShown());
        assertTrue(control.closeButton.isShown());
        // back to the page view: the stand-in keeps its view mode for the next test
        viewer.glView.glHandler.requestApplyMode(0);
        drawFrames(viewer.glView);
        controller.pause().stop().destroy();
    }

    /**
     * Downloads C0001, gives the page it opens at (index 1, file _002) this layer and a clip.mp4, and opens the
     * viewer once the layer is loaded.
     */
    static ActivityController<MGViewerActivity> openWithLayer(String layerJson) throws Exception {
        PBApplication app = DownloadToBookshelfTest.downloadFromServer(false, "C0001");
        File dir = new File(MGFileManager.getWriteRoot(), "C0001");
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[16]);
        Files.write(new File(dir, "C0001_002_layer.json").toPath(), layerJson.getBytes(StandardCharsets.UTF_8));
        // as the episode screen opens it (ViewerStarter.createIntent), with its title
        ActivityController<MGViewerActivity> controller = open(new Intent(app, MGViewerActivity.class)
                .putExtra("CONTENT_ID", "C0001").putExtra("CONTENT_TITLE", "[Episode 1] The Tree"));
        MGViewerActivity viewer = controller.get();
        // the layer is read on a thread of its own; the renderer then runs its onload pass
        assertTrue(ScreenWait.until(() -> {
            drawFrames(viewer.glView);
            return viewer.viewManager.getLayerView().firstLoadDone;
        }, 10000));
        return controller;
    }

    /**
     * A reader's own layer on the page the episode opens at (index 1, file _002): a tap on an inline video link
     * (x/y/w/h, not controllable) plays it in its frame with no controller, and a tap on it ends it; a tap on a
     * full-screen video link that carries a position plays it once, closing at its end.
     */
    @Test
    public void layerVideoLinksPlayAsTheirLayerSays() throws Exception {
        MGViewerActivity viewer = openWithLayer("""
                [{"event_type": "click", "action": "inline_video", "area_x": 0, "area_y": 0, "area_w": 100, "area_h": 100,
                  "action_params": {"file": "clip.mp4", "x_pos": 10, "y_pos": 20, "width": 80, "height": 60, "controllable": false}},
                 {"event_type": "click", "action": "video", "area_x": 200, "area_y": 0, "area_w": 100, "area_h": 100,
                  "action_params": {"file": "clip.mp4", "x_pos": 40, "y_pos": 0, "width": 100, "height": 100}}]
                """).get();

        // the viewer opens with its menu shown: the first tap closes it
        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(viewer.viewManager.getViewMenu().isMainMenuVisible());
        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent inline = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MGInlineVideoActivity.class.getName(), inline.getComponent().getClassName());
        MGInlineVideoActivity inlineVideo = Robolectric.buildActivity(MGInlineVideoActivity.class, inline).setup().get();
        assertEquals(null, inlineVideo.mediaController);
        inlineVideo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(inlineVideo.isFinishing());

        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent full = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MGVideoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("playmode", -1));
        MGVideoActivity video = Robolectric.buildActivity(MGVideoActivity.class, full).setup().get();
        shadowOf(video.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(video.isFinishing());
    }

    /** An inline video link without the optional position keys plays in its tap area, controllable as it says. */
    @Test
    public void inlineVideoLinkWithoutPositionPlaysInItsArea() throws Exception {
        ActivityController<MGViewerActivity> controller = openWithLayer("""
                [{"event_type": "click", "action": "inline_video", "area_x": 0, "area_y": 0, "area_w": 100, "area_h": 100,
                  "action_params": {"file": "clip.mp4", "controllable": true}}]
                """);
        MGViewerActivity viewer = controller.get();

        // the first tap closes the menu, the second plays the video
        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent inline = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MGInlineVideoActivity.class.getName(), inline.getComponent().getClassName());
        assertTrue(inline.getBooleanExtra("controllable", false));
        viewer.finish();
        controller.pause().stop().destroy();
    }
}
