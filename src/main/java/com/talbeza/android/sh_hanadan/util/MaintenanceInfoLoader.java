package com.talbeza.android.sh_hanadan.util;

import com.talbeza.android.sh_hanadan.common.connect.gson.MaintenanceInfoForGson;

/**
 * Holds only the listener; onError gets the nonzero code from getErrorCode.
 */
public class MaintenanceInfoLoader {

    /** メンテナンス情報を更新完了時の通知先 */
    public interface RequestMaintenanceInfoListener {
        /**
         * 正常にメンテナンス情報を取得できたことを通知する. 成功しても {@link MaintenanceInfoForGson} が null になる場合がある
         * @param maintenanceInfo 通信結果を解析した {@link MaintenanceInfoForGson}
         */
        void onInfoLoaded(MaintenanceInfoForGson maintenanceInfo);

        // メンテナンス情報取得に失敗したことを通知する
        void onError(int errorCode);
    }

}
