/*
 * Handles the result of a volume list request by opening its first volume. That volume goes to the
 * viewer at page 1 when it is free or purchased, and to the store otherwise. The progress dialog
 * is dismissed on every path. An error or an empty or null list shows the connection error dialog.
 * The fragment's activity must be a SeriesScreenActivity.
 */
package com.talbeza.android.sh_hanadan.series;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;

import java.util.List;

public class SeriesVolumeFragment$3 implements WorksInfoConnect.GetWorksVolumeListListener {
    public final SeriesVolumeFragment fragment;

    public SeriesVolumeFragment$3(SeriesVolumeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int errorCode) {
        SeriesVolumeFragment.dismissDialog(fragment);
        SeriesVolumeFragment.showConnectError(fragment);
    }

    @Override
    public void onSuccess(int status, List<WorksInfo.VolumeData> volumeDataList) {
        if (volumeDataList != null && volumeDataList.size() > 0) {
            WorksInfo.VolumeData local = volumeDataList.get(0);
            MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(local.contentsId);

            // Because && binds tighter than ||, a price of zero or below alone is enough; for
            // example, price 0 with no online item still opens the viewer.
            if (local.price <= 0 || listItem != null && listItem.isPurchasedFlag()) {
                ((SeriesScreenActivity) fragment.getActivity()).prepareToStartViewer2(local.contentsId, 1);
            }
            else {
                ((SeriesScreenActivity) fragment.getActivity()).openStore(local.contentsId);
            }
            SeriesVolumeFragment.dismissDialog(fragment);
            return;
        }
        SeriesVolumeFragment.dismissDialog(fragment);
        SeriesVolumeFragment.showConnectError(fragment);
    }
}
