package com.talbeza.android.sh_hanadan.migration;

import android.os.Handler;
import android.os.Looper;

/**
 * マイグレーション画面のためのクラスです。<br>
 */
public class MigrationForOtherAappsManager {
    // Handler for UI thread
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
