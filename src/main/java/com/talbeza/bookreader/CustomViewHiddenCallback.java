/*
 * A single-method callback handed over with a custom view, to be called once that view is closed.
 */
package com.talbeza.bookreader;

/**
 * 表示を頼んだカスタムビュー（動画の再生など）を閉じるときに呼ぶ。
 */
public interface CustomViewHiddenCallback {
    void onCustomViewHidden();
}
