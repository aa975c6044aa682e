package jp.welvimex.android.mars.core;

/**
 * 非同期処理の結果を受け取る。
 *
 * @param <T> 結果の型
 */
public interface ResultCallback<T> {
    void accept(T result);
}
