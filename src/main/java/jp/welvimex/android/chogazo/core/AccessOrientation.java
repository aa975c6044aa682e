package jp.welvimex.android.chogazo.core;

/**
 * Device orientations in which a page is shown.
 */
public enum AccessOrientation
{
    BOTH,
    PORTRAIT,
    LANDSCAPE,
}
