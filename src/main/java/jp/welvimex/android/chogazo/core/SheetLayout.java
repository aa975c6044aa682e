package jp.welvimex.android.chogazo.core;

/**
 * Where a page is placed on its sheet.
 */
public enum SheetLayout
{
    LEFT,
    RIGHT,
    CENTER,
}
