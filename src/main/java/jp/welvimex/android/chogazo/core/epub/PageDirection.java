/*
 * Reading direction choices, each holding the lowercase string it stands for, with DEFAULT for an
 * unspecified direction.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

/**
 * ページ方向
 *
 */
public enum PageDirection {
    /**
     * 右左
     */
    RTL("rtl"),
    /**
     * 左右
     */
    LTR("ltr"),
    /**
     * デフォルト
     */
    DEFAULT("default");

    /**
     * 対応する文字列
     */
    public final String value;

    @SuppressWarnings("NullableProblems")
    PageDirection(@NonNull String value) {
        this.value = value;
    }
}
