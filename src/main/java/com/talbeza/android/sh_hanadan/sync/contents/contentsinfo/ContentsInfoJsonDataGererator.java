/*
 * Derives the format type and the position string that go into a sync entry from locally saved
 * reading state. detectFormatType picks a FormatType from the saved view positions and bookmark
 * data. formatPosition turns the saved page and scroll values into the position string that this
 * format expects.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;

public class ContentsInfoJsonDataGererator {

    public final MGDatabaseManager databaseManager;

    public ContentsInfoJsonDataGererator(MGDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * 指定されたformatTypeに応じてpageIndex, scrollPositionX, scrollPositionY, lastContentPointから位置の文字列を作って返す
     */
    public final String formatPosition(ContentsInfoJsonData.ContentsInfo.FormatType formatType, int pageIndex, int scrollPositionX, int scrollPositionY, String lastContentPoint) {
        // UNKOWN has no action in the switch, so its result stays this empty string.
        String result = "";
        switch (formatType) {
            case NOVEL:
                // ","で連結し返す
                try {
                    // NOVEL positions are page, horizontal scroll and vertical scroll joined by
                    // commas; page 12, x 0, y 340 gives "12,0,340".
                    StringBuilder builder = new StringBuilder(Integer.toString(pageIndex));
                    builder.append(',');
                    builder.append(scrollPositionX);
                    builder.append(',');
                    builder.append(scrollPositionY);
                    result = builder.toString();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = "";
                }
                break;
            case MAGAZINE:
                try {
                    // MAGAZINE, and PDF below, send only the page index, so page 12 gives "12".
                    result = Integer.toString(pageIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = "";
                }
                break;
            case EPUB:
            case XMDF:
                // EPUB and XMDF pass the saved content point through unchanged, which may be null.
                result = lastContentPoint;
                break;
            case PDF:
                try {
                    result = Integer.toString(pageIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = "";
                }
                break;
            case UNKOWN:
                // 何もしない
                break;


        }
        return result;
    }

    /**
     * 引数（保存されている情報）から判断してContentsInfoJsonData.ContentsInfo.FormatTypeを返す
     *
     * @return コンテンツのタイプ
     */
    public final ContentsInfoJsonData.ContentsInfo.FormatType detectFormatType(int epubWebviewPosition, int pdfViewPosition, String bookmarkData) {

        // Non-empty bookmark data wins over the view positions: the prefix xmdfbookmark gives XMDF
        // and anything else gives EPUB.
        if (bookmarkData != null && bookmarkData.length() != 0) {
            //epub or xmdf
            if (bookmarkData.startsWith("xmdfbookmark")) {
                return ContentsInfoJsonData.ContentsInfo.FormatType.XMDF;
            }
            return ContentsInfoJsonData.ContentsInfo.FormatType.EPUB;

        }

        // With no bookmark data, both positions at -1 mean MAGAZINE and any other pair means
        // NOVEL, so (-1, -1, null) gives MAGAZINE, (0, -1, "") gives NOVEL, and this method never
        // returns PDF or UNKOWN.
        if (epubWebviewPosition == -1 && pdfViewPosition == -1) {
            return ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE;
        }

        return ContentsInfoJsonData.ContentsInfo.FormatType.NOVEL;
    }
}
