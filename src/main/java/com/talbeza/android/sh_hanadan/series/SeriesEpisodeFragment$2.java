/*
 * Handles the reply to an episode-list request for a SeriesEpisodeFragment by closing the
 * fragment's dialog and opening the first returned episode through SeriesScreenActivity. A stored
 * canceled PPV purchase is resumed in the background. Otherwise a downloadable free episode goes
 * to the viewer and anything else goes to billing confirmation.
 */
package com.talbeza.android.sh_hanadan.series;

import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import java.util.List;

public class SeriesEpisodeFragment$2 implements WorksInfoConnect.GetWorksEpisodeListListener {

    /**
     * Supplies the dialog, database manager and downloadable content ids that every branch below
     * reads.
     */
    public final SeriesEpisodeFragment fragment;

    public SeriesEpisodeFragment$2(SeriesEpisodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int errorCodeFromServer) {
        // Server errors and empty lists end the same way: the dialog closes first, then the shared
        // connection-error alert appears.
        SeriesEpisodeFragment.dismissDialog(fragment);
        SeriesEpisodeFragment.showConnectError(fragment);
    }

    @Override
    public void onSuccess(int errorCodeFromServer, List<WorksInfo.EpisodeData> episodeDataList) {
        if (episodeDataList == null || episodeDataList.size() <= 0) {
            SeriesEpisodeFragment.dismissDialog(fragment);
            SeriesEpisodeFragment.showConnectError(fragment);
            return;
        }

        SeriesEpisodeFragment.dismissDialog(fragment);
        // Only the first entry is used; any further episodes in the reply are ignored.
        WorksInfo.EpisodeData episodeData = episodeDataList.get(0);
        SeriesScreenActivity activity = (SeriesScreenActivity) fragment.getActivity();
        activity.checkPpvRights();

        // A non-null id means a canceled pay-per-view purchase is stored, and it takes priority
        // over the free/billing choice.
        String ppvContentId = ViewerUtil.getCanceledPpvContentId(fragment.databaseManager);
        String normalizedId = SeriesUtils.toFreeId(episodeData.contentId);
        if(ppvContentId != null) { //PPV
            // The stored rights value is a string parsed to int, so a non-numeric value throws
            // NumberFormatException here.
            int rightsId = Integer.valueOf(ViewerUtil.getCanceledPpvRights(fragment.databaseManager));
            String seriesId;
            // The raw content id is kept unless its free form is among the downloadable ids, in
            // which case the normalized id is passed instead.
            if (!SeriesUtils.containsFreeId(fragment.contentIds, episodeData.contentId)) {
                seriesId = episodeData.contentId;
            } else {
                seriesId = normalizedId;
            }
            ((SeriesScreenActivity)fragment.getActivity()).openEpisodeInBackground(ppvContentId, seriesId, null, rightsId, episodeData, null, -2);
        } else {
            // Read direction -2 is passed unchanged to the viewer path, and billing receives the
            // episode data rather than an id.
            if(SeriesUtils.containsFreeId(fragment.contentIds, episodeData.contentId)) {
                ((SeriesScreenActivity)fragment.getActivity()).prepareToStartViewer2(normalizedId, -2);
            } else {
                ((SeriesScreenActivity)fragment.getActivity()).prepareBillingConfirmMessage(null, episodeData, null);
            }
        }
    }
}
