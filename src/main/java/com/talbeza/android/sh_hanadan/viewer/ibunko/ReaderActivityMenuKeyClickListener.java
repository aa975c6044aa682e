package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.KeyEvent;
import android.view.View;

public class ReaderActivityMenuKeyClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivityMenuKeyClickListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * The menu button acts as the MENU key, which opens or closes the reader's option menu in
     * onKeyUp.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        View decorView = this.activity.getWindow().getDecorView();
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }
}
