/*
 * Holds the viewer's default settings and the enums they are chosen from: ad dialog timing,
 * end-function dialog timing, reading direction, and a viewer type. By default the ad dialog shows
 * before the last page, the end-function dialog shows on a flick at the last page, and pages
 * advance horizontally.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

public class ViewerConfig {
    /**
     * @see ShowAMoAdDialogType
     * デフォルトの設定
     */
    public static final ShowAMoAdDialogType DEFAULT_AMO_AD_DIALOG = ShowAMoAdDialogType.SHOW_PRE_LAST_PAGE;

    /**
     * @see ShowEndFunctionDialogType
     * デフォルトの設定
     */
    public static final ShowEndFunctionDialogType DEFAULT_END_FUNCTION_DIALOG = ShowEndFunctionDialogType.FLICK_ON_LAST_PAGE;

    /**
     * @see ScrollDirectionType
     * デフォルトの読み進め方向
     */
    public static final ScrollDirectionType DEFAULT_SCROLL_DIRECTION = ScrollDirectionType.HORIZONTAL;



    public static enum ViewerType {
        EPUB_VIEWER,
        JPEG_VIEWER,
        WALLPAPER,
        NONE
    }

    /**
     * AMoAdダイアログの表示タイミング
     */
    public static enum ShowAMoAdDialogType {
        SHOW_PRE_LAST_PAGE,
        SHOW_TOP_PAGE
    }


    /**
     * 終了機能ダイアログの表示タイミング
     */
    public static enum ShowEndFunctionDialogType {
        SHOW_LAST_PAGE,             // 最終ページ表示時に表示
        FLICK_ON_LAST_PAGE          // 最終ページでのフリック時に表示

    }

    /**
     * コンテンツの読み進め方向
     */
    public static enum ScrollDirectionType {
        VERTICAL,
        HORIZONTAL
    }
}
