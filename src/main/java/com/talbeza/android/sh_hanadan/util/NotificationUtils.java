package com.talbeza.android.sh_hanadan.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.notification.NotificationManagerWrapper;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

public class NotificationUtils {
    /**
     * Blocks the caller until the image arrives. It returns null for a null url or for any
     * failure, including interruption.
     */
    public static Bitmap fetchBitmap(Context context, String url, int width, int height) {
        if (url == null) {
            return null;
        }

        try {
            DrawableTypeRequest request = Glide.with(context).load(url);
            BitmapTypeRequest bitmapRequest = request.asBitmap();
            // メインスレッドでリクエストを開始し、結果を待つ
            // Glide starts the request on the main thread while future.get() waits. Calling this
            // from the main thread would block forever, because the request could never run.
            FutureTarget future = bitmapRequest.into(width, height);
            return (Bitmap) future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 通知を表示する
     *
     * @param context      {@link Context}
     * @param intent       通知をタップした際に遷移するPendingIntentのIntent
     * @param manager      通知を行うManager
     * @param notificationId 通知を識別するID
     * @param message 通知のテキスト
     * @return 表示した通知
     */
    public static Notification showNotification(Context context, Intent intent, NotificationManagerWrapper manager, int notificationId, String message) {
        // The app's default channel is used for every notification.
        String channelId = context.getString(R.string.notification_channel_id_default);
        // Android O以降ではNotificationChannelがなければ表示されない
        if (isOreoOrLater() && manager.getChannel(channelId) == null) {
            // Before Android O channels do not exist, so creation is only attempted on O and
            // later.
            manager.createChannel(context, R.string.notification_channel_id_default);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
        String title = null;
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(message);

        // Request code 0 is always used. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // matching PendingIntent with those of the new intent.
        PendingIntent pendingIntentContent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntentContent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.new_status_icon);
        final Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        builder.setLargeIcon(logo);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting again with the same notificationId replaces the notification already shown.
        manager.notificationManager.notify(notificationId, notification);
        return notification;
    }
}
