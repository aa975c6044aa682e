package com.talbeza.android.sh_hanadan.common;

/**
 * ダウンロード済みコンテンツ一覧の1件 (DOWNLOAD_LIST の CID, LOOKINSIDE, CVER)
 */
public class MGDownloadedContentsListItem {
    public final String contentId;
    /** 試し読みとしてダウンロードしたか */
    public final boolean isLookInside;
    /** ダウンロードしたコンテンツのバージョン */
    public final String version;

    public MGDownloadedContentsListItem(String contentId, boolean isLookInside, String version) {
        this.contentId = contentId;
        this.isLookInside = isLookInside;
        this.version = version;
    }
}
