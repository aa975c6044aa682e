package com.talbeza.bookreader;

/**
 * コンテンツからのメッセージの受け手。BookPageView はコンテンツのメッセージに対応していないため、
 * 登録しても呼ばれることはない。
 */
public interface ContentMessageListener {
}
