/*
 * Write-transaction runner that calls ContentsAdditionProcess.processContents with the flags, item
 * map and id list captured at construction. It turns the boolean outcome into an UpdateDbResult
 * integer.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * データベースへの追加
 */
public class ContentsV1ToolDbOperationRunner implements MGDatabaseManager.WriteTransactinableRunner {
    /**
     * Wraps processContents in a write transaction.
     */
    public final ContentsV1Tool.ContentsAdditionProcess process;
    /**
     * These flags are passed unchanged to processContents, which decides what they mean.
     */
    public final boolean updateDb;
    public final boolean expirationCheck;
    public final boolean isNextWriteMode1;
    public final Map itemsToStore;
    public final ArrayList contentsIds;

    public ContentsV1ToolDbOperationRunner(ContentsV1Tool contentsV1Tool, ContentsV1Tool.ContentsAdditionProcess process, boolean updateDb, boolean expirationCheck, boolean isNextWriteMode1, Map itemsToStore, ArrayList contentsIds) {
        this.process = process;
        this.updateDb = updateDb;
        this.expirationCheck = expirationCheck;
        this.isNextWriteMode1 = isNextWriteMode1;
        this.itemsToStore = itemsToStore;
        this.contentsIds = contentsIds;
    }

    @Override
    public int execute(SQLiteDatabase database) {
        boolean result = false;
        // An SQLException from processContents is logged and counted as RESULT_NG. Any other
        // exception propagates to the caller.
        try {
            result = process.processContents(database, updateDb, expirationCheck, isNextWriteMode1, itemsToStore, contentsIds);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation SQLException received" + exception);
            result = false;
        }
        // True maps to RESULT_OK and false to RESULT_NG, converted by getIntegerValue into the int
        // this runner returns.
        return MGContentsManager.UpdateDbResult.getIntegerValue(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);
    }
}
