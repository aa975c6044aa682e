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
     * 開始ページ.
     */
    public int startIndex;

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
         * nonLinearのspineItemを表示するモード。
         */
        public EpubBook.NonLinearSpineItemMode nonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    }
}
