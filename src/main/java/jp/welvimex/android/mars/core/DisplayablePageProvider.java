package jp.welvimex.android.mars.core;

/**
 * 表示してよいページの範囲を与える。
 */
public interface DisplayablePageProvider {
    /**
     * @return 表示できる最後のページのインデックス。制限が無い場合は-1
     */
    int getDisplayableLimitPage();

    /**
     * @return 制限を超えたときに表示するページのインデックス
     */
    int getFallbackPage();
}
