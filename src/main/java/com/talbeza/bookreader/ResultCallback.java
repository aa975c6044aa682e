package com.talbeza.bookreader;

/**
 * 非同期の要求の結果を受け取る。
 *
 * @param <T> 結果の型
 */
public interface ResultCallback<T> {
    void accept(T result);
}
