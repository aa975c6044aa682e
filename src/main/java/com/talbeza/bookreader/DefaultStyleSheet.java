/*
 * Builds two fixed CSS strings by concatenating rule constants, one string for reflowable pages
 * and one for fixed-layout pages.
 */
package com.talbeza.bookreader;

public final class DefaultStyleSheet {
    private static final String IMG_SVG = "img, svg { max-height: 95% !important; }";
    private static final String DIV_P_SPAN_IMG_SVG = "div, p, span, img, svg { max-width: 100%; max-height: 100%; }";
    private static final String BODY_FIXED_LAYOUT = "body { margin: 0; }";
    private static final String BODY_REFLOWABLE = "body { margin: 0; width: auto !important; height: auto !important; }";
    private static final String HTML = "html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }";
    private static final String PRE = "pre { white-space: pre-wrap; word-break: break-all; }";
    private static final String ALL = "* { border-width: initial; outline-width: initial; }";
    private static final String RT = "rt { user-select:none; }";  // ふりがなを選択対象から外す
    private static final String BORDER_2PX = "fieldset, input, iframe { border-width: 2px; }";
    private static final String BORDER_1PX = "textarea, input[type=\"color\" i], select, hr { border-width: 1px; }";
    private static final String BORDER_INITIAL = "input[type=\"range\" i] { border-width: initial; }";

    /**
     * The !important in IMG_SVG makes its 95% max-height beat the 100% from DIV_P_SPAN_IMG_SVG for
     * img and svg, whatever their order. ALL resets border widths with the low-specificity *
     * selector, so the element rules in BORDER_2PX and BORDER_1PX still apply over it.
     */
    public static final String REFLOWABLE_STYLE =
            DIV_P_SPAN_IMG_SVG + IMG_SVG + BODY_REFLOWABLE + HTML + PRE + RT
                    + ALL + BORDER_2PX + BORDER_1PX + BORDER_INITIAL;
    /**
     * Fixed layout gets only the body margin reset, the html text rules and the border reset. It
     * has no size caps, pre wrapping or ruby selection rule.
     */
    public static final String FIXED_LAYOUT_STYLE = BODY_FIXED_LAYOUT + HTML + ALL;
}
