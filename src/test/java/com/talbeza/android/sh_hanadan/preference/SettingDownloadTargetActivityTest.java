/*
 * Checks that the download target screen lists the device's storage and a memory card, and that
 * choosing the card makes it the download target. The test registers a card directory directly in
 * StorageManager's static lists and refreshes storage. It opens the screen as the settings row
 * does, checks the two rows, and clicks the card row. It then reads the new target from
 * StorageManager, from shared preferences and from MGFileManager's write paths.
 */
package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.StorageConfig;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.common.StorageType;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The download target screen lists the mounted storages, and the one chosen is kept as the download target. */
@RunWith(RobolectricTestRunner.class)
public class SettingDownloadTargetActivityTest {

    @Test
    public void chosenStorageIsKeptAsTheDownloadTarget() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        // a memory card mounted beside the device's storage, with the app's directory on it as the app lists it
        String card = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1").getPath();
        String cardTarget = card + StorageConfig.dataDirPath;
        new File(cardTarget).mkdirs();
        // The card is registered as external storage, and the mount list is marked stale while
        // holding the mountedPaths lock, so the storage update below lists the card again.
        StorageManager.pathListByType.put(StorageType.EXTERNAL, cardTarget);
        synchronized (StorageManager.mountedPaths) {
            StorageManager.externalFilesPaths.add(card);
            StorageManager.mountListStale = true;
        }
        app.getMGFileManager().updateStorage(true);
        // The target is read before the choice, so it is still the device's path, which the screen
        // must show as its first row.
        String devicePath = StorageManager.getDownloadTargetPath();

        // started as the settings screen's row starts it
        Intent intent = new Intent(app, SettingDownloadTargetActivity.class).putExtra("Setting", true);
        SettingDownloadTargetActivity activity = Robolectric.buildActivity(SettingDownloadTargetActivity.class, intent)
                .setup().get();
        // The rows may fill after setup, so the test waits up to 5000 ms for exactly two of them:
        // the device first, then the card.
        assertTrue(ScreenWait.until(() -> activity.listAdapter.getCount() == 2, 5000));
        SettingDownloadTargetActivity.DownloadTargetItem item =
                (SettingDownloadTargetActivity.DownloadTargetItem) activity.listAdapter.getItem(1);
        assertEquals(devicePath, ((SettingDownloadTargetActivity.DownloadTargetItem) activity.listAdapter.getItem(0)).path);
        assertEquals(cardTarget, item.path);
        // The card's title is the external prefix string followed by its number, 1 for the first
        // card.
        assertEquals(activity.getString(R.string.setting_download_target_prefix_external) + "1", item.title);

        // Clicking position 1 with a null view chooses the card row; the screen acts on the
        // position alone.
        activity.listView.performItemClick(null, 1, 1);

        assertTrue(activity.isFinishing());
        assertEquals(cardTarget, StorageManager.getDownloadTargetPath());
        String key = app.getString(R.string.setting_key_download_target);
        // The choice is stored in a shared preferences file whose name is the download target key,
        // under that same key.
        assertEquals(cardTarget, app.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null));
        // downloads now go to the card
        assertArrayEquals(new String[] {cardTarget}, MGFileManager.writePaths);
    }
}
