/*
 * Drives the messaging service directly with a hand-built push and reads the results from
 * Robolectric's shadow NotificationManager. Each test first writes the notice switch into the
 * FCM_PROCESS preferences, then sets up the service, then passes it a RemoteMessage made from a
 * Bundle. The notification is posted from a worker rather than within onMessageReceived, so the
 * positive test polls for it, while the negative test waits a fixed time and checks that nothing
 * appeared.
 */
package com.talbeza.android.sh_hanadan.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push handed to the messaging service is turned into a notification by its worker, unless the
 * user switched that kind of notice off in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublusFirebaseMessagingServiceTest {

    /**
     * Builds the data payload the service reads: "message" becomes the notification text and
     * "title" is fixed; with the new_pub_notification collapse key, the first test expects the
     * notification_channel_id_new channel.
     */
    private static Bundle push(String collapseKey, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("collapse_key", collapseKey);
        bundle.putString("message", message);
        bundle.putString("title", "News");
        return bundle;
    }

    /**
     * Polls at most 100 rounds of 50 ms, about 5 seconds, and returns the first notification
     * posted, or null if none came in that time.
     */
    private static Notification waitForNotification(NotificationManager manager) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushPostsItsNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the switch is already stored when the service is set
        // up on the next line.
        context.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.setting_key_gcm), 1).commit();
        PublusFirebaseMessagingService service = Robolectric.setupService(PublusFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(push("new_pub_notification", "A new volume is out")));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = waitForNotification(manager);
        assertEquals("A new volume is out", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.notification_channel_id_new), posted.getChannelId());
    }

    @Test
    public void pushIsDroppedWhileNoticesAreOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.setting_key_gcm), 0).commit();
        PublusFirebaseMessagingService service = Robolectric.setupService(PublusFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(push("new_pub_notification", "hidden")));

        // An absence cannot be polled for, so a fixed 300 ms pause gives the worker time to post
        // before the empty list is checked.
        Thread.sleep(300);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
