/*
 * Touch listener for the footer WebView that consumes move events so the banner cannot be scrolled
 * by dragging.
 */
package com.talbeza.android.sh_hanadan.series;

import android.view.MotionEvent;
import android.view.View;

/**
 * WebViewのフリック移動を禁止するリスナ
 *
 */
public class MoveTouchListener implements View.OnTouchListener{
    public MoveTouchListener(SeriesScreenFragment fragment){
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 移動イベントのみを消費してフリックを禁止する
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Other actions such as down and up are passed on, so taps still reach the page.
        return false;
    }
}
