/*
 * Adapts a ContentsAdditionProcess to the contents-list write callback. The constructor captures
 * one batch: parsed items, their DB store entries and the id list. run hands that batch to
 * processList and maps success to RESULT_OK, and a false result or any exception to RESULT_NG.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps processList for runOnContentsListWrite, acting on the batch captured in the constructor.
 */
public class ContentsV1ToolListOperationRunner implements MGContentsManager.ContentsListOperationRunner {
    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final boolean updateDb;
    public final int pageNum;
    public final boolean isNextWriteMode1;
    public final List items;
    public final Map itemsToStore;
    public final ArrayList contentsIds;

    /**
     * contentsV1Tool is accepted but not kept, and the lists and map are stored by reference, so
     * processList works on the caller's own collections.
     */
    public ContentsV1ToolListOperationRunner(ContentsV1Tool contentsV1Tool, ContentsV1Tool.ContentsAdditionProcess process, boolean updateDb, int pageNum, boolean isNextWriteMode1, List items, Map itemsToStore, ArrayList contentsIds) {
        this.process = process;
        this.updateDb = updateDb;
        this.pageNum = pageNum;
        this.isNextWriteMode1 = isNextWriteMode1;
        this.items = items;
        this.itemsToStore = itemsToStore;
        this.contentsIds = contentsIds;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> contentsList) {
        boolean result = false;
        try {
            result = process.processList(updateDb, pageNum, isNextWriteMode1, items, itemsToStore, contentsIds);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToListOperation exception received" + e);
            result = false;
        }
        return MGContentsManager.UpdateDbResult.getIntegerValue(result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG);
    }
}
