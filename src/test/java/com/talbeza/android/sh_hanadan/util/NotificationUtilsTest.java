/*
 * Checks that NotificationUtils.showNotification posts, under the given id, a notification whose
 * channel, title and text come from the app's resources and the passed message, with auto-cancel
 * set. The test runs on a plain Application, and the shadow NotificationManager gives back what
 * was posted.
 */
package com.talbeza.android.sh_hanadan.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.notification.NotificationManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A notification built with NotificationCompat is posted on the app's default channel, under the app's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationUtilsTest {

    @Test
    public void showNotificationPostsOnDefaultChannel() {
        // Because of the @Config, this is a plain Application, not PBApplication.
        Context context = RuntimeEnvironment.getApplication();
        NotificationManagerWrapper wrapper = new NotificationManagerWrapper(context);
        // The id 7 is the key used to read the posted notification back from the shadow manager.
        NotificationUtils.showNotification(context, new Intent(), wrapper, 7, "hello");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals(context.getString(R.string.notification_channel_id_default), posted.getChannelId());
        assertEquals(context.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masking tests only the auto-cancel bit, so other flags set by the builder don't affect
        // the check.
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
    }
}
