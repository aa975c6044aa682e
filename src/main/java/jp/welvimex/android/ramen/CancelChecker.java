package jp.welvimex.android.ramen;

/**
 * Tells a running load whether its result is still wanted.
 */
public interface CancelChecker {
    boolean isCancelled();
}
