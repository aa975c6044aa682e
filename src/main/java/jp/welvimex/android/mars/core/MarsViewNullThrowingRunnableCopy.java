/*
 * A Runnable whose run always throws a NullPointerException, because it throws null.
 */
package jp.welvimex.android.mars.core;

public class MarsViewNullThrowingRunnableCopy implements Runnable {
    @Override
    public void run() {
        throw null;
    }
}
