package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/**
 * The account screens' scenes besides sign-in and sign-out (AccountAuthActivityTest): registration, the forgot-password
 * and change-address mails, unregistration and the device limit, against the server's accounts
 * (stubs/server/data/accounts.json). They run in a JVM of their own: in AccountAuthActivityTest's, their apps' list
 * updates left the store's list loaded, and the sign-in test's sign-in then synced it instead of updating it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthScenesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    /** A new address registers from the sign-in screen: the server sends the registration mail, whose message returns to sign-in. */
    @Test
    public void registrationSendsTheMailAndReturnsToSignIn() throws Exception {
        AccountAuthActivity activity = openSignIn(null, null);
        activity.getTopView().findViewById(R.id.signin_btn_registration).performClick();
        ((EditText) activity.getTopView().findViewById(R.id.signin_edittext_mail_address)).setText("new.reader@mail.example");
        activity.getTopView().findViewById(R.id.signin_btn_send_mail).performClick();

        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        AlertDialog sent = (AlertDialog) activity.alertDialog;
        // the server's "001" at accounts/create is the app's 101, the registration mail sent
        assertEquals(activity.getString(R.string.accountauth_done_sending_email) + "(001)", shadowOf(sent).getMessage().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.sceneController.getCurrentHandler() instanceof AccountAuthStdScene.SignIn);
    }

    /** Signed in, the change-address link's scene sends a new address for the account, and the server sends its mail. */
    @Test
    public void changeAddressSendsTheMailForTheSignedInAccount() throws Exception {
        AccountAuthActivity activity = openSignIn("reader@mail.example", "secret1");
        activity.getTopView().findViewById(R.id.accountauth_title_change_account_email_address).performClick();
        ((EditText) activity.getTopView().findViewById(R.id.signin_edittext_mail_address)).setText("new.reader@mail.example");
        activity.getTopView().findViewById(R.id.accountauth_btn_send_mail).performClick();

        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals(activity.getString(R.string.accountauth_done_sending_email_of_change_account) + "(000)",
                shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());
    }

    /** The sign-in screen's forgot-password link opens its scene, which sends the password mail to the address given. */
    @Test
    public void forgotPasswordSendsTheMail() throws Exception {
        AccountAuthActivity activity = openSignIn(null, null);
        activity.getTopView().findViewById(R.id.signin_link_forgot_password).performClick();
        assertTrue(activity.sceneController.getCurrentHandler() instanceof AccountAuthStdScene.ConfirmPassword);
        ((EditText) activity.getTopView().findViewById(R.id.signin_edittext_mail_address)).setText("reader@mail.example");
        activity.getTopView().findViewById(R.id.signin_btn_send_mail).performClick();

        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals(activity.getString(R.string.accountauth_done_sending_email_of_confirm_password) + "(000)",
                shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());
    }

    /**
     * Opens the account screen at its sign-in scene (signed in first with the account, unless it is null), once the
     * screen has waited for sync, downloads and purchases.
     */
    private static AccountAuthActivity openSignIn(String account, String password) throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl();
        MGConnectionManager.setOffline(false);
        ScreenWait.startSession();
        application.getMGFileManager().updateStorage(false);
        MGAccountManager accountManager = application.getMGAccountManager();
        if (account != null) {
            accountManager.requestAuth(account, password, (MGAccountManager.RequestAuthCallback) (status, token, time) -> { });
            assertTrue(ScreenWait.until(() -> accountManager.getSavedAccount() != null, 20000));
            // and the server's record of the device's account, which the sign-in scene's accounts/register leaves
            // (requestAuth's device auth records none)
            StoreServer server = StoreServer.startShared();
            synchronized (server) {
                server.accountOfDevice.put(application.getDid(), account);
            }
        }
        Intent intent = new Intent(application, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> activity.sceneContainer != null, 20000));
        return activity;
    }

    /** The device list's request that reaches no server gives the list screen an empty list instead of failing on the missing body. */
    @Test
    public void deviceListWithoutNetworkGivesAnEmptyList() throws Exception {
        AccountAuthActivity activity = openSignIn(null, null);
        java.util.List<Object> got = new java.util.ArrayList<>();
        MGConnectionManager.setOffline(true);
        activity.connection.new AccountAuthConnTask().start(new AccountAuthConnection.ListDevicesRequestExecutor(activity.connection),
                (method, code, data) -> got.add(data), new java.util.HashMap<Integer, String>());
        assertTrue(ScreenWait.until(() -> !got.isEmpty(), 20000));
        MGConnectionManager.setOffline(false);
    }

    /**
     * Signed out, the prompt's unregister choice opens the unregistration screen, whose button and OK withdraw the
     * account at the server and show the completion message; that account's sign-in is refused afterwards.
     */
    @Test
    public void unregistrationWithdrawsTheAccount() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(false);
        MGAccountManager accountManager = application.getMGAccountManager();
        // an account that no other test signs in with: it is withdrawn from this JVM's server
        accountManager.requestAuth("leaving@mail.example", "secret3", (MGAccountManager.RequestAuthCallback) (status, token, time) -> { });
        BooleanSupplier settled = DownloadToBookshelfTest.startSettled(application);
        assertTrue(ScreenWait.until(() -> settled.getAsBoolean() && accountManager.getSavedAccount() != null, 20000));

        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, new Intent(application, AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", "com-access-signout")).setup().get();
        assertTrue(ScreenWait.until(() -> activity.alertDialog != null && activity.alertDialog.isShowing(), 20000));
        AlertDialog confirm = (AlertDialog) activity.alertDialog;
        // sign out (the confirmation's second button), then the signed-out prompt's second button, unregister
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ScreenWait.until(() -> activity.alertDialog != null && activity.alertDialog != confirm, 20000));
        ((AlertDialog) activity.alertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getTopView().findViewById(R.id.signout_btn_unregister).performClick();
        ((AlertDialog) activity.alertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals(activity.getString(R.string.signout_msg_unregister_complete), shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());

        AccountAuthActivity signIn = Robolectric.buildActivity(AccountAuthActivity.class, new Intent(application, AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", "com-access-signin").putExtra("email", "leaving@mail.example")).setup().get();
        assertTrue(ScreenWait.until(() -> signIn.sceneContainer != null, 20000));
        ((EditText) signIn.getTopView().findViewById(R.id.signin_password)).setText("secret3");
        signIn.getTopView().findViewById(R.id.signin_btn_signin).performClick();
        assertTrue(ScreenWait.until(() -> signIn.progressDialog == null, 20000));
        assertEquals(signIn.getString(R.string.accountauth_error_not_matched_email_or_password) + "(100)",
                shadowOf((AlertDialog) signIn.alertDialog).getMessage().toString());
    }

    /**
     * The account at its device limit (stubs/server/data/accounts.json) signing in from this device gets the limit
     * alert, whose second button lists the account's devices; removing one drops it from the list, and signing in
     * again succeeds.
     */
    @Test
    public void deviceLimitListsTheDevicesAndFreesAPlace() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(false);
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, new Intent(application, AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", "com-access-signin").putExtra("email", "full@mail.example")).setup().get();
        assertTrue(ScreenWait.until(() -> activity.sceneContainer != null, 20000));
        ((EditText) activity.getTopView().findViewById(R.id.signin_password)).setText("secret2");
        activity.getTopView().findViewById(R.id.signin_btn_signin).performClick();
        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals(activity.getString(R.string.signout_msg_error_device_registration_limit),
                shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());

        ((AlertDialog) activity.alertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = activity.getTopView().findViewById(R.id.unregist_device_list);
        java.util.function.Supplier<String> models = () -> ((AccountAuthDeviceListLayout.RegisteredDeviceListAdapter) list.getAdapter())
                .devices.stream().map(device -> device.deviceModel).collect(java.util.stream.Collectors.joining(","));
        assertTrue(ScreenWait.until(() -> list.getAdapter() != null, 20000));
        assertEquals("Pixel 7,Galaxy Tab S9", models.get());
        // the first row, and Yes
        list.performItemClick(null, 0, 0);
        ((AlertDialog) activity.alertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals("Galaxy Tab S9", models.get());

        // signing in again takes the freed place; the authentication and list update that it starts (unless the
        // first attempt's still run) are over within this test
        activity.getTopView().findViewById(R.id.accountauth_list_device_back_button).performClick();
        activity.getTopView().findViewById(R.id.signin_btn_signin).performClick();
        assertTrue(ScreenWait.until(() -> activity.progressDialog == null, 20000));
        assertEquals(activity.getString(R.string.signin_msg_signin_succeeded), shadowOf((AlertDialog) activity.alertDialog).getMessage().toString());
        assertEquals("full@mail.example", application.getMGAccountManager().getSavedAccount());
        assertTrue(ScreenWait.until(DownloadToBookshelfTest.startSettled(application), 20000));
    }

    /**
     * The shelves' singleton and the server's record of which account the device signed in with outlive a test's
     * app: each test's device starts without them, as DownloadToBookshelfTest.downloadFromServer starts one (a later
     * app's shelves, else, have no main shelf, and its purchases go to an earlier test's account).
     */
    @org.junit.Before
    public void startANewDevice() throws Exception {
        com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB.instance = null;
        StoreServer.startShared().accountOfDevice.clear();
    }
}
