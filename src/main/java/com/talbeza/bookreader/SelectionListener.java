package com.talbeza.bookreader;

import androidx.annotation.Nullable;

/**
 * テキスト選択の開始・変更・終了を受け取る。
 */
public interface SelectionListener {
    void onSelectionStarted();

    void onSelectionChanged();

    /**
     * @param cfi 選択範囲の CFI。範囲が無い場合は null
     */
    void onSelectionFinished(@Nullable String cfi);
}
