/*
 * Sends an inquiry and an opinion through their screens to a shared local store server, then
 * checks both the answer dialog shown and the form fields the server recorded. Each test starts
 * the application, goes online, fills the screen's fields and taps send. confirmAndWait then
 * confirms the send dialog and returns the answer dialog's message. lastSent reads the newest
 * request the server holds.
 */
package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import stubserver.StoreServer;

/** The inquiry form and the opinion box: what is sent, once confirmed, reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class InquiryFormTest {

    /**
     * The server is started once for the class; its inquiries list grows with each request, so
     * lastSent reads its final entry.
     */
    static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    /** Confirms the send dialog and waits for the answer dialog. */
    private static String confirmAndWait() throws InterruptedException {
        // Idling the main looper runs the click's posted work, which must show the confirm dialog
        // before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // (the sending progress is shown meanwhile)
        ScreenWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        // The return value of the wait above is not checked; if it times out, this returns the
        // message of whichever dialog is latest, and the caller's equality assertion then fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Map<String, String> lastSent() {
        // The list is read while holding the server object's monitor, and the raw cast treats the
        // last recorded request as a map from form field names to values.
        synchronized (server) {
            return (Map) server.inquiries.get(server.inquiries.size() - 1);
        }
    }

    @Test
    public void sentInquiryReachesTheServer() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        // Sending needs online mode, and this is set through a static call in each test, so
        // neither test depends on the other having run first.
        MGConnectionManager.setOffline(false);
        InquiryForm form = Robolectric.buildActivity(InquiryForm.class).setup().get();
        ((EditText) form.findViewById(R.id.inquiryform_edittext_yourname)).setText("Reader");
        ((EditText) form.findViewById(R.id.inquiryform_edittext_mailaddr)).setText("reader@mail.example");
        ((EditText) form.findViewById(R.id.inquiryform_edittext_inquiry)).setText("The second volume does not open.");

        form.findViewById(R.id.inquiryform_button_send).performClick();

        assertEquals(form.getString(R.string.inquiry_form_dialog_send_complete), confirmAndWait());
        Map<String, String> sent = lastSent();
        // Fields are keyed by their form names, such as inquiry[message], and not by the screen's
        // view ids.
        assertEquals("The second volume does not open.", sent.get("inquiry[message]"));
        assertEquals("Reader", sent.get("inquiry[name]"));
        assertEquals("reader@mail.example", sent.get("inquiry[email]"));
    }

    @Test
    public void sentOpinionReachesTheServer() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        MGConnectionManager.setOffline(false);
        OpinionBox box = Robolectric.buildActivity(OpinionBox.class).setup().get();
        ((EditText) box.findViewById(R.id.opinionbox_edittext_opinion)).setText("More horror titles, please.");

        box.findViewById(R.id.opinionbox_button_send).performClick();

        assertEquals(box.getString(R.string.opinion_box_dialog_send_complete), confirmAndWait());
        Map<String, String> sent = lastSent();
        assertEquals("More horror titles, please.", sent.get("inquiry[message]"));
        // An opinion is recorded in the same inquiries list as an inquiry and is told apart only
        // by the category token OPINION.
        assertEquals("OPINION", sent.get("inquiry[inquiry_category_id_token]"));
    }
}
