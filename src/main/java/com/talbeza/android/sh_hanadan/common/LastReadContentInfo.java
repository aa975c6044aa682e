/*
 * Immutable record of the content last read for one work, including whether reading reached the
 * last page and which content to read next, all fixed at construction.
 */
package com.talbeza.android.sh_hanadan.common;

/**
 * 作品ごとに最後に読んだコンテンツ (LAST_READ_CONTENTS の1行)
 */
public class LastReadContentInfo {
    public final String workId;
    public final int contentKind;
    public final String contentId;
    /** 最後のページまで読んだか */
    public final boolean isLastPage;
    /** 次に読むコンテンツのID (なければnull) */
    public final String nextContentId;

    public LastReadContentInfo(String workId, int contentKind, String contentId, boolean isLastPage, String nextContentId) {
        this.workId = workId;
        this.contentKind = contentKind;
        this.contentId = contentId;
        this.isLastPage = isLastPage;
        this.nextContentId = nextContentId;
    }
}
