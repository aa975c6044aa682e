/*
 * Holds where a text-selection handle sits and infers the text direction from the shape of that
 * character's rectangle.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

public class SelectionHandleParameters {

    private final TextDirection mTextDirection;
    private RectF mCharPos;

    /**
     * テキスト選択用ハンドルのパラメーター
     * @param charPos ハンドルが配置される文字の位置
     */
    public SelectionHandleParameters(@NonNull RectF charPos) {
        // The direction is computed once. The RectF is kept by reference, so later edits to it
        // change getCharacterPosition but not the direction.
        mTextDirection = convertToTextDirection(charPos);
        mCharPos = charPos;
    }

    @NonNull
    private TextDirection convertToTextDirection(@NonNull RectF charPos) {
        // A rectangle wider than it is tall gives TOP_TO_BOTTOM, otherwise LEFT_TO_RIGHT; for
        // example, 20x10 gives TOP_TO_BOTTOM and a 10x10 square gives LEFT_TO_RIGHT.
        return (charPos.width() > charPos.height()) ? TextDirection.TOP_TO_BOTTOM : TextDirection.LEFT_TO_RIGHT;
    }

    /**
     * ハンドルが配置される文字の位置
     * @return 文字の位置
     */
    @NonNull
    public RectF getCharacterPosition() {
        return mCharPos;
    }
    /**
     * ハンドルが配置される文字のテキストの向き
     * @return テキストの向き
     */
    @NonNull
    public TextDirection getTextDirection() {
        return mTextDirection;
    }
}
