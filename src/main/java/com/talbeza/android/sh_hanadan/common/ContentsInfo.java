package com.talbeza.android.sh_hanadan.common;

import java.util.ArrayList;
import java.util.Date;

/**
 * ダウンロード済みコンテンツの情報
 *
 * One record of DOWNLOAD_LIST: what the content's info JSON (parseContentsInfoJson) says about its
 * page files, and the look-inside range the license permits.
 */
public class ContentsInfo {
    /** version of the info JSON it was read from (null when read back from the database) */
    public final String jsonVersion;
    public final String contentId;
    public final String contentName;
    /** コンテンツバージョン */
    public final String version;
    /** 1: ページ画像(jpg)。漫画ビューアー(MGViewerActivity)はこれだけを開く(そこでは state と呼ぶ) */
    public final int contentFormat;
    public final boolean isMultiLanguage;
    public final ArrayList<String> languageList;
    public final boolean hasIndexView;
    public final ArrayList<Integer> indexPageList;
    /** 日替わりページの指定があるか。ビューアー(MgvGLSurfaceView)の multi-content で、dailyPageList のページ(mids)だけを表示する */
    public final boolean isDaily;
    public final ArrayList<Integer> dailyPageList;
    public final ArrayList<Integer> dailyIndexPageList;
    /** 0: free, 1: landscape, 2: portrait */
    public final int screenOrientation;
    public int pageCount;
    /** 0: bound on the left hand side, 1: on the right */
    public final int bindingType;
    public final String imagePrefix;
    public final String imageSuffix;
    public final String textSuffix;
    public final String jsonSuffix;
    public final int coverType;
    /** ビューアー(MgvGLSurfaceView)に開始ページとして渡す値: 表紙の種類(cover_type)で決まる先頭ページの置き方 */
    public final int startPage;
    /** コンテンツのファイルを置くディレクトリ(MGFileManager からの相対パス。contentId と同じ) */
    public final String contentPath;
    public final int mediumImageWidth;
    public final int mediumImageHeight;
    public final int largeImageWidth;
    public final int largeImageHeight;
    public final Date createdDate;

    /** まだ一度も開いていない(SHELF_CONTENT_INFO に開いた日時がない)。MGDatabaseManager.getContentsInfo が設定する */
    public boolean unread = false;
    /** 試し読みのコンテンツか */
    public boolean isLookInside = false;
    /** 試し読みで読めるページの範囲(-1: 指定なし) */
    public int lookInsideStartPage = -1;
    public int lookInsideEndPage = -1;
    /** 期限切れか(コインでのレンタルの終了日時を過ぎた)。MGDatabaseManager.readContentsList が設定する */
    public boolean isExpired = false;
    /**
     * 読み出した時のコンテンツの状態 (ContentsListStatus.ContentsStatus の序数。0: 未購入・未ダウンロード、-1: 一覧に項目がなく不明)。
     * MGDatabaseManager.getContentsInfo が設定する
     */
    public int status = -1;

    public ContentsInfo(String jsonVersion, String contentId, String contentName, String version, int contentFormat,
                        boolean isMultiLanguage, ArrayList<String> languageList, boolean hasIndexView,
                        ArrayList<Integer> indexPageList, boolean isDaily, ArrayList<Integer> dailyPageList,
                        ArrayList<Integer> dailyIndexPageList, int screenOrientation, int pageCount, int bindingType,
                        String imagePrefix, String imageSuffix, String textSuffix, String jsonSuffix, int coverType,
                        int mediumImageWidth, int mediumImageHeight, int largeImageWidth, int largeImageHeight,
                        Date createdDate) {
        this.jsonVersion = jsonVersion;
        this.contentId = contentId;
        this.contentName = contentName;
        this.version = version;
        this.contentFormat = contentFormat;
        this.isMultiLanguage = isMultiLanguage;
        this.languageList = languageList;
        this.hasIndexView = hasIndexView;
        this.indexPageList = indexPageList;
        this.isDaily = isDaily;
        this.dailyPageList = dailyPageList;
        this.dailyIndexPageList = dailyIndexPageList;
        this.screenOrientation = screenOrientation;
        this.pageCount = pageCount;
        this.bindingType = bindingType;
        this.imagePrefix = imagePrefix;
        this.imageSuffix = imageSuffix;
        this.textSuffix = textSuffix;
        this.jsonSuffix = jsonSuffix;
        this.coverType = coverType;
        this.startPage = coverType;
        this.contentPath = contentId;
        this.mediumImageWidth = mediumImageWidth;
        this.mediumImageHeight = mediumImageHeight;
        this.largeImageWidth = largeImageWidth;
        this.largeImageHeight = largeImageHeight;
        this.createdDate = createdDate;
    }
}
