package jp.welvimex.android.mars.core;

/**
 * しおり（読書位置）の問い合わせの結果を受け取る。
 *
 * @param <T> 結果の型
 */
public interface BookmarkReceiver<T> {
    void onBookmarkReturned(T bookmark);
}
