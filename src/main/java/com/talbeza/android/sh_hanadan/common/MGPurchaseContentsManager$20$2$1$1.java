/*
 * Reconciles the stored subscription records with the freshly received purchase map inside one
 * write transaction. It first deletes each stored subscription whose content id no longer appears
 * in parent.items. It then writes a record for each auto-renewable item found in
 * MGContentsManager.itemCache that carries both an original-purchase date and an expiry date. The
 * transaction is marked successful only when at least one delete or write reported a change, so a
 * sync that changes nothing commits nothing.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.ArrayList;
import java.util.Date;

public class MGPurchaseContentsManager$20$2$1$1 implements MGDatabaseManager.WriteTransactinableRunner {

    public final MGPurchaseContentsManager$20$2$1 parent;

    public MGPurchaseContentsManager$20$2$1$1(MGPurchaseContentsManager$20$2$1 parent) {
        this.parent = parent;
    }

    @Override
    public int execute(SQLiteDatabase db) {
        boolean changed = false;
        // The stored records are walked from a separate ArrayList copy while rows of the same
        // table are deleted inside the loop.
        final ArrayList<PurchasedSubscriptionInfo> infos = new ArrayList<>(parent.outer.owner.manager.databaseManager2.getPurchasedSubscriptions(db));
        for (PurchasedSubscriptionInfo p : infos) {
            final String contentsId = p.contentId;
            // The && short-circuits, so a delete is attempted only for ids missing from items, and
            // changed is set only when that delete reports true.
            if (!parent.items.containsKey(contentsId) &&
                    parent.outer.owner.manager.databaseManager2.deletePurchasedSubscriptionInfo2(db, contentsId)) {
                changed = true;
            }
        }
        for (String contentsId : parent.items.keySet()) {
            final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem purchasedContent = parent.items.get(contentsId);
            // A null entry ends the runner with -1 before setTransactionSuccessful is reached, so
            // nothing done earlier in this run is marked successful.
            if (purchasedContent == null) { return -1; }
            final MGOnlineContentsListItem item = MGContentsManager.itemCache.get(purchasedContent.contentId);
            if (item == null) {
                continue;
            }
            if (item.isAutoRenewable()) {
                final Date dateOriginalPurchase = purchasedContent.subscribeOriginalPurchaseDate;
                final Date dateExpiryDate = purchasedContent.subscribeExpiresDate;
                // Both dates are required; without them no record is written, and any stored row
                // for this id was already kept by the first loop because its id is in items.
                if (dateOriginalPurchase == null || dateExpiryDate == null) {
                    continue;
                }
                if (parent.outer.owner.manager.databaseManager2.setPurchasedSubscriptionInfo2(db,new PurchasedSubscriptionInfo(item.contentsId, dateOriginalPurchase, dateExpiryDate, false))) {
                    changed = true;
                }
            }
        }
        if (changed) {
            db.setTransactionSuccessful();
        }
        return 0;
    }
}
