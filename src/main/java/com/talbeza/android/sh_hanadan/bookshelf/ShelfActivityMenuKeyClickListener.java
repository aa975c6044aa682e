/*
 * Makes a click act like a press of the hardware menu key by sending a synthetic menu key press
 * through the activity window, so the window's normal menu handling runs.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class ShelfActivityMenuKeyClickListener implements View.OnClickListener {
    public final ShelfActivity activity;

    public ShelfActivityMenuKeyClickListener(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The decor view is the root of the window, so events dispatched to it travel through the
        // whole view hierarchy.
        Window window = activity.getWindow();
        View view = window.getDecorView();
        KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        // Down is sent before up, so the window sees a complete press.
        view.dispatchKeyEvent(keyDown);
        view.dispatchKeyEvent(keyUp);
    }
}
