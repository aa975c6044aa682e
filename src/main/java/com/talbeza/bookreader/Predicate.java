package com.talbeza.bookreader;

/**
 * 値を判定する述語。
 *
 * @param <T> 判定する値の型
 */
public interface Predicate<T> {
    boolean test(T t);
}
