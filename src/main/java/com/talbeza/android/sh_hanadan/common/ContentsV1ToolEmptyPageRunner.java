/*
 * Runs one page of a contents addition inside a database write transaction. It hands the stored
 * page index and clearing flag to the shared ContentsAdditionProcess, then turns the process's
 * boolean result into the integer UpdateDbResult code that the transaction runner returns.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Runner for the "empty_v1_json" input. clearExisting carries expirationCheck and is passed to
 * processPage as its updateDb flag.
 */
public class ContentsV1ToolEmptyPageRunner implements MGDatabaseManager.WriteTransactinableRunner {
    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final int pageIndex;
    public final boolean clearExisting;

    /**
     * The ContentsV1Tool argument is accepted but not stored; execute only needs the process and
     * the two page settings.
     */
    public ContentsV1ToolEmptyPageRunner(ContentsV1Tool contentsV1Tool, ContentsV1Tool.ContentsAdditionProcess process, int pageIndex, boolean clearExisting) {
        this.process = process;
        this.pageIndex = pageIndex;
        this.clearExisting = clearExisting;
    }

    @Override
    public int execute(SQLiteDatabase database) {
        boolean result = false;
        try {
            result = process.processPage(database, pageIndex, clearExisting);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation from copyContentItem SQLException received" + exception);
            result = false;
        }
        return MGContentsManager.UpdateDbResult.getIntegerValue(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);
    }
}
