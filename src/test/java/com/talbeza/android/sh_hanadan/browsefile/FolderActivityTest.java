/*
 * Drives FolderActivity against a shared stub store server and the test's external storage. setUp
 * mounts storage and stores the storage root as the folder to resume in, then starts the screen
 * there. download works the screen's URL dialog until it closes. position and lists search the
 * list adapter's items by name, with folders listed with a trailing slash. The tests cover a saved
 * download, a missing URL, opening an EPUB through the font prompt to the reader's intent, and the
 * folder being restored after the screen stops.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import stubserver.StoreServer;

/** The folder screen: it lists its folder, and its download button fetches a URL into it and opens the file. */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    ActivityController<FolderActivity> controller;
    FolderActivity activity;

    /**
     * One stub server is started for the whole class and serves the asset URLs the tests download.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void setUp() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        // Storage must be mounted before the screen starts, since it opens on a folder inside it.
        ScreenWait.mountStorage();
        // the screen was last left in the storage root (the config file outlives the test's storage)
        Config.getInstance().putIfChanged("resume_folder", Environment.getExternalStorageDirectory().getPath());
        // The controller is kept so a test can pause and stop this same activity.
        controller = Robolectric.buildActivity(FolderActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the download dialog of the folder shown, on url, until the dialog has closed. */
    void download(String url) throws InterruptedException {
        activity.downloadButton.performClick();
        // The button's dialog is the latest one shown; the cast fails if another dialog came up.
        UrlDownloaderDlg dlg = (UrlDownloaderDlg) ShadowDialog.getLatestDialog();
        dlg.urlField.setText(url);
        dlg.downloadButton.performClick();
        // The dialog closes when the download has finished, whether it succeeded or failed, for up
        // to 20 seconds.
        assertTrue(ScreenWait.until(() -> !dlg.isShowing(), 20000));
    }

    /**
     * Returns the index of the first item equal to name, or -1 if none is. Calling equals on name
     * means null items do not throw.
     */
    static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static boolean lists(ListAdapter adapter, String name) {
        return position(adapter, name) >= 0;
    }

    @Test
    public void downloadSavesTheUrlIntoTheFolderListsItAndShowsTheImage() throws Exception {
        File folder = activity.currentDirectory;
        download("https://assets.example/top/banner1.jpg");
        File saved = new File(folder, "banner1.jpg");
        // A missing file has length 0, so this also proves the file exists.
        assertTrue(saved.length() > 0);
        assertTrue(lists(activity.getListAdapter(), "banner1.jpg"));
        // the saved file is opened: an image in the image dialog
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof ImageDisplayDlg);
        assertEquals(saved.getPath(), ((ImageDisplayDlg) shown).imagePath);
        assertNotNull(((ImageDisplayDlg) shown).bitmap);
    }

    @Test
    public void aUrlTheServerDoesNotHaveShowsItsErrorAndSavesNothing() throws Exception {
        download("https://assets.example/top/none.jpg");
        // A 404 from the stub server must leave no partial file behind.
        assertFalse(new File(activity.currentDirectory, "none.jpg").exists());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message carries the HTTP status code of the failed request.
        assertEquals("Error Code: 404", shadowOf(error).getMessage().toString());
    }

    @Test
    public void choosingAnEpubGetsTheReadersFontThenOpensTheBookInTheReader() throws Exception {
        File folder = activity.currentDirectory;
        File book = new File(folder, "book.epub");
        // Only four bytes are written; the test checks the intent that opens the book, not the
        // book's content.
        Files.write(book.toPath(), new byte[]{'P', 'K', 3, 4});
        // The list is not refreshed on its own after a file is written outside the screen.
        activity.refreshList();
        int row = position(activity.getListAdapter(), "book.epub");
        activity.getListView().performItemClick(null, row, row);

        // the reader's font is not there yet: the font dialog offers it, and its install button fetches it (the
        // device's data partition has room for it)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        AlertDialog font = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this prompt the negative button is the install one.
        font.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        // Waits up to 30 seconds, long enough for the font fetch to finish before the reader is
        // started.
        assertTrue(ScreenWait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000));
        assertEquals(ReaderActivity.class.getName(), started[0].getComponent().getClassName());
        // The content id is the file name without its extension.
        assertEquals("book", started[0].getStringExtra("CONTENT_ID"));
        assertEquals(book.getPath(), started[0].getStringExtra("RAW_FILE_FULLPATH"));
        assertEquals(folder.getAbsolutePath(), started[0].getStringExtra("RAW_FOLDER_PATH"));
        // The default of true means the assertion fails if the extra is missing.
        assertFalse(started[0].getBooleanExtra("IsStreaming", true));
    }

    @Test
    public void theScreenReopensOnTheFolderItWasLeftIn() {
        File aozora = new File(activity.currentDirectory, "aozora");
        // Folders are listed with a trailing slash; the id argument is not used for the lookup.
        activity.getListView().performItemClick(null, position(activity.getListAdapter(), "aozora/"), 0);
        assertEquals(aozora, activity.currentDirectory);
        // Stopping the screen is what records the folder it was left in.
        controller.pause().stop();

        // A new activity, with no state carried over, must open on the folder saved at stop.
        assertEquals(aozora, Robolectric.buildActivity(FolderActivity.class).setup().get().currentDirectory);
    }
}
