package com.talbeza.android.sh_hanadan.common.connect;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;

/**
 *
 * ContentsListByCid<br>
 * <br>
 * コンテンツリストを取得するためのクラス<br>
 *
 */
public class ContentsListByCid {
    /** リトライ回数 */
    public volatile int retryCount = 0;
    /** コンテキスト */
    public final Context context;
    /** アカウント情報 */
    public final MGAccountManager accountManager;
    /** ファイルマネージャ */
    public final MGFileManager fileManager;

    /**
     * コンストラクタ
     */
    public ContentsListByCid(final Context aContext, final MGAccountManager aAccountManager, final MGFileManager aFileManager) {
        // State shared by every ContentsListByCid$1 run. retryCount is volatile because each retry
        // starts a new thread that reads and updates it.
        context = aContext;
        accountManager = aAccountManager;
        fileManager = aFileManager;
    }
}
