/*
 * Reads screen size, density and orientation from a Context's resources, and checks the system
 * auto-rotate setting and an Activity's requested orientation. The values follow the current
 * configuration, so after a rotation the width and height swap while getScreenSize stays the same.
 */
package com.talbeza.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * 画面サイズ・向きのヘルパ
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        // The width in pixels for the current configuration, so in landscape it is the long side.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth(Context context) {
        // Forwards to getScreenWidth, so both give the same number.
        return getScreenWidth(context);
    }

    /** 画面の短辺 (px) */
    public static int getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum makes the result independent of orientation, e.g. 1080×2400 and
        // 2400×1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 端末の自動回転設定が有効なら true */
    public static boolean canRotate(Context context) {
        // The default of 0 is used when the setting is absent, so a missing value counts as
        // rotation off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** 画面の向きが固定されていれば true */
    public static boolean isFixedOrientationMode(Activity activity) {
        // Only the five listed constants count as fixed; UNSPECIFIED, SENSOR_LANDSCAPE and other
        // sensor-based values fall to default and give false.
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                return true;
            default:
                return false;
        }
    }
}
