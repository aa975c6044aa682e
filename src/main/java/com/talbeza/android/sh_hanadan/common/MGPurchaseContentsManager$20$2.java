/*
 * Handles the server's reply to a forced contents sync. It parses the user-dependent contents list
 * and adds owned sub-contents found in the online item cache. It then runs two read-locked passes
 * over the local contents list: one records items that were updated, and the other reverts
 * purchases that are no longer listed. When updateLocal is set, it saves the changed items,
 * rebuilds or restores the online item cache, and posts the result to the main handler. Finally
 * the caller's listener receives the result along with the response status.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools.UserContentsDependedListParser;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ユーザーに依存するコンテンツリストの同期処理
 */
public class MGPurchaseContentsManager$20$2 implements MGTaskManager.GetUserDependedDataConnectionListener {
    /**
     * Gives access to the purchase manager, which supplies the locks, caches, database runners and
     * main handler used below.
     */
    public final MGPurchaseContentsManager$20 owner;
    /**
     * When false, nothing is saved, the cache is neither rebuilt nor restored, nothing is posted
     * to the main handler, and the revert pass does not collect the items it changes.
     */
    public final boolean updateLocal;
    public final ContentsManagerContentsSyncResultListener listener;

    /**
     * @param updateLocal ローカルのコンテンツリストとの同期を行う場合はtrueにする
     */
    public MGPurchaseContentsManager$20$2(MGPurchaseContentsManager$20 owner, final boolean updateLocal, final ContentsManagerContentsSyncResultListener listener) {
        this.owner = owner;
        this.updateLocal = updateLocal;
        this.listener = listener;
    }

