/*
 * Turns the result of a store connection into screen updates for the bulk-purchase view.
 * onConnectionNotify picks a dialog message and follow-up work from ercd, and every UI change is
 * posted to view.uiHandler, so the work runs on that handler's thread in the order posted. With no
 * message, the screen is unlocked and purchasing is cleared at once; otherwise
 * ShowErrorDialogRunnable does both when its dialog closes.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//Publisへの通信結果時処理
public class StoreConnectionNotifyListener implements MGTaskManager.ConnectionNotifyListener {
    public final SelectedSubContentsListView view;

    public StoreConnectionNotifyListener(SelectedSubContentsListView view) {
        this.view = view;
    }

    @Override
    public boolean onConnectionNotify(int connectionType, int ercd, String providerUri, MGLightContentsListItem contentsRequested, List<SubContent> subContents) {
        // alarmMessage stays null for ercd -28 and any unlisted code, which selects the plain
        // finish path at the bottom.
        String alarmMessage = null;
        StringBuilder contentsNames = new StringBuilder("");
        switch (ercd) {
            case 6:
                if (subContents != null) {
                    for (SubContent content : subContents) {
                        // Names get a comma only between entries, so subcontents named A and B
                        // give "A, B".
                        if (!contentsNames.toString().equals("")) {
                            contentsNames.append(", ");
                        }
                        contentsNames.append(content.name);
                    }
                }
                alarmMessage = String.format(view.context.getString(R.string.content_already_purchased_about_checked), contentsNames.toString());
                // Marking the rows bought is posted before the dialog, so the rows are updated
                // before the dialog appears.
                if (subContents != null && !subContents.isEmpty()) {
                    view.uiHandler.post(new MarkPurchasedRunnable(view, subContents));
                }
                break;
            case -31:
                alarmMessage = view.context.getString(R.string.content_include_impossible_purchase);
                // The reload is posted ahead of the dialog, so startLoading and the reload task
                // begin before the message is shown.
                view.uiHandler.post(new ReloadSubContentsRunnable(view));
                break;
            case -28:
                // The shared handler receives the raw arguments; afterwards this method still
                // posts the finish and the purchasing reset, because no message is set.
                view.storeCommon.onConnectionNotify(connectionType, ercd, providerUri, contentsRequested, subContents);
                break;
            case -27:
                // 価格が変わったコンテンツの価格を更新し、名前を一覧にする
                List<SubContent> subs = null;
                if (subContents != null && !subContents.isEmpty()) {
                    // Only subcontents whose id, name and text are all non-null are kept;
                    // LinkedHashMap keeps the server order for the names, and a repeated id keeps
                    // its first position but the later entry.
                    Map<String, SubContent> subContentsMap = new LinkedHashMap<String, SubContent>();
                    for (SubContent subContent : subContents) {
                        if (subContent.id != null && subContent.name != null && subContent.text != null) {
                            subContentsMap.put(subContent.id, subContent);
                        }
                    }
                    // Iterates a copy of adapter3.items, so the loop walks a fixed list even if
                    // the adapter's list changes meanwhile.
                    for (MGOnlineContentsListItem listItem : new ArrayList<>(SelectedSubContentsListView.adapter3.items)) {
                        String coinPrice = listItem.getNumberThreadSafe();
                        if (coinPrice == null) {
                            continue;
                        }
                        SubContent subContent = subContentsMap.get(listItem.contentsId);
                        if (subContent == null) {
                            continue;
                        }
                        // Example: stored price "100" with text "100" drops that id from the
                        // message; stored "100" with text "120" updates the item to "120" and
                        // keeps its name. Subcontents that match no item stay in the message.
                        if (coinPrice.equals(subContent.text)) {
                            subContentsMap.remove(listItem.contentsId);
                            continue;
                        }
                        listItem.updateNumber(subContent.text);
                    }
                    subs = new ArrayList<>(subContentsMap.values());
                }
                if (subs != null) {
                    for (SubContent sub : subs) {
                        if (!contentsNames.toString().equals("")) {
                            contentsNames.append(", ");
                        }
                        contentsNames.append(sub.name);
                    }
                }
                alarmMessage = String.format(view.context.getString(R.string.contents_purchase_error_coin_price_changed_about_checked),contentsNames.toString());
                // The refresh is posted before the dialog, so refreshList runs before the message
                // is shown.
                view.uiHandler.post(new RefreshListRunnable(view));
                break;
            default:
                break;
        }

        if (alarmMessage == null) {
            view.uiHandler.post(new LoadFinishedRunnable(view));
            view.uiHandler.post(new SetPurchasingRunnable(view, false));
        } else {
            view.uiHandler.post(new ShowErrorDialogRunnable(view, alarmMessage));
        }
        // Always returns false, whatever the error code.
        return false;
    }
}
