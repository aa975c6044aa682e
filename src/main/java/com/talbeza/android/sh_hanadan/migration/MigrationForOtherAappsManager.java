package com.talbeza.android.sh_hanadan.migration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * マイグレーション画面のためのクラスです。<br>
 */
public class MigrationForOtherAappsManager {
    // Handler for UI thread
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * マイグレーション画面のURLをサーバーから取得して表示します。通信は別スレッドで行います。
     */
    public static void startMigration(Context context) {
        new Thread(new MigrationForOtherAappsManager$1(context)).start();
    }
}
