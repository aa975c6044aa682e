/*
 * Maps the response's result code through MGConnectionManager.getResultCode and picks one path:
 * codes 0 and -26 post the open sequence to the handler, -38 either deletes the rights
 * (EndFunction$17 then re-requests them) or posts EndFunction$22, -27 posts a contents-list
 * refresh (EndFunction$15$2), and any other code is reported at once through postPurchaseResult.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRights;

/**
 * Handles the PPV rights post response. Each branch posts work to the handler, deletes rights or
 * calls postPurchaseResult.
 */
public class EndFunction$15 implements PpvManager.PostPpvRightsListener {
    public final EndFunction endFunction;
    public final boolean showError;

    public EndFunction$15(final EndFunction endFunction, final boolean showError) {
        this.endFunction = endFunction;
        this.showError = showError;
    }

    @Override
    public void onPpvRightsPosted(MGConnectionManager.MGResponse response, final PpvRights rights) {
        final int code = MGConnectionManager.getResultCode(response.resultCode);
        switch (code) {
            case 0:
            case -26:
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // When the item's volume is above 0, the rights are recorded as canceled
                        // PPV before the item is saved and opened; otherwise only save, open and
                        // the coin refresh run.
                        if (Integer.valueOf(endFunction.contentsItem.getVolume()).intValue() > 0) {
                            ViewerUtil.saveCanceledPpv(endFunction.databaseManager, rights.getContentId(), rights.getRightId());
                        }
                        endFunction.databaseManager.saveContentsListItem(endFunction.contentsItem);
                        EndFunction.openContent(endFunction, endFunction.contentsItem, endFunction.streaming);
                        // Coin info is fetched after opening; its reply, EndFunction$16, triggers
                        // the medal recovery check.
                        endFunction.coinManager.getCoinInfo(new EndFunction$16(endFunction));
                    }
                };
                endFunction.handler.post(action);
                break;
            case -38:
                // With null rights the -38 case does nothing and no result is posted.
                if (rights != null) {
                    String currentViewingContentId = (String) com.talbeza.android.ibunko.Config.getInstance().getWithDefault("CurrentContentId", null);
                    // An unset CurrentContentId yields null, which String.equals never matches, so
                    // the EndFunction$22 branch runs.
                    if (rights.getContentId().equals(currentViewingContentId)) {
                        // 閲覧中のコンテンツなら権利を削除してから再取得する
                        endFunction.ppvManager.deletePpvRights(rights.getRightId(), new EndFunction$17(endFunction, showError));
                        break;
                    } else {
                        final String contentId = rights.getContentId();
                        final String contentName = rights.getContentName();
                        endFunction.handler.post(new EndFunction$22(endFunction, contentName, contentId));
                        break;
                    }
                }
                break;
            case -27:
                // Passing this listener gives the runnable access to endFunction and showError;
                // the code carried from here is always -27.
                endFunction.handler.post(new EndFunction$15$2(this, code));
                break;
            default:
                EndFunction.postPurchaseResult(endFunction, code, showError);
                break;
        }
    }
}
