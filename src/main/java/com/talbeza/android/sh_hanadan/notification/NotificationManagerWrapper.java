/*
 * Wraps the system NotificationManager taken from a Context, so callers create, look up and cancel
 * notifications through one object. Channel creation reads the name and importance from
 * NotificationConfig.channelInfos and resolves both string resources with the Context passed in.
 */
package com.talbeza.android.sh_hanadan.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Channel対応する場合はこのクラスを通してNotificationManagerを操作する
 */

public class NotificationManagerWrapper {

    public final NotificationManager notificationManager;

    public NotificationManagerWrapper(Context context) {
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Returns true in every case, so the result does not say whether a notification with that id
     * was showing.
     */
    public boolean cancel(int notificationId) {
        notificationManager.cancel(notificationId);
        return true;
    }

    /**
     * channelIdStringRes must be a key of NotificationConfig.channelInfos; otherwise
     * notificationInfo is null and reading channelNameRes throws.
     */
    public void createChannel(Context context, int channelIdStringRes) {
        NotificationConfig.NotificationInfo notificationInfo = NotificationConfig.channelInfos.get(channelIdStringRes);

        String id = context.getString(channelIdStringRes);
        String name = context.getString(notificationInfo.channelNameRes);
        NotificationChannel channel = new NotificationChannel(id, name, notificationInfo.importance);
        notificationManager.createNotificationChannel(channel);
    }

    public NotificationChannel getChannel(String id) {
        return notificationManager.getNotificationChannel(id);
    }

}
