package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows a loaded list to the entry whose message equals message. Failures are forwarded
 * with a null list.
 */
public class TakeoverCodeMatchListener implements TakeoverManager.GetTakeoverListListener{
        public TakeoverManager.GetTakeoverListListener listener;
        public String message;
        public TakeoverManager manager;

        @Override
        public void onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> dataList) {
            if (result != TakeoverManager.LoadTakeoverInfoResult.SUCCESS) {
                listener.onGetTakeoverList(result,null);
                return;
            }
            //復旧コード
            for (TakeoverInfoData data : dataList) {
                // Entries with a null message are skipped, and the first match wins, so duplicates
                // return one entry.
                if (data.message != null && data.message.equals(message)) {
                    List<TakeoverInfoData> takeoverList = new ArrayList<>();
                    takeoverList.add(data);
                    listener.onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult.SUCCESS,takeoverList);
                    return;
                }
            }
            // no entry matched, so the narrowed list is empty
            listener.onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult.SUCCESS,new ArrayList<TakeoverInfoData>());
        }

    }
