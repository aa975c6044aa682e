/*
 * Links each SyncType to the one target object that runs it. The targets array is built once when
 * the class loads and is shared by the whole app, and getTarget is the only lookup over it.
 */
package com.talbeza.android.sh_hanadan.sync;

import com.talbeza.android.sh_hanadan.sync.batchdownload.SyncTargetDownloadContents;
import com.talbeza.android.sh_hanadan.sync.content_list.item.SyncTargetOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.sync.content_list.user_depend.SyncTargetContentsListUserDepended;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_hanadan.sync.main_shelf.SyncTargetMainShelf;

/**
 * 同期種別と同期対象の対応
 */
public class SyncConfig {

    public enum SyncType {
        /** 本棚・コンテンツ情報(しおり等)の同期 (アカウント設定時) */
        CONTENT,
        /** 購入済みコンテンツのメイン本棚への追加 (アカウント未設定時) */
        MAIN_SHELF,
        /** ユーザ依存コンテンツリストの取得 */
        CONTENTSLIST_USER_DEPEND,
        /** コンテンツリスト項目の取得 */
        CONTENTSLIST_CONTENTS_LIST_ITEM,
        /** 本棚の全コンテンツのダウンロード */
        DOWNLOAD_CONTENT_ALL
    }

    /**
     * 同期対象(アプリで1つずつ)。getTarget は先に並ぶものから isTargetType で探す。
     */
    public static final SyncTargetBase[] targets = {
            new SyncTargetContents(),
            new SyncTargetMainShelf(),
            new SyncTargetContentsListUserDepended(),
            new SyncTargetOnlineContentsListItem(),
            new SyncTargetDownloadContents()
    };

    /**
     * @return type を扱う同期対象。無ければ null
     */
    public static SyncTargetBase getTarget(SyncType type) {
        // The first match wins, so if two targets accepted the same type, the earlier one would
        // always be chosen, and reordering the array changes which target runs.
        for (SyncTargetBase target : targets) {
            if (target.isTargetType(type)) {
                return target;
            }
        }
        // A null here makes SyncManager.requestSync return false and makes resetLastSync skip the
        // target reset.
        return null;
    }
}
