/*
 * Success delivers non-null text, and failure carries no reason and no partial text.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * テキスト取得の結果を受け取る。
 */
public interface TextReceiver {
    void onGotText(@NonNull String text);

    void onFailGettingText();
}