    @Override
    public void onUserDataReceived(int errorCode, byte[] data, String status) {
        ContentsManagerContentsSyncResultListener.Result result;
        String responseStatus = status;
        // Set on each successful outcome and decides, at the end, between rebuilding the online
        // item cache and restoring the saved one.
        boolean doRebuildOnlineCache = false;

        // An errorCode of 0 means data arrived, 3 is reported as no update, and any other code
        // becomes RESULT_NG_WITH_NETWORK.
        if (errorCode == 0) {
            // コンテンツIDをキーにしたユーザーコンテンツ
            Map<String, UserContentsDependedItem> currentUserContentList = new HashMap<>();
            boolean parseSucceeded = true;
            UserContentsDependedListParser parser = null;
            try {
                parser = new UserContentsDependedListParser(data);
                while (parser.hasNext()) {
                    UserContentsDependedItem dependedItem = parser.next();
                    if (dependedItem == null) {
                        Log.e("PUBLIS", "MGPurchaseContentsManager:OnGetUserDependedDataConnection Illegal UserContentsDependedItem");
                        // A null item aborts the whole parse through the JsonSyntaxException
                        // handler, so the partly filled map is discarded and the result becomes
                        // RESULT_NG_WITH_NETWORK.
                        throw new JsonSyntaxException("Illegal UserContentsDependedItem");
                    }
                    // Only items tied to this app that own at least one content are kept; anything
                    // left out counts as not owned in the revert pass.
                    if (dependedItem.associatedWithApp && !dependedItem.ownedContents.isEmpty()) {
                        currentUserContentList.put(dependedItem.contentId, dependedItem);
                    }
                }
                parser.index = 0;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                parseSucceeded = false;
            } catch (JsonIOException e) {
                e.printStackTrace();
                parseSucceeded = false;
            }

            if (!parseSucceeded) {
                result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
            } else {
                List<String> purchasableUserContentsList = new ArrayList<>();
                // The keys are copied into a separate list so the loop below can add entries to
                // the map without iterating over it; entries added there are not expanded in turn.
                purchasableUserContentsList.addAll(currentUserContentList.keySet());

                // 所有コンテンツのうち一覧に含まれないものを、オンラインのコンテンツ情報から補完する
                Iterator<String> userContentListIterator = purchasableUserContentsList.iterator();
                while (userContentListIterator.hasNext()) {
                    String contentsId = userContentListIterator.next();
                    UserContentsDependedItem userContent = currentUserContentList.get(contentsId);
                    Iterator<String> ownedContentsIterator;

                    // Only parents with a purchase date pass their owned contents on. For example,
                    // parent A owns B and C, B is already listed, and C is in the online cache: C
                    // is added with A's shared flag, purchase date, app association and
                    // external-store flag, C's own display data, an empty owned list and A as its
                    // parent.
                    if (userContent != null && userContent.contentPurchasedDate != null) {
                        for (ownedContentsIterator = userContent.ownedContents.iterator(); ownedContentsIterator.hasNext(); ) {
                            String ownedContentId = ownedContentsIterator.next();

                            if (!currentUserContentList.containsKey(ownedContentId)) {
                                MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(ownedContentId);
                                if (onlineItem == null) {
                                    // Owned ids missing from the online cache are skipped and stay
                                    // unlisted.
                                    continue;
                                }
                                currentUserContentList.put(ownedContentId, new UserContentsDependedItem(ownedContentId, userContent.shared, onlineItem.hasHiddenTag, onlineItem.getSubCode(),
                                        onlineItem.getPages(), onlineItem.getNumberThreadSafe(), onlineItem.getAuthorName(),
                                        onlineItem.getVolume(), userContent.contentPurchasedDate, userContent.associatedWithApp, new ArrayList<>(0), contentsId, userContent.purchasedInExternalStore, null, null, false, false));
                            }
                        }
                    }
                }

                HashMap<String, MGOnlineContentsListItem> updated = new HashMap<>();
                int updatedCount = owner.manager.runWithReadLock(new MGPurchaseContentsManager$20$2$1(this, currentUserContentList, updated));
                HashMap<String, MGOnlineContentsListItem> released = new HashMap<>();
                // Reverts local items that the list no longer covers; its count is added to the
                // save set and to the result decision below.
                int releasedCount = owner.manager.runWithReadLock(new MGPurchaseContentsManager$20$5(owner, currentUserContentList, updateLocal, released));

                if (updateLocal) {
                    MGPurchaseContentsManager$20$2$3 saveRunner = null;
                    // The two maps are merged, with released entries replacing updated ones for
                    // the same id, and saved in one more read-locked run.
                    if (updatedCount > 0 || releasedCount > 0) {
                        HashMap<String, MGOnlineContentsListItem> updatedFinal = new HashMap<>();
                        updatedFinal.putAll(updated);
                        updatedFinal.putAll(released);
                        saveRunner = new MGPurchaseContentsManager$20$2$3(this, updatedFinal);
                    }
                    if (saveRunner != null) {
                        owner.manager.runWithReadLock(saveRunner);
                    }
                }

                // A negative count from either pass, with no positive count from the other, gives
                // RESULT_NG_WITH_DATABASE. For example, 0 and -1 give the database error, 2 and -1
                // give RESULT_OK, and 0 and 0 give RESULT_OK_NOUPDATE.
                if (updatedCount <= 0 && releasedCount <= 0) {
                    if (updatedCount != 0 || releasedCount != 0) {
                        result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE;
                    } else {
                        result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
                        // The no-update case reports status "200" in place of the status the
                        // server sent.
                        responseStatus = "200";
                        doRebuildOnlineCache = true;
                    }
                } else {
                    result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK;
                    doRebuildOnlineCache = true;
                }
            }
        } else if (errorCode != 3) {
            result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
        } else {
            result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
            doRebuildOnlineCache = true;
        }

        // Any failure path leaves doRebuildOnlineCache false, so the saved cache is restored
        // rather than rebuilt.
        if (updateLocal) {
            if (doRebuildOnlineCache) {
                owner.manager.rebuildOnlineItemCache();
            } else {
                owner.manager.restoreSavedCache();
            }
            owner.manager.mainHandler.post(new MGPurchaseContentsManager$20$2$4(this, result, errorCode));
        }

        // Only resultCode is filled in the response handed to the listener.
        MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        response.resultCode = responseStatus;
        listener.onSyncResult(result, response);
    }
}
