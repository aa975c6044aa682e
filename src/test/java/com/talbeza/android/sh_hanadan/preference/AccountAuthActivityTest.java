package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.util.ContentsFileDeleteAllIntentService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StoreServer;

/**
 * The sign-in screen opens, sends an account and password to the server (its accounts: stubs/server/data/accounts.json),
 * shows the server's refusal of a wrong password and keeps the signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void signInRefusesAWrongPasswordAndStoresTheRightOne() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // the managers are made first: their start reads the storage roots that the test mounts next
        application.getApplicationImpl();
        MGConnectionManager.setOffline(false);
        ScreenWait.startSession();
        application.getMGFileManager().updateStorage(false);
        StoreServer server = StoreServer.startShared();
        synchronized (server) {
            // a volume the device owns, which the store's list of the app's contents (tag client) also has
            server.recordPurchase(server.user(application.getDid()), server.catalogue.content("C0001"), true);
        }
        // a list update's last step starts the account's bookshelf sync
        MGPurchaseContentsManager manager = application.getMGPurchaseContentsManager();
        AtomicInteger bookshelfSyncs = new AtomicInteger();
        manager.addObserver((observable, info) -> {
            ObserverNotificationInfo.BookShelfUpdateInfo bookshelf = ((ObserverNotificationInfo) info).bookShelfUpdateInfo;
            if (bookshelf != null && bookshelf.notificationType == MGContentsManager.UpdateBookShelfNotificationType.UPDATE_START) {
                bookshelfSyncs.incrementAndGet();
            }
        });

        Intent intent = new Intent(application, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        // the screen waits until sync, downloads and purchases are idle before it shows its scene
        long end = System.currentTimeMillis() + 20000;
        while (activity.sceneContainer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(activity.sceneController.getCurrentHandler() instanceof AccountAuthStdScene.SignIn);

        android.view.View form = activity.getTopView();
        ((EditText) form.findViewById(R.id.signin_mail_address)).setText("reader@mail.example");
        EditText password = form.findViewById(R.id.signin_password);
        Button signIn = form.findViewById(R.id.signin_btn_signin);
        password.setText("wrongpass9");
        signIn.performClick();
        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        // the server's "100" is the app's mismatched address or password
        assertEquals(activity.getString(R.string.accountauth_error_not_matched_email_or_password) + "(100)",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(application.getMGAccountManager().getSavedAccount());

        password.setText("secret1");
        signIn.performClick();

        end = System.currentTimeMillis() + 20000;
        while (signIn.isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        android.app.AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.signin_msg_signin_succeeded), shadowOf(dlg).getMessage().toString());
        assertFalse(signIn.isEnabled());
        assertEquals("reader@mail.example", application.getMGAccountManager().getSavedAccount());
        assertEquals("secret1", application.getMGAccountManager().getSavedPassword());
        // the list update that signing in starts (the owned contents, then the store's list) runs to its end
        assertTrue(ScreenWait.until(() -> bookshelfSyncs.get() == 1 && !manager.isContentsListUpdating(), 20000));
    }

    /**
     * Signing out asks first, unregisters the account at the server and forgets it on the device; its delete screen
     * deletes the downloaded books, and the shelf lists none as downloaded.
     */
    @Test
    public void signOutForgetsTheAccount() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(true, "V0001", "E0001");
        MGAccountManager accountManager = application.getMGAccountManager();
        accountManager.requestAuth("reader@mail.example", "secret1", (MGAccountManager.RequestAuthCallback) (status, token, time) -> { });
        BooleanSupplier settled = DownloadToBookshelfTest.startSettled(application);
        assertTrue(ScreenWait.until(() -> settled.getAsBoolean() && accountManager.getSavedAccount() != null, 20000));
        // the account's content sync, which signing in starts, runs as the screen opens: the screen waits for its end
        assertTrue(application.getSyncManager().requestSync(SyncConfig.SyncType.CONTENT));

        Intent intent = new Intent(application, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signout");
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> activity.alertDialog != null && activity.alertDialog.isShowing(), 20000));
        AlertDialog confirm = (AlertDialog) activity.alertDialog;
        // the scene passes its labels Cancel first, OK second: the second (negative) button signs out
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(ScreenWait.until(() -> activity.alertDialog != null && activity.alertDialog != confirm, 20000));
        assertEquals(activity.getString(R.string.signout_msg_singout_succeeded),
                shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());
        assertNull(accountManager.getSavedAccount());
        // the device's download records are gone at once; the delete screen that follows deletes the files
        assertTrue(application.getMGPurchaseContentsManager().downloadedContents.isEmpty());

        Intent deleteAll;
        do {
            deleteAll = shadowOf(application).getNextStartedActivity();
        } while (!ContentsFileDeleteAllActivity.class.getName().equals(deleteAll.getComponent().getClassName()));
        ContentsFileDeleteAllActivity screen = Robolectric.buildActivity(ContentsFileDeleteAllActivity.class, deleteAll).setup().get();
        Intent service;
        do {
            service = shadowOf(application).getNextStartedService();
        } while (!ContentsFileDeleteAllIntentService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(ContentsFileDeleteAllIntentService.class, service).create().get().onHandleIntent(service);
        assertTrue(ScreenWait.until(screen::isFinishing, 3000));
        assertFalse(new File(MGFileManager.getWriteRoot(), "V0001").exists());
        assertFalse(new File(MGFileManager.getWriteRoot(), "E0001").exists());

        // the shelf shows neither book as downloaded
        assertTrue(ScreenWait.until(() -> Stream.of("V0001", "E0001").map(MGContentsManager::getOnlineItem)
                .noneMatch(item -> item != null && item.hasStatusFlags(192)), 20000));
    }
}
