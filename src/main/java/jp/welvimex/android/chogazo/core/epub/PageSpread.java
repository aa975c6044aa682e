/*
 * Page placement within a spread, each paired with its property string; NONE has a null string.
 */
package jp.welvimex.android.chogazo.core.epub;

/**
 * ページ向き
 *
 */
public enum PageSpread {
    LEFT("page-spread-left"),
    RIGHT("page-spread-right"),
    CENTER("rendition:page-spread-center"),
    NONE(null);

    public String value;

    PageSpread(String value) {
        this.value = value;
    }
}
