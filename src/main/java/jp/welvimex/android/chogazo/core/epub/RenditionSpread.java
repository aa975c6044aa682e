/*
 * Spread layout choices, each paired with its rendition property string, from none through
 * landscape, portrait, both and auto.
 */
package jp.welvimex.android.chogazo.core.epub;

/**
 * ビューポート指定
 *
 */
public enum RenditionSpread {
    NONE("rendition:spread-none"),
    LANDSCAPE("rendition:spread-landscape"),
    PORTRAIT("rendition:spread-portrait"),
    BOTH("rendition:spread-both"),
    AUTO("rendition:spread-auto");

    public String value;

    RenditionSpread(String value) {
        this.value = value;
    }
}
