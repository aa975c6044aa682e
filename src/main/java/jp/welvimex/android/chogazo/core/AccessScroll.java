package jp.welvimex.android.chogazo.core;

/**
 * Directions in which a page larger than the screen may be scrolled.
 */
public enum AccessScroll
{
    NONE,
    VERTICAL,
    HORIZONTAL,
    BOTH,
}
