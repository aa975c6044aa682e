package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;

import java.util.List;

/**
 * Fetches the work list with contents info and the coin flag. result has no initial value, so it
 * stays null for nonzero codes other than -39.
 */
public class WorksInfoConnect$5 extends AsyncTask<Void, Void, Integer> {
    public WorksInfoConnect.WorksInfoConnectResult result;
    public List<WorksInfo.WorkData> workDataList;

    @Override
    public Integer doInBackground(Void... voids) {

        int ebpResultCode; // 戻り値用

        //オフライン時は何もしない
        if (MGConnectionManager.isOffline()) {
            result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
            MGConnectionManager.MGResponse offlineResponse = new MGConnectionManager.MGResponse();
            ebpResultCode = MGConnectionManager.getResultCode(offlineResponse.resultCode);
        } else {
            String[] appIds = SLIM_CONFIG.APP_IDS;
            StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
            PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&order=title_pronunciation%20", null);
            MGConnectionManager.MGResponse fdpResponse = MGConnectionManager.request(
                    PathUtils2.appendAllAndBuild(url.append("&page=").append(0).append("&per_page=").append(0),
                            "&include_contents_infos=true", "&has_work_coin=true"),
                    null, true, true, -1, -1);

            // A null reply becomes an empty response so getErrorCode has a status to map.
            if (fdpResponse == null) {
                fdpResponse = new MGConnectionManager.MGResponse();
            }

            ebpResultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得

            if (ebpResultCode == 0) { // HTTP成功
                workDataList = WorksInfoConnectTools.parseWorkDataJson2(fdpResponse.body);
                //成功、失敗判定
                if (workDataList == null) {
                    ebpResultCode = -1;
                    result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                }
            } else if (ebpResultCode == -39) { // 作品データ無し
                result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
            }
        }

        return ebpResultCode;
    }

    @Override
    public void onPostExecute(Integer integer) {
        // 結果の受け取り先が無いため、いずれの場合も NullPointerException を投げる
        if (integer == null || integer.intValue() != 0) {
            integer.intValue();
            throw null;
        }
        List<WorksInfo.WorkData> workDataList = this.workDataList;
        if (workDataList != null && !workDataList.isEmpty()) {
            integer.intValue();
            throw null;
        }
        integer.intValue();
        throw null;
    }
}
