/*
 * Turns FLAG_FULLSCREEN on or off for a Window and ignores a null window; the four other public
 * methods pass their arguments to setFullscreen unchanged, so all five behave the same.
 */
package com.talbeza.android.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * ウィンドウの全画面表示(ステータスバー非表示)の切り替え
 */
public final class WindowUtil {

    private WindowUtil() {
    }

    public static void setFullscreen(Window window, boolean fullscreen) {
        if (window == null) {
            return;
        }
        if (fullscreen) {
            // addFlags and clearFlags change only this flag and leave the window's other flags as
            // they were.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setFullScreen(Window window, boolean fullscreen) {
        setFullscreen(window, fullscreen);
    }

    public static void setupWindow(Window window, boolean fullscreen) {
        setFullscreen(window, fullscreen);
    }

    public static void applyWindowSetting(Window window, boolean fullscreen) {
        setFullscreen(window, fullscreen);
    }

    public static void applyWindowSettings(Window window, boolean fullscreen) {
        setFullscreen(window, fullscreen);
    }
}
