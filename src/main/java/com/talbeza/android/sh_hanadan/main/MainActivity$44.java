/*
 * Handles the result of a PPV rights lookup for one online content item on behalf of MainActivity.
 * The callback moves to the UI thread and checks that the lookup succeeded and that the first
 * returned right matches the item's content ID. If it matches, the latest-viewed-content dialog is
 * shown. Otherwise the dialog is marked as not shown, the stored last-viewed and canceled-PPV data
 * are cleared, and the item is deleted from the purchased contents.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

public class MainActivity$44 implements PpvManager.GetPpvRightsListener {
    /**
     * Activity whose databaseManager and purchaseContentsManager the callback uses; set once in
     * the constructor.
     */
    public final MainActivity activity;
    /**
     * Item whose content ID is compared with the returned rights and deleted when no right
     * matches.
     */
    public final MGOnlineContentsListItem item;

    public MainActivity$44(MainActivity this$0, MGOnlineContentsListItem paramMGOnlineContentsListItem) {
        activity = this$0;
        item = paramMGOnlineContentsListItem;
    }

    @Override
    public void onPpvRightsResult(final MGConnectionManager.MGResponse response, final PpvRights[] rights) {
        // All dialog and storage work runs inside runOnUiThread, so it happens on the UI thread
        // whichever thread delivers the result.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean isPpvRights = false;
                // Only the first right is checked. A non-zero result code, a null array or an
                // empty array all leave isPpvRights false, and two rights where only the second
                // matches also count as no right.
                if (MGConnectionManager.getResultCode(response.resultCode) == 0 && rights != null && rights.length >= 1) {
                    //コンテンツIDが一致するか調べる
                    if (item.contentsId.equals(rights[0].getContentId())) {
                        isPpvRights = true;
                    }
                }
                if (isPpvRights) {
                    //PPV権利があるので、ダイアログ表示を行う
                    MainActivity.showLatestViewedContentDialog(activity, item, false);
                } else {
                    //PPVの権利はないのでダイアログ表示なし
                    MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT, false);
                    //最終閲覧情報をクリア
                    ViewerUtil.clearLastViewedContentId(activity.databaseManager);
                    // Both stored values are cleared before the shelf deletion starts, so they are
                    // removed regardless of how the deletion ends.
                    ViewerUtil.clearCanceledPpv(activity.databaseManager);
                    //本棚からも削除
                    activity.purchaseContentsManager.deleteContents(item.contentsId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public void onDeleted() {
                            // Once the first deletion reports done, the same content ID is deleted
                            // a second time, and that completion callback does nothing.
                            activity.purchaseContentsManager.deleteContents(item.contentsId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                @Override
                                public void onDeleted() {

                                }
                            });
                        }
                    });
                }
            }
        });
    }

}
