/*
 * Declares seven argument-free callbacks, one per kind of problem, so an implementer learns which
 * problem occurred but gets no detail about it.
 */
package jp.welvimex.android.mars.core;

/**
 * パッケージ文書の問題の通知を受ける。各メソッドは問題を扱った場合にtrueを返す。
 */
public interface OpfErrorHandler {
    boolean onItemResourceNotFound();

    boolean onItemMediaTypeNotSpecified();

    boolean onItemrefToNonExistentItem();

    boolean onUniqueIdentifierNotSpecified();

    boolean onUniqueIdentifierNotFound();

    boolean onInvalidMetadataViewportValue();

    boolean onUnknownGlobalDirection();
}
