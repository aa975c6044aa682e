/*
 * Checks that the delete-all screen's service removes a content folder under the download target,
 * leaves its tmp folder in place, and that the screen then finishes. The test prepares a session,
 * storage and files, then starts the screen. It finds the delete service's intent among the
 * started services and runs that service's handling directly on the test thread.
 */
package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.util.ContentsFileDeleteAllIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Deleting all contents: the screen's service removes every content folder of the download target, then the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class ContentsFileDeleteAllActivityTest {

    @Test
    public void deletesEveryContentFolderAndCloses() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        app.getMGFileManager().updateStorage(true);
        // The content folder C0001 holds one image file; the file's creation is asserted so that a
        // failed setup shows here and not as a passing deletion check later.
        File content = new File(StorageManager.getDownloadTargetPath(), "C0001");
        content.mkdirs();
        assertTrue(new File(content, "C0001_001.jpg").createNewFile());
        File tmp = new File(StorageManager.getDownloadTargetPath(), "tmp");
        tmp.mkdirs();

        ContentsFileDeleteAllActivity activity = Robolectric.buildActivity(ContentsFileDeleteAllActivity.class).setup().get();
        // (the app's start also asks for its download service)
        Intent started;
        // Started services are taken in start order, and each one that does not name the delete
        // service is dropped, because the application's own start has queued others before it.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!ContentsFileDeleteAllIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Calling onHandleIntent directly runs the deletion synchronously, so the file checks
        // below see its finished result.
        Robolectric.buildService(ContentsFileDeleteAllIntentService.class, started).create().get().onHandleIntent(started);

        assertFalse(content.exists());
        // The tmp folder sits beside the content folder under the same target yet must survive, so
        // deletion covers content folders and not everything in the target.
        assertTrue(tmp.isDirectory());
        // Finishing can follow the deletion through posted work, so it is polled for up to 3000 ms
        // instead of read once.
        assertTrue(ScreenWait.until(activity::isFinishing, 3000));
    }
}
