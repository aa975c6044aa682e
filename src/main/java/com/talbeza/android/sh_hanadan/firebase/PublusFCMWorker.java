/*
 * Builds and posts one notification from the worker's input Data: message, title, deep-link URL,
 * icon and picture URLs, and collapse key. The collapse key chooses both the notification ID,
 * looked up in PublusFirebaseMessagingService, and the channel, which is created on Oreo and later
 * if it does not exist yet. The title is shown in bold and falls back to the app name when it is
 * empty. The large icon is fetched, or falls back to the app icon. The big picture is fetched
 * within bounds set by dimension resources and the screen width, then centred on a canvas of the
 * full bounds.
 */
package com.talbeza.android.sh_hanadan.firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_hanadan.util.NotificationUtils;
import com.talbeza.android.util.ScreenUtils;

public class PublusFCMWorker extends Worker {

    public PublusFCMWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs on WorkManager's background thread, so the blocking bitmap downloads below are allowed
     * here.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();

        String message = data.getString("message");
        String title = data.getString("title");
        String deeplinkUrl = data.getString("url");
        String iconUrl = data.getString("large_icon_url");
        String bigPictureUrl = data.getString("picture_url");
        String collapseKey = data.getString("collapse_key");

        // クリックされたときにアプリが立ち上がるインテントを生成
        Intent notificationIntent = ExtensionSchemeUtils.createLauncherIntent(context, deeplinkUrl);

        NotificationManagerWrapper notificationManagerWrapper = new NotificationManagerWrapper(context);
        // collapse_keyごとの通知IDを取得
        int notificationId = PublusFirebaseMessagingService.notificationIdByCollapseKey.get(collapseKey);

        // 通知チャンネルのIDを決定
        int channelId;
        // Only new_pub_notification and contents_notification go to the "new" channel; every other
        // key uses the default channel.
        if (collapseKey.equals("new_pub_notification") || collapseKey.equals("contents_notification")) {
            channelId = R.string.notification_channel_id_new;
        } else {
            channelId = R.string.notification_channel_id_default;
        }

        // Android8.0以上かチェック
        String channelIdString = context.getString(channelId);
        // Channels exist only from Oreo on, and the lookup keeps createChannel from running again
        // once the channel exists.
        if (NotificationUtils.isOreoOrLater() && notificationManagerWrapper.getChannel(channelIdString) == null) {
            // 通知チャンネルが作成されていないので作成する
            notificationManagerWrapper.createChannel(context, channelId);
        }
        // 通知オブジェクトを生成する
        NotificationCompat.Builder notiCompat = new NotificationCompat.Builder(context.getApplicationContext(), channelIdString);

        // 通知タイトルをセット
        String notificationTitle = title;
        if (TextUtils.isEmpty(notificationTitle)) {
            // 既定値としてアプリ名を使用
            notificationTitle = context.getString(R.string.app_name);
        }
        // The title is inserted as is inside the <b> markup, so any HTML it contains is also
        // interpreted.
        notiCompat.setContentTitle(Html.fromHtml("<b>" + notificationTitle + "</b> "));
        // 通知に表示するテキストをセット
        notiCompat.setContentText(message);
        // ティッカーテキストをセットする
        notiCompat.setTicker(notificationTitle);

        // 通知をクリックした際にインテントを開くことができるようにする
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        // 通知にPendingIntentをセットする
        notiCompat.setContentIntent(contentIntent);
        // 通知が発生した時間をセット
        notiCompat.setWhen(System.currentTimeMillis());
        // タップするとステータスバーから自動的に削除されるようにする
        notiCompat.setAutoCancel(true);
        // 通知のアイコンをセットする
        notiCompat.setSmallIcon(R.drawable.new_status_icon);


        // 画像URLから画像を取得してビットマップを生成する
        Bitmap largeIconBmp = NotificationUtils.fetchBitmap(context, iconUrl, Integer.MIN_VALUE, Integer.MIN_VALUE);
        if (largeIconBmp == null) {
            // 取得できなかった場合はアプリアイコンをセットする
            largeIconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }
        // 通知にiconを表示する
        notiCompat.setLargeIcon(largeIconBmp);


        // リッチ通知
        int bigPictureMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_max_width);
        int bigPictureMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_max_height);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        // The width bound is capped to the screen. For example, a 512 px maximum on a 480 px
        // screen becomes 480.
        if (screenWidth < bigPictureMaxWidth) {
            bigPictureMaxWidth = screenWidth;
        }

        int bigPictureMargin = context.getResources().getDimensionPixelSize(R.dimen.gcm_big_picture_margin);

        // The margin is taken off both bounds for the fetch. For example, 480×256 bounds with a 16
        // px margin give 464×240.
        final int bigPictureMaxResizedWidth = bigPictureMaxWidth - bigPictureMargin;
        final int bigPictureMaxResizedHeight = bigPictureMaxHeight - bigPictureMargin;

        Bitmap bigPictureBmp = NotificationUtils.fetchBitmap(context, bigPictureUrl, bigPictureMaxResizedWidth, bigPictureMaxResizedHeight);

        // 画像を余白付きの領域の中央に描画する
        Bitmap bitmap = null;
        if (bigPictureBmp == null) {
            bitmap = null;
        } else {
            Matrix matrix = new Matrix();
            // A scale of 1.0 keeps the fetched size; the translation centres the image within the
            // full bounds rather than the reduced ones, so the margin is split between opposite
            // sides. For example, a 464×200 image on 480×256 is offset by (8, 28); integer
            // division rounds odd gaps down.
            matrix.postScale(1.0f, 1.0f);
            matrix.postTranslate(
                    (bigPictureMaxWidth - bigPictureBmp.getWidth()) / 2,
                    (bigPictureMaxHeight - bigPictureBmp.getHeight()) / 2);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // A newly created ARGB_8888 bitmap starts transparent, so the area around the centred
            // image stays see-through.
            Bitmap dst = Bitmap.createBitmap(bigPictureMaxWidth, bigPictureMaxHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(bigPictureBmp, matrix, paint);

            bitmap = dst;
        }

        // When the picture could not be fetched, no BigPictureStyle is set and the notification
        // stays a plain text notification.
        if (bitmap != null) {
            notiCompat.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }


        Notification notification = notiCompat.build();
        // 通知のフラグをセットする (FLAG_AUTO_CANCELの場合はsetAutoCancel(true)と同じ状態)
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 通知を表示する
        notificationManagerWrapper.notificationManager.notify(notificationId, notification);

        // Success is reported even when neither image could be fetched, so WorkManager never
        // retries this work.
        return Result.success();
    }



}
