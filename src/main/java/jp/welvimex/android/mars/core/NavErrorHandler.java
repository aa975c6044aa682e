/*
 * Declares eight callbacks, one per kind of problem, and none takes an argument, so an implementer
 * learns which problem occurred but not where.
 */
package jp.welvimex.android.mars.core;

/**
 * ナビゲーション文書の問題の通知を受ける。各メソッドは問題を扱った場合にtrueを返す。
 */
public interface NavErrorHandler {
    boolean onAElementWithoutHrefExists();

    boolean onEmptyItemExists();

    boolean onNamelessItemExists();

    boolean onNoListAfterHeading();

    boolean onSpanElementWithoutSublistExists();

    boolean onTocNotFound();

    boolean onUnexpectedXhtmlNamespace();

    boolean onUnrecognizedChildElement();
}
