/*
 * Handles the user's answer to the two-button prompt about the last viewed content. For either
 * answer, it reads the canceled PPV rights id, clears the stored last-viewed id and canceled PPV,
 * and reports LATEST_VIEWED_CONTENT as not showing. A negative answer also clears the canceled
 * rental PPV; when deleteContents is set, it deletes the content and possibly its PPV rights. A
 * positive answer opens the item in the viewer, first fetching PPV rights for paid volumes that
 * are being deleted.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

public class MainActivityLatestViewedAnswerListener implements MGDialogManager.TwinBtnAlertDlgListener {
    public final MainActivity activity;
    public final boolean deleteContents;
    public final boolean keepPpvRights;
    public final String contentId;
    public final MGOnlineContentsListItem contentsItem;

    public MainActivityLatestViewedAnswerListener(MainActivity activity,
                    boolean deleteContents,
                    boolean keepPpvRights,
                    String contentId,
                    MGOnlineContentsListItem contentsItem) {
        this.activity = activity;
        this.deleteContents = deleteContents;
        this.keepPpvRights = keepPpvRights;
        this.contentId = contentId;
        this.contentsItem = contentsItem;
    }

    @Override
    public void onResult(boolean result) {
        // Read first; the clear calls that follow run only after this value is held.
        String canceledRights = ViewerUtil.getCanceledPpvRights(activity.databaseManager);
        ViewerUtil.clearLastViewedContentId(activity.databaseManager);
        ViewerUtil.clearCanceledPpv(activity.databaseManager);
        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);

        if (!result) {
            ViewerUtil.clearCancelledRentalPpv(activity.databaseManager);
            if (deleteContents) {
                //コンテンツを削除する
                //PPVリストから削除
                if (!keepPpvRights && canceledRights != null) {
                    // The rights id is held as a string and parsed with Integer.valueOf, so a
                    // non-numeric value throws NumberFormatException here. Rights are kept when
                    // keepPpvRights is true or when no canceled rights were recorded.
                    activity.ppvManager.deletePpvRights(Integer.valueOf(canceledRights), new PpvManager.DeletePpvRightsListener() {
                        @Override
                        public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {

                        }
                    });
                }
                activity.purchaseContentsManager.deleteContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                    @Override
                    public void onDeleted() {
                        activity.purchaseContentsManager.deleteContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {

                            @Override
                            public void onDeleted() {

                            }
                        });
                    }
                });
            }
            return;
        }

        // Rights are fetched only for a paid volume that is being deleted without keeping its
        // rights. The viewer then starts from the callback through runOnUiThread, whichever thread
        // delivers the result.
        if (deleteContents && !keepPpvRights && contentsItem.getVolume() != null && !contentsItem.isFree()) {
            activity.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                @Override
                public void onPpvRightsResult(final MGConnectionManager.MGResponse response, final PpvRights[] rights) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.startViewer2(activity, contentsItem);
                        }
                    });
                }
            });
        } else {
            // Free items, items without a volume, and cases that keep rights or do not delete open
            // the viewer at once.
            MainActivity.startViewer2(activity, contentsItem);
        }
    }
}
