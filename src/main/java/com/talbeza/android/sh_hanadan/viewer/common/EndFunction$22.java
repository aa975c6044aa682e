package com.talbeza.android.sh_hanadan.viewer.common;

import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;

/**
 * Warns about unread PPV content named by title. When offline, the connect error is shown instead
 * of the dialog.
 */
public class EndFunction$22 implements Runnable {
    public final EndFunction endFunction;
    public final String title;
    public final String contentId;

    public EndFunction$22(final EndFunction endFunction, final String title, final String contentId) {
        this.endFunction = endFunction;
        this.title = title;
        this.contentId = contentId;
    }

    @Override
    public void run() {
        if (MGConnectionManager.isOffline()) {
            EndFunction.showConnectError(endFunction);
            return;
        }
        MGDialogManager.showTwinBtnAlertDialogWithCancel(this.endFunction.context,
                                                         String.format(this.endFunction.context.getApplicationContext().getString(R.string.unread_ppv_content_warning), new Object[]{this.title}),
                                                         this.endFunction.context.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_yes),
                                                         this.endFunction.context.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_no),
                                                         false,
                                                         new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                                             @Override
                                                             public void onResult(boolean yes) {
                                                                 // On yes, content info is loaded on a separate
                                                                 // thread so the dialog callback does not wait on
                                                                 // loadOnlineItem.
                                                                 if (yes) {
                                                                     // コンテンツ情報を取得
                                                                     Thread thread = new Thread(new Runnable() {
                                                                         @Override
                                                                         public void run() {
                                                                             // This runs on the worker thread, so openContent and
                                                                             // sendDismiss below are called from that thread,
                                                                             // not through the handler.
                                                                             final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                                                                             // Without an online item the flow ends here with
                                                                             // sendDismiss.
                                                                             if (item == null) {
                                                                                 endFunction.handler.sendDismiss();
                                                                                 Log.e("PUBLIS", "showUnreadPpvContentDialogIfNecessary() can't get content data.");
                                                                                 return;
                                                                             }
                                                                             // If a license item already exists, the content
                                                                             // opens at once. Otherwise PPV rights are fetched
                                                                             // first.
                                                                             if (endFunction.purchaseManager.loadLicense(contentId, MGContentsManager.LoadLicenseSortMode.NONE) != null) {
                                                                                 endFunction.contentsItem = item;
                                                                                 EndFunction.openContent(endFunction, endFunction.contentsItem, endFunction.streaming);
                                                                                 return;
                                                                             }
                                                                             endFunction.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                                                                                 @Override
                                                                                 public void onPpvRightsResult(MGConnectionManager.MGResponse response, PpvRights[] ppvRights) {
                                                                                     // The content opens only when a rights array comes
                                                                                     // back. With null rights nothing further happens in
                                                                                     // this callback.
                                                                                     if (ppvRights != null) {
                                                                                         endFunction.contentsItem = item;
                                                                                         EndFunction.openContent(endFunction, endFunction.contentsItem, endFunction.streaming);
                                                                                     }
                                                                                 }
                                                                             });

                                                                         }
                                                                     });
                                                                     // 優先度を下げて実行する
                                                                     thread.setPriority(Thread.MIN_PRIORITY);
                                                                     thread.start();
                                                                 } else if (endFunction.ppvManager.getCurrentPpvRights() != null) {
                                                                     PpvRights ppvRights = endFunction.ppvManager.getCurrentPpvRights();
                                                                     endFunction.ppvManager.deletePpvRights(ppvRights.getRightId(), new EndFunction$17(endFunction, false));
                                                                 }
                                                             }

                                                             @Override
                                                             public void onCancel() {
                                                                 // Cancel is handled exactly like no.
                                                                 onResult(false);
                                                             }
                                                         });
    }
}
