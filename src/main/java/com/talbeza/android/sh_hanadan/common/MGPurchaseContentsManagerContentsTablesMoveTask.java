/*
 * On a background thread, moves the content-list tables from the manager's writable database into
 * the separate content-list database file, then restarts the list refresh. recreateContentsTables
 * resets the content-list database under its write lock and attaches that file as new_db. It
 * copies each named table plus one TAG_GROUP_ table per SLIM_CONFIG.TAG_GROUPS entry, then drops
 * the originals, all in a single transaction. onPostExecute then runs restartRefresh on the main
 * thread.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class MGPurchaseContentsManagerContentsTablesMoveTask extends AsyncTask<Void, Void, Void> {
    public final MGPurchaseContentsManager manager;
    public final int position;
    public MGPurchaseContentsManagerContentsTablesMoveTask(MGPurchaseContentsManager manager, int position) {
        super();
        this.manager = manager;
        this.position = position;
    }
    public Void recreateContentsTables() { // テーブル再作成
        final MGDatabaseManager databaseManager = manager.databaseManager2;
        // Paired with releaseDatabase in the outer finally, so the database is released even when
        // a copy or drop throws.
        databaseManager.acquireDatabase();
        try {
            final MGContentListDatabaseManager dm = databaseManager.contentListDatabaseManager;
            // The reset finishes and the write lock is released before the source database is
            // opened and the file attached.
            dm.lockWrite();
            try {
                dm.reset();
            } finally {
                dm.unlockWrite();
            }
            final SQLiteDatabase sourceDb = databaseManager.getWritableDatabase();
            try {
                // SQLite does not allow ATTACH inside a transaction, so the file is attached
                // before beginTransaction and detached only after endTransaction.
                sourceDb.execSQL("attach database '" + databaseManager.appContext.getDatabasePath("publus_content_list_database.db").getPath() + "' as new_db");
                sourceDb.beginTransaction();
                try {
                    // 必要なテーブルを new_db へコピーする
                    databaseManager.copyTableToNewDb(sourceDb, "CONTENTS_LIST");
                    databaseManager.copyTableToNewDb(sourceDb, "CONTENTS_LIST2");
                    for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TAG_GROUPS) {
                        databaseManager.copyTableToNewDb(sourceDb, "TAG_GROUP_" + type.toString());
                    }
                    databaseManager.copyTableToNewDb(sourceDb, "SUB_CONTENTS_INFO");
                    databaseManager.copyTableToNewDb(sourceDb, "PREVIOUS_CONTENTS_INFO");
                    databaseManager.copyTableToNewDb(sourceDb, "NEXT_CONTENTS_INFO");
                    // テーブル削除
                    sourceDb.execSQL("DROP TABLE IF EXISTS CONTENTS_LIST;");
                    sourceDb.execSQL("DROP TABLE IF EXISTS CONTENTS_LIST2;");
                    sourceDb.execSQL("DROP TABLE IF EXISTS SUB_CONTENTS_INFO;");
                    sourceDb.execSQL("DROP TABLE IF EXISTS PREVIOUS_CONTENTS_INFO;");
                    sourceDb.execSQL("DROP TABLE IF EXISTS NEXT_CONTENTS_INFO;");
                    databaseManager.dropTagGroupTables(sourceDb);
                    sourceDb.setTransactionSuccessful();
                } finally {
                    sourceDb.endTransaction();
                    sourceDb.execSQL("detach database new_db");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            databaseManager.releaseDatabase();
        }
        return null;
    }
    /**
     * Runs after the table move; clears syncInProgress and then starts a MGPurchaseContentsManagerContentsListRefreshTask
     * with the same position.
     */
    public void restartRefresh() {
        manager.syncInProgress = false;
        manager.notifyMoveContentListData();
        new MGPurchaseContentsManagerContentsListRefreshTask(manager, position).execute();
    }

    @Override
    public Void doInBackground(Void... params) {
        return recreateContentsTables();
    }

    @Override
    public void onPostExecute(Void params) {
        // AsyncTask calls this on the main thread after doInBackground returns.
        restartRefresh();
    }
}
