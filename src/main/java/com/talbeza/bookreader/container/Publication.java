package com.talbeza.bookreader.container;

/**
 * コンテナが持つ出版物。
 */
public interface Publication {
}
