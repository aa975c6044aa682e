package com.talbeza.android.sh_hanadan.common.connect;

/**
 *
 * ContentsListBySequelId<br>
 *
 */
public class ContentsListBySequelId {
    /** リトライ回数 */
    public volatile int retryCount = 0;
}
