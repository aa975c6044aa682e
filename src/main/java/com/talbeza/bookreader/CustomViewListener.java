package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * 書籍内の動画などを、ビューアの外のカスタムビューで表示するよう頼まれる。
 */
public interface CustomViewListener {
    /**
     * @param view 表示するビュー
     * @param callback ビューを閉じたときに呼ぶ
     */
    void onShowCustomView(@NonNull View view, @NonNull CustomViewHiddenCallback callback);

    void onHideCustomView();
}
