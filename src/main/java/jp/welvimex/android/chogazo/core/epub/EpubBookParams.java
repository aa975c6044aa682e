package jp.welvimex.android.chogazo.core.epub;

/**
 * EPUBブックのパラメータ.
 */
public class EpubBookParams {

    /**
     * Fields start at Java defaults, startIndex 0 and a null mode. Only the Builder defaults the
     * mode to SHOWN_AS_NORMAL_PAGES.
     */
    public EpubBookParams() {
    }

    /**
     * Takes the builder's values; with a null builder the fields keep their Java defaults.
     */
    public EpubBookParams(Builder builder) {
        if (builder != null) {
            startIndex = builder.startIndex;
            renditionIndex = builder.renditionIndex;
            nonLinearSpineItemMode = builder.nonLinearSpineItemMode;
        }
    }

    /**
     * 開始ページ.
     */
    public int startIndex;

    /**
     * 開くレンディション（container.xml の rootfile）の番号.
     */
    public int renditionIndex;

    /**
     * nonLinearのspineItemを表示するモード。
     */
    public EpubBook.NonLinearSpineItemMode nonLinearSpineItemMode;

    /**
     * ビルダークラス.
     */
    public static class Builder {

        /**
         * 開始ページ.
         */
        public int startIndex = 0;

        /**
         * 開くレンディション（container.xml の rootfile）の番号.
         */
        public int renditionIndex = 0;

        /**
         * nonLinearのspineItemを表示するモード。
         */
        public EpubBook.NonLinearSpineItemMode nonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    }
}
