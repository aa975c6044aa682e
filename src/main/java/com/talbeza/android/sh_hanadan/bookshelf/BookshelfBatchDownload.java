/*
 * Bundles the managers and context a bookshelf batch download needs and decides per content item
 * whether it qualifies. ConditionType names the disk-space states a caller can report. The five
 * references are set once in the constructor and exposed as final fields.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class BookshelfBatchDownload {
    /**
     * 一括ダウンロード実行可否状態種別
     */
    public static enum ConditionType {
        /** ファイルダウンロードOK状態 */
        CONDITION_OK,
        /** DISK容量が不足している状態 */
        CONDITION_NG_DISK_SPACE_SHORTAGE,
        /** 深刻なDISK容量不足状態 */
        CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE,
    }

    /** 購入済みアイテムを取得するためのIF */
    public final MGPurchaseContentsManager purchaseContentsManager;
    /** DBにアクセスするためのIF */
    public final MGDatabaseManager databaseManager;
    /** ファイル保存ディレクトリにアクセスするためのIF */
    public final MGFileManager fileManager;
    /** 同期処理を行うためのIF */
    public final SyncManager syncManager;
    /** コンテキスト */
    public final Context context;

    /**
     * コンストラクタ
     * @param purchaseContentsManager 購入済みアイテムを取得するためのIF
     * @param databaseManager DBにアクセスするためのIF
     * @param fileManager ファイル保存ディレクトリにアクセスするためのIF
     * @param syncManager 同期処理を行うためのIF
     * @param context コンテキスト
     */
    public BookshelfBatchDownload(MGPurchaseContentsManager purchaseContentsManager,
            MGDatabaseManager databaseManager, MGFileManager fileManager, SyncManager syncManager,
            Context context) {
        // References are stored as given, with no null checks.
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.context = context;
    }

    /**
     * コンテンツが一括ダウンロード対象かを判定する.
     * 除外フラグ(223)のいずれかが立っていれば対象外、そうでなければ購入済みか無料の場合に対象とする。
     *
     * @param changeFlagsFlagOnly 判定対象のコンテンツアイテム
     * @return true: 一括ダウンロード対象 false: 一括ダウンロード対象外
     */
    public final boolean canDownload(MGOnlineContentsListItem changeFlagsFlagOnly) {
        // An item with any of the excluded status bits is rejected even when purchased or free;
        // otherwise either the purchase flag or free status is enough. A null item throws
        // NullPointerException.
        return !changeFlagsFlagOnly.hasStatusFlags(223)
                && (changeFlagsFlagOnly.isPurchasedFlag() || changeFlagsFlagOnly.isFree());
    }
}
