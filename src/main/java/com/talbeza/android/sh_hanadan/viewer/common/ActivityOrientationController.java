/*
 * Locks an activity's requested orientation to the way the screen is currently showing, or puts
 * back an orientation saved earlier. The constructor records the activity's requested orientation.
 * updateOrientation branches on ScreenUtils.isFixedOrientationMode. When that returns false, it
 * saves the current request again and sets a fixed portrait or landscape value derived from
 * display rotation and configuration orientation. When it returns true, it restores the saved
 * value.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.talbeza.android.util.ScreenUtils;

/**
 * 画面の複数の向きを指定するモードから画面の向きを特定の向きに強制します。
 */
public class ActivityOrientationController {

    /**
     * Activity whose orientation is read and set for the controller's whole lifetime.
     */
    public final Activity activity;

    /**
     * Requested orientation to restore; it starts as the value seen at construction and is
     * overwritten before each lock.
     */
    public int savedOrientation = 0;

    public ActivityOrientationController(Activity activity) {
        this.activity = activity;
        savedOrientation = activity.getRequestedOrientation();
    }

    /**
     * 画面の向きを現在の向きに固定するか、保存しておいた向きに戻します。
     */
    public void updateOrientation() {
        if (!ScreenUtils.isFixedOrientationMode(activity)) {
            // Saved before locking, so the restore branch can later put this request back.
            savedOrientation = activity.getRequestedOrientation();

            Display screenDisplay = activity.getWindowManager().getDefaultDisplay();

            int angle = screenDisplay.getRotation();
            int orientation;
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            // Rotation is paired with the configuration orientation because the same rotation can
            // show either shape; for example, ROTATION_90 with a portrait configuration gives
            // REVERSE_PORTRAIT, while ROTATION_90 with landscape gives LANDSCAPE.
            switch (angle) {
                case Surface.ROTATION_0:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_90:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_180:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_270:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                default:
                    Log.w("PUBLIS", "did not find ANGLE!! Are you sure?");
                    // SCREEN_ORIENTATION_UNSPECIFIED leaves the orientation to the system.
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            activity.setRequestedOrientation(orientation);
        } else {
            // Restores the value recorded at construction or at the last lock.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

}
