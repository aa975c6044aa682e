package com.talbeza.android.sh_hanadan.common.connect;

import com.talbeza.android.sh_hanadan.common.WorksInfo;

import java.util.List;

/**
 * Adapts the list listener to the single-work listener by passing on only the first work.
 */
public class WorksInfoConnect$2 implements WorksInfoConnect.GetWorkDataListListener {
    public final WorksInfoConnect.GetWorkDataListener listener;

    public WorksInfoConnect$2(WorksInfoConnect connect, WorksInfoConnect.GetWorkDataListener _listener) {
        listener = _listener;
    }

    @Override
    public void onError(WorksInfoConnect.WorksInfoConnectResult reason, int resultCode) {
        listener.onError(reason, resultCode);
    }

    @Override
    public void onSuccess(int resultCode, List<WorksInfo.WorkData> workDatas) {
        // The list must be non-empty. The list task only calls onSuccess with a non-empty list.
        listener.onSuccess(resultCode, workDatas.get(0));
    }
}
