package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;

import java.util.List;

/**
 * Fetches several works in one request, with their tokens joined by commas. Results are kept in
 * fields for onPostExecute.
 */
public class WorksInfoConnect$1 extends AsyncTask<Void, Void, Integer> {

    public WorksInfoConnect.WorksInfoConnectResult result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
    public List<WorksInfo.WorkData> workDataList = null;

    // 引数用
    public final List workIds;
    public final boolean includeContents;
    public final WorksInfoConnect.GetWorkDataListListener listener;

    public WorksInfoConnect$1(WorksInfoConnect connect, List _workIds, boolean _includeContents,
            WorksInfoConnect.GetWorkDataListListener _listener) {
        workIds = _workIds;
        includeContents = _includeContents;
        listener = _listener;
    }

    @Override
    public Integer doInBackground(Void... voids) {
        int resultCode;
        MGConnectionManager.MGResponse fdpResponse;

        //オフライン時は何もしない
        if (MGConnectionManager.isOffline()) {
            result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
            fdpResponse = new MGConnectionManager.MGResponse();
            resultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode);
        } else {
            final String[] appIds = SLIM_CONFIG.APP_IDS;
            final String endpoint = MGConnectionManager.API_ENDPOINT_WORKLIST;
            final List workIds = this.workIds;

            // A null or empty id list sends no request. The empty-response status below then
            // decides the code, as when offline.
            if (workIds == null || workIds.isEmpty()) {
                fdpResponse = null;
            } else {
                StringBuilder query = new StringBuilder(256);

                query.append("?aid=").append("YOUR_APP_ID");
                query.append("&work_id_token=");

                boolean isFirst = true;
                // The raw list is cast per element, so every element must be a String. ["a", "b"]
                // gives "&work_id_token=a,b".
                for (String workId : (List<String>) workIds) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        query.append(',');
                    }

                    query.append(workId);
                }

                if (includeContents) {
                    query.append("&include_contents_infos=true");
                }

                fdpResponse = MGConnectionManager.request(endpoint + query.toString(), null, true, true, -1, -1);
            }

            if (fdpResponse == null) {
                fdpResponse = new MGConnectionManager.MGResponse();
            }

            resultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得

            if (resultCode == 0) { // HTTP成功
                // RESULT_OK is set before parsing. A null or empty parse result therefore reaches
                // onError with RESULT_OK and code 0.
                result = WorksInfoConnect.WorksInfoConnectResult.RESULT_OK;
                workDataList = WorksInfoConnectTools.parseWorkDataJson2(fdpResponse.body);
            }
        }

        return Integer.valueOf(resultCode);
    }

    @Override
    public void onPostExecute(Integer resultCode) {
        if (resultCode == null) {
            listener.onError(WorksInfoConnect.WorksInfoConnectResult.RESULT_OK, -1); // resultCode==nullはHTTP通信のエラーではないのでRESULT_OKをセットし指定のエラーをセットしない
        } else if (resultCode == 0) {
            // Success requires a non-empty list, which the single-work adapter relies on.
            if (workDataList == null || workDataList.isEmpty()) {
                listener.onError(result, resultCode);
            } else {
                listener.onSuccess(resultCode, workDataList);
            }
        } else {
            listener.onError(result, resultCode);
        }
    }
}
